package com.alteno.gammapix;

import android.os.Handler;

import com.alteno.gammapix.state.Event;
import com.alteno.gammapix.state.StateImpl;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.util.ArrayList;

/**
 * What the service tells the model it serves (the Detect screen, or the wake-and-take model).
 * Transitions arrive through handleMessage as GammaPixService.PackMessage builds them: what is the
 * new State ordinal, arg1 the Event ordinal and arg2 the old State ordinal.
 */
public interface GammaPixModel extends Handler.Callback {

    String getName();

    void handleReadingError(GammaPixError gammaPixError, GammaPixLicenseError gammaPixLicenseError);

    void handleStateMachineError(String message, StateImpl state, Event event);

    void showResults(long recordId);

    void showErrorResults(ResultPresented resultType);

    void setNewCalibration(ArrayList<LicenseUpdateResult> results);

    void deactivateDevice();

    void setProgressBar(int progress);

    void setPrewarmProgressBar(int progress);

    void setStageText(int stage, int totalStages);

    void setUpgradeStage(int stage, int totalStages);

    void setCountdown(int seconds);

    void addResults(Result result);

    void upgradeDatabase();

    void updateDatabase();

    void upgradeSettings();
}
