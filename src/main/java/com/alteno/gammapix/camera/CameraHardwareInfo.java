package com.alteno.gammapix.camera;

import android.util.Size;

import java.util.List;

/**
 * Immutable information about a camera on an Android device.
 */
public class CameraHardwareInfo {
    /**
     * Stored as passed, not copied, so the caller must not modify the list afterwards for this
     * object to stay unchanged.
     */
    private final int mCameraId;
    private final boolean mIsFrontFacing;
    /**
     * Sensor orientation in degrees, as reported by the camera2 characteristics.
     */
    private final int mOrientation;
    /**
     * Sorted by descending area, so index 0 is the largest supported size.
     */
    private final List<Size> mSupportedPreviewSizesList;

    /**
     * Create immutable data about a camera, specifically a camera ID, whether the camera is forward
     * or back facing, the sensor orientation, and a descending-size-sorted list of supported
     * capture dimensions.
     *
     * @param cameraId    the system ID of the camera, to identify the camera among multiple
     * @param isFrontFacing  whether the camera is forward (true) back (false) facing
     * @param orientation the orientation of the camera sensor in degrees
     * @param supportedPreviewSizesList descending-size-sorted list of supported capture dimensions
     */
    public CameraHardwareInfo(int cameraId, boolean isFrontFacing, int orientation,
            List<Size> supportedPreviewSizesList) {
        mCameraId = cameraId;
        mIsFrontFacing = isFrontFacing;
        mOrientation = orientation;
        mSupportedPreviewSizesList = supportedPreviewSizesList;
    }

    public boolean isFrontFacing() {
        return mIsFrontFacing;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public List<Size> getSupportedPreviewSizesList() {
        return mSupportedPreviewSizesList;
    }
}
