/*
 * Records, per camera, how a license update changed its calibration. The two-argument constructor
 * derives a status code from the update's error code and from whether the camera was already
 * calibrated. statusToString names those codes, and hasNewCalibration scans a list for any camera
 * that ended up calibrated.
 */
package com.alteno.gammapix;

import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.magnesium.CameraUpdate;

import java.util.ArrayList;

public final class LicenseUpdateResult {

    public static final int LOST_CALIBRATION = 0x01;
    public static final int NEW_CALIBRATION = 0x02;
    public static final int UNCHANGED = 0x03;
    public static final int UPDATED_CALIBRATION = 0x04;
    public static final int UPDATED_DEFAULT = 0xff;

    private final String mId;
    private final boolean mIsFrontFacing;
    private final int mStatus;

    public LicenseUpdateResult(String id, int status, boolean isFrontFacing) {
        mId = id;
        mStatus = status;
        mIsFrontFacing = isFrontFacing;
    }

    public LicenseUpdateResult(
            CameraUpdate cameraUpdate,
            CameraSettingsInfo cameraInfo) {

        mId = cameraUpdate.getId();
        mIsFrontFacing = cameraInfo.isFrontFacing();
        GammaPixError e = GammaPixError.fromID(cameraUpdate.getStatus());
        boolean wasCalibrated = cameraInfo.isCalibrated();

        // Mapping: UPDATE_NOT_NEEDED gives UNCHANGED. Otherwise a calibrated camera becomes
        // LOST_CALIBRATION on REGISTRATION_UPDATED_DEFAULT or UPDATED_CALIBRATION on
        // REGISTRATION_UPDATED_CALIBRATED. An uncalibrated camera becomes UPDATED_DEFAULT or
        // NEW_CALIBRATION for the same two codes. Any other code gives -1.
        if (e != GammaPixError.UPDATE_NOT_NEEDED) {
            if (wasCalibrated) {
                if (e == GammaPixError.REGISTRATION_UPDATED_DEFAULT) {
                    mStatus = LOST_CALIBRATION;
                }
                else if (e == GammaPixError.REGISTRATION_UPDATED_CALIBRATED) {
                    mStatus = UPDATED_CALIBRATION;
                }
                else {
                    mStatus = -1;
                }
            }
            else {
                if (e == GammaPixError.REGISTRATION_UPDATED_DEFAULT) {
                    mStatus = UPDATED_DEFAULT;
                }
                else if (e == GammaPixError.REGISTRATION_UPDATED_CALIBRATED) {
                    mStatus = NEW_CALIBRATION;
                }
                else {
                    mStatus = -1;
                }
            }
        }
        else {
            mStatus = UNCHANGED;
        }

        Utilities.Log("Previously Calibrated: " + wasCalibrated + " " + e.toString() + " " + this);
    }

    /**
     * Switches on literal values that match the constants above, so changing a constant means
     * changing its case here too; -1 prints as UNKNOWN (-1).
     */
    public static String statusToString(int status) {
        String res;
        switch(status) {
            case 1: res = "LOST_CALIBRATION"; break;
            case 2: res = "NEW_CALIBRATION"; break;
            case 3: res = "UNCHANGED"; break;
            case 4: res = "UPDATED_CALIBRATION"; break;
            case 255: res = "UPDATED_DEFAULT"; break;
            default: res = "UNKNOWN (" + status + ")"; break;
        }
        return res;
    }

    /**
     * Returns true at the first entry that is NEW_CALIBRATION or UPDATED_CALIBRATION; an empty
     * list gives false.
     */
    public static boolean hasNewCalibration(ArrayList<LicenseUpdateResult> updateResults) {
        for (LicenseUpdateResult m : updateResults) {
            if (m.getStatus() == NEW_CALIBRATION || m.getStatus() == UPDATED_CALIBRATION) { return true; }
        }
        return false;
    }

    @Override
    public String toString() {
        return "LicenseUpdateResult ["
                + "mId=" + mId
                + ", mStatus=" + statusToString(mStatus)
                + ", mIsFrontFacing=" + mIsFrontFacing + "]";
    }

    public int getStatus() { return mStatus; }
    public String getId() { return mId; }
    /**
     * Expects the id to be a decimal integer string; otherwise Integer.parseInt throws
     * NumberFormatException.
     */
    public int getCameraNumber() { return Integer.parseInt(mId); }
    public boolean isFrontFacing() { return mIsFrontFacing; }

}
