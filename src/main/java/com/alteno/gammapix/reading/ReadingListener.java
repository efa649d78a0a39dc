/*
 * Callbacks a Reading uses to report to its owner. They cover countdown, prewarm, progress and
 * stage updates for display, and triggerEvent, which feeds events back into the state machine.
 * Further methods hand over results, references, errors and failure reports. getContext supplies
 * the Android Context that Reading uses to read Settings, such as the countdown length.
 */
package com.alteno.gammapix.reading;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.Reference;
import com.alteno.magnesium.Result;

public interface ReadingListener {
    /**
     * Receives the seconds left from each timer tick, then 0 when the countdown expires.
     */
    public void onUpdateCountdown(int seconds);
    public void onUpdatePrewarmProgress(int value);
    public void onUpdateProgress(int value);
    public void onUpdateStage(int stage, int totalStages);

    public void triggerEvent(Event event);
    public void addResults(@NonNull Result result);
    public void storeReference(@NonNull Reference reference,
                               @NonNull ReadingRequest readingRequest);
    public void showResults(Result result, ReadingRequest readingRequest, boolean calibrated);
    public void onReadingError(GammaPixError error, GammaPixLicenseError licenseError,
                               @NonNull ReadingRequest readingRequest);
    public void sendErrorReport(Failure failure, @NonNull ReadingRequest readingRequest);

    public void onDeactivate();

    public Context getContext();
}
