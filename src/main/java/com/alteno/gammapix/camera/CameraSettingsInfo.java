package com.alteno.gammapix.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.alteno.gammapix.Resolution;
import com.alteno.gammapix.Settings;

/**
 * Custom information about a camera: its ID, whether it is forward or back facing, resolution,
 * calibration status, etc.
 */
public class CameraSettingsInfo {
    private final int mCameraId;
    private boolean mIsFrontFacing;
    private Resolution mResolution;
    private boolean mHasBackground;
    private boolean mIsCalibrated;

    private CameraSettingsInfo(int cameraId, boolean isFrontFacing, boolean hasBackground,
            Resolution resolution, boolean isCalibrated) {
        mCameraId = cameraId;
        mIsFrontFacing = isFrontFacing;
        mResolution = resolution;
        mHasBackground = hasBackground;
        mIsCalibrated = isCalibrated;
    }

    /**
     * Create custom cameras settings info from common system camera APIs and app shared-preferences
     * data
     *
     * @param context application context to access the camera system API
     * @param cameraId camera Id to which this cameras settings apply
     * @param prefs    system shared-preferences from which to retrieve app settings
     */
    public CameraSettingsInfo(Context context, int cameraId, SharedPreferences prefs) {
        // Queries the hardware, which also refreshes CameraManager's static cache and can throw on
        // camera access failure.
        mCameraId = cameraId;

        boolean foundIsFrontFacingCamera = false;
        CameraHardwareInfo[] cameraHardwareInfo = CameraManager.getCameraHardwareInfo(context);
        if (cameraHardwareInfo != null) {
            for (CameraHardwareInfo cameraInfo : cameraHardwareInfo) {
                if (cameraInfo.getCameraId() == cameraId) {
                    foundIsFrontFacingCamera = cameraInfo.isFrontFacing();
                }
            }
        }
        // Stays false when the ID is not among the hardware cameras.
        mIsFrontFacing = foundIsFrontFacingCamera;

        // Preference keys are suffixed with the camera ID, so each camera's settings are stored
        // separately. writeSettings must use the same keys.
        mHasBackground = prefs.getBoolean("pref_camera_background_" + mCameraId, false);
        // Falls back to Settings.PREF_CAMERA_RESOLUTION_DEFAULT when this camera has no stored
        // resolution.
        mResolution = Resolution.fromString(prefs.getString(
                "pref_camera_dimensions_" + mCameraId,
                Settings.PREF_CAMERA_RESOLUTION_DEFAULT));
        mIsCalibrated = prefs.getBoolean("pref_camera_calibrated_" + mCameraId, false);
    }

    /**
     * Save camera information into shared-preferences.
     *
     * @param editor the shared-preferences editor in which to save the data
     */
    public void writeSettings(SharedPreferences.Editor editor) {
        editor.putBoolean("pref_camera_background_" + mCameraId, mHasBackground);
        // Resolution.toString must produce text that Resolution.fromString reads back in the
        // constructor. Front-facing is not stored, because the constructor derives it from the
        // hardware.
        editor.putString("pref_camera_dimensions_" + mCameraId, mResolution.toString());
        editor.putBoolean("pref_camera_calibrated_" + mCameraId, mIsCalibrated);
    }

    /**
     * Returns a copy with only the resolution changed and leaves this object unmodified.
     * Front-facing is copied, not queried again.
     */
    public CameraSettingsInfo CreateUpdatedCameraSettingsInfo(Resolution newResolution){
        return new CameraSettingsInfo(mCameraId, mIsFrontFacing, mHasBackground, newResolution, mIsCalibrated);
    }

    public boolean isFrontFacing() {
        return mIsFrontFacing;
    }

    public void setFrontFacing(boolean mIsFrontFacing) {
        this.mIsFrontFacing = mIsFrontFacing;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public Resolution getResolution() {
        return mResolution;
    }

    public void setResolution(Resolution mResolution) {
        this.mResolution = mResolution;
    }

    public void setResolution(int width, int height) {
        this.mResolution = new Resolution(width, height);
    }

    public boolean hasBackground() {
        return mHasBackground;
    }

    public void setBackground(boolean mHasBackground) {
        this.mHasBackground = mHasBackground;
    }

    public boolean isCalibrated() {
        return mIsCalibrated;
    }

    public void setCalibrated(boolean mIsCalibrated) {
        this.mIsCalibrated = mIsCalibrated;
    }

    @Override
    public String toString() {
        return "CameraSettingsInfo{" +
                "mCameraId=" + mCameraId +
                ", mIsFrontFacing=" + mIsFrontFacing +
                ", mHasBackground=" + mHasBackground +
                ", mResolution=" + mResolution +
                ", mIsCalibrated=" + mIsCalibrated +
                '}';
    }
}
