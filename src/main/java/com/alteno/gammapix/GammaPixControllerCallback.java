/*
 * Event callback that also lets a GammaPixModel be registered and later unregistered.
 */
package com.alteno.gammapix;

import com.alteno.gammapix.state.Event;

public interface GammaPixControllerCallback extends EventCallback {
    void registerModelCallback(final GammaPixModel modelCallback);
    void unregisterModelCallback();
    @Override
    void triggerEvent(Event request);
}
