package com.alteno.gammapix.state;

/**
 * Receives every transition of StateMachine, and the events a state cannot handle.
 */
public interface StateMachineCallback
{
    void handle( StateImpl from, StateImpl to, Event event );

    void onStateMachineError( String message, StateImpl state, Event event );
}
