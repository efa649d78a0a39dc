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
        // Stored in milliseconds, so short intervals keep their fraction of a second.
        mStart = SystemClock.elapsedRealtime();
    }

    /**
     * Record the ending time.
     */
    public void stop() {
        mStop = SystemClock.elapsedRealtime();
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
     * Get the current elapsed time, in whole seconds.
     */
    public long getElapsedTime() {
        return (mStop-mStart)/1000;
    }

    /**
     * Get the current frame rate.
     */
    public float getRate() {
        // Float division, so equal start and stop give Infinity, or NaN when the count is also 0.
        // E.g. 120 frames over 4000 ms gives 30.
        return ((float) mCount * 1000 / (float)(mStop-mStart));
    }
}
