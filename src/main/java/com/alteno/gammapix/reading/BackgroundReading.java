package com.alteno.gammapix.reading;

import android.support.annotation.NonNull;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.GammaPixError;
import com.alteno.gammapix.GammaPixLicenseError;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;
import com.alteno.magnesium.Reference;

/**
 * Camera reading that establishes the background for a camera.
 */

public class BackgroundReading extends CameraReading {
    private boolean mHasNetworkLicense = false;
    private boolean mHasCamera = false;

    private final String SCRIPT = "MeasureBackground";
    private final String SCRIPT_OPTION = "{ \"prewarmFrames\": 0, \"lengthMultiplier\" : ";

    public BackgroundReading(ReadingRequest request, @NonNull ReadingListener listener) {
        super(request, listener);
    }

    /**
     * Handle various events received during the Measurement
     */
    @Override
    protected void measureRadiation(Event event) {
        switch (event) {
            case START_MEASUREMENT: {
                // Get the network licence if necessary and asynchronously start the
                // camera
                getNetworkLicense(); startCameraManager();

                break;
            }
            case CAMERA_READY:
                // The camera is ready; wait for the network license as well
            case NETWORK_LICENSE_READY: {
                // The network license is ready; wait for the camera as well

                if (event == Event.CAMERA_READY && mCameraManager != null) {
                    mHasCamera = true;
                } else if (event == Event.NETWORK_LICENSE_READY) {
                    mHasNetworkLicense = true;
                }

                if (true == mHasCamera
                    && true == mHasNetworkLicense) {
                    // OK, we should have everything we need, just go ahead and
                    // initialize the library.  Do this in another event---that
                    // way we don't do an operation as a side-effect of an event
                    // which usually does a state check as well.
                    mListener.triggerEvent(Event.INITIALIZE_LIBRARY);
                }
                break;
            }
            // We've got the camera and the licence
            case INITIALIZE_LIBRARY: {
                // Initialize the library
                GammaPixError error = setOptions();
                long licenseExpiry = mGammaPix.getLicenseExpiry();
                // The expiry is saved before it is checked, so an expired or zero value is stored
                // as well.
                Settings.setLicenseExpiry(mListener.getContext(), licenseExpiry);
                // The expiry is compared in seconds since the epoch. An expiry of 0 or less, or
                // one already in the past, is reported as an expired license, whatever setOptions
                // returned.
                if (0 < licenseExpiry && licenseExpiry >= (System.currentTimeMillis()/1000) ) {
                    switch (error) {
                        case STATUS_NORMAL: {
                            // make sure we have a consistent stageCount and numberOfStages.
                            mTotalNumberOfStages = mGammaPix.remainingNumberOfStages();
                            mStageCount = 1;
                            mListener.triggerEvent(Event.LIBRARY_INITIALIZED);
                            break;
                        }
                        case DIMENSION_MISMATCH: {
                            // A dimension mismatch is reported as its own event rather
                            // than as a library error.
                            mListener.triggerEvent(Event.DIMENSION_MISMATCH);
                            break;
                        }
                        default:
                            mListener.onReadingError(error, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()), mReadingRequest);
                    }
                } else {
                    mListener.onReadingError(GammaPixError.INVALID_LICENSE, GammaPixLicenseError.NOW_AFTER_END_DATE, mReadingRequest);
                }
                break;
            }
            case LIBRARY_INITIALIZED: {
                // Start the first stage
                firstStage();

                break;
            }
            case STAGE_COMPLETE: {
                completeStage();
                break;
            }
            case RESUME: {
                // If the total number of pictures is > 0 then we can resume the stage
                if (mTotalNumberOfPictures > 0) {
                    if (mCameraManager != null) {
                        mCameraManager.getNextPreviewFrame();
                    }
                } else {
                    // No stage in progress; initialize the library again.
                    mListener.triggerEvent(Event.INITIALIZE_LIBRARY);
                }
                break;
            }
        }
    }

    /**
     * Complete the Measurement : when the background is ready or usable, store it,
     * record the reference and mark the background as established on a worker thread.
     */
    @Override
    protected void complete(Event e) {
        if (Event.BACKGROUND_READY == e || Event.BACKGROUND_USABLE == e) {
            // Storing the background and building the reference run off the calling thread.
            // Destroy and the established flag are reached even when the results fail to parse as
            // a Reference. Only IllegalArgumentException is caught.
            new Thread() {
                @Override
                public void run() {
                    mGammaPix.storeBackground();
                    String jsonStringResults = mGammaPix.getResults();
                    try {
                        Reference reference = new Reference(jsonStringResults);
                        reference.getPreAssessment().getInitialParameters().generate();
                        mListener.storeReference(reference, mReadingRequest);
                    }
                    catch (IllegalArgumentException ex) {
                        AutomaticErrorReporting.reportError(ex);
                    }

                    mGammaPix.Destroy();
                    // After this, mGammaPix is null for this reading, so later calls that check
                    // for null see no library.
                    mGammaPix = null;
                    // Record that the background has been established
                    Settings.setBackgroundEstablished(mListener.getContext(), mReadingRequest.getCameraInfo().getCameraId(), /* isEstablished= */ true);
            }
            }.start();
        }
    }

    /**
     * CompleteRadiation :
     * Completes the Measurement by totally completing the sample
     */
    @Override
    protected void completeMeasurement(Event e) {
        if (e == Event.MEASUREMENT_COMPLETE) {
            GammaPixError error = GammaPixError.ACTION_FAILED;
            // Without a library the status stays ACTION_FAILED, which maps to ANALYSIS_FAILED
            // below.
            if (mGammaPix != null) {
                error = GammaPixError.fromID(mGammaPix.completeAnalysis());
            }
            Event event;
            switch (error) {
                // HIGH_THRESHOLDS and NOISY_DEVICE are both reported as a noisy device.
                case HIGH_THRESHOLDS:
                case NOISY_DEVICE: {
                    event = Event.NOISY_DEVICE;
                    break;
                }
                case INSUFFICIENT_DATA: {
                    event = Event.INSUFFICIENT_DATA;
                    break;
                }
                case BACKGROUND_READY: {
                    event = Event.BACKGROUND_READY;
                    break;
                }
                case BACKGROUND_USABLE: {
                    event = Event.BACKGROUND_USABLE;
                    break;
                }
                default: {
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + error);
                    event = Event.ANALYSIS_FAILED;
                    break;
                }
            }
            mListener.triggerEvent(event);
        }
    }

    /**
     * Sets the library settings based on the parameters above
     */
    @Override
    public GammaPixError setOptions() {
        // Options are applied in order: script, script option, width, height, frame format, pixel
        // ratio, then initialize. The first status other than STATUS_NORMAL is returned and the
        // remaining steps are skipped. A null mGammaPix returns ACTION_FAILED before any
        // dereference.
        GammaPixError result = GammaPixError.ACTION_FAILED;
        if (null != mGammaPix) {
            result = GammaPixError.fromID(mGammaPix.setOption(2560, getScript()));
        }

        if (GammaPixError.STATUS_NORMAL != result) {
            return result;
        }

        String scriptOption = getScriptOption();
        if (null != scriptOption) {
            result = GammaPixError.fromID(mGammaPix.setOption(2561, scriptOption));
            if (GammaPixError.STATUS_NORMAL != result) {
                return result;
            }
        }

        result = GammaPixError.fromID(mGammaPix.setOption(1089,  mReadingRequest.getCameraInfo().getResolution().getWidth()));
        if (GammaPixError.STATUS_NORMAL != result) {
            return result;
        }
        result = GammaPixError.fromID(mGammaPix.setOption(1090,  mReadingRequest.getCameraInfo().getResolution().getHeight()));
        if (GammaPixError.STATUS_NORMAL != result) {
            return result;
        }

        result = GammaPixError.fromID(mGammaPix.setOption(1290,  "NV21"));
        if (GammaPixError.STATUS_NORMAL != result) {
            return result;
        }

        result = GammaPixError.fromID(mGammaPix.setOption(1096,  mCameraManager.getPixelRatio()));
        if (GammaPixError.STATUS_NORMAL != result) {
            return result;
        }

        // A DIMENSION_MISMATCH from initialize is returned to the caller after the resolution has
        // been updated below.
        result = GammaPixError.fromID(mGammaPix.initialize(mNetworkLicense));

        // Cache the network license locally
        if (null != result
            && GammaPixError.STATUS_NORMAL == result) {
            // The license is cached only after a successful initialize and only when it is
            // non-empty.
            if (!mNetworkLicense.isEmpty()) {
                Settings.setNetworkLicense(mListener.getContext(), mNetworkLicense);
            }
        } else if (GammaPixError.DIMENSION_MISMATCH == result) {
            // The dimension has mismatched.  Update the camera resolution
            // to the dimensions the library expects.
            int libWidth = mGammaPix.getWidth();
            int libHeight = mGammaPix.getHeight();

            Settings.updateResolution(mListener.getContext(), mReadingRequest.getCameraInfo().getCameraId(), libWidth, libHeight);
            // The request is replaced so that later width and height options use the dimensions
            // the library reported.
            mReadingRequest = ReadingRequest.UpdateReadingRequestDimensions(mReadingRequest, libWidth, libHeight);
            // The camera has to become ready again with the new size.
            mHasCamera = false;
            mCameraManager.setSize(libWidth, libHeight);
        }

        return result;
    }

    /**
     * Completes the current stage: finishes the measurement after the last stage,
     * otherwise analyses the stage and starts the next one.
     */
    @Override
    protected void completeStage() {
        Utilities.Log("completeStage");

        // On the last stage, analysis is not completed here. completeMeasurement does it when
        // MEASUREMENT_COMPLETE is handled.
        if (mStageCount == mTotalNumberOfStages) {
            mListener.triggerEvent(Event.MEASUREMENT_COMPLETE);
        } else {
            GammaPixError error = GammaPixError.ACTION_FAILED;
            if (mGammaPix != null) {
                error = GammaPixError.fromID(mGammaPix.completeAnalysis());
            }

            switch (error) {
                case INSUFFICIENT_DATA: {
                    mListener.triggerEvent(Event.INSUFFICIENT_DATA);
                    break;
                }
                // Fall-through is deliberate: a ready or usable background is stored, then
                // processing continues into CONTINUE and the next stage starts.
                case BACKGROUND_READY:
                case BACKGROUND_USABLE: {
                    mGammaPix.storeBackground();
                }

                case CONTINUE: {
                    startStage();
                    break;
                }

                default: {
                    Utilities.Log("UNEXPECTED RESULT from completeAnalysis:" + error);
                    mListener.onReadingError(error, GammaPixLicenseError.fromID(mGammaPix.getLicenseError()), mReadingRequest);
                    break;
                }
            }

        }
    }

    /**
     * @return the script + options
     */
    @NonNull
    @Override
    protected String getScript() {
        return SCRIPT;
    }

    @Override
    @NonNull
    protected String getScriptOption() {
        // With a multiplier of 2 this produces { "prewarmFrames": 0, "lengthMultiplier" : 2}. The
        // multiplier is inserted as text, so it must render as a JSON number.
        return SCRIPT_OPTION
            + Settings.getBackgroundLengthMultiplier(mListener.getContext())
            + "}";
    }

    // <---------------Complete Private Methods ------------------>

    private void firstStage() {
        GammaPixError error = GammaPixError.ACTION_FAILED;
        if (mGammaPix != null) {
            error = GammaPixError.fromID(mGammaPix.initializeStage());
        }

        if (GammaPixError.STATUS_NORMAL != error) {
            GammaPixLicenseError le = GammaPixLicenseError.fromID(mGammaPix.getLicenseError());
            mListener.onReadingError(error,le, mReadingRequest);
        } else {
            // make sure we have a consistent stageCount and numberOfStages
            mTotalNumberOfStages = mGammaPix.remainingNumberOfStages();
            // The stage counter restarts at 1 each time the first stage is initialized.
            mStageCount = 1;

            mListener.onUpdateStage(mStageCount, mTotalNumberOfStages);

            mTotalNumberOfPictures = mGammaPix.numberOfFrames();
            Utilities.Log("setting pictureCount to " + mTotalNumberOfPictures);

            if (mCameraManager != null) {
                mCameraManager.getNextPreviewFrame();
            }
        }
    }

    @Override
    protected void finishEarly(Event e) {
        // The triggering event is ignored, and every early finish returns to the start.
        mListener.triggerEvent(Event.GOTO_START);
    }


}
