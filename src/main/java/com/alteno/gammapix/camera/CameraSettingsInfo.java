/*
 * Holds settings for one camera: its id, a front-facing flag, a background flag, a resolution and
 * a calibration flag. The public constructor loads the background, resolution and calibration
 * values from SharedPreferences, under keys ending in the camera id. It takes the front-facing
 * flag from CameraManager's cached hardware probe. writeSettings puts the same three keys back
 * into an editor; the front-facing flag is never persisted. The id cannot change, so a copy with a
 * new resolution comes from CreateUpdatedCameraSettingsInfo.
 */
package com.alteno.gammapix.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.alteno.gammapix.Resolution;
import com.alteno.gammapix.Settings;

/*
 * Holds settings relating to a given camera.
 */
public class CameraSettingsInfo {
    /**
     * Fixed per instance, and used as the suffix of every preference key.
     */
    private final int mCameraId;
    private boolean mIsFrontFacing;
    private boolean mHasBackground;
    private Resolution mResolution;
    private boolean mIsCalibrated;

    /**
     * Constructor.
     */
    private CameraSettingsInfo(int cameraId, boolean isFrontFacing, boolean hasBackground, Resolution resolution, boolean calibrated) {
        mCameraId = cameraId;
        mIsFrontFacing = isFrontFacing;
        mResolution = resolution;
        mHasBackground = hasBackground;
        mIsCalibrated = calibrated;
    }

    /**
     * Constructor.
     */
    public CameraSettingsInfo(Context context, int cameraId, @NonNull SharedPreferences sharedPreferences) {
        mCameraId = cameraId;

        // May open and release every camera the first time it runs, and returns null without
        // camera permission.
        CameraHardwareInfo[] cameraHardwareInfoArray = CameraManager.getCameraHardwareInfo(context);
        // False when there is no hardware info, the id is out of range, or that camera could not
        // be opened during the probe.
        mIsFrontFacing = (null != cameraHardwareInfoArray) && (cameraId < cameraHardwareInfoArray.length) && (0 <= cameraId) && (null != cameraHardwareInfoArray[cameraId]) ? cameraHardwareInfoArray[cameraId].isFrontFacing() : false;
        mHasBackground = sharedPreferences.getBoolean("pref_camera_background_" + mCameraId, false);
        // A missing key falls back to the default resolution string, which Resolution.fromString
        // parses.
        mResolution = Resolution.fromString(sharedPreferences.getString("pref_camera_dimensions_" + mCameraId, Settings.PREF_CAMERA_RESOLUTION_DEFAULT));
        mIsCalibrated = sharedPreferences.getBoolean("pref_camera_calibrated_" + mCameraId, false);
    }

    /**
     * Only puts values, so the caller must commit or apply the editor.
     */
    public void writeSettings(@NonNull SharedPreferences.Editor editor) {
        editor.putBoolean("pref_camera_background_" + mCameraId, mHasBackground);
        editor.putString("pref_camera_dimensions_" + mCameraId, mResolution.toString());
        editor.putBoolean("pref_camera_calibrated_" + mCameraId, mIsCalibrated);
    }

    @NonNull
    public CameraSettingsInfo CreateUpdatedCameraSettingsInfo(Resolution resolution) {
        // Front-facing, background and calibration values carry over unchanged.
        return (new CameraSettingsInfo(mCameraId, mIsFrontFacing, mHasBackground, resolution, mIsCalibrated));
    }

    public boolean isFrontFacing() {
        return mIsFrontFacing;
    }

    public void setFrontFacing(boolean isFrontFacing) {
        mIsFrontFacing = isFrontFacing;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public Resolution getResolution() {
        return mResolution;
    }

    public void setResolution(Resolution resolution) {
        mResolution = resolution;
    }

    public void setResolution(int width, int height) {
        mResolution = new Resolution(width, height);
    }

    public boolean hasBackground() {
        return mHasBackground;
    }

    public void setBackground(boolean hasBackground) {
        mHasBackground = hasBackground;
    }

    public boolean isCalibrated() {
        return mIsCalibrated;
    }

    public void setCalibrated(boolean calibrated) {
        mIsCalibrated = calibrated;
    }


    @Override
    @NonNull
    public String toString() {
        return  "CameraSettingsInfo{" +
                    "mCameraId=" + mCameraId +
                    ", mIsFrontFacing=" + mIsFrontFacing +
                    ", mHasBackground=" + mHasBackground +
                    ", mResolution=" + mResolution +
                    ", mIsCalibrated=" + mIsCalibrated +
                "}";
    }
}
