/*
 * Single-stage camera reading meant to run unattended. It holds a wake lock from construction
 * until the measurement completes or is abandoned, and it skips the countdown. It asks for 37
 * seconds of data, or 301 seconds when the device was charging at construction.
 */
package com.alteno.gammapix.reading;

import android.support.annotation.NonNull;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Locks;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;

import org.json.JSONObject;

public class WakeAndTakeReading extends SingleStageReading {

    private Locks mLock;
    
    private final int WAKE_AND_TAKE_DURATION = 37;
    private final int WAKE_AND_TAKE_DURATION_CHARGING = 301;

    /**
     * This is read only once, in the constructor; both the wake-lock length and the requested time
     * depend on it.
     */
    private boolean mCharging = false;
    
    public WakeAndTakeReading(ReadingRequest request, @NonNull ReadingListener listener) {
        super(request, listener);
        mLock = new Locks(listener.getContext());
        mCharging = Utilities.isCharging(listener.getContext());
        // For example, charging gives 301, so the lock lasts 361 s; otherwise it lasts 97 s.
        int duration = mCharging ? WAKE_AND_TAKE_DURATION_CHARGING : WAKE_AND_TAKE_DURATION;
        //60 second buffer on top of the reading duration
        mLock.acquireWakeLock(duration + 60);
    }

    @NonNull
    @Override
    protected String getScriptOption() {
        int duration = mCharging ? WAKE_AND_TAKE_DURATION_CHARGING : WAKE_AND_TAKE_DURATION;
        String returnString;
        Utilities.Log("Wake and Take duration is " + duration);
        try {
            JSONObject phaseOptions = new JSONObject();
            phaseOptions.put("requestedTime", duration);
            // followUp is only added when the device is not charging, so charging gives just
            // {"requestedTime":301}.
            if (!mCharging) {
                phaseOptions.put("followUp", true);
            }
            returnString = phaseOptions.toString();
        } catch (Exception x) {
            Utilities.LogException("WakeAndTakeReading", x);
            AutomaticErrorReporting.reportError(x);
            // If building the JSON fails, the error is logged and reported, and a plain string
            // holding only the requested time is returned.
            returnString = "{\"requestedTime\" : " + duration + "}";
        }

        return returnString;
    }

    @Override
    protected void finishEarly(Event event) {
        // The lock is released before returning to the start, so an abandoned reading does not
        // keep holding it.
        mLock.releaseWakeLock();
        mListener.triggerEvent(Event.GOTO_START);
    }

    @Override
    protected void countdown(Event event) {
        mListener.triggerEvent(Event.COUNTDOWN_EXPIRED);
    }

    @Override
    protected void completeMeasurement(Event event) {

        // The lock is released before the result is handled, whatever the event.
        mLock.releaseWakeLock();
        super.completeMeasurement(event);

    }
}
