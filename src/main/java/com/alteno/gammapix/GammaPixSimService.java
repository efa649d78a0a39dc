package com.alteno.gammapix;

import android.support.annotation.NonNull;

import com.alteno.gammapix.reading.ReadingFactory;
import com.alteno.gammapix.reading.SimReadingFactory;

/**
 * The service of the sim flavour: its readings come from the simulation server. No simulated
 * reading establishes a camera background, so the current camera's background is marked as
 * established when the service is created.
 */
public class GammaPixSimService extends GammaPixService {

    @Override
    public void onCreate() {
        // Set before the service listens to settings changes, so the change restarts nothing.
        Settings.setBackgroundEstablished(this, Integer.parseInt(Settings.getCameraId(this)), true);

        super.onCreate();
    }

    @NonNull
    @Override
    public ReadingFactory getReadingFactory() {
        return new SimReadingFactory();
    }
}
