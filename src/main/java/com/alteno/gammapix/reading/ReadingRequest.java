/*
 * Holds the settings for one reading in final fields set at construction: camera info, radiation
 * unit, sharing and notification flags, stage timing and reading type. The resolution is changed
 * only through UpdateReadingRequestDimensions. That method writes the new size into the existing
 * CameraSettingsInfo and copies every other field into a new request.
 */
package com.alteno.gammapix.reading;

import android.support.annotation.NonNull;

import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.magnesium.ReadingType;

public final class ReadingRequest {
    private final CameraSettingsInfo mCameraInfo;

    /**
     * Length of one stage in seconds; RealTimeReading takes its per-stage seconds from Settings
     * instead.
     */
    private final int mSingleStageSecs;
    private final boolean mUsingLongThirdStage;
    /**
     * Stage count that RealTimeReading writes into its script option.
     */
    private final int mNumberOfRapidFireStages;
    private final boolean mSoundNotification;
    private final boolean mVibrateNotification;

    private final RadiationUnit mUnit;
    private final ReadingType mReadingType;

    private final boolean mSharingResult;

    /**
     * The parameter order differs from the field order: unit and shareResult come before the
     * notification flags. Callers must match it, since several adjacent parameters are booleans
     * and a swap would still compile.
     */
    public ReadingRequest(CameraSettingsInfo cameraInfo,
                          RadiationUnit unit, boolean shareResult, boolean soundNotification,
                          boolean vibrateNotification, int singleStageSecs,
                          boolean usingLongThirdStage, int numberOfRapidFireStages, ReadingType readingType) {
        mCameraInfo = cameraInfo;
        mUnit = unit;
        mSharingResult = shareResult;
        mSoundNotification = soundNotification;
        mVibrateNotification = vibrateNotification;

        mSingleStageSecs = singleStageSecs;
        mUsingLongThirdStage = usingLongThirdStage;
        mNumberOfRapidFireStages = numberOfRapidFireStages;

        mReadingType = readingType;
    }

    @NonNull
    public static ReadingRequest UpdateReadingRequestDimensions(@NonNull ReadingRequest readingRequest, int width, int height) {
        CameraSettingsInfo cameraInfo = readingRequest.getCameraInfo();
        cameraInfo.setResolution(width, height);

        return new ReadingRequest(cameraInfo, readingRequest.mUnit, readingRequest.mSharingResult,
                readingRequest.mSoundNotification, readingRequest.mVibrateNotification,
                readingRequest.mSingleStageSecs, readingRequest.mUsingLongThirdStage,
                readingRequest.mNumberOfRapidFireStages,
                readingRequest.mReadingType);
    }

    public CameraSettingsInfo getCameraInfo() { return mCameraInfo; }

    public RadiationUnit getUnit() { return mUnit; }

    public boolean isSharingResult() {
        return mSharingResult;
    }

    public boolean isSoundNotification() {
        return mSoundNotification;
    }

    public int getSingleStageSecs() {
        return mSingleStageSecs;
    }

    public boolean isUsingLongThirdStage() {
        return mUsingLongThirdStage;
    }

    public int getNumberOfRapidFireStages() { return mNumberOfRapidFireStages; }

    public ReadingType getReadingType() {
        return mReadingType;
    }
}
