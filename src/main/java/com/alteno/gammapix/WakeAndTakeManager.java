/*
 * Chooses which camera a wake-and-take reading should use, from per-camera trackers that record
 * whether a background exists and whether the camera was tried. The trackers come from shared
 * preferences, from a Settings object, or straight from the caller, and a default camera id comes
 * with them. getCameraId prefers untried cameras that still lack a background, then the default
 * camera, then any untried camera. setTried marks a camera so later calls skip it. Callers
 * alternate the two calls until -1 comes back.
 */
package com.alteno.gammapix;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.camera.CameraHardwareInfo;
import com.alteno.gammapix.camera.CameraManager;
import com.alteno.gammapix.camera.CameraSettingsInfo;
import com.alteno.gammapix.camera.CameraTracker;

import java.util.ArrayList;

public class WakeAndTakeManager {

    /**
     * Camera id that getCameraId prefers. It stays 0 when the Settings constructor gets null
     * settings.
     */
    private int mDefaultCameraId;
    /**
     * One tracker per camera. The list starts empty, so getCameraId returns -1 when no constructor
     * branch fills it.
     */
    private ArrayList<CameraTracker> mTrackers = new ArrayList<>();

    /**
     * Keeps the given list itself, not a copy, so setTried changes trackers the caller also holds.
     */
    public WakeAndTakeManager(ArrayList<CameraTracker> trackers, int defaultCameraId) {
        mTrackers = trackers;
        mDefaultCameraId = defaultCameraId;
    }

    /**
     * The default camera comes from "pref_camera_id" (default "1"), and a non-numeric value makes
     * parseInt throw. Trackers are built only when hardware info is not null, and on
     * non-blacklisted devices only when at least one camera is reported, so mTrackers can stay
     * empty.
     */
    public WakeAndTakeManager(Context context, @NonNull SharedPreferences sharedPreferences) {
        String default_camera = sharedPreferences.getString("pref_camera_id", "1");
        mDefaultCameraId = Integer.parseInt(default_camera);
        CameraHardwareInfo[] cameraHardwareList = CameraManager.getCameraHardwareInfo(context);
        if (cameraHardwareList != null) {
            if (Utilities.shouldBlacklist()) {
                // blacklisted devices only track the first camera
                boolean hasBackground = sharedPreferences.getBoolean("pref_camera_background_" + 0, false);
                mTrackers = new ArrayList<>();
                mTrackers.add(new CameraTracker(0, hasBackground, false));
            } else {
                int size = cameraHardwareList.length;
                if (size > 0) {
                    mTrackers = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        boolean background = sharedPreferences.getBoolean("pref_camera_background_" + i, false);
                        mTrackers.add(new CameraTracker(i, background, false));
                    }
                }
            }
        }
    }

    /**
     * The default id is read from Settings.getCameraSettings, but it is applied only when settings
     * is non-null. With null settings, no trackers are made. On blacklisted devices there is a
     * single tracker with id 0, which takes the first list entry's background flag, so that list
     * must not be empty there.
     */
    public WakeAndTakeManager(Context context, @Nullable Settings settings) {
        CameraSettingsInfo cameraSettingsInfo = Settings.getCameraSettings(context);
        if (settings != null) {
            mDefaultCameraId = cameraSettingsInfo.getCameraId();

            ArrayList<CameraSettingsInfo> settingsInfoList = settings.getCameraSettingsInfoList();
            mTrackers = new ArrayList<>();

            if (Utilities.shouldBlacklist()) {
                boolean hasBackground = settingsInfoList.get(0).hasBackground();
                mTrackers.add(new CameraTracker(0, hasBackground, false));
            } else {
                for (CameraSettingsInfo info : settingsInfoList) {
                    mTrackers.add(new CameraTracker(info.getCameraId(), info.hasBackground(), false));
                }
            }
        }
    }

    /**
     * Chooses in three passes and returns -1 once every tracker is tried. The first pass looks at
     * untried trackers that still lack a background. It stops at the default camera, and otherwise
     * the last such tracker wins. For example, with trackers 0 and 1 both lacking a background and
     * default id 2, the pass ends on 1.
     */
    public int getCameraId() {
        int current_CameraId = -1;

        for (CameraTracker tracker : mTrackers) {
            if (!tracker.hasBackground() && !tracker.hasTried()) {
                current_CameraId = tracker.getId();
                if (current_CameraId == mDefaultCameraId) {
                    Utilities.Log("Default camera needs background " + current_CameraId);
                    break;
                }
            }
        }

        // Reached only when every untried tracker already has a background. The default camera is
        // then used if it is still untried.
        if (current_CameraId < 0) {
            for (CameraTracker tracker : mTrackers) {
                if (tracker.getId() == mDefaultCameraId && !tracker.hasTried()) {
                    current_CameraId = mDefaultCameraId;
                    Utilities.Log("take reading with default camera " + current_CameraId);
                    break;
                }
            }
        } else {
            Utilities.Log("Camera needs background " + current_CameraId);
        }

        // Last resort: the first untried tracker in list order, whatever its background or default
        // status.
        if (current_CameraId < 0) {
            for (CameraTracker tracker : mTrackers) {
                if (!tracker.hasTried()) {
                    current_CameraId = tracker.getId();
                    Utilities.Log("take reading with camera " + current_CameraId);
                    break;
                }
            }
        }
        return current_CameraId;
    }

    /**
     * Marks only the first tracker with a matching id. An unknown id changes nothing, so
     * getCameraId can return that camera again.
     */
    public void setTried(int cameraId) {
        for (CameraTracker tracker : mTrackers) {
            if (tracker.getId() == cameraId) {
                tracker.setHasTried(true);
                break;
            }
        }
    }
}
