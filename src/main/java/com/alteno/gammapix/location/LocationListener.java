package com.alteno.gammapix.location;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Base for the location sources the service uses (not android.location.LocationListener).
 * enable() starts updates, also again after stop(); stop() ends them but keeps the last fix;
 * close() ends them for good. getLocation() is polled from worker threads.
 */
public abstract class LocationListener {
    @Nullable
    private volatile Location mLocation = null;

    public abstract void enable(@NonNull Context context);

    public abstract void stop();

    public void close() {
        stop();
    }

    /**
     * The last fix received, or null if there has been none. Its age and accuracy are the
     * caller's to judge.
     */
    @Nullable
    public Location getLocation() {
        return mLocation;
    }

    protected void setLocation(@Nullable Location location) {
        if (location != null) {
            mLocation = location;
        }
    }
}
