/*
 * Mutable record pairing a camera id with two flags, whether it has a background and whether it
 * has been tried; all three are set in the constructor and each can be changed through its setter.
 */
package com.alteno.gammapix.camera;

public class CameraTracker {
    private int mId;
    private boolean mHasBackground;
    private boolean mHasTried;

    public CameraTracker(int id, boolean hasBackground, boolean hasTried) {
        mId = id;
        mHasBackground = hasBackground;
        mHasTried = hasTried;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public boolean hasBackground() {
        return mHasBackground;
    }

    public void setHasBackground(boolean mHasBackground) {
        this.mHasBackground = mHasBackground;
    }

    public boolean hasTried() {
        return mHasTried;
    }

    public void setHasTried(boolean mHasTried) {
        this.mHasTried = mHasTried;
    }
}
