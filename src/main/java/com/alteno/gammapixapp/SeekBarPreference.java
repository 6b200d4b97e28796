/*
 * Edits an integer through a seek bar whose progress is offset by a minimum, so the stored value
 * is progress plus mMin. The constructor reads the dialog message, suffix text, minimum, default
 * and maximum from the layout attributes. bindDialogView must run before the bar is used: it sets
 * the range, links the listener and fills the value label. onClick then saves the bar's value if
 * persistence is on and the change listener accepts it.
 */
package com.alteno.gammapixapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private static final String androidns = "http://schemas.android.com/apk/res/android";
    private final String mDialogMessage;
    private final String mSuffix;
    private final Context mContext;

    private SeekBar mSeekBar;
    private TextView mValueText;

    private int mDefault = 0, mMax = 0, mMin = 0, mValue = 0;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // A resource id of 0 means the attribute is not a reference, so the literal string is used
        // instead. It is null when the attribute is absent or attrs is null.
        int dialogMessage = attrs == null ? 0 : attrs.getAttributeResourceValue(androidns, "dialogMessage", 0);
        if (dialogMessage == 0) {
            mDialogMessage = attrs == null ? null : attrs.getAttributeValue(androidns, "dialogMessage");
        } else {
            mDialogMessage = mContext.getString(dialogMessage);
        }

        int suffix = attrs == null ? 0 : attrs.getAttributeResourceValue(androidns, "text", 0);
        if (suffix == 0) {
            mSuffix = attrs == null ? null : attrs.getAttributeValue(androidns, "text");
        } else {
            mSuffix = mContext.getString(suffix);
        }

        // The minimum is read from index 3 of the styleable array and defaults to 0. recycle in
        // finally returns the array even if reading throws.
        final TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, 0, 0);
        try {
            mMin = a.getInteger(3, 0);
        } finally {
            a.recycle();
        }

        // Falls back to 10 and 100 when the attribute is missing or no attributes were given.
        mDefault = attrs == null ? 10 : attrs.getAttributeIntValue(androidns, "defaultValue", 10);
        mMax = attrs == null ? 100 : attrs.getAttributeIntValue(androidns, "max", 100);
    }

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        if (restoreValue) {
            // Restoring reads the persisted int and falls back to mDefault when nothing is stored.
            // When persistence is off the value starts at mMin.
            mValue = shouldPersist() ? getPersistedInt(mDefault) : mMin;
        } else {
            // defaultValue arrives as the Integer produced by onGetDefaultValue.
            mValue = (Integer) defaultValue;
        }
    }

    /**
     * Binds the seek bar and value text of the dialog view (layout dialog_seek_bar).
     */
    public void bindDialogView(View view) {
        mSeekBar = view.findViewById(R.id.seekbar);
        mValueText = view.findViewById(R.id.seekbar_value);
        // The bar runs from 0 to max minus min. For example, min 5 and max 100 give a bar of
        // 0..95, and a value of 30 sits at progress 25.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setProgress(getProgress());
        // Called directly so the label is filled even when setProgress fires no callback because
        // the progress did not change.
        onProgressChanged(mSeekBar, mSeekBar.getProgress(), false);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // For example, progress 25 with min 5 and suffix "s" shows "30 s". Without a suffix only
        // the number is shown.
        String t = String.valueOf(value + mMin);
        mValueText.setText(mSuffix == null ? t : t.concat(" " + mSuffix));
    }

    public int getMax() {
        return mMax;
    }

    /**
     * Changing max or min does not resize a bar that is already bound; the change takes effect on
     * the next bindDialogView.
     */
    public void setMax(int max) {
        this.mMax = max;
    }

    public int getMin() {
        return mMin;
    }

    public void setMin(int min) {
        this.mMin = min;
    }

    public String getValue() {
        return String.valueOf(mValue);
    }

    public void setValue(int value) {
        this.mValue = value;
        // The bar is only moved once bindDialogView has bound it.
        if (null != mSeekBar)
            mSeekBar.setProgress(getProgress());
    }

    int getProgress() {
        return mValue - mMin;
    }

    /**
     * Only updates the in-memory value; it neither persists it nor moves the bar.
     */
    public void setProgress(int progress) {
        mValue = progress + mMin;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {

    }

    @Override
    public void onClick(View v) {

        // Saves only when persistence is on and the listener accepts the new value.
        if (shouldPersist()) {
            // Reads the bar's current position instead of mValue, so the position the user dragged
            // to is what gets saved. mSeekBar must already be bound.
            int value = mSeekBar.getProgress() + mMin;
            if (callChangeListener(value)) {
                mValue = value;
                persistInt(mValue);
            }
        }
    }
}
