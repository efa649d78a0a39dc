/*
 * Camera-based single-stage reading. It asks the analysis engine to run the single-phase script,
 * with a requested time taken from settings, and turns each analysis status into a listener event.
 * completeStage runs the analysis after each stage: it starts another stage while the engine
 * answers CONTINUE and otherwise raises the mapped result. completeMeasurement applies the same
 * mapping on MEASUREMENT_COMPLETE and passes other events through unchanged. An early finish
 * returns to the start.
 */
package com.alteno.gammapix.reading;

import android.support.annotation.NonNull;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;

public class SingleStageReading extends CameraReading {

    /**
     * getScriptOption appends the duration and a closing brace, so a setting of 30 gives
     * {"requestedTime" : 30}; it is protected so that subclasses can use it.
     */
    protected final String SCRIPT_OPTION = "{\"requestedTime\" : ";
    private final String SCRIPT = "SinglePhase";

    public SingleStageReading(ReadingRequest request, @NonNull ReadingListener listener) {
        super(request, listener);
    }

    @Override
    protected void completeMeasurement(Event event) {
        if (event == Event.MEASUREMENT_COMPLETE){
            // Without an engine the status stays ACTION_FAILED, which falls to the default branch
            // and becomes ANALYSIS_FAILED.
            GammaPixError resultStatus = GammaPixError.ACTION_FAILED;
            if (mGammaPix != null){
                resultStatus = GammaPixError.fromID(mGammaPix.completeAnalysis());
            }
            Event measurementResult;
            switch (resultStatus) {
                case RADIATION_DETECTED:
                    measurementResult = Event.RADIATION_DETECTED;
                    break;
                case NO_RADIATION_DETECTED:
                    measurementResult = Event.NO_RADIATION_DETECTED;
                    break;
                case MARGINAL_DETECTION:
                    measurementResult = Event.RESULTS_UNCLEAR;
                    break;
                case BAD_MOMENTS:
                    measurementResult = Event.BAD_MOMENTS;
                    break;
                case INSUFFICIENT_DATA:
                    measurementResult = Event.INSUFFICIENT_DATA;
                    break;
                // Here the default branch also catches CONTINUE, since completeMeasurement has no
                // branch that starts a new stage.
                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + resultStatus);
                    measurementResult = Event.ANALYSIS_FAILED;
                    break;
            }
            mListener.triggerEvent(measurementResult);
        } else {
            // Events other than MEASUREMENT_COMPLETE go to the listener as they are.
            mListener.triggerEvent(event);
        }
    }

    @Override
    protected void completeStage() {
        GammaPixError resultStatus = GammaPixError.ACTION_FAILED;
        if (mGammaPix != null){
            resultStatus = GammaPixError.fromID(mGammaPix.completeAnalysis());
        }

        // CONTINUE means the engine wants more data, so another stage starts and no event is
        // raised.
        if (GammaPixError.CONTINUE == resultStatus) {
            startStage();
        } else {
            Event measurementResult;
            switch (resultStatus) {
                case RADIATION_DETECTED:
                    measurementResult = Event.RADIATION_DETECTED;
                    break;
                case NO_RADIATION_DETECTED:
                    measurementResult = Event.NO_RADIATION_DETECTED;
                    break;
                case MARGINAL_DETECTION:
                    measurementResult = Event.RESULTS_UNCLEAR;
                    break;
                case BAD_MOMENTS:
                    measurementResult = Event.BAD_MOMENTS;
                    break;
                case INSUFFICIENT_DATA:
                    measurementResult = Event.INSUFFICIENT_DATA;
                    break;
                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + resultStatus);
                    measurementResult = Event.ANALYSIS_FAILED;
                    break;
            }
            mListener.triggerEvent(measurementResult);
        }
    }

    @Override
    protected String getScriptOption() {
        // The duration is read from settings each time this is called, not from the request.
        return SCRIPT_OPTION + Settings.getSingleStageDuration(mListener.getContext()) + "}";
    }

    //Single Stage reading should only use Single stage reading script
    @Override
    @NonNull
    protected String getScript() {
        return SCRIPT;
    }

    @Override
    protected void finishEarly(Event event) {
        mListener.triggerEvent(Event.GOTO_START);
    }
}
