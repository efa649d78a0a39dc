package com.alteno.gammapix;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.concurrent.TimeUnit;

/**
 * Wake and Wi-Fi locks held across a reading. The locks are not reference counted, so releasing a
 * lock that is not held does nothing.
 */
public class Locks {

    private final PowerManager.WakeLock mWakeLock;
    private final WifiManager.WifiLock mWifiLock;

    public Locks(Context context) {
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        mWakeLock = (pm != null) ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gammapix:Reading") : null;
        mWifiLock = (wm != null) ? wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "gammapix:Reading") : null;

        if (mWakeLock != null) {
            mWakeLock.setReferenceCounted(false);
        }
        if (mWifiLock != null) {
            mWifiLock.setReferenceCounted(false);
        }
    }

    /**
     * Holds the device awake for at most the given number of seconds.
     */
    public synchronized void acquireWakeLock(int seconds) {
        if (mWakeLock != null) {
            mWakeLock.acquire(TimeUnit.SECONDS.toMillis(seconds));
        }
    }

    public synchronized void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public synchronized void acquireWifiLock() {
        if (mWifiLock != null) {
            mWifiLock.acquire();
        }
    }

    public synchronized void releaseWifiLock() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }
}
