/*
 * Opens one camera by id, picks a supported preview size that matches or is closest to the
 * requested resolution, and streams preview frames into a small ring of preallocated NV21 buffers.
 * Construction runs the setup chain in order: open the camera, list and sort its sizes, choose a
 * size, allocate buffers, then run a frame test that fills buffer 0 with a known pattern and
 * starts the preview. The first frame is checked against that pattern. If the camera did not
 * overwrite it, the next smaller size is tried; otherwise CAMERA_READY is sent. Later frames pass
 * through a prewarm phase that reports progress, then go to the listener's processImage. A static
 * helper probes every camera and caches its hardware info.
 */
package com.alteno.gammapix.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles camera hardware interfacing, and gathers camera hardware information.
 */
public class CameraManager implements Camera.PreviewCallback, Camera.ErrorCallback {
    /**
     * Number of prewarm frames. Frames after PREWARM_FRAMES + 1 go to processImage; earlier frames
     * only report progress.
     */
    private static final int PREWARM_FRAMES = 200;
    /**
     * Size of the buffer ring that preview frames are written into and that getNextPreviewFrame
     * cycles through.
     */
    private static final int MAXIMUM_IMAGE_BUFFERS = 3;

    /**
     * Number of buffers allocated and cycled; getNextPreviewFrame wraps its index back to 0 when
     * it reaches this value.
     */
    private final int mNumberOfImageBuffersUsed = MAXIMUM_IMAGE_BUFFERS;
    private final Context mContext;
    private final ProcessImageCallback mListener;
    /**
     * Set just before a frame test so the next frame received is compared with the test pattern
     * instead of being processed; the first such frame clears it.
     */
    private boolean mIsCheckingImageBufferIndex = false; 
    /**
     * Cache shared by all instances, filled by the first getCameraHardwareInfo call that has
     * camera permission and finds at least one camera.
     */
    @Nullable static private CameraHardwareInfo[] sCameraHardwareInfo;
    /**
     * Current frame dimensions. They start as the requested resolution and are replaced by the
     * closest supported size, or by a smaller size after a failed frame test; they also size every
     * buffer through getExpectedBytes.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Position of the active size in mPreviewSizeArray, or -1 when none has been chosen.
     */
    private int mPreviewSizeIndex = -1;
    /**
     * Index chosen during construction, recorded only once it is known to be inside the size
     * array.
     */
    private int mPreviewSizeIndexStart = -1;
    /**
     * Buffers handed to the camera in turn; each holds getExpectedBytes() bytes for the size in
     * effect when it was allocated.
     */
    @Nullable private List<byte[]> mImageBufferList;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Index of the next buffer to hand to the camera; getNextPreviewFrame resets it to 0 once it
     * reaches the buffer count.
     */
    @NonNull private AtomicInteger mImageBufferIndex = new AtomicInteger(0);
    @Nullable private Camera mCamera;
    /**
     * Frames received outside a frame test since construction; neither setSize nor a new frame
     * test resets it, so the prewarm phase runs once per instance.
     */
    private int mPrewarmFrameCount = 0;
    /**
     * Requested size, rebuilt from mWidth and mHeight in startPreview and checked against the
     * supported list in setPreviewSize.
     */
    private android.hardware.Camera.Size mPreviewSize;
    /**
     * Supported preview sizes sorted largest area first, so a higher index means a smaller frame;
     * null after shutdownCamera.
     */
    @Nullable private android.hardware.Camera.Size[] mPreviewSizeArray;

    /**
     * Orders sizes by descending pixel area; sizes of equal area keep their order from the
     * camera's list, since Arrays.sort on objects is stable.
     */
    private static class SizeComparator implements Comparator<android.hardware.Camera.Size> {
        @Override
        public int compare(@NonNull android.hardware.Camera.Size lhs, @NonNull android.hardware.Camera.Size rhs) {
            // Areas are compared rather than widths, e.g. 1280x720 (921,600) sorts ahead of
            // 1024x768 (786,432).
            int lhsArea = lhs.width*lhs.height;
            int rhsArea = rhs.width*rhs.height;
            if (lhsArea < rhsArea)
                return(1);              // lhs is smaller and will sort later
            else if (lhsArea > rhsArea)
                return(-1);             // lhs is larger and will sort earlier
            else
                return(0);              // equal size
        }
    }

    /**
     * Each step depends on the one before: sizes come from the opened camera, and buffer length
     * comes from the chosen size. If buffer allocation fails, nothing further happens and no event
     * is sent. Otherwise readiness arrives later through the frame test in onPreviewFrame.
     */
    public CameraManager(CameraSettingsInfo cameraSettingsInfo, Context context, ProcessImageCallback listener) {
        Utilities.Log("CameraManager::CameraManager");

        mContext = context;
        mListener = listener;

        // A missing settings object is reported the same way as a camera that cannot be opened.
        if (null == cameraSettingsInfo) {
            shutdownCamera();
            Utilities.Log("CameraSettingsInfo null");
            mListener.triggerCameraEvent(Event.BAD_CAMERA);
        } else {
            // Requested resolution; it is kept only if the camera lists it exactly.
            mWidth = cameraSettingsInfo.getResolution().getWidth();
            mHeight = cameraSettingsInfo.getResolution().getHeight();
            // set up camera
            setUpCamera(cameraSettingsInfo.getCameraId());
            if (mCamera != null) {
                // get preview size array
                mPreviewSizeArray = getAndSortPreviewSizes();

                if (mPreviewSizeArray!=null) {
                    // get desired preview size
                    mPreviewSizeIndex = getPreviewSizeIndex();
                    // No exact match, so fall back to the supported size with the nearest area and
                    // adopt its dimensions.
                    if (mPreviewSizeIndex==-1) {
                        mPreviewSizeIndex = getClosestAreaIndex();
                        if ((mPreviewSizeIndex>-1) && (mPreviewSizeIndex<mPreviewSizeArray.length)) {
                            mWidth = mPreviewSizeArray[mPreviewSizeIndex].width;
                            mHeight = mPreviewSizeArray[mPreviewSizeIndex].height;
                        }
                    }
                    // Guards both paths, including a closest-area search that returned -1 on an
                    // empty size list.
                    if ((mPreviewSizeIndex>-1) && (mPreviewSizeIndex<mPreviewSizeArray.length)) {
                        mPreviewSizeIndexStart = mPreviewSizeIndex;
                        // allocate image buffers
                        if (allocateByteBuffers()) {
                            // try to call back camera preview frames
                            triggerFrameTest();
                        }
                    } else {
                        shutdownCamera();
                        Utilities.Log("cant get good preview size index");
                        mListener.triggerCameraEvent(Event.BAD_CAMERA);
                    }
                } else {
                    shutdownCamera();
                    Utilities.Log("could not get preview sizes");
                    mListener.triggerCameraEvent(Event.BAD_CAMERA);
                }
            } else {
                shutdownCamera();
                Utilities.Log("Camera null");
                mListener.triggerCameraEvent(Event.BAD_CAMERA);
            }
        }
    }

    /**
     * Can be called when no camera is open; it then only drops the size list and buffers. The
     * texture is detached and the preview stopped before release. If any of these steps throws,
     * the error is reported and mCamera is not cleared.
     */
    public void shutdownCamera() {
        Utilities.Log("CameraManager::shutdownCamera");
        // get rid of old stuff
        if (mCamera!=null) {
            try {
                mCamera.setPreviewTexture(null);
                mCamera.stopPreview();
                mCamera.release();
                mSurfaceTexture = null;
                mCamera = null;
                Utilities.LogDetailed("CameraPreview", "shutdownCamera", "camera should have shutdown cleanly");
            } catch (Exception e){
                AutomaticErrorReporting.reportError(e);
            }
        }
        // Cleared so that getPixelRatio and allocateDifferentPreviewSizeImageBuffer refetch sizes
        // from whichever camera is open next.
        mPreviewSizeArray = null;

        if (mImageBufferList!=null) {
            mImageBufferList.clear();
            mImageBufferList = null;
        }
    }

    /**
     * Releases any camera this instance holds before opening the new one. Camera.open throws when
     * the id is invalid or the camera is in use, which leaves mCamera null for the caller to
     * check.
     */
    private void setUpCamera(int id) {
        Utilities.Log("CameraManager::setUpCamera");
        shutdownCamera();

        try {
            mCamera = android.hardware.Camera.open(id);
        } catch (Exception e) {
            mCamera = null;
        }
    }

    /**
     * Returns null when there is no camera or its parameters cannot be read.
     */
    @Nullable private android.hardware.Camera.Size[] getAndSortPreviewSizes() {
        Utilities.Log("CameraManager::getAndSortPreviewSizes");
        android.hardware.Camera.Size[] sizeArray = null;
        if (mCamera != null) {
            try {
                @NonNull List<android.hardware.Camera.Size> sizeList = mCamera.getParameters().getSupportedPreviewSizes();
                sizeArray = new android.hardware.Camera.Size[sizeList.size()];
                sizeList.toArray(sizeArray);
                // Sort resolutions in a descending order.
                Arrays.sort(sizeArray, new SizeComparator());
            } catch (Exception ignored) {
            }
        }
        return sizeArray;
    }

    /**
     * Returns the first index whose size exactly equals mWidth x mHeight, or -1.
     */
    private int getPreviewSizeIndex() {
        Utilities.Log("CameraManager::getPreviewSizeIndex");
        int result = -1;

        if (mPreviewSizeArray != null) {
            for (int i=0;i<mPreviewSizeArray.length;i++) {
                android.hardware.Camera.Size size = mPreviewSizeArray[i];
                if ((size.width == mWidth) && (size.height == mHeight)) {
                    result = i;
                    break;
                }
            }
        }
        return(result);
    }

    /**
     * Picks the size whose area is nearest the requested area. E.g. asking for 1000x1000
     * (1,000,000) among 1920x1080 (diff 1,073,600) and 1280x720 (diff 78,400) picks 1280x720. On a
     * tie the earlier, larger size wins, because only a strictly smaller difference replaces the
     * best. Returns -1 for an empty list.
     */
    private int getClosestAreaIndex() {
        Utilities.Log("CameraManager::getClosestAreaIndex");
        int idealArea = mWidth * mHeight;
        int bestDiff = Integer.MAX_VALUE;  // biggest int, any real diff would be smaller

        int index = -1;
        if (mPreviewSizeArray != null) {
            for (int testIndex = 0; testIndex < mPreviewSizeArray.length; testIndex++) {
                android.hardware.Camera.Size size = mPreviewSizeArray[testIndex];
                int area = size.width * size.height;
                int diff = Math.abs(area - idealArea);
                if (diff < bestDiff) {
                    index = testIndex;
                    bestDiff = diff;
                }
            }
        }
        return index;
    }

    /**
     * Replaces the buffer list with new arrays sized for the current mWidth x mHeight. An
     * OutOfMemoryError ends the loop and keeps the buffers already made. A call that makes none
     * returns false, which makes allocateDifferentPreviewSizeImageBuffer move on to another size.
     */
    private boolean allocateByteBuffers() {
        Utilities.Log("CameraManager::allocateByteBuffers ");
        boolean result = false;
        mImageBufferList = null;
        mImageBufferList = new ArrayList<byte[]>(mNumberOfImageBuffersUsed);

        // Requests a collection before allocating, since the old list was just dropped and several
        // full frames are about to be allocated.
        System.gc();
        Utilities.Log("trying " + mNumberOfImageBuffersUsed + " buffers of " + mWidth + "x" + mHeight);
        int i = 0;
        try {
            for (; i < mNumberOfImageBuffersUsed; i++) {
                @NonNull byte[] buffer = new byte[getExpectedBytes()];
                mImageBufferList.add(buffer);
                // succeeds once at least one buffer is allocated
                result = true;
            }
        } catch(Exception e) {
            AutomaticErrorReporting.reportError(e);
        } catch(OutOfMemoryError e) {
            Utilities.Log("Caught java.lang.OutOfMemoryError when trying to allocate an image buffer.");
        }
        return (result);
    }

    /**
     * Fills buffer 0 with the repeating byte pattern 0, 1, ..., 255 and resets the ring index so
     * buffer 0 is the first one queued. The first frame that arrives is then checked in
     * onPreviewFrame for whether the camera overwrote the pattern.
     */
    private synchronized void triggerFrameTest() {
        Utilities.Log("CameraManager::triggerFrameTest");
        // put in a known value at the end of the array
        if (mImageBufferList!=null) {
            @NonNull byte[] image = mImageBufferList.get(0);
            int arraySize = image.length;

            for (int i = 0; i < arraySize; i++) {
                image[i] = (byte) i;
            }
        }
        // Must precede startPreview, which queues the buffer at this index.
        mImageBufferIndex.set(0);
        mIsCheckingImageBufferIndex = true;
        startPreview();
    }

    /**
     * NV21 uses 12 bits per pixel, so 640x480 needs 640*480*12/8 = 460,800 bytes; onPreviewFrame
     * rejects frames of any other length.
     */
    private int getExpectedBytes() {
        return (mWidth*mHeight*ImageFormat.getBitsPerPixel(ImageFormat.NV21)/8);
    }

    /**
     * Applies focus, exposure, format and size, then starts the preview into an offscreen texture
     * and queues the first buffer. Each setter catches its own errors, so an unsupported setting
     * is skipped. An exception from the remaining steps sends BAD_CAMERA.
     */
    void startPreview() {
        Utilities.Log("CameraManager::startPreview");
        if (mCamera != null) {
            mPreviewSize = mCamera.new Size(mWidth, mHeight);
            // Create a dummy surface texture as the preview target.
            mSurfaceTexture = new SurfaceTexture(10);
            try {
                // Stopped first so size and format can be changed; an error here is ignored.
                mCamera.stopPreview();
            } catch (Exception ignored) {
            }

            try {
                setFocusToInfinity(); 
                setMaximumExposure();
                setPreviewFormat();
                setPreviewSize();
                // The buffered callback only delivers frames into buffers queued with
                // addCallbackBuffer, hence the getNextPreviewFrame call after startPreview.
                mCamera.setPreviewCallbackWithBuffer(this);
                mCamera.setPreviewTexture(mSurfaceTexture);
                mCamera.startPreview();
                getNextPreviewFrame();
            } catch (Exception e) {
                mListener.triggerCameraEvent(Event.BAD_CAMERA);
            }
        }
    }

    /**
     * Sets infinity focus only when the camera lists it; otherwise the parameters are left
     * unchanged.
     */
    void setFocusToInfinity(){
        Utilities.Log("CameraPreview::setFocusToInfinity");
        if (mCamera!=null) {
            try {
                android.hardware.Camera.Parameters parameters = mCamera.getParameters();
                if ( parameters!=null) {
                    if((parameters.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY))) {
                        parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY);
                        mCamera.setParameters(parameters);
                        Utilities.Log("focus mode:" + parameters.getFocusMode());

                    }
                }
            } catch (Exception e) {
                AutomaticErrorReporting.reportError(e);
                Utilities.Log("SetFocusToInfinity failed: " + e.toString());
            }
        }
    }

    /**
     * Raises exposure compensation to its maximum. A range of 0 to 0 means the camera does not
     * support compensation, so nothing is set.
     */
    void setMaximumExposure() {
        Utilities.Log("CameraPreview::setMaximumExposure");
        if (mCamera!=null) {
            try{
                android.hardware.Camera.Parameters parameters = mCamera.getParameters();
                if (parameters!=null) {
                    int max=parameters.getMaxExposureCompensation();
                    int min=parameters.getMinExposureCompensation();

                    if (!((0==max) && (0==min))) {
                        parameters.setExposureCompensation(max);
                        mCamera.setParameters(parameters);
                        Utilities.Log("set exposure to " + max);
                    }
                }
            } catch (Exception e){
                AutomaticErrorReporting.reportError(e);
                Utilities.Log("SetMaximumExposure failed: " + e.toString());
            }
        }
    }

    /**
     * Sets the format for camera preview frames.
     */
    void setPreviewFormat(){
        Utilities.Log("CameraPreview::setPreviewFormat");
        if (mCamera!=null) {
            try {
                android.hardware.Camera.Parameters parameters = mCamera.getParameters();
                // NV21 is requested only when listed; getExpectedBytes assumes NV21 either way.
                if((parameters.getSupportedPreviewFormats().contains(ImageFormat.NV21))) {
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    mCamera.setParameters(parameters);
                    Utilities.Log("SetPreviewFormat: " + ImageFormat.NV21);
                }
            } catch (Exception e) {
                AutomaticErrorReporting.reportError(e);
                Utilities.Log("SetPreviewFormat failed: " + e.toString());
            }
        }
    }


    /**
     * Applies mPreviewSize only when the camera lists it, since Camera.Size equality compares
     * width and height. Otherwise the camera keeps its current size, and frames of a different
     * length are then rejected in onPreviewFrame.
     */
    void setPreviewSize(){
        Utilities.Log("CameraPreview::setPreviewSize");
        if (mCamera!=null) {
            try {
                android.hardware.Camera.Parameters parameters = mCamera.getParameters();
                if((parameters.getSupportedPreviewSizes().contains(mPreviewSize))) {
                    parameters.setPreviewSize(mPreviewSize.width,mPreviewSize.height);
                    mCamera.setParameters(parameters);
                    Utilities.Log("setPreviewSize:   w: " + mPreviewSize.width + " h: " + mPreviewSize.height);
                }
            } catch (Exception e) {
                AutomaticErrorReporting.reportError(e);
                Utilities.Log("SetPreviewFormat failed: " + e.toString());
            }
        }
    }




    /*
    * Gets the next camera preview frame as a byte array, by scheduling a callback.
    */
    public synchronized void getNextPreviewFrame() {
        // Queues the next ring buffer. With three buffers, index 2 hands out buffer 2 and becomes
        // 3, then the compare-and-set resets it to 0. After prewarm, onPreviewFrame queues no
        // buffer itself, so frames stop until this method is called again.
        if (mCamera!=null) {
            mCamera.addCallbackBuffer(mImageBufferList.get(mImageBufferIndex.getAndIncrement()));
            mImageBufferIndex.weakCompareAndSet(mNumberOfImageBuffersUsed,0);  //set to 0 if it is equal to mNumberOfImageBuffersUsed
        }
    }

    /**
     * Counts, and returns camera information for each camera.
     *
     * @return CameraHardwareInfo[]
     */
    @Nullable public static CameraHardwareInfo[] getCameraHardwareInfo(Context context) {
        Utilities.Log("CameraManager::getCameraHardwareInfo");
        @Nullable CameraHardwareInfo[] cameraHardwareInfo = null;

        // Returns null without the CAMERA permission. Otherwise the first call that finds cameras
        // probes each one and caches the result, and later calls return the cache.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)) {
            if (null == sCameraHardwareInfo) {
                int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
                // With no cameras, null is cached, so the next call probes again.
                if (numberOfCameras > 0) {
                    cameraHardwareInfo = new CameraHardwareInfo[numberOfCameras];
                    android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
                    for (int i = 0; i < numberOfCameras; i++) {
                        @Nullable Camera camera = null;
                        try {
                            android.hardware.Camera.getCameraInfo(i, cameraInfo);
                            // Each camera is opened just long enough to read its preview sizes,
                            // then released. A camera that cannot be opened, e.g. one already in
                            // use, leaves a null entry, and that null is cached too.
                            camera = Camera.open(i);
                        } catch (Exception ignored) {
                        }
                        if (null != camera) {
                            cameraHardwareInfo[i] = new CameraHardwareInfo(i, (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT), cameraInfo.orientation, camera.getParameters().getSupportedPreviewSizes());
                            camera.release();
                        }
                    }
                }
                sCameraHardwareInfo = cameraHardwareInfo;
            } else {
                cameraHardwareInfo = sCameraHardwareInfo;
            }
        }
        return cameraHardwareInfo;
    }



    /*
    * Set the size of images returned by the camera.
    */
    public void setSize(int width, int height) {
        // Restarts with new dimensions: stops the preview, reallocates buffers for the new size
        // and reruns the frame test. The size is not looked up in mPreviewSizeArray, so
        // mPreviewSizeIndex still points at the previous size.
        Utilities.Log("CameraManager::setSize");
        if (mCamera!=null) {
            try {
                mCamera.stopPreview();
            } catch (Exception ignored) {
            }

            mWidth = width;
            mHeight = height;

            mIsCheckingImageBufferIndex = true;

            if (allocateByteBuffers())
                triggerFrameTest();
        }
    }

    /**
     * Stops camera preview.
     */
    public void stopPreview() {
        // Only detaches the preview callback so frames stop reaching onPreviewFrame; the camera
        // stays open until shutdownCamera.
        Utilities.Log("CameraManager::stopPreview");
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
        }
    }

    /**
     * Data callback, called upon receipt of a camera preview frame.
     */
    @Override
    public void onPreviewFrame(@Nullable byte[] data, android.hardware.Camera cameraSource) {
        // Frames are handled in three phases: a length check, the one-time pattern check after a
        // frame test, and then prewarm and processing.
        if (data == null) {
            Utilities.Log("Data null");
        } else if (getExpectedBytes()!=data.length) {
            // A frame whose length does not match the current size turns off the preview callback,
            // and no further buffer is queued.
            Utilities.Log("Mismatched size of buffer! Expected ");
            if (mCamera!=null) {
                mCamera.setPreviewCallback(null);
            }
        } else if (mIsCheckingImageBufferIndex) {
            // so we can determine if we are getting multiple buffer frames
            mIsCheckingImageBufferIndex = false;
            boolean hasChanged = false;

            // Only the last 256 bytes are compared with the pattern written by triggerFrameTest.
            // Any differing byte means the camera wrote into the buffer; an unchanged tail is
            // taken as the camera not delivering data at this size.
            for (int i = data.length - 256; i < data.length; i++) {
                if (data[i] != ((byte) i)) {
                    hasChanged = true;
                    break;
                }
            }

            // No buffer is queued after CAMERA_READY here, so prewarm frames start arriving only
            // once another buffer is queued.
            if (hasChanged) {
                mListener.triggerCameraEvent(Event.CAMERA_READY);
            } else {
                // from image not changing, try smaller resolution if available
                Utilities.Log("trying smaller preview frame size - not enough data returned from camera");
                autoAdjustPreviewSize();
            }
        } else {
            // Trace with PREWARM_FRAMES = 200: the 1st frame sends PREWARM_START and the 201st
            // (count 200) sends PREWARM_STOP. Frames 1 to 201 only report progress and queue the
            // next buffer. From the 202nd frame the count exceeds 201, and frames go to
            // processImage.
            if (0==mPrewarmFrameCount) {
                mListener.triggerCameraEvent(Event.PREWARM_START);
            } else if (PREWARM_FRAMES==mPrewarmFrameCount) {
                mListener.triggerCameraEvent(Event.PREWARM_STOP);
            }

            mPrewarmFrameCount++;
            if (mPrewarmFrameCount > PREWARM_FRAMES + 1) {
                mListener.processImage(data, mWidth, mHeight);
            } else {
                // E.g. after 50 frames, 50 / 200 * 100 = 25 percent; the 201st frame gives 100.5,
                // truncated to 100.
                this.mListener.setPrewarmProgress((int) (((float) mPrewarmFrameCount / (float) PREWARM_FRAMES) * 100.0f));
                getNextPreviewFrame();
            }
        }
    }


    /*
    * If the frame test shows the frame size is too large,
    * move to the next smaller size, wrapping around to the
    * largest size after the smallest one.
    */
    private void autoAdjustPreviewSize () {
        // Stops the preview, moves to the next size that can be allocated, and reruns the frame
        // test, which restarts the preview at the new size.
        Utilities.Log("CameraManager::autoAdjustPreviewSize");

        if (mCamera!=null) {
            mCamera.stopPreview();
            //de-allocate the previously allocated array since size is large
            allocateDifferentPreviewSizeImageBuffer();
            //start the testing process over again from the smaller resolution
            triggerFrameTest();
        }
    }

    /*
    Reallocate a new smaller image buffer size
    */
    private void allocateDifferentPreviewSizeImageBuffer () {
        // Steps to the next index in the descending list, i.e. the next smaller size, wrapping to
        // the largest after the smallest. It repeats until buffers can be allocated. E.g. with
        // sizes 1920x1080, 1280x720 and 640x480 at index 2, the index wraps to 0.
        Utilities.Log("CameraManager::allocateDifferentPreviewSizeImageBuffer");
        do {
            if (mPreviewSizeArray==null) {
                mPreviewSizeArray = getAndSortPreviewSizes();
            }

            mPreviewSizeIndex += 1;
            if (mPreviewSizeIndex >= mPreviewSizeArray.length) {
                mPreviewSizeIndex = 0;
            }
            mWidth = mPreviewSizeArray[mPreviewSizeIndex].width;
            mHeight = mPreviewSizeArray[mPreviewSizeIndex].height;
        } while (!allocateByteBuffers());
    }

    /**
     * Ratio of the largest supported area to the current area, e.g. 1920x1080 (2,073,600) over
     * 640x480 (307,200) gives 6.75.
     */
    public float getPixelRatio() {
        Utilities.Log("CameraManager::getPixelRatio");
        if (mPreviewSizeArray==null) {
            mPreviewSizeArray = getAndSortPreviewSizes();
        }
        int maximum = (mPreviewSizeArray[0].width) * (mPreviewSizeArray[0].height);
        int current = mWidth * mHeight;
        return (float) maximum / (float) current;
    }

    /**
     * Called whenever an unrecoverable error happens in the process of accessing or recording to the camera.
     */
    @Override
    public void onError(int error, Camera camera) {
        // Reports and logs the error code only; no recovery is attempted and no event is sent to
        // the listener.
        AutomaticErrorReporting.reportError(new Exception("CameraManager onError:  " + Integer.toString(error)));
        Utilities.Log("A camera error has occured: error code " + error);
    }

    /*
    Callbacks that camera must make during different phases of operation
    */
    public interface ProcessImageCallback {
        // while warming up by processing multiple images, reports percentage complete, for UI progress bar
        void setPrewarmProgress(int percentage);
        // processes image
        void processImage(byte[] imageBuffer, int width, int height);
        // used to report events related to camera
        void triggerCameraEvent(Event event);
    }
}
