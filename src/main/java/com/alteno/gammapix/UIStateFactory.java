package com.alteno.gammapix;

/**
 * Process-wide flag telling whether a screen of the app is in front. Screens set it in onResume
 * and onPause; the service and the alarm receiver read it on their own threads.
 */
public final class UIStateFactory {

    private static final UIStateFactory sInstance = new UIStateFactory();

    private volatile boolean mActive = false;

    private UIStateFactory() {
    }

    public static UIStateFactory getInstance() {
        return sInstance;
    }

    public void activate() {
        mActive = true;
    }

    public void deactivate() {
        mActive = false;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isInactive() {
        return !mActive;
    }
}
