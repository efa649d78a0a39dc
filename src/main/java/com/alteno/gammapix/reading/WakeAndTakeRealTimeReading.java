/*
 * Real-time camera reading for unattended use. It holds a wake lock from construction until
 * completeMeasurement and asks the engine for 15 stages of 60 seconds each.
 */
package com.alteno.gammapix.reading;

import android.support.annotation.NonNull;

import com.alteno.gammapix.Locks;
import com.alteno.gammapix.state.Event;

public class WakeAndTakeRealTimeReading extends RealTimeReading {

    private Locks mLock;

    private final int NUMBER_OF_STAGES = 15;
    private final int SECONDS_PER_STAGE = 60;

    public WakeAndTakeRealTimeReading(ReadingRequest request, @NonNull ReadingListener listener) {
        super(request, listener);
        // 15 × 60 gives 900 s of reading, so the lock is requested for 960 s.
        mLock = new Locks(listener.getContext());
        // Total reading time plus a 60 second buffer
        mLock.acquireWakeLock(NUMBER_OF_STAGES * SECONDS_PER_STAGE + 60);
    }

    @NonNull
    @Override
    protected String getScriptOption() {
        // This gives {"numberOfStages" :15, "secondsPerStage": 60 }, the same figures the
        // wake-lock length uses.
        return String.format("{\"numberOfStages\" :%d, \"secondsPerStage\": %d }", NUMBER_OF_STAGES, SECONDS_PER_STAGE);
    }

    @Override
    protected void completeMeasurement(Event event) {
        mLock.releaseWakeLock();
        super.completeMeasurement(event);
    }
}
