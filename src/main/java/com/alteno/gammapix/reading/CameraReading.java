/*
 * Runs a camera-based measurement through the GammaPix library as an event-driven state machine.
 * The constructor creates the library and applies device options. On START_MEASUREMENT, a network
 * license fetch and camera creation each run on their own thread and report back through events,
 * so the library is initialized only once both are ready. After that, the background is read and
 * stages start. Camera frames arrive in processImage, which feeds them to the library, tracks
 * progress and raises stage, gain-change or error events. Subclasses supply the script and decide
 * what happens after each stage and at the end.
 */
package com.alteno.gammapix.reading;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixInterface;
import com.alteno.gammapix.GammaPixLibrary;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.GammaPixService;
import com.alteno.gammapix.Locks;
import com.alteno.gammapix.Registration;
import com.alteno.gammapix.RegistrationResponse;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.camera.CameraManager;
import com.alteno.gammapix.camera.FrameRate;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.Failure;
import com.alteno.magnesium.Result;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * State here is written from several threads: the license thread, the camera construction thread,
 * the results and error-report threads, and the frame callback. Only shutdown,
 * triggerNetworkEvent, triggerCameraEvent and the camera construction block hold the object's
 * lock.
 */
public abstract class CameraReading extends Reading implements CameraManager.ProcessImageCallback
{
    private static final String TAG = "CameraReading";

    // SHOULD BE ONLY HTTPS.
    private static final String STORE_LICENSE_URL   = "https://license.example/license";

    /**
     * Stays -1 until INITIALIZE_LIBRARY succeeds and stores the library's remaining stage count;
     * mStageCount is then the 1-based stage being run.
     */
    protected int mTotalNumberOfStages = -1;
    protected int mStageCount = 0;

    /**
     * Stays -1 until startStage reads the frame target for the stage, and RESUME treats a positive
     * value as proof that a stage already started. mPictureCount counts frames the library
     * accepted and returns to 0 at each stage end and at each gain change.
     */
    protected int mTotalNumberOfPictures = -1;
    protected int mPictureCount = 0;

    /**
     * Set when the library reports a fatal frame status; while it is set, processImage ignores
     * every frame until gainChange clears it.
     */
    protected boolean mFatal = false;

    @Nullable
    protected CameraManager mCameraManager;
    @Nullable
    protected GammaPixInterface mGammaPix;

    private Locks mLock;

    /**
     * License text passed to initialize in setOptions; the license thread writes it just before
     * raising NETWORK_LICENSE_READY.
     */
    protected String mNetworkLicense = "";
    protected boolean mCalibrated = false;

    /**
     * Both readiness flags are checked together in measureRadiation, so INITIALIZE_LIBRARY fires
     * only when both the camera and the license are ready, whichever arrives last.
     */
    private boolean mHasNetworkLicense = false;
    private boolean mHasCamera = false;
    /**
     * Counts gain-change failures over the whole reading; gainChange does not reset it.
     */
    private int mGainChangeCount = 0;

    // just for diags
    @Nullable
    private FrameRate mFrameRate;

    /**
     * Raises exactly one outcome: a license status error, an option error, or LIBRARY_CREATED.
     * Device options are not applied when the library status is LICENSE_UNAVAILABLE or
     * INVALID_LICENSE.
     */
    public CameraReading(ReadingRequest request, @NonNull final ReadingListener listener)
    {
        super(request, listener);

        Context context = listener.getContext();

        // Initialize
        mGammaPix = createGammaPix(context, Utilities.getLicensePath(context));

        mLock = new Locks(context);

        // Set camera options
        final GammaPixError status = GammaPixError.fromID(mGammaPix.getStatus());

        if(status == GammaPixError.LICENSE_UNAVAILABLE || status == GammaPixError.INVALID_LICENSE)
        {
            // license not available or invalid stop here and report to caller
            mListener.onReadingError(status, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()), mReadingRequest);
        }
        else
        {
            final GammaPixError setErr = setCameraOptions();

            if (GammaPixError.STATUS_NORMAL != setErr)
            {
                mListener.onReadingError(setErr, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()), mReadingRequest);
            }
            else
            {
                mListener.triggerEvent(Event.LIBRARY_CREATED);
            }
        }
    }

    /**
     * Creates an implementation of GammaPixInterface.
     */
    @NonNull
    protected GammaPixInterface createGammaPix(Context context, String licensePath) {
        // Subclasses may override this hook to supply another GammaPixInterface; it runs inside
        // the superclass constructor, before any subclass field initializers.
        return new GammaPixLibrary(licensePath);
    }

    // gammpix functions
    protected GammaPixError setCameraOptions()
    {
        // Three device options are applied in order, and the first non-normal status is returned
        // at once. mCalibrated becomes true only when the library reports 3073 as available, and
        // the flag is written to Settings only when all three options succeed.
        GammaPixError setErr = GammaPixError.fromID(mGammaPix.setOption(1283, AppConfig.MANUFACTURER));
        if (GammaPixError.STATUS_NORMAL == setErr)
        {
            setErr = GammaPixError.fromID(mGammaPix.setOption(1284, AppConfig.MODEL));
            if (GammaPixError.STATUS_NORMAL == setErr)
            {
                // pass camera ID (not developer ID) to library
                int camID = (null == mReadingRequest || null == mReadingRequest.getCameraInfo()) ?
                            0 : mReadingRequest.getCameraInfo().getCameraId();

                // When the request or its camera info is null, camera ID 0 is sent.
                setErr = GammaPixError.fromID(mGammaPix.setOption(1285, Integer.toString(camID)));

                if (GammaPixError.STATUS_NORMAL == setErr)
                {
                    if(mGammaPix.isAvailable(3073))
                    {
                        mCalibrated = true;
                    }

                    // The flag is written even when false, so a true value left in Settings is
                    // overwritten.
                    Settings.setCalibrated(mListener.getContext(), mCalibrated);
                }
            }
        }
        return setErr;
    }

    @Override
    protected void countdown(Event event)
    {
        // Any event other than CANCEL_BUTTON starts the countdown.
        if(event == Event.CANCEL_BUTTON)
        {
            stopCountdown();
        }
        else
        {
            // First time in
            startCountdown();
        }
    }

    @Override
    protected void measureRadiation(Event event)
    {
        Utilities.LogThreading();
        Utilities.LogDetailed(TAG,"measureRadiation", " Event: " + event.toString());

        switch (event)
        {
            // Both calls return at once and finish on their own threads, reporting back as
            // NETWORK_LICENSE_READY and CAMERA_READY in either order.
            case START_MEASUREMENT:
            {
                // Get network lic
                getNetworkLicense();

                // Start preview
                startCameraManager();
                break;
            }
            case CAMERA_READY:
            case NETWORK_LICENSE_READY:
            {
                // CAMERA_READY marks the camera ready only while mCameraManager is non-null.
                if(event == Event.CAMERA_READY && mCameraManager != null)
                {
                    mHasCamera = true;
                }
                else if(event == Event.NETWORK_LICENSE_READY)
                {
                    mHasNetworkLicense = true;
                }

                if(mHasCamera && mHasNetworkLicense)
                {
                    mListener.triggerEvent(Event.INITIALIZE_LIBRARY);
                }
                break;
            }
            case INITIALIZE_LIBRARY:
            {
                // GammaPix.setOption
                final GammaPixError initErr = setOptions();
                // The expiry is compared with the current time in whole seconds, so it is read as
                // seconds since the epoch. It is stored in Settings before the check. A value of 0
                // or less, or one earlier than now, is reported as INVALID_LICENSE with
                // NOW_AFTER_END_DATE, and initErr is then ignored.
                long licenseExpiryDate = mGammaPix.getLicenseExpiry();
                Settings.setLicenseExpiry(mListener.getContext(), licenseExpiryDate);
                if(licenseExpiryDate > 0)
                {
                    if(licenseExpiryDate  >= (System.currentTimeMillis()/1000))
                    {
                        switch (initErr)
                        {
                            case STATUS_NORMAL:
                            {
                                // Read before any stage has started, so this is the full count
                                // that startStage later subtracts the remaining stages from.
                                mTotalNumberOfStages = mGammaPix.remainingNumberOfStages();
                                mStageCount = 1;

                                mListener.triggerEvent(Event.LIBRARY_INITIALIZED);
                                break;
                            }
                            // Before this event is raised, setOptions has already stored the
                            // library's resolution and resized the camera.
                            case DIMENSION_MISMATCH:
                            {
                                mListener.triggerEvent(Event.DIMENSION_MISMATCH);
                                break;
                            }
                            default:
                            {
                                mListener.onReadingError(initErr, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()), mReadingRequest);
                                break;
                            }
                        }
                    }
                    else
                    {
                        mListener.onReadingError(GammaPixError.INVALID_LICENSE, GammaPixLicenseError.NOW_AFTER_END_DATE, mReadingRequest);
                    }
                }
                else
                {
                    mListener.onReadingError(GammaPixError.INVALID_LICENSE, GammaPixLicenseError.NOW_AFTER_END_DATE, mReadingRequest);
                }
                break;
            }
            // The background is read once per library initialization, before the first stage.
            case LIBRARY_INITIALIZED:
            {
                // Read background
                mGammaPix.readBackground();

                // Start stage
                startStage();
                break;
            }
            case STAGE_COMPLETE:
            {
                // The subclass decides in completeStage whether to start another stage or finish.
                completeStage();
                break;
            }
            case RESUME:
            {
                // A positive picture total means startStage already ran, so the reading resumes by
                // requesting a frame. Otherwise it restarts from library initialization, which
                // needs a camera: without one, a new camera's CAMERA_READY starts it.
                if(mTotalNumberOfPictures > 0)
                {
                    if(mCameraManager != null)
                    {
                        mCameraManager.getNextPreviewFrame();
                    }
                }
                else if(mCameraManager == null)
                {
                    startCameraManager();
                }
                else
                {
                    // It was interrupted before this class could start measurement
                    mListener.triggerEvent(Event.INITIALIZE_LIBRARY);
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    protected void interrupted(Event event)
    {
        switch (event)
        {
            // CAMERA_READY is turned into RESUME, whose handler chooses between requesting a
            // frame, rebuilding the camera and re-initializing the library.
            case CAMERA_READY:
            {
                // Try to continue
                mListener.triggerEvent(Event.RESUME);
                break;
            }
            case GAIN_CHANGE:
            {
                gainChange();
                break;
            }
            case PAUSE_BUTTON:
            {
                // mHasCamera is cleared because shutdown releases the camera. RESUME_BUTTON then
                // builds a new one, whose CAMERA_READY in this state leads to RESUME.
                mHasCamera = false;
                shutdown();
                break;
            }
            case RESUME_BUTTON:
            {
                startCameraManager();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    protected void analyzing(Event event)
    {
        // The camera is shut down and the field cleared before completeMeasurement runs.
        mHasCamera = false;
        shutdown();
        completeMeasurement(event);
    }

    @Override
    protected void complete(Event event)
    {
        // Results are fetched only when the library exists and the event is not BACK_BUTTON,
        // REGISTERED_UI or RESULTS_READY. The work runs on a new thread, and the listener hears
        // back through showResults.
        if (event != Event.BACK_BUTTON && mGammaPix != null && event != Event.REGISTERED_UI && event != Event.RESULTS_READY)
        {
            Thread resultsThread = new Thread()
            {
                public void run()
                {
                    Utilities.LogThreading();
                    Utilities.LogDetailed(TAG, "complete", "Thread");

                    String resultsString = mGammaPix.getResults();


                    Result results = null;
                    try
                    {
                        // If Result rejects the string with IllegalArgumentException, the error is
                        // reported and nothing is shown.
                        results = new Result(resultsString);
                    } catch (IllegalArgumentException e)
                    {
                        AutomaticErrorReporting.reportError(e);
                    }

                    if (results != null && mListener != null)
                    {
                        mListener.showResults(results, mReadingRequest,mCalibrated);
                    }
                }
            };

            resultsThread.start();
        }
    }

    @Override
    public synchronized void shutdown()
    {
        super.shutdown();
        // Clearing the field after shutdownCamera makes the null checks elsewhere skip the
        // released manager.
        if(mCameraManager != null)
        {
            mCameraManager.shutdownCamera();
            mCameraManager = null;
        }
    }

    protected void gainChange()
    {
        Utilities.Log("gainChange");

        // Releases the camera and rearms frame processing. mFatal is cleared and the picture count
        // restarts at 0, so the current stage's frames are collected again from the start.
        mHasCamera = false;

        shutdown();

        mFatal = false;
        mPictureCount = 0;

        if(mGammaPix != null)
        {
            mGammaPix.clearStatus();
        }
    }

    protected void getNetworkLicense()
    {
        Utilities.LogDetailed(TAG,"getNetworkLicense", "entered");
        // Device ID, app key and device name are read on the calling thread. The server call runs
        // on a new thread, which finishes by calling triggerNetworkEvent whether the server
        // answered or not, so NETWORK_LICENSE_READY can follow even with an empty license.
        final String deviceID = Utilities.getDeviceId(mListener.getContext());
        final String appKey = Settings.getAppKey(mListener.getContext());

        final String deviceName = Settings.getDeviceName(mListener.getContext());

        // Always CALL THE SERVER
        final Registration registration = new Registration(mListener.getContext(), appKey, deviceName);


        Thread registrationServerThread = new Thread()
        {
            public void run()
            {
                String responseJson = "";

                try
                {
                    // After failed attempts validateWithServer returns an empty string, which
                    // falls through to the stored license below.
                    responseJson = validateWithServer(mListener.getContext(), registration.generate());

                    Utilities.LogDetailed(TAG, "getNetworkLicense", "response: " + responseJson);
                    // A body holding braces and the word message is treated as a status reply
                    // rather than a license. It may set the group ID and may trigger deactivation.
                    if(responseJson.contains("{") && responseJson.contains("}") && responseJson.contains("message"))
                    {
                        JSONObject notUsed = new JSONObject(responseJson);
                        String message = notUsed.getString("message");
                        Utilities.LogDetailed(TAG,"getNetworkLicense", "message: " + message);

                        RegistrationResponse response = new RegistrationResponse(message);

                        String groupID = Settings.getGroupId(mListener.getContext());

                        // if never set before
                        if(groupID == null || groupID.isEmpty())
                        {
                            // The server's group is adopted only when no group is stored yet;
                            // otherwise the stored group is kept.
                            groupID = response.getGroup();

                            if (null != groupID && !groupID.isEmpty())
                            {
                                Utilities.Log("Setting group to " + groupID);
                                Settings.setGroupId(mListener.getContext(), groupID);
                            }
                        }

                        if (response.isNotActivated())
                        {
                            // Now deactivated, must reactivate
                            mListener.onDeactivate();
                        }

                        // a message response carries no network license
                        responseJson = "";
                    }
                }
                catch (Exception e)
                {
                    // fall back to the stored network license
                    responseJson = Settings.getNetworkLicense(mListener.getContext());
                }

                // if we got a new network license then wrap it
                if(!responseJson.isEmpty())
                {
                    try
                    {
                        // wrapper for device id and authorization key
                        JSONObject wrap = new JSONObject();
                        // A license from the server is wrapped in a JSON object with the keys
                        // device, authorization and NetworkLicense, the last holding the raw
                        // server text.
                        wrap.put("device", deviceID);
                        wrap.put("authorization", appKey);
                        wrap.put("NetworkLicense", responseJson);
                        responseJson = wrap.toString();
                    }
                    catch (Exception e)
                    {
                        Utilities.LogException("slf json",e);
                        // fall back to the stored network license
                        responseJson = Settings.getNetworkLicense(mListener.getContext());
                    }

                }
                else
                {
                    // if we did not get a response from server get from local cache
                    responseJson = Settings.getNetworkLicense(mListener.getContext());
                }

                // Assigned before the event is raised, so setOptions on the INITIALIZE_LIBRARY
                // path sees the new value.
                mNetworkLicense = responseJson;

                triggerNetworkEvent();
            }

        };

        registrationServerThread.start();
    }

    protected void startCameraManager()
    {
        Thread t = new Thread()
        {
            public void run()
            {
                // The manager is built on another thread, so mCameraManager may still be null for
                // a while. Code that reads it checks for null, and shutdown clears it again. It is
                // built under the reading's lock, so a shutdown meanwhile waits and closes it, and
                // the CAMERA_READY it raises finds it assigned.
                synchronized (CameraReading.this)
                {
                    // The reading passes itself as the ProcessImageCallback, so frames come back
                    // through processImage.
                    mCameraManager = new CameraManager(mReadingRequest.getCameraInfo(), mListener.getContext(), CameraReading.this);
                }
            }
        };

        t.start();
    }

    // use set and remember options
    public GammaPixError setOptions()
    {
        // Options are applied in a fixed order, and the first non-normal status is returned at
        // once, skipping later options and initialize. Width and height come from the request's
        // camera info. The pixel ratio is read from mCameraManager, which must already be set.
        GammaPixError setErr = GammaPixError.fromID(mGammaPix.setOption(2560, getScript()));
        if (GammaPixError.STATUS_NORMAL != setErr)
        {
            return setErr;
        }

        final String scriptOption = getScriptOption();
        if (null != scriptOption)
        {
            // Sent only when getScriptOption returns non-null.
            setErr = GammaPixError.fromID(mGammaPix.setOption(2561, scriptOption));
            if (GammaPixError.STATUS_NORMAL != setErr)
            {
                return setErr;
            }
        }

        setErr = GammaPixError.fromID(mGammaPix.setOption(1089, mReadingRequest.getCameraInfo().getResolution().getWidth()));
        if (GammaPixError.STATUS_NORMAL != setErr)
        {
            return setErr;
        }

        setErr = GammaPixError.fromID(mGammaPix.setOption(1090, mReadingRequest.getCameraInfo().getResolution().getHeight()));
        if (GammaPixError.STATUS_NORMAL != setErr)
        {
            return setErr;
        }

        setErr = GammaPixError.fromID(mGammaPix.setOption(1290, "NV21"));
        if (GammaPixError.STATUS_NORMAL != setErr)
        {
            return setErr;
        }

        setErr = GammaPixError.fromID(mGammaPix.setOption(1096, mCameraManager.getPixelRatio()));
        if (GammaPixError.STATUS_NORMAL != setErr)
        {
            return setErr;
        }

        setErr = GammaPixError.fromID(mGammaPix.setOption(7, true));

        if(GammaPixError.STATUS_NORMAL != setErr)
        {
            return setErr;
        }

        // call the initialize function
        setErr = GammaPixError.fromID(mGammaPix.initialize(mNetworkLicense));

        // save network lic, never store on fail
        if(GammaPixError.STATUS_NORMAL == setErr)
        {
            // An empty license is never saved, so a stored license is not replaced by an empty
            // fetch result.
            if(!mNetworkLicense.isEmpty())
            {
                Settings.setNetworkLicense(mListener.getContext(), mNetworkLicense);
            }
        }

        // the library expects a different resolution; store it and resize the camera
        if(GammaPixError.DIMENSION_MISMATCH == setErr)
        {
            // need to restart camera reading with correct resolution
            int correctWidth = mGammaPix.getWidth();
            // The library's own dimensions are saved for this camera ID and copied into a
            // replacement request. mHasCamera is cleared and the camera resized, so the camera
            // must report ready again before the next initialization.
            int correctHeight = mGammaPix.getHeight();

            Settings.updateResolution(mListener.getContext(), mReadingRequest.getCameraInfo().getCameraId(), correctWidth, correctHeight);
            mReadingRequest = ReadingRequest.UpdateReadingRequestDimensions(mReadingRequest, correctWidth, correctHeight);

            // need camera manager to make new frames and buffers
            mHasCamera = false;
            mCameraManager.setSize(correctWidth, correctHeight);
        }

        // STATUS_NORMAL, DIMENSION_MISMATCH or any other status is dispatched by the
        // INITIALIZE_LIBRARY handler.
        return setErr;
    }

    /**
     * Called from analyzing after the camera has been shut down.
     */
    protected abstract void completeMeasurement(Event event);

    /**
     * Called for each STAGE_COMPLETE event.
     */
    protected abstract void completeStage();

    // children best override and control
    protected abstract String getScript();
    /**
     * Returning null skips the script option; getScript's value is sent on every initialization.
     */
    protected abstract String getScriptOption();

    protected void startStage()
    {
        // On a stage error, the library's license error goes to onReadingError. Otherwise the
        // stage number and frame target are refreshed and the first frame is requested.
        final GammaPixError stageErr = GammaPixError.fromID(mGammaPix.initializeStage());

        if (GammaPixError.STATUS_NORMAL != stageErr)
        {
            GammaPixLicenseError licErr = GammaPixLicenseError.fromID(mGammaPix.getLicenseError());
            mListener.onReadingError(stageErr, licErr, mReadingRequest);
        }
        else
        {
            int remainingStages = mGammaPix.remainingNumberOfStages();
            // With a total of 3, a remaining count of 3 gives stage 1 and a remaining count of 1
            // gives stage 3.
            mStageCount = mTotalNumberOfStages - remainingStages + 1;
            mListener.onUpdateStage(mStageCount, mTotalNumberOfStages);

            mTotalNumberOfPictures = mGammaPix.numberOfFrames();
            Utilities.Log("setting pictureCount to " + mTotalNumberOfPictures);
            if(mCameraManager != null)
            {
                mCameraManager.getNextPreviewFrame();
            }
        }
    }

    /**
     * Runs under the reading's lock, the same lock held by shutdown and triggerCameraEvent.
     */
    protected synchronized void triggerNetworkEvent()
    {
        // possible the event will not fire because of canceling
        if(mState == com.alteno.gammapix.state.State.MEASURE)
        {
            mListener.triggerEvent(Event.NETWORK_LICENSE_READY);
        }
    }

    // our server reference
    public static String validateWithServer(Context context, @NonNull final String deviceInfo)
    {
        // Makes at most four POST attempts, stopping at the first HTTP 200. It returns that body
        // with a newline after each line, or an empty string if every attempt fails. The loop
        // exits once retries reaches 4, after the fourth failure.
        String result = "";
        URL url;

        boolean success = false;
        int retries = 0;

        Locks locks = new Locks(context);

        do
        {
            try
            {
                java.util.List<android.support.v4.util.Pair<String, String>> postJson = Utilities.packagePayload(context, deviceInfo);
                final String postDataString = Utilities.getPostDataString(postJson);

                // The wifi lock is released in the outer finally after every attempt, successful
                // or not.
                locks.acquireWifiLock();

                url = new URL(STORE_LICENSE_URL);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                // Fixed-length mode needs the UTF-8 byte count, which differs from the character
                // count for non-ASCII payloads.
                urlConnection.setFixedLengthStreamingMode(postDataString.getBytes("UTF-8").length);

                try
                {
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(postDataString);
                    writer.flush();
                    writer.close();
                    os.close();

                    try
                    {
                        Utilities.LogDetailed(TAG, "validateWithServer", "Status: " + urlConnection.getResponseCode());

                        // Any other code is logged and the attempt counts as failed; no body is
                        // read.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                            try
                            {
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null)
                                {
                                    sb.append(line).append("\n");
                                }

                                result = sb.toString();
                                Utilities.LogDetailed(TAG, "validateWithServer", "response:" + result);

                                success = true;
                            }
                            finally
                            {
                                br.close();
                            }
                        }
                        else
                        {
                            Utilities.LogDetailed(TAG, "validateWithServer", "response code not ok");
                        }
                    }
                    catch (Exception e)
                    {
                        Utilities.LogException("registerJsonWithServer", e);
                    }
                }
                finally
                {
                    urlConnection.disconnect();
                    Utilities.LogDetailed(TAG, "validateWithServer", "urlConnection.disconnect()");
                }
            }
            catch (Exception e)
            {
                Utilities.LogException("registerJsonWithServer", e);
            }
            finally
            {
                locks.releaseWifiLock();
            }

            retries++;

            if(retries > 3)
            {
                break;
            }

        } while (!success);

        return result;
    }

    @Override
    public void processImage(byte[] data, int width, int height)
    {
        // Don't process other frames while analyzing
        // Shouldn't get here if analyzing but just to be safe
        if(mFrameRate == null)
        {
            mFrameRate = new FrameRate();
            mFrameRate.start();
        }

        mFrameRate.tick();

        if(!mFatal)
        {
            // A frame is passed to the library only while the stage target is unmet. A status that
            // is neither normal nor fatal drops the frame without counting it.
            if(mPictureCount < mTotalNumberOfPictures)
            {
                // Don't process frames if in an error state or we're done
                GammaPixError status = GammaPixError.fromID(mGammaPix.process(data, width));
                if(status == GammaPixError.STATUS_NORMAL)
                {
                    mPictureCount++;
                    // For example, 5 accepted frames out of 20 report 25 percent.
                    mListener.onUpdateProgress((int)(((float)(mPictureCount)/(float)(mTotalNumberOfPictures))*100.0));
                }
                else if(status.isFatal())
                {
                    Utilities.LogDetailed(TAG,"process","status.isFatal()");

                    // diags, quick turn around frame rate test
                    mFrameRate.stop();
                    Utilities.Log(mFrameRate.toString());
                    mFrameRate = null;

                    // Set before the event is raised, so later frames are ignored until gainChange
                    // clears it.
                    mFatal = true;
                    if(status == GammaPixError.GAIN_CHANGE)
                    {
                        mGainChangeCount++;

                        // With a wait array of length 3, the first two gain changes raise
                        // GAIN_CHANGE and the third sends a report and raises GAIN_ERROR.
                        if(mGainChangeCount < GammaPixService.WAIT_ARRAY.length)
                        {
                            mListener.triggerEvent(Event.GAIN_CHANGE);
                        }
                        else
                        {
                            sendErrorReport();

                            mListener.triggerEvent(Event.GAIN_ERROR);
                        }
                    }
                    else
                    {
                        sendErrorReport();

                        // Any fatal status other than GAIN_CHANGE and NOISY_DEVICE is raised as
                        // BAD_FRAME, after an error report.
                        Event e = (status == GammaPixError.NOISY_DEVICE) ? Event.NOISY_DEVICE : Event.BAD_FRAME;
                        mListener.triggerEvent(e);
                    }
                }
            }

            if(mPictureCount < mTotalNumberOfPictures)
            {
                // Get next preview
                if(mCameraManager != null)
                {
                    mCameraManager.getNextPreviewFrame();
                }
            }
            else
            {
                // Complete stage
                // diags, quick turn around frame rate test
                mFrameRate.stop();
                Utilities.Log(mFrameRate.toString());
                mFrameRate = null;

                // only one stage at a time
                mPictureCount = 0;

                mListener.triggerEvent(Event.STAGE_COMPLETE);
            }
        }
        else
        {
            Utilities.Log("Fatal ignoring frame");
        }
    }

    @Override
    public synchronized void triggerCameraEvent(Event event)
    {
        // Only forward events in the MEASURE state or USER INTERRUPTED
        if(mState == com.alteno.gammapix.state.State.MEASURE
                || mState == com.alteno.gammapix.state.State.USER_INTERRUPTED)
        {
            // Camera events arriving in any other state are dropped.
            mListener.triggerEvent(event);
        }
    }

    @Override
    public void setPrewarmProgress(int progress)
    {
        if (null != mListener)
        {
            // Progress is forwarded unchanged.
            mListener.onUpdatePrewarmProgress(progress);
        }
    }

    private void sendErrorReport()
    {
        if (null == mGammaPix || null == mListener)
        {
            return;
        }

        // The failure record is built from the library's results string on a new thread. If
        // Failure rejects the string, the error goes to AutomaticErrorReporting and no report is
        // sent.
        Thread errorReport = new Thread()
        {
            public void run()
            {
                final String resultsString = mGammaPix.getResults();

                Failure failure = null;
                try
                {
                    failure = new Failure(resultsString);
                }
                catch (IllegalArgumentException e)
                {
                    AutomaticErrorReporting.reportError(e);
                }

                if (null != failure)
                {
                    // Send it off
                    mListener.sendErrorReport(failure, mReadingRequest);
                }
            }
        };

        errorReport.start();
    }
}
