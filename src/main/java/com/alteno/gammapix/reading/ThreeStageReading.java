/*
 * Camera-based three-stage reading that runs the standard three-stage script and can ask for a
 * longer third stage. Between stages, completeStage runs the analysis and starts the next stage on
 * CONTINUE. It raises an event when radiation is detected or data is insufficient, and reports any
 * other status as a reading error together with the license error. At the last stage it raises
 * MEASUREMENT_COMPLETE without analysing. completeMeasurement then maps the final analysis status
 * to a result event.
 */
package com.alteno.gammapix.reading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;

public class ThreeStageReading extends CameraReading {

    private final String SCRIPT = "StandardThreeStage";
    /**
     * getScriptOption appends 7 and a closing brace, giving {"thirdSensitivity" : 7}.
     */
    private final String SCRIPT_OPTION = "{\"thirdSensitivity\" : ";

    public ThreeStageReading(ReadingRequest request, @NonNull ReadingListener listener) {
        super(request, listener);
    }

    @Override
    protected void finishEarly(Event event) {
        switch (event) {
            // A cancel analyses the data gathered so far and reports that result instead of
            // discarding the reading.
            case CANCEL_BUTTON:
                completeMeasurement(Event.MEASUREMENT_COMPLETE);
                break;
            // A failed analysis sends the listener back to the start.
            case ANALYSIS_FAILED:
                mListener.triggerEvent(Event.GOTO_START);
                break;
            default:
                complete(event);
        }
    }

    @Override
    protected void completeMeasurement(Event event) {
        if (event == Event.MEASUREMENT_COMPLETE){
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
                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + resultStatus);
                    measurementResult = Event.ANALYSIS_FAILED;
                    break;
            }
            mListener.triggerEvent(measurementResult);
        } else if (event == Event.RADIATION_DETECTED){
            mListener.triggerEvent(Event.RADIATION_DETECTED);
        }
    }

    @Override
    protected void completeStage() {
        // No analysis is run at the last stage; the final analysis happens in completeMeasurement.
        if (mStageCount == mTotalNumberOfStages){
            mListener.triggerEvent(Event.MEASUREMENT_COMPLETE);
        } else {

            GammaPixError resultStatus = GammaPixError.ACTION_FAILED;
            if (mGammaPix != null){
                resultStatus = GammaPixError.fromID(mGammaPix.completeAnalysis());
            }

            switch (resultStatus) {
                case RADIATION_DETECTED:
                    mListener.triggerEvent(Event.RADIATION_DETECTED);
                    break;
                case INSUFFICIENT_DATA:
                    mListener.triggerEvent(Event.INSUFFICIENT_DATA);
                    break;
                case CONTINUE:
                    startStage();
                    break;
                // Between stages, any status other than the three above goes here, for example
                // NO_RADIATION_DETECTED, MARGINAL_DETECTION, BAD_MOMENTS or ACTION_FAILED.
                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + resultStatus);
                    // The license error is only read when an engine exists; otherwise null is
                    // passed on.
                    GammaPixLicenseError licenseError = mGammaPix != null
                            ? GammaPixLicenseError.fromID(mGammaPix.getLicenseError()) : null;
                    mListener.onReadingError(resultStatus, licenseError, mReadingRequest);
                    break;
            }
        }
    }

    @Nullable
    protected String getScriptOption() {
        // This returns null unless the request asks for a long third stage.
        return mReadingRequest.isUsingLongThirdStage() ? SCRIPT_OPTION + "7}" : null;
    }

    // Three stage reading should only use Three stage reading script
    @NonNull
    protected String getScript() { return SCRIPT; }
}
