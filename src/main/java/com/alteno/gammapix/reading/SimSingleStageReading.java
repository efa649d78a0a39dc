/*
 * Simulated single-stage reading whose one stage lasts the request's single-stage seconds; any
 * early finish, whatever the event, sends the listener back to the start.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.state.Event;

public class SimSingleStageReading extends SimReading {

	public SimSingleStageReading(LocationListener locationListener, ReadingRequest request,
                                 ReadingListener listener) {
		super(locationListener, request, listener);
		mStageDuration = request.getSingleStageSecs();
	}

	@Override
	protected void finishEarly(Event event) {
		mListener.triggerEvent(Event.GOTO_START);
	}
}
