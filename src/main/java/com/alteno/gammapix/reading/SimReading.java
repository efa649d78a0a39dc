/*
 * Runs a simulated radiation reading that gets its dose rate from a server rather than from
 * measurement. Construction checks the app key with a validation server on a background thread.
 * START_MEASUREMENT starts a second thread that posts the device location and turns the JSON reply
 * into a Result. At the same time an AsyncTask counts down each stage and fires STAGE_COMPLETE,
 * and completeStage or analyzing then use completeAnalysis to continue, repeat or raise a
 * detection event. The posting thread and the analysis share mResult through m_resultLock, and the
 * last stage waits for it for a bounded time.
 */
package com.alteno.gammapix.reading;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.alteno.gammapix.DoseRateUnit;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.Locks;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.ReadingsManager;
import com.alteno.gammapix.Registration;
import com.alteno.gammapix.RegistrationResponse;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.location.LocationJsons;
import com.alteno.gammapix.location.LocationListener;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.AnnualUnit;
import com.alteno.magnesium.BackgroundReading;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.FailureMode;
import com.alteno.magnesium.Result;
import com.alteno.magnesium.ResultPresented;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class SimReading extends Reading {
    /**
     * Compared against the dose rate after it is converted from mSv/h to millirads; a larger value
     * makes the result present as ALARM.
     */
    protected static final double ALARM_DOSE_RATE = 0.05;
    /**
     * Ticks per unit of stage duration, each tick lasting 100 ms, so one unit of mStageDuration
     * lasts about one second.
     */
    protected static final int FACTOR = 10;
    private final String REQUEST_URL = "https://router.vendor.example/source";
    private static final String VALIDATE_URL = "https://router.vendor.example/validate";
    /**
     * One-second polls shared by both location waits in postToServer, because they use a single
     * counter, so the two waits together last about 30 seconds.
     */
    private final int GPS_WAIT_SEC = 30;
    /**
     * A fix is accepted only if it is no older than this and its accuracy is within
     * GPS_MIN_ACCURACY_METERS.
     */
    private final long GPS_MIN_FRESHNESS_MSEC = TimeUnit.SECONDS.toMillis(30);
    private final double GPS_MIN_ACCURACY_METERS = 30.0;
    /**
     * Longest time the final analysis blocks on m_resultLock for the posting thread's result.
     */
    private final int ANALYSIS_WAIT_SEC = 45;
    /**
     * Guards the hand-off of mResult from the posting thread to completeAnalysis; notify on it
     * wakes a waiting final analysis.
     */
    protected final Object m_resultLock = new Object();
    protected GammaPixError mResultStatus = GammaPixError.NO_RESULT_YET;
    /**
     * Set once per post; every stage's analysis reads this same value, so the dose rate does not
     * change between stages.
     */
    protected Result mResult = null;
    protected int mStageDuration = 0;
    protected int mTotalStages = 1;
    /**
     * Incremented at the start of each stage, except during a repeat, and compared with
     * mTotalStages to find the last stage.
     */
    protected int mStageCount = 0;
    /**
     * Ticks left in the current stage; the countdown task decrements it in place, so a new task
     * after a pause resumes from the ticks that remain.
     */
    protected int mCount = 0;
    /**
     * Tick count at the start of the stage, used as the denominator for percentage progress.
     */
    protected int mTotalCount = 0;
    protected GetMeasurementTask mGetMeasurementTask = null;
    protected ReadingRequest mReadingRequest = null;
    private LocationListener mLocationListener;
    /**
     * Set once a first-stage analysis sees level 4 or more; while set, startStage does not advance
     * mStageCount, so stage 1 runs again.
     */
    private AtomicBoolean mIsRepeating = new AtomicBoolean(false);
    private Locks mLock;

    /**
     * A deactivated device gets only onDeactivate and no registration. Otherwise LIBRARY_CREATED
     * fires at once, without waiting for the key check on the background thread.
     */
    public SimReading(LocationListener locationListener, ReadingRequest request, ReadingListener listener) {
        super(request, listener);

        mLock = new Locks(mListener.getContext());

        mLocationListener = locationListener;
        mReadingRequest = request;

        if (Settings.isDeviceDeactivated(mListener.getContext())) {
            mListener.onDeactivate();
        } else {
            Thread registerJsonThread = new Thread() {
                @Override
                public void run() {
                    String oemUserToken = Settings.getAppKey(mListener.getContext());
                    String deviceName = Settings.getDeviceName(mListener.getContext());
                    Registration registration = new Registration(mListener.getContext(), oemUserToken, deviceName);
                    // The wifi lock is held across registration generation and every validation
                    // attempt, and released once they finish.
                    mLock.acquireWifiLock();
                    String jsonRegistration = registration.generate();
                    validateKeyWithServer(mListener.getContext(), jsonRegistration);
                    mLock.releaseWifiLock();
                }
            };
            registerJsonThread.start();
            mListener.triggerEvent(Event.LIBRARY_CREATED);
        }
    }

    /**
     * Posts the registration JSON and stops after the first OK reply; the loop condition allows
     * one attempt plus three retries, four in all. No exception leaves this method: each failure
     * is logged and counts as a failed attempt. A not-activated reply deactivates the device and
     * still counts as a failed attempt.
     */
    public static void validateKeyWithServer(Context context, String jsonRegistration) {
        HttpURLConnection urlConnection = null;
        String stringResponse = null;
        boolean foundValidKey = false;
        int retryCount = 0;
        int maxRetryCount = 3;

        do {
            try {
                List<Pair<String, String>> postParametersAsList = Utilities.packagePayload(context, jsonRegistration);

                String postDataString = Utilities.getPostDataString(postParametersAsList);
                URL url = new URL(VALIDATE_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");
                // Fixed-length streaming needs the byte count of the UTF-8 encoding, which differs
                // from the character count when the text has non-ASCII characters.
                int length = postDataString.getBytes("UTF-8").length;
                urlConnection.setFixedLengthStreamingMode(length);

                try {
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(Utilities.getPostDataString(postParametersAsList));
                    writer.flush();
                    writer.close();
                    os.close();

                    try {
                        Utilities.LogDetailed("SimReading", "validateKeyWithServer", "Status: " + urlConnection.getResponseCode());
                        // Only HTTP 200 is read; any other code is logged and the attempt counts
                        // as failed.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(
                                    urlConnection.getInputStream()));
                            try {
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line).append("\n");
                                }
                                stringResponse = sb.toString();
                                RegistrationResponse registrationResponse = new RegistrationResponse(stringResponse);
                                // An OK reply stores the licence expiry and ends the retry loop.
                                if (registrationResponse.isOk()) {
                                    Settings.setLicenseExpiry(context, registrationResponse.getExpiry());
                                    foundValidKey = true;
                                } else {
                                    if (registrationResponse.isNotActivated()) {
                                        Settings.deactivateDevice(context);
                                    }
                                }
                            } finally {
                                reader.close();
                            }
                        } else {
                            Utilities.LogDetailed("SimReading", "validateKeyWithServer", "response code not ok");
                        }
                    } catch (Exception e) {
                        Utilities.LogException("registerJsonWithServer", e);
                    }
                } finally {
                    // Runs whether writing, reading or parsing threw, so each attempt frees its
                    // own connection before the next one opens.
                    urlConnection.disconnect();
                    Utilities.LogDetailed("SimReading", "validateKeyWithServer", "urlConnection.disconnect()");
                }
            } catch (Exception e) {
                Utilities.LogException("registerJsonWithServer", e);
            }
        } while (foundValidKey == false && retryCount++ < maxRetryCount);
    }

    @Override
    protected void measureRadiation(Event _event) {
        if (_event == Event.START_MEASUREMENT) {
            Thread threadPostJson = new Thread() {
                @Override
                public void run() {
                    boolean success = false;
                    int retryCount = 0;
                    boolean doit = true;

                    // At most five posts: retryCount reaches 5 after the fifth, and 4 < 5 stops
                    // the loop. Each post can take about 30 seconds of location waiting plus the
                    // network exchange.
                    while (!success && doit) {
                        success = postToServer(mListener.getContext(), true);
                        retryCount++;
                        if (4 < retryCount) {
                            doit = false;
                        }
                    }
                    if (!success) // if we get here, then it's a network error
                    {
                        Utilities.Log("Failed 5 times");
                        // Reports the failure and fires NETWORK_LICENSE_FAILED after all five
                        // posts have failed.
                        networkError();
                    }
                }
            };
            threadPostJson.start();
            startStage();
        } else if (_event == Event.STAGE_COMPLETE) {
            completeStage();
        } else if (_event == Event.RESUME) {
            mGetMeasurementTask = new GetMeasurementTask();
            mGetMeasurementTask.execute();
        }
    }

    /**
     * Returns true only when the server reply produced a non-null Result. With stop set, location
     * updates end once it has, so a retry after a failure still gets fresh fixes.
     */
    protected boolean postToServer(Context context, boolean stop) {
        // With neither the GPS nor the network provider enabled, nothing is posted and false is
        // returned.
        if (isLocationEnabled(context)) {
            if (mLocationListener != null) {
                Utilities.Log("positionManager != null");
                Location gpsLocation = mLocationListener.getLocation();
                int retryCountGps = 0;
                // First wait: poll once a second until any fix exists. An interrupt ends the wait
                // early with whatever fix is held.
                while (gpsLocation == null && retryCountGps++ < GPS_WAIT_SEC) {
                    Utilities.LogDetailed("SimReading", "postToServer", "gpsLocation = " + Utilities.toString(gpsLocation));
                    try {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    gpsLocation = mLocationListener.getLocation();
                }

                // Second wait, for a fix within 30 m and no older than 30 s, reuses retryCountGps.
                // A fix found after 10 polls leaves about 20 more. A fix without accuracy skips
                // this wait.
                if (gpsLocation != null && gpsLocation.hasAccuracy()) {
                    // we want the latest working location
                    while (retryCountGps++ < GPS_WAIT_SEC &&
                            (gpsLocation.getAccuracy() > GPS_MIN_ACCURACY_METERS || (System.currentTimeMillis() - gpsLocation.getTime()) > GPS_MIN_FRESHNESS_MSEC)) {
                        Utilities.Log("positionManager accuracy issue");
                        Utilities.Log("gpsLocation.hasAccuracy():  " + gpsLocation.hasAccuracy());
                        Utilities.Log("gpsLocation.getAccuracy():  " + gpsLocation.getAccuracy());
                        Utilities.Log("how long ago (sec):         " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - gpsLocation.getTime()));
                        // so we wait
                        try {
                            Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                        gpsLocation = mLocationListener.getLocation();
                    }
                }

                // Passes a null location, which is only logged, or an accurate, fresh fix; a stale
                // or inaccurate fix, or one without accuracy, is given up on.
                if (gpsLocation == null || (gpsLocation.hasAccuracy() && !(gpsLocation.getAccuracy() > GPS_MIN_ACCURACY_METERS) && (System.currentTimeMillis() - gpsLocation.getTime()) <= GPS_MIN_FRESHNESS_MSEC)) {
                    if (gpsLocation != null) {
                        try {
                            LocationJsons locationJsons = new LocationJsons(mLocationListener);
                            JSONObject jsonObject = new JSONObject();
                            // The payload holds a version of 1, the location JSON built from the
                            // listener and the group id from Settings.
                            jsonObject.put("version", 1);

                            jsonObject.put("location", new JSONObject(locationJsons.getLocation().generate()));

                            jsonObject.put("groupId", Settings.getGroupId(context));

                            List<Pair<String, String>> postParametersAsList = Utilities.packagePayload(context, jsonObject.toString());

                            JSONObject jsonResult = ReadingsManager.exchangeJsonWithServer(context, REQUEST_URL, postParametersAsList);
                            // Storing and notifying under the lock wakes a final analysis already
                            // waiting in completeAnalysis.
                            synchronized (m_resultLock) {
                                mResult = createGammaPixResult(jsonResult);
                                m_resultLock.notify();
                            }
                            // A null Result means the reply lacked fields, failed to parse or held
                            // a negative dose rate; false lets the caller post again.
                            if (mResult == null) {
                                Utilities.Log("Null result");
                                return false;
                            }
                            // Location updates stop only after a usable result, so a later retry
                            // can still get fresh fixes.
                            if (stop) {
                                mLocationListener.stop();
                            }
                            return true;
                        } catch (Exception e) {
                            Utilities.Log("Post Exception" + e.getMessage());
                            return false;
                        }
                    } else {
                        Utilities.Log("Could not get a location");
                    }
                } else {
                    Utilities.Log("positionManager accuracy issue, giving up");
                }
            } else {
                Utilities.Log("positionManager == null");
            }
        } else {
            Utilities.Log("location is not enabled");
        }
        return false;
    }

    /**
     * Sends a failure report tagged with the NETWORK_LICENSE_FAILED name and fires that event,
     * which the posting thread and completeStage both use.
     */
    protected void networkError() {
        mListener.sendErrorReport(new Failure(FailureMode.UNKNOWN, Event.NETWORK_LICENSE_FAILED.toString(), "Simulation"), mReadingRequest);
        mListener.triggerEvent(Event.NETWORK_LICENSE_FAILED);
    }

    /**
     * Sets the tick count for one stage; mStageDuration 5 gives mCount 50, or about 5 s at 100 ms
     * a tick. With the default duration of 0 the task skips its loop and STAGE_COMPLETE fires at
     * once.
     */
    protected void startStage() {
        mCount = mStageDuration * FACTOR;
        mTotalCount = mCount;

        // During a repeat the stage number stays put, so the listener sees the same stage again.
        if (!mIsRepeating.get()) {
            mStageCount++;
        }

        mListener.onUpdateStage(mStageCount, mTotalStages);

        mGetMeasurementTask = new GetMeasurementTask();
        mGetMeasurementTask.execute();
    }

    /**
     * The last stage goes straight to MEASUREMENT_COMPLETE and leaves its analysis to analyzing.
     * Earlier stages are analysed here, and CONTINUE starts the next stage or a repeat.
     */
    protected void completeStage() {
        Utilities.Log("Complete Stage");

        if (mStageCount == mTotalStages) {
            mListener.triggerEvent(Event.MEASUREMENT_COMPLETE);
        } else {
            GammaPixError gammaPixError = completeAnalysis();
            if (gammaPixError == GammaPixError.CONTINUE) {
                startStage();
            } else if (gammaPixError == GammaPixError.RADIATION_DETECTED) {
                mListener.triggerEvent(Event.RADIATION_DETECTED);
            } else if (gammaPixError == GammaPixError.INSUFFICIENT_DATA) {
                mListener.triggerEvent(Event.INSUFFICIENT_DATA);
            } else // TODO -- and a bunch of other stuff that's above that I haven't dreamt up yet
            {
                networkError(); // TODO -- this is wrong, need to do something else
            }
        }
    }

    /**
     * An exception from isProviderEnabled counts as that provider being disabled, so one failing
     * check cannot hide the other provider.
     */
    boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Any missing key or parse error is caught and gives null, as does a negative dose rate. A
     * null argument throws before the try and reaches the caller.
     */
    private Result createGammaPixResult(JSONObject outJsonObject) {
        Utilities.Log(outJsonObject.toString());

        try {
            RadiationUnit radiationUnit = RadiationUnit.parse(outJsonObject.getString("units"));
            float doseRate = (float) outJsonObject.getDouble("doseRate");
            // With RADS units the value is converted from millirads per hour; any other unit is
            // taken as mSv/h already.
            if (radiationUnit == RadiationUnit.RADS) {
                // Convert to mSv/h
                doseRate = DoseRateUnit.MILLIRADS.toMilliSieverts(doseRate);
            }

            String sdoseRate = Double.toString(doseRate);
            Utilities.Log("Checking for silly numbers: " + sdoseRate);
            // Double.toString switches to E notation below 0.001, so 0.0005 prints as 5.0E-4 and
            // is zeroed, while 0.002 prints plainly and is kept.
            if (sdoseRate.contains("E-")) {
                // this means the number was in the E-005 range (or something similar)
                doseRate = 0.0f;
            }

            if (0.0 <= doseRate) {
                ResultPresented rp = ResultPresented.CLEAR;
                if (DoseRateUnit.MILLISIEVERTS.toMilliRads(doseRate) > ALARM_DOSE_RATE) {
                    rp = ResultPresented.ALARM;
                }

                // The band is plus or minus 10 percent, so 0.2 gives 0.18 to 0.22. A zero rate
                // uses a fixed 0.003, giving 0 to 0.003 after clamping.
                float doseRateMargin;
                if (0.0 < doseRate)
                    doseRateMargin = 0.1f * doseRate;
                else
                    doseRateMargin = 0.003f;

                // Clamped at zero so a zero rate's band does not go negative.
                float mrLow = Math.max(signify(doseRate - doseRateMargin, 3), 0.0f);
                float mrHigh = signify(doseRate + doseRateMargin, 3);

                String newUnits = "mSv/h";
                // dose-rate divisor used for the yearly figures
                double scaleFactor = 0.0003536390600045631;
                // Dividing by scaleFactor and rounding to three figures: mrHigh 0.22 gives
                // yearlyHigh 622.
                float yearlyLow = signify(mrLow / scaleFactor, 3);
                float yearlyHigh = signify(mrHigh / scaleFactor, 3);

                float[] DIVIDESTOSCALE = {1f, 12f, 52f, 365f, 8766f, 525960f, 3.15576E7f};
                float[] thresholds = { 0.5f, .667f, 8.67f, 26.1f, DIVIDESTOSCALE[3], DIVIDESTOSCALE[4], DIVIDESTOSCALE[5] };
                String[] resultDdrTime = { "years", "months", "weeks", "days", "hours", "minutes", "seconds" };
                // Advances while yearlyHigh exceeds each threshold, then steps back one. For 622
                // the loop stops at index 5 because 622 is not above 8766, steps back to 4 and
                // picks hours.
                int index = 0;
                while (index < resultDdrTime.length) {
                    if (!(yearlyHigh > thresholds[index])) {
                        break;
                    }
                    ++index;
                }

                // Keeps index 0, years, when yearlyHigh is at most 0.5, and turns index 7, past
                // every threshold, into 6, seconds.
                if (index > 0) {
                    --index;
                }
                String time = resultDdrTime[index];
                // Count of the chosen span per year divided by yearlyHigh: 8766 / 622 gives 14.1
                // hours.
                double yearlyConversion = (double) DIVIDESTOSCALE[index] / yearlyHigh;

                float scaledHigh = signify(yearlyConversion, 3);
                float scaledLow;
                // A zero yearlyLow gives a scaledLow of 0 instead of dividing by zero.
                if (yearlyLow > 0) {
                    yearlyConversion = (double) DIVIDESTOSCALE[index] / yearlyLow;
                    scaledLow = signify(yearlyConversion, 3);
                } else
                    scaledLow = 0.0f;
                AnnualUnit annualUnit = AnnualUnit.fromString(time);

                // Only the timestamp is filled; the other fields get NaN, Integer.MIN_VALUE or
                // null.
                BackgroundReading backgroundReading = new BackgroundReading(
                        Utilities.getUnixTimeString(),
                        Double.NaN,
                        null,
                        null,
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        Integer.MIN_VALUE,
                        null,
                        null,
                        null,
                        null
                );

                // The Result carries the mSv/h rate with its low and high band, the yearly
                // figures, the chosen span and both scaled values.
                return new Result(
                        "Simulation",
                        backgroundReading,
                        rp,
                        false,
                        -1.0,
                        -1.0,
                        null,
                        false,
                        newUnits,
                        doseRate,
                        mrLow,
                        mrHigh,
                        yearlyLow,
                        yearlyHigh,
                        annualUnit,
                        scaledLow,
                        scaledHigh,
                        -1.0,
                        "Simulation",
                        true,
                        -1,
                        null,
                        -1.0,
                        -1.0,
                        null
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns ACTION_FAILED only if no result exists by the end. Before the last stage a missing
     * result gives CONTINUE. The last stage waits for it on m_resultLock.
     */
    protected GammaPixError completeAnalysis() {
        GammaPixError resultValueCompletion = GammaPixError.ACTION_FAILED;

        if (mResult == null) {
            if (mStageCount != mTotalStages) {
                resultValueCompletion = GammaPixError.CONTINUE;
            } else {
                synchronized (m_resultLock) {
                    try {
                        // The wait returns on notify, on timeout after 45 s, or on a spurious
                        // wakeup. mResult is checked again below in every case, and a null result
                        // leaves ACTION_FAILED. A result stored before the lock was taken is not
                        // waited for.
                        if (mResult == null) {
                            m_resultLock.wait(TimeUnit.SECONDS.toMillis(ANALYSIS_WAIT_SEC));
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (mResult != null) {
            // The level thresholds come from Utilities.getLevel. The decisions below depend only
            // on the level and the stage number.
            float doseRate = (float) mResult.getRadiationMode();
            int level = Utilities.getLevel(doseRate);
            Utilities.Log("Dose Rate:  " + Double.toString(doseRate) + " level:  " + level);
            Utilities.Log("Stage Count:  " + mStageCount + " mTotalStages:  " + mTotalStages);
            if (mStageCount != mTotalStages) {
                // Level 4 or more at stage 1 first sets the repeat flag and continues. On the
                // repeat the level is the same, because mResult does not change, so it gives
                // RADIATION_DETECTED.
                if ((mStageCount == 1) && (level >= 4)) {
                    if (mIsRepeating.get()) {
                        resultValueCompletion = GammaPixError.RADIATION_DETECTED;
                    } else {
                        mIsRepeating.set(true);
                        resultValueCompletion = GammaPixError.CONTINUE;
                    }
                } else {
                    // At stage 2 the bar is lower, level 3 or more. Other early stages continue.
                    if ((mStageCount == 2) && (level >= 3)) {
                        resultValueCompletion = GammaPixError.RADIATION_DETECTED;
                    } else {
                        resultValueCompletion = GammaPixError.CONTINUE;
                    }
                }
            } else {
                // At the last stage any level above 1 counts as detected.
                if (level > 1) {
                    resultValueCompletion = GammaPixError.RADIATION_DETECTED;
                } else {
                    resultValueCompletion = GammaPixError.NO_RADIATION_DETECTED;
                }
            }
        }
        return resultValueCompletion;
    }

    /**
     * Rounds to figs significant digits, half up, from the exact double: 622.11 gives 622 and
     * 14.093 gives 14.1. NaN or infinity makes the BigDecimal constructor throw, which
     * createGammaPixResult turns into a null result.
     */
    private static float signify(double value, int figs) {
        BigDecimal bd = new BigDecimal(value);
        MathContext mc = new MathContext(figs);
        BigDecimal bd2 = bd.round(mc);
        return (float)(bd2.doubleValue());
    }

    @Override
    protected void interrupted(Event _event) {
        if (_event == Event.PAUSE_BUTTON) {
            shutdown();
        } else if (_event == Event.RESUME_BUTTON) {
            mListener.triggerEvent(Event.RESUME);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (mGetMeasurementTask != null) {
            // cancel(true) interrupts the sleeping task; the task swallows that interrupt, sees
            // isCancelled and ends its loop. AsyncTask skips onPostExecute after a cancel, so no
            // STAGE_COMPLETE fires.
            mGetMeasurementTask.cancel(true);
        }
    }

    @Override
    protected void analyzing(Event _event) {
        if (_event == Event.MEASUREMENT_COMPLETE) {
            // The final analysis is mapped to an event. CONTINUE, ACTION_FAILED and any other
            // value not listed become ANALYSIS_FAILED.
            GammaPixError resultValue = completeAnalysis();

            Event event;
            switch (resultValue) {
                case RADIATION_DETECTED:
                    event = Event.RADIATION_DETECTED;
                    break;
                case NO_RADIATION_DETECTED:
                    event = Event.NO_RADIATION_DETECTED;
                    break;
                case MARGINAL_DETECTION:
                    event = Event.RESULTS_UNCLEAR;
                    break;
                case INSUFFICIENT_DATA:
                    event = Event.INSUFFICIENT_DATA;
                    break;
                default:
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:  " + resultValue);
                    event = Event.ANALYSIS_FAILED;
                    break;
            }
            mListener.triggerEvent(event);
        } else if (_event == Event.RADIATION_DETECTED) {
            // This event comes from completeAnalysis()
            mListener.triggerEvent(Event.RADIATION_DETECTED);
        }
    }

    @Override
    protected void complete(Event _event) {
        if (_event == Event.BACK_BUTTON) {
        } else if ((_event == Event.REGISTERED_UI) || (_event == Event.RESULTS_READY)) {
        } else {

            if ((mResult != null) && (mListener != null)) {
                mListener.showResults(mResult, mReadingRequest, true);
            }
        }
    }

    protected Result getResults() {
        return mResult;
    }

    /**
     * Counts down mCount in 100 ms sleeps, publishing percentage progress, then fires
     * STAGE_COMPLETE on the main thread.
     */
    class GetMeasurementTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while (mCount-- > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                // mTotalCount 50 and mCount 49 after the first tick give 2 percent, and the last
                // tick gives 100. The loop body never runs when mTotalCount is 0, so there is no
                // division by zero.
                publishProgress((int) (((float) (mTotalCount - mCount) / mTotalCount) * 100.0));

                // An interrupt from cancel is swallowed by the sleep's catch, so this check is
                // what ends a cancelled countdown.
                if (isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mLock.releaseWifiLock();
            // Moves the reading on to completeStage through measureRadiation's STAGE_COMPLETE
            // branch.
            mListener.triggerEvent(Event.STAGE_COMPLETE);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread, so the listener can update the UI directly.
            mListener.onUpdateProgress(values[0]);
        }
    }
}
