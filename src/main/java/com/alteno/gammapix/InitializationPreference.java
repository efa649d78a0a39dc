package com.alteno.gammapix;

import android.content.Context;
import android.preference.Preference;

/**
 * Settings row showing whether the background of one camera has been established.
 */
public class InitializationPreference extends Preference {
    private final int mCameraId;

    public InitializationPreference(Context context, int cameraId) {
        super(context);
        mCameraId = cameraId;
    }

    public int getCameraId() {
        return mCameraId;
    }
}
