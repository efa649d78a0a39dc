/*
 * Callback through which an Event is passed to whatever implements it.
 */
package com.alteno.gammapix;

import com.alteno.gammapix.state.Event;

public interface EventCallback {
    void triggerEvent(final Event request);
}
