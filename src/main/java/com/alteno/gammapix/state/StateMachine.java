package com.alteno.gammapix.state;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.Utilities;

/**
 * This class implements the state diagram for our solution.
 */
public class StateMachine
{
    /**
     * Every event, queued or not, is dropped while this is null. It is cleared, and the states are
     * changed, only while holding this machine's lock, which the handler thread holds while a
     * state handles an event.
     */
    @Nullable private volatile StateMachineCallback mCallback;

    /** Handle state transition for each state. */
    final StateImpl stateStart =            new StateStart();
    final StateImpl stateGetLibrary =       new StateGetLibrary();
    final StateImpl stateCountdown =        new StateCountdown();
    final StateImpl stateMeasure =          new StateMeasure();
    final StateImpl stateBadFrames =        new StateBadFrames();
    final StateImpl stateUserInterrupted =  new StateUserInterrupted();
    final StateImpl stateFinishEarly =      new StateFinishEarly();
    final StateImpl stateAnalyzing =        new StateAnalyzing();
    final StateImpl stateComplete =         new StateComplete();
    final StateImpl stateMeasureError =     new StateMeasureError();
    final StateImpl stateMeasureErrorMore = new StateMeasureErrorMore();

    /**
     * GOTO_START, DISMISS_BUTTON and, from BAD_FRAMES, CANCEL_BUTTON all return here.
     */
    @NonNull private final StateImpl stateInitial = stateStart;

    private StateImpl mPreviousState;
    private StateImpl mCurrentState;

    @NonNull private final Handler mStateHandler;

    /**
     * Setup the StateMachine with a handle to process all the events.
     */
    public StateMachine()
    {
        // Both start equal, so the first callback sees START as both previous and current.
        mPreviousState = mCurrentState = stateInitial;

        // The thread must be started before getLooper, which returns null otherwise. Every queued
        // event runs on this thread in arrival order.
        final HandlerThread thread = new HandlerThread( "State Machine Handler Thread" );
        thread.start();
        mStateHandler = new StateHandler( thread.getLooper() );
    }

    /**
     * Connect the controller to index measurement app.
     * NOTE:  As of right now there is only one callback.
     * There is no current design for multiple listeners.
     */
    public void registerCallback( final StateMachineCallback callback )
    {
        // REGISTERED goes straight to the callback on the caller's thread, with the current state
        // passed twice. It bypasses both the queue and the state handlers.
        mCallback = callback;

        // Send the Registered event.
        mCallback.handle( mCurrentState, mCurrentState, Event.REGISTERED );
    }

    /**
     * Disconnect the controller from the index measurement app.
     */
    public synchronized void unregisterCallback( final StateMachineCallback callback )
    {
        mCallback = null;
    }

    /**
     * Primary entry point of the state machine for event injection.
     */
    public void handleEvent( @NonNull final Event event )
    {
        Utilities.Log( this.toString() + " Event:  " + event.toString() );

        // Events arriving before registerCallback or after unregisterCallback are discarded, not
        // kept for later. The callback is read once, as another thread may clear it.
        final StateMachineCallback callback = mCallback;
        if( callback != null )
        {
            switch( event )
            {
                // These two run synchronously on the caller's thread, so they can overtake events
                // still waiting in the queue, but not an event that a state is handling.
                case REGISTERED_UI:
                    synchronized( this )
                    {
                        callback.handle( mPreviousState, mCurrentState, event );
                    }
                    break;

                case GOTO_START:
                    // Resets whatever the current state is. Events queued earlier are then handled
                    // by START, which is why StateStart ignores late STAGE_COMPLETE and
                    // COUNTDOWN_EXPIRED.
                    synchronized( this )
                    {
                        changeState( stateInitial );
                        callback.handle( mPreviousState, mCurrentState, event );
                    }
                    break;

                //NOTE:  All other events are queued until we are ready to process them.
                default:
                    // Only the ordinal travels in the message, and StateHandler maps it back
                    // through Event.values().
                    mStateHandler.sendEmptyMessage( event.ordinal() );
                    break;
            }
        }
    }

    @Override
    public String toString()
    {
        String output;
        output = "Current State:  " + mCurrentState;
        output += "  Previous State:  ";
        output += mPreviousState;

        return output;
    }

    private void changeState( final StateImpl state )
    {
        // Previous is always the state held just before this call, even when the new state is the
        // same one.
        mPreviousState = mCurrentState;

        mCurrentState = state;
    }

    /**
     * Handle all the states of this state machine.
     */
    private class StateHandler
            extends Handler
    {
        /**
         * Setup the handler.
         */
        StateHandler( final Looper looper )
        {
            super( looper );
        }

        /**
         * Pass all the messages to each state for processing.
         */
        @Override
        public void handleMessage( @NonNull final Message message )
        {
            // message.what must be a valid Event ordinal, since any other value throws
            // ArrayIndexOutOfBoundsException. The event goes to whichever state is current when
            // the message is taken off the queue, not when it was sent.
            synchronized( StateMachine.this )
            {
                mCurrentState.handleEvent( Event.values()[ message.what ] );
            }
        }
    }

    /**
     * The starting state.
     */
    class StateStart
            extends StateImpl
    {
        StateStart()
        {
            super( State.START );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            // The callback is checked again because it may have been cleared after the event was
            // queued. Every state repeats this check.
            if( mCallback != null )
            {
                switch( event )
                {
                    // Every way of starting a measurement leads through GET_LIBRARY.
                    case SINGLE_STAGE_BUTTON:   //Fall Through
                    case THREE_STAGE_BUTTON:
                    case REAL_TIME_BUTTON:
                    case WAKE_AND_TAKE:
                    case WAKE_AND_TAKE_REAL_TIME:
                    case INITIALIZE_BUTTON:
                        changeState( stateGetLibrary );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // Reported without leaving START.
                    case LICENSE_DONE:
                        //TODO: Do we need to close the license activity, or will it be closed already?
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    case STAGE_COMPLETE:    //Fall Through
                    case COUNTDOWN_EXPIRED:
                        //Ignore the event, if it crosses a state change.
                        break;

                    // Any other event is reported as an error and leaves the state unchanged. The
                    // same holds for every state except COMPLETE.
                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * Handle the creation of the Library.
     */
    class StateGetLibrary
            extends StateImpl
    {
        StateGetLibrary()
        {
            super( State.GET_LIBRARY );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                switch( event )
                {
                    // LIBRARY_CREATED is the only event accepted here, and everything else is an
                    // error.
                    case LIBRARY_CREATED:
                        changeState( stateCountdown );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * The delay between setup and measuring.
     */
    class StateCountdown
            extends StateImpl
    {
        StateCountdown()
        {
            super( State.COUNTDOWN );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                switch( event )
                {
                    // Only the countdown expiring moves on to MEASURE, while both cancel events
                    // keep COUNTDOWN.
                    case COUNTDOWN_EXPIRED:
                        changeState( stateMeasure );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    case COUNTDOWN_CANCELLED:
                        //This is not a state change.
                        //TODO:  Do we need to stop the countdown also?
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    case CANCEL_BUTTON:
                        //This is not a state change.
                        //TODO:  Do we need to stop the countdown also?
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * Wait for the measurement to complete.
     */
    class StateMeasure
            extends StateImpl
    {
        StateMeasure()
        {
            super( State.MEASURE );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                // Cases are Event ordinals.
                switch( event.ordinal() )
                {
                    // These case labels depend on Event declaration order. Inserting or reordering
                    // Event constants silently moves events between groups. This group is reported
                    // while staying in MEASURE.
                    case 53:
                    case 66:
                    case 67:
                    case 9:
                    case 14:
                    case 23:
                    case 26:
                    case 54:
                    case 36:
                        //This is not a state change.
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // Either ordinal moves to MEASURE_ERROR, and 35 does the same from ANALYZING.
                    case 6:
                    case 35:
                        changeState( stateMeasureError );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // The first four of these also complete ANALYZING. All five are only reported
                    // in FINISH_EARLY.
                    case 40:
                    case 42:
                    case 49:
                    case 65:
                    case 31:
                        changeState( stateAnalyzing );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // RESUME in USER_INTERRUPTED is the way back to MEASURE.
                    case 18:
                    case 41:
                        changeState( stateUserInterrupted );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // Two of these, 24 and 38, also reach BAD_FRAMES from ANALYZING.
                    case 19:
                    case 24:
                    case 7:
                    case 38:
                        changeState( stateBadFrames );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * Detected bad frames, restart the measurement.
     */
    class StateBadFrames
            extends StateImpl
    {
        StateBadFrames()
        {
            super( State.BAD_FRAMES );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                switch( event )
                {
                    // Returning to START is the only exit from BAD_FRAMES. DISMISS_BUTTON also
                    // resets FINISH_EARLY and COMPLETE.
                    case CANCEL_BUTTON:
                    case DISMISS_BUTTON:
                        changeState( stateInitial );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    case BACK_BUTTON:
                    case MORE_BUTTON:
                        //This is not a state change.
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * Handle when the user interrupts the measurement.
     */
    class StateUserInterrupted
            extends StateImpl
    {
        StateUserInterrupted()
        {
            super( State.USER_INTERRUPTED );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                switch( event )
                {
                    // A STAGE_COMPLETE queued before the interruption can land here, and it is
                    // dropped without an error.
                    case STAGE_COMPLETE:
                        //Ignore this event.
                        break;

                    case CAMERA_READY:
                    case RESUME_BUTTON:
                        //This is not a state change.
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // Cancelling from the pause ends the measurement early instead of returning to
                    // START.
                    case CANCEL_BUTTON:
                        changeState( stateFinishEarly );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // After this, the callback sees USER_INTERRUPTED as previous and MEASURE as
                    // current.
                    case RESUME:
                        changeState( stateMeasure );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // A camera failure during the pause goes straight to MEASURE_ERROR.
                    case BAD_CAMERA:
                        changeState( stateMeasureError );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * Finish this measurement early.
     */
    class StateFinishEarly
            extends StateImpl
    {
        StateFinishEarly()
        {
            super( State.FINISH_EARLY );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                switch( event )
                {
                    // Dropped without a callback or an error.
                    case STAGE_COMPLETE:
                        //Ignore this event.
                        break;

                    // Includes the five events that take MEASURE to ANALYZING. Here they are
                    // reported without leaving FINISH_EARLY.
                    case CANCEL_BUTTON:
                    case ANALYSIS_FAILED:
                    case NO_RADIATION_DETECTED:
                    case RADIATION_DETECTED:
                    case RESULTS_UNCLEAR:
                    case BAD_MOMENTS:
                    case MEASUREMENT_COMPLETE:
                        //This is not a state change.
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // Only DISMISS_BUTTON leaves FINISH_EARLY.
                    case DISMISS_BUTTON:
                        changeState( stateInitial );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * Analyzing the measurement results.
     */
    class StateAnalyzing
            extends StateImpl
    {
        StateAnalyzing()
        {
            super( State.ANALYZING );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                // Cases are Event ordinals.
                switch( event.ordinal() )
                {
                    case 40:
                    case 42:
                    case 49:
                    case 65:
                    case 2:
                    case 4:
                        changeState( stateComplete );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // Ordinal 0 is only reported in FINISH_EARLY but is an error exit here.
                    case 35:
                    case 0:
                        changeState( stateMeasureError );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    case 24:
                    case 38:
                        changeState( stateBadFrames );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * Index Measurement is completed.
     */
    class StateComplete
            extends StateImpl
    {
        StateComplete()
        {
            super( State.COMPLETE );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                switch( event )
                {
                    case DISMISS_BUTTON:
                        changeState( stateInitial );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // Unlike the other states, unknown events are reported as normal events and
                    // never through onStateMachineError. COMPLETE therefore only leaves through
                    // DISMISS_BUTTON or GOTO_START.
                    default:
                        //This is not a state change.
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * Index measurement has an error during or after index measurement.
     */
    class StateMeasureError
            extends StateImpl
    {
        StateMeasureError()
        {
            super( State.MEASURE_ERROR );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                switch( event )
                {
                    // Swallowed without reaching the callback or counting as an error.
                    case NETWORK_LICENSE_READY:
                    case NETWORK_LICENSE_FAILED:
                        //This is not a state change.
                        break;

                    case DISMISS_BUTTON:
                        changeState( stateInitial );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // From MEASURE_ERROR_MORE, DISMISS_BUTTON also returns to START.
                    case MORE_BUTTON:
                        changeState( stateMeasureErrorMore );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }

    /**
     * We give the user a little more information on the error.
     */
    class StateMeasureErrorMore
            extends StateImpl
    {
        StateMeasureErrorMore()
        {
            super( State.MEASURE_ERROR_MORE );
        }

        /**
         * Handle each event.
         */
        @Override
        public void handleEvent( @NonNull final Event event )
        {
            if( mCallback != null )
            {
                switch( event )
                {
                    case BACK_BUTTON:
                        changeState( stateMeasureError );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    // Dismissing from either error state returns to START.
                    case DISMISS_BUTTON:
                        changeState( stateInitial );
                        mCallback.handle( mPreviousState, mCurrentState, event );
                        break;

                    default:
                        mCallback.onStateMachineError("Unknown Event", mCurrentState, event );
                        break;
                }
            }
        }
    }
}
