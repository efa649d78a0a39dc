/*
 * Real-time reading built on CameraReading. It supplies the script name and a JSON option that
 * gives the stage count and the seconds per stage. Each time a stage completes, mGammaPix finishes
 * its analysis and the results go to the listener. Another stage then starts, until the stage
 * count is reached or finish-early is set, after which MEASUREMENT_COMPLETE is triggered. In
 * FINISH_EARLY, the cancel button sets that flag and closes the current stage, and
 * MEASUREMENT_COMPLETE maps the final analysis code to a result event.
 */
package com.alteno.gammapix.reading;

import android.support.annotation.NonNull;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.Result;

public class RealTimeReading extends CameraReading {
    private final String SCRIPT = "Repeater";
    /**
     * Starts true, meaning the single retry after a failed analysis is still available.
     */
    private boolean mFirstAnalysisFailed = true;
    /**
     * Once set, completeStage stops starting new stages.
     */
    private boolean mFinishEarly = false;

    public RealTimeReading(@NonNull ReadingRequest request, @NonNull ReadingListener listener) {
        super(request, listener);
    }

    @Override
    protected void finishEarly(Event event) {
        switch (event) {
            case CANCEL_BUTTON:
                mFinishEarly = true;
                completeStage();
                break;

            case ANALYSIS_FAILED:
                // The first ANALYSIS_FAILED here clears the flag and runs the analysis once more;
                // any later ANALYSIS_FAILED in this state sends GOTO_START.
                if(mFirstAnalysisFailed) {
                    mFirstAnalysisFailed = false;
                    completeMeasurement(Event.MEASUREMENT_COMPLETE);

                } else {
                    mListener.triggerEvent(Event.GOTO_START);
                }
                break;

            case MEASUREMENT_COMPLETE:
                completeMeasurement(event);
                break;

            default:
                complete(event);
                break;
        }
    }

    @Override
    protected void completeMeasurement(Event event) {

        // Any other event is ignored, with no analysis and no event triggered.
        if(event == Event.MEASUREMENT_COMPLETE) {
            // Stays ACTION_FAILED when mGammaPix is null, which reaches the default case and
            // triggers ANALYSIS_FAILED.
            GammaPixError result = GammaPixError.ACTION_FAILED;
            if(mGammaPix != null) {
                result = GammaPixError.fromID(
                        mGammaPix.completeAnalysis());
            }

            Event newEvent;

            switch (result) {
                case RADIATION_DETECTED:
                    newEvent = Event.RADIATION_DETECTED;
                    break;
                case NO_RADIATION_DETECTED:
                    newEvent = Event.NO_RADIATION_DETECTED;
                    break;
                case MARGINAL_DETECTION:
                    // A marginal detection is reported as RESULTS_UNCLEAR.
                    newEvent = Event.RESULTS_UNCLEAR;
                    break;
                case BAD_MOMENTS:
                    newEvent = Event.BAD_MOMENTS;
                    break;
                case INSUFFICIENT_DATA:
                    newEvent = Event.INSUFFICIENT_DATA;
                    break;

                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:"+result);
                    newEvent = Event.ANALYSIS_FAILED;
                    break;
            }

            mListener.triggerEvent(newEvent);
        }
    }

    @Override
    protected void completeStage() {

        GammaPixError result = GammaPixError.ACTION_FAILED;
        if(mGammaPix != null) {
            result = GammaPixError.fromID(
                    mGammaPix.completeAnalysis());
        }

        switch (result) {
            // Results are on the GammaPix instance, so use it to create a Result.
            case RADIATION_DETECTED:
            case NO_RADIATION_DETECTED:
            case MARGINAL_DETECTION:
            case BAD_MOMENTS:
                // mGammaPix is non-null here: result only leaves ACTION_FAILED when mGammaPix was
                // present.
                mListener.addResults(new Result(mGammaPix.getResults()));

                // Add in a stage and start it
                if (mStageCount != mTotalNumberOfStages &&
                        !mFinishEarly) {
                    startStage();

                } else {
                    mListener.triggerEvent(Event.MEASUREMENT_COMPLETE);
                }
                break;

            // No results are added and no further stage starts.
            case INSUFFICIENT_DATA:
                mListener.triggerEvent(Event.INSUFFICIENT_DATA);
                break;

            default:

                Utilities.Log("UNEXPECTED RESULT from completeAnalysis:"+result);
                mListener.triggerEvent(Event.ANALYSIS_FAILED);
                break;
        }

    }


    @NonNull
    protected String getScriptOption() {
        // The setting is a String placed into the JSON unquoted, so it must already be a valid
        // number.
        String rapidFireSec = Settings.getRapidFireSec(mListener.getContext());

        // With 5 stages and a setting of "10", the result is {"numberOfStages" : 5,
        // "secondsPerStage": 10 }.
        return "{\"numberOfStages\" : " + mReadingRequest.getNumberOfRapidFireStages() +
                ", \"secondsPerStage\": " +
                rapidFireSec + " }";
    }

    @NonNull
    protected String getScript() {
        return SCRIPT;
    }
}
