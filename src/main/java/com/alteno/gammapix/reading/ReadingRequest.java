/*
 * Holds the parameters for one reading in final fields, set once in the constructor. The factories
 * switch on the reading type. The reading classes read the camera info, stage counts and durations
 * to build their engine script options. The camera info is a shared object, not a copy, so changes
 * made to it reach every request that holds it.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.magnesium.ReadingType;

public final class ReadingRequest
{
    private final CameraSettingsInfo mCameraInfo;
    private final RadiationUnit mUnit;
    private final boolean mSharingResult;
    private final boolean mSoundNotification;
    private final boolean mVibrateNotification;
    /**
     * Used by RealTimeReading as seconds per stage in cargo and radon modes, instead of the
     * rapid-fire setting.
     */
    private final int mSingleStageSecs;
    /**
     * Makes ThreeStageReading send a thirdSensitivity option.
     */
    private final boolean mUsingLongThirdStage;
    /**
     * Sent to the engine as numberOfStages in RealTimeReading's script options.
     */
    private final int mNumberOfRapidFireStages;
    /**
     * Selects the Reading subclass in the factories, and the script in RealTimeReading.
     */
    private final ReadingType mReadingType;

    public ReadingRequest( CameraSettingsInfo camera_info, RadiationUnit unit, boolean sharingResult,
                           boolean soundNotification, boolean vibrateNotification, int singleStageSecs,
                           boolean usingLongThirdStage, int numberOfRapidFireStages, ReadingType readingType )
    {
        mCameraInfo = camera_info;
        mUnit = unit;
        mSharingResult = sharingResult;
        mSoundNotification = soundNotification;
        mVibrateNotification = vibrateNotification;
        mSingleStageSecs = singleStageSecs;
        mUsingLongThirdStage = usingLongThirdStage;
        mNumberOfRapidFireStages = numberOfRapidFireStages;
        mReadingType = readingType;
    }

    /**
     * Sets the new resolution on the existing camera info object, then builds a new request
     * carrying that same object and every other field unchanged. The original request therefore
     * sees whatever setResolution changes.
     */
    public static ReadingRequest UpdateReadingRequestDimensions( ReadingRequest request, int width, int height )
    {
        CameraSettingsInfo cameraInfo = request.getCameraInfo();
        cameraInfo.setResolution( width, height );
        return new ReadingRequest(
                cameraInfo,
                request.mUnit,
                request.mSharingResult,
                request.mSoundNotification,
                request.mVibrateNotification,
                request.mSingleStageSecs,
                request.mUsingLongThirdStage,
                request.mNumberOfRapidFireStages,
                request.mReadingType );
    }

    public CameraSettingsInfo getCameraInfo()
    {
        return mCameraInfo;
    }

    public RadiationUnit getUnit()
    {
        return mUnit;
    }

    public boolean isSharingResult()
    {
        return mSharingResult;
    }

    public boolean isSoundNotification()
    {
        return mSoundNotification;
    }

    public int getSingleStageSecs()
    {
        return mSingleStageSecs;
    }

    public boolean isUsingLongThirdStage()
    {
        return mUsingLongThirdStage;
    }

    public int getNumberOfRapidFireStages()
    {
        return mNumberOfRapidFireStages;
    }

    public ReadingType getReadingType()
    {
        return mReadingType;
    }
}
