/*
 * Simulated single-stage wake-and-take reading. Starting the measurement posts to the server on a
 * background thread, then reports the stage as complete whether or not any post succeeded. The
 * countdown is skipped by raising COUNTDOWN_EXPIRED at once, and an early finish returns to the
 * start.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.state.Event;

public class SimWakeAndTakeReading extends SimReading {

	
	public SimWakeAndTakeReading(LocationListener locationListener, ReadingRequest request,
                                 ReadingListener listener) {
		super(locationListener, request, listener);
		// The stage count is set to 1 here, before any stage runs.
		mStageCount = 1;
		mStageDuration =request.getSingleStageSecs();
	}

	protected void measureRadiation(Event event) {
		if (event==Event.START_MEASUREMENT){
			Thread postToServerThread = new Thread() {

				@Override
				public void run() {
					// One attempt plus up to five retries
					boolean succeeded = postToServer(mListener.getContext(), true);
					int attempt = 0;
					// Together with the call above, this makes up to six posts in all.
					while (!succeeded && attempt++ < 5) {
						succeeded = postToServer(mListener.getContext(), true);
					}

					// This is raised from the background thread even when every post failed, and
					// it leads on to completeStage.
					mListener.triggerEvent(Event.STAGE_COMPLETE);
				}
			};
			postToServerThread.start();
		} else if (event==Event.STAGE_COMPLETE) {
			completeStage();
		} else if (event == Event.RESUME){
			
		}
	}
	
	@Override
	protected void countdown(Event event) {
		mListener.triggerEvent(Event.COUNTDOWN_EXPIRED);
	}
	
	

	@Override
	protected void finishEarly(Event event) {
		mListener.triggerEvent(Event.GOTO_START);
	}
	
}
