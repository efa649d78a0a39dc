/*
 * Abstract base for a reading driven by a state machine. handle stores the new state and passes
 * the event to that state's hook; COUNTDOWN is handled here with a CountDownTimer, and the other
 * states are left to subclasses. The countdown length comes from Settings through the listener's
 * context. Each tick is reported to the listener, and when the timer runs out without being
 * stopped, COUNTDOWN_EXPIRED is triggered. The mCancel flag is set by stopCountdown and cleared by
 * startCountdown, so a stopped timer's onFinish cannot expire the state.
 */
package com.alteno.gammapix.reading;

import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.State;

import java.util.concurrent.TimeUnit;

public abstract class Reading {
    /**
     * Stays UNKNOWN until the first handle call.
     */
    protected State mState = State.UNKNOWN;
    @Nullable
    protected CountDownTimer mCountDownTimer;
    protected int mDurationSec;
    protected final ReadingListener mListener;
    private boolean mCancel = false;

    protected ReadingRequest mReadingRequest;

    public Reading(@NonNull ReadingRequest request, @NonNull ReadingListener listener) {
        mReadingRequest = request;
        mListener = listener;
    }

    protected synchronized State getState() { return mState; }
    protected synchronized void setState(@NonNull State state) {mState=state;}

    public void handle(State previousState, @NonNull State state, Event event) {

        // The state is stored before dispatch, so any hook that calls getState sees the new value.
        // States with no case below, such as UNKNOWN, only update mState.
        setState(state);

        switch (state) {
            case COUNTDOWN:
                countdown(event);
                break;

            case MEASURE:
                measureRadiation(event);
                break;

            case USER_INTERRUPTED:
                interrupted(event);
                break;

            case FINISH_EARLY:
                finishEarly(event);
                break;

            case ANALYZING:
                analyzing(event);
                break;

            case COMPLETE:
                complete(event);
                break;
        }
    }

    /**
     * CANCEL_BUTTON during COUNTDOWN stops the timer. Any other event starts a fresh countdown,
     * which stops and replaces the previous timer.
     */
    protected void countdown(Event event) {
        if(event == Event.CANCEL_BUTTON) {
            stopCountdown();
        } else {
            startCountdown();
        }
    }

    protected abstract void measureRadiation(Event event);
    protected abstract void interrupted(Event event);
    protected abstract void finishEarly(Event event);
    protected abstract void analyzing(Event event);
    protected abstract void complete(Event event);

    protected void stopCountdown() {
        cancelCountdown();
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    protected void startCountdown() {
        // N.B. One extra second so the UI countdown shows the full duration.
        stopCountdown();

        // stopCountdown has just set the flag, so it must be cleared here or the new timer's
        // onFinish would never fire its event.
        mCancel = false;

        if(mListener != null) {
            // With a setting of 10 s, mDurationSec becomes 11 and the timer runs 11000 ms with
            // 1000 ms ticks. If mListener is null, the previous mDurationSec is reused.
            mDurationSec = Settings.getCountdownSec(mListener.getContext()) + 1;
        }

        mCountDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(mDurationSec),
                TimeUnit.SECONDS.toMillis(1)) {
            public void onTick(long millisUntilFinished) {
                if(mListener != null) {
                    // The count is decremented before it is reported, so with 11 the first value
                    // shown is 10.
                    mListener.onUpdateCountdown(--mDurationSec);
                }
            }

            public void onFinish() {
                Utilities.Log("onFinish ()");
                // isCountingDown is false once stopCountdown has run, so a countdown that was
                // stopped does not expire the state.
                if(isCountingDown() && mListener != null) {
                    // Zero is reported before the event so the displayed count ends at 0.
                    mListener.onUpdateCountdown(0);
                    mListener.triggerEvent(Event.COUNTDOWN_EXPIRED);
                }
            }
        }.start();
    }

    /**
     * Both flag accessors lock this Reading, the same monitor that getState and setState use.
     */
    private synchronized void cancelCountdown() { mCancel = true; }
    private synchronized boolean isCountingDown() { return mCancel == false; }

    /**
     * Stops any running countdown; mState is left as it is.
     */
    public void shutdown() {
        Utilities.LogDetailed("Reading", "shutdown", "entered");
        stopCountdown();
    }
}
