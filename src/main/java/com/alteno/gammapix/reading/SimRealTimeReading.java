/*
 * Runs a simulated real-time reading as a series of ten-second stages. Each stage's result arrives
 * in mResult, guarded by m_resultLock. On START_MEASUREMENT a background thread posts to the
 * server and the first stage starts. Each STAGE_COMPLETE waits for that stage's result, classifies
 * it and hands the results to the listener. The reading then either ends once mStageCount equals
 * mTotalStages, or posts again and starts the next stage. A cancel before stage three returns to
 * the start; otherwise analyzing posts the final result on the calling thread and raises the
 * matching result event.
 */
package com.alteno.gammapix.reading;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.state.Event;

import java.util.concurrent.TimeUnit;

public class SimRealTimeReading extends SimReading {

	/**
	 * startStage writes this into mStageDuration before every stage, so each stage lasts this many
	 * seconds.
	 */
	private final static int INTERVAL_TIME_SECS = 10;

	public SimRealTimeReading(LocationListener locationListener, ReadingRequest request,
                              ReadingListener listener) {
		super(locationListener, request, listener);
		// completeStage compares mStageCount with this to decide when the whole measurement ends.
		mTotalStages = request.getNumberOfRapidFireStages();

	}

	protected void measureRadiation(Event event) {
		if (event==Event.START_MEASUREMENT){
			// The post runs on its own thread so that its retries do not delay startStage below.
			Thread postToServerThread = new Thread() {

				@Override
				public void run() {
					boolean succeeded = false;
					int attempt = 0;
					// Because of the post-increment, the test passes for attempt values 0 to 4, so
					// there are at most five calls; the loop stops at the first success.
					while (!succeeded && attempt++ < 5) {
						succeeded = postToServer(mListener.getContext(), false);
					}

					if (!succeeded) {
						networkError();
					}
				}
			};
			postToServerThread.start();
			startStage();
		} else if (event==Event.STAGE_COMPLETE) {
			completeStage();
		} else if (event == Event.RESUME){
			
			// RESUME only creates and runs a new GetMeasurementTask; no stage is started here.
			mGetMeasurementTask = new GetMeasurementTask();
			mGetMeasurementTask.execute();
		}
	}

	@Override
	protected void startStage() {
		mStageDuration = INTERVAL_TIME_SECS;
		// Clearing the previous result makes completeAnalysis wait for this stage's result instead
		// of reusing the last one.
		mResult = null;
		super.startStage();
	}

	protected void completeStage() {

		// This can block for up to 30 seconds while no result has been stored.
		GammaPixError resultStatus = completeAnalysis();

		switch (resultStatus) {
		case INSUFFICIENT_DATA:
			mListener.triggerEvent(Event.INSUFFICIENT_DATA);
			break;
		case RADIATION_DETECTED:
		case NO_RADIATION_DETECTED:
		case MARGINAL_DETECTION:
			mListener.addResults(getResults());
			// For example, with mTotalStages of 4, each completed stage posts and restarts until
			// mStageCount equals 4, when MEASUREMENT_COMPLETE is raised instead.
			if (mStageCount == mTotalStages){
				mListener.triggerEvent(Event.MEASUREMENT_COMPLETE);
			} else {
				// Report this result to the server
				Thread postToServerThread = new Thread() {

					@Override
					public void run() {
						boolean succeeded = false;
						int attempt = 0;
						while (!succeeded && attempt++ < 5) {
							succeeded = postToServer(mListener.getContext(), false);
						}

						if (!succeeded) {
							networkError();
						}
					}
				};
				postToServerThread.start();
				startStage();
			}
			break;
		// Any other status, such as ACTION_FAILED when no result arrived within the wait, is
		// logged and raised as NETWORK_LICENSE_FAILED.
		default:
			Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + resultStatus);
			mListener.triggerEvent(Event.NETWORK_LICENSE_FAILED);
			break;
		}

	}

	protected GammaPixError completeAnalysis() {
		// This status stays in place if mResult is still null after the wait.
		GammaPixError resultStatus = GammaPixError.ACTION_FAILED;
		if (mResult == null){
			synchronized (m_resultLock) {
				try {
					// Checked again under the lock, so a result stored just before is not waited for.
					if (mResult == null) {
						// The wait is 30000 ms. If nothing notifies the lock, the wait returns
						// with mResult possibly still null, and an interrupt is only printed.
						m_resultLock.wait(TimeUnit.SECONDS.toMillis(30));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (mResult != null) {

			// A radiation mode of 0.03 gives NO_RADIATION_DETECTED, while 0.05 or more gives
			// RADIATION_DETECTED; only these two outcomes come from a stored result.
			if (mResult.getRadiationMode() < .05) {
				resultStatus = GammaPixError.NO_RADIATION_DETECTED;
			} else {
				resultStatus = GammaPixError.RADIATION_DETECTED;
			}
		}

		return resultStatus;
	}

	@Override
	protected void finishEarly(Event event) {

		Utilities.Log("mStageCount:  " + mStageCount);

		if (event == Event.CANCEL_BUTTON){
			// A cancel before three stages discards the reading; from mStageCount 3 on, the stages
			// so far are treated as a complete measurement.
			if (mStageCount < 3) {
				mListener.triggerEvent(Event.GOTO_START);
			} else {
				analyzing(Event.MEASUREMENT_COMPLETE);
			}
		} else {
			complete(event);
		}
	}

	
	@Override
	protected void analyzing(Event event) {
		Utilities.Log("analyzing...");
		if (event == Event.MEASUREMENT_COMPLETE){
			// Report the final result to the server
			boolean succeeded = false;
			int attempt = 0;
			while (!succeeded && attempt++ < 5) {
				succeeded = postToServer(mListener.getContext(), true);
			}

			if (!succeeded) {
				networkError();
			}

			GammaPixError resultStatus = completeAnalysis();
			Event measurementResult;
			switch (resultStatus) {
			case INSUFFICIENT_DATA:
				measurementResult = Event.INSUFFICIENT_DATA;
				break;
			case RADIATION_DETECTED:
				measurementResult = Event.RADIATION_DETECTED;
				break;
			case NO_RADIATION_DETECTED:
				measurementResult = Event.NO_RADIATION_DETECTED;
				break;
			case MARGINAL_DETECTION:
				measurementResult = Event.RESULTS_UNCLEAR;
				break;
			default:
				Utilities.Log("UNEXPECTED RESULT from completeAnalysis:  " + resultStatus);
				measurementResult = Event.ANALYSIS_FAILED;
				break;
			}

			mListener.triggerEvent(measurementResult);
		} else if (event == Event.RADIATION_DETECTED){
			mListener.triggerEvent(Event.RADIATION_DETECTED);
		}
	}
	
}
