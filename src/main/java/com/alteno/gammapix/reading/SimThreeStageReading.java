/*
 * Simulated three-stage reading whose stage lengths come from a fixed table, looked up by the
 * current stage count each time a stage starts.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.state.Event;

public class SimThreeStageReading extends SimReading {

	/**
	 * Seconds per stage, indexed by mStageCount: 0 gives 3, 1 gives 6 and 2 gives 30, so
	 * mStageCount must be 0 to 2 whenever startStage runs.
	 */
	private static final int[] stageDuration = { 3, 6, 30 };

	public SimThreeStageReading(LocationListener locationListener, ReadingRequest request,
                                ReadingListener listener) {
		super(locationListener, request, listener);
		mTotalStages = 3;
	}

	@Override
	protected void finishEarly(Event event) {
		Utilities.Log("mStageCount:  " + mStageCount);
		// Cancelling before three stages returns to the start; a later cancel, or any other event,
		// completes the reading.
		if (event == Event.CANCEL_BUTTON && mStageCount < 3){
			mListener.triggerEvent(Event.GOTO_START);
		} else {
			complete(event);
		}
	}

	@Override
	protected void startStage() {
		mStageDuration = stageDuration[mStageCount];
		super.startStage();
	}
}
