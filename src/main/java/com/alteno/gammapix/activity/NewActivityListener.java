package com.alteno.gammapix.activity;

/**
 * Implemented by anything that wants to hear about a new activity. The callback carries no
 * details.
 */
public interface NewActivityListener
{
    /**
     * Notifies the listener of a new activity.
     */
    void onNewActivity( );
}
