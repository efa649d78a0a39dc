/*
 * Mutable holder for a camera id and two flags, whether that camera has a background and whether
 * it has been tried, with plain getters and setters.
 */
package com.alteno.gammapix.camera;

public class CameraTracker {
    private int mId;
    private boolean mHasBackground;
    private boolean mHasTried;

    public CameraTracker(int id, boolean hasBackground, boolean hasTried) {
        mId = id;
        mHasBackground = hasBackground;
        mHasTried = hasTried;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public boolean hasBackground() {
        return mHasBackground;
    }

    public void setHasBackground(boolean hasBackground) {
        mHasBackground = hasBackground;
    }

    public boolean hasTried() {
        return mHasTried;
    }

    public void setHasTried(boolean hasTried) {
        mHasTried = hasTried;
    }
}
