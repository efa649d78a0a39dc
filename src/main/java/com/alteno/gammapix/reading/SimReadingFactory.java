/*
 * Picks the simulated Reading subclass for the request's reading type and hands each one the same
 * location listener, request and reading listener. Both rapid-fire types share the real-time
 * simulation.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.location.LocationListener;
import com.alteno.magnesium.ReadingType;

public class SimReadingFactory extends ReadingFactory {
    @Override
    public Reading getReading(ReadingRequest request, ReadingListener listener, LocationListener locationListener) {
        ReadingType type = request.getReadingType();

        Reading reading = null;
        if (type == ReadingType.THREE_STAGE) {
            reading = new SimThreeStageReading(locationListener, request, listener);
        } else if (type == ReadingType.RAPID_FIRE || type == ReadingType.WAKE_AND_TAKE_RAPID_FIRE) {
            reading = new SimRealTimeReading(locationListener, request, listener);
        } else if (type == ReadingType.WAKE_AND_TAKE) {
            reading = new SimWakeAndTakeReading(locationListener, request, listener);
        } else if (type == ReadingType.SINGLE_STAGE_SECS) {
            // Single-stage readings aren't simulated.
        }

        // Null for SINGLE_STAGE_SECS or any type not matched above.
        return reading;
    }
}
