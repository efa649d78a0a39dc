package com.alteno.gammapix;

import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.magnesium.CameraUpdate;

import java.util.ArrayList;

/**
 * What a licence update did to one camera's calibration.
 */
public class LicenseUpdateResult {

    public static final int STATUS_UNCHANGED = 0;
    public static final int STATUS_NEW_CALIBRATION = 2;
    public static final int STATUS_UPDATED = 4;

    private final int mStatus;
    private final int mCameraNumber;
    private final boolean mFrontFacing;

    /**
     * The update's status is a GammaPixError id: a calibrated registration is a new calibration,
     * an updated value an updated one, and anything else leaves the calibration as it was.
     */
    public LicenseUpdateResult(CameraUpdate update, CameraSettingsInfo cameraInfo) {
        GammaPixError error = GammaPixError.fromID(update.getStatus());

        if (error == GammaPixError.REGISTRATION_UPDATED_CALIBRATED) {
            mStatus = STATUS_NEW_CALIBRATION;
        } else if (error == GammaPixError.VALUE_UPDATED) {
            mStatus = STATUS_UPDATED;
        } else {
            mStatus = STATUS_UNCHANGED;
        }
        mCameraNumber = cameraInfo.getCameraId();
        mFrontFacing = cameraInfo.isFrontFacing();
    }

    public static boolean hasNewCalibration(ArrayList<LicenseUpdateResult> results) {
        for (LicenseUpdateResult result : results) {
            if (result.mStatus != STATUS_UNCHANGED) {
                return true;
            }
        }
        return false;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getCameraNumber() {
        return mCameraNumber;
    }

    public boolean isFrontFacing() {
        return mFrontFacing;
    }
}
