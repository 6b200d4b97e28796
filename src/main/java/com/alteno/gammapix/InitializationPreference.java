package com.alteno.gammapix;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Dialog preference that carries the id of the camera it refers to
 * (-1 when none is set).
 */
public class InitializationPreference extends DialogPreference {

    private int mCameraId;

    /**
     * Every public path passes null attributes. The camera id starts at -1, and only the int
     * constructor replaces it.
     */
    private InitializationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCameraId = -1;
    }

    public InitializationPreference(Context context) {
        this(context, null);
    }

    public InitializationPreference(Context context, int camera) {
        this(context, null);
        mCameraId = camera;
    }

    public int getCameraId() {
        return mCameraId;
    }

}
