package com.alteno.gammapix.camera;

import android.os.SystemClock;
import android.support.annotation.NonNull;

/**
 * Calculates the frame rate between frame-by-frame calls.
 */
public class FrameRate {
    private long mStart;
    private long mStop;
    private int mCount;

    /**
     * Record the starting time.
     */
    public void start() {
        // Stored in whole seconds, so intervals under a second can measure as 0.
        mStart = SystemClock.elapsedRealtime()/1000;
    }

    /**
     * Record the ending time.
     */
    public void stop() {
        mStop = SystemClock.elapsedRealtime()/1000;
    }

    /**
     * Add 1 to the frame count.
     */
    public void tick() {
        mCount++;
    }

    /**
     * Get the current frame count.
     */
    public int getCount() {
        return mCount;
    }

    @Override
    @NonNull
    public String toString()
    {
        return  "StartTime: " + mStart +
                ",  EndTime: " + mStop +
                ", Elapsed: " + getElapsedTime() +
                ", Count: " + mCount +
                ", FPS: " + Float.toString(getRate());
    }

    /**
     * Get the current elapsed time.
     */
    public long getElapsedTime() {
        return (mStop-mStart);
    }

    /**
     * Get the current frame rate.
     */
    public float getRate() {
        // Float division, so equal start and stop give Infinity, or NaN when the count is also 0.
        // E.g. 120 frames over 4 s gives 30.
        return ((float) mCount / (float)(mStop-mStart));
    }
}
