package com.alteno.gammapix;

/**
 * Provides access to the GammaPix library.
 */
public class GammaPixLibrary implements GammaPixInterface {
    /**
     * The only native handle. It is created once in the constructor and never replaced, and
     * Destroy does not clear it, so every call on this object goes to the same native instance.
     */
    private final GammaPixLibraryObfuscated mGammaPixLibrary;

    /**
     * Instantiates the GammaPix object.
     * @param cameraID the camera identification string
     */
    public GammaPixLibrary(final String cameraID) {
        mGammaPixLibrary = new GammaPixLibraryObfuscated(cameraID);
    }

    /**
     * Destroys the current GammaPix object.
     */
    @Override
    public void Destroy() {mGammaPixLibrary.x();}

    /**
     * Returns the bit field of pending action requests.
     */
    @Override
    public int getActionRequests() {
        // This and every method below forward their arguments and the native return value
        // unchanged. No validation or conversion happens on the Java side.
        return mGammaPixLibrary.c();
    }

    /**
     * Clears the indicated action requests and returns the updated action requests.
     */
    @Override
    public int clearActionRequests(final int actionRequests) {
        return mGammaPixLibrary.v(actionRequests);
    }

    /**
     * Sets the indicated action requests and returns the updated action requests.
     */
    @Override
    public int setActionRequests(final int actionRequests) {
        return mGammaPixLibrary.b(actionRequests);
    }

    /**
     * Returns the image width for the initialized camera.
     */
    @Override
    public int getWidth() {
        return mGammaPixLibrary.n();
    }

    /**
     * Returns the image height for the initialized camera.
     */
    @Override
    public int getHeight() {
        return mGammaPixLibrary.m();
    }

    /**
     * Sets the indicated processing option to a boolean value.
     */
    @Override
    public int setOption(final int optionType, final boolean data) {
        return mGammaPixLibrary.a(optionType,data);
    }

    /**
     * Sets the indicated processing option to an integer value.
     */
    @Override
    public int setOption(final int optionType, final int data) {
        return mGammaPixLibrary.s(optionType,data);
    }

    /**
     * Sets the indicated processing option to a floating point value.
     */
    @Override
    public int setOption(final int optionType, final float data) {
        return mGammaPixLibrary.d(optionType,data);
    }

    /**
     * Sets the indicated processing option to a string value.
     */
    @Override
    public int setOption(final int optionType, final String data) {
        return mGammaPixLibrary.f(optionType, data);
    }

    /**
     * Prepares the system for processing.
     */
    @Override
    public int initialize(String configuration) {
        return mGammaPixLibrary.g(configuration);
    }

    /**
     * Returns the number of initialization stages remaining.
     */
    @Override
    public int remainingNumberOfStages() {
        return mGammaPixLibrary.h();
    }

    /**
     * Performs a single initialization step.
     */
    @Override
    public int initializeStage() {
        return mGammaPixLibrary.j();
    }

    /**
     * Returns the number of frames still to be processed.
     */
    @Override
    public int numberOfFrames() {
        return mGammaPixLibrary.k();
    }

    /**
     * Reads the stored background.
     */
    @Override
    public int readBackground() {
        return mGammaPixLibrary.l();
    }

    /**
     * Processes the frame data according to the frame type given.
     */
    @Override
    public int process(final int[] data, final int frameType) {
        return mGammaPixLibrary.q(data, frameType);
    }

    /**
     * Processes the raw byte frame data according to the frame type given.
     */
    @Override
    public int process(final byte[] data, final int frameType) {
        return mGammaPixLibrary.w(data, frameType);
    }

    /**
     * Completes the analysis of the frames processed so far.
     */
    @Override
    public int completeAnalysis() {
        return mGammaPixLibrary.e();
    }

    /**
     * Provides the URL for the current license.
     */
    @Override
    public String getLicenseUrl()  {return mGammaPixLibrary.r();}

    /**
     * Returns when the current license expires.
     */
    @Override
    public long getLicenseExpiry() {return mGammaPixLibrary.t();}

    /**
     * Stores the current background.
     */
    @Override
    public int storeBackground() {
        return mGammaPixLibrary.y();
    }

    /**
     * Returns the last status value.
     */
    @Override
    public int getStatus() {
        return mGammaPixLibrary.u();
    }

    /**
     * Clears the current status indicator.
     */
    @Override
    public int clearStatus() {
        return mGammaPixLibrary.i();
    }

    /**
     * Returns the license error number.
     */
    @Override
    public int getLicenseError() {
        return mGammaPixLibrary.o();
    }

    /**
     * Returns the results of the analysis.
     */
    @Override
    public String getResults() {
        return mGammaPixLibrary.aa();
    }

    /**
     * Reads configuration settings from the given file.
     */
    @Override
    public String fileRead(final String fileName) {
        return mGammaPixLibrary.bb(fileName);
    }

    /**
     * Writes the current configuration to the given file.
     */
    @Override
    public boolean fileWrite(final String fileName) {
        return mGammaPixLibrary.cc(fileName);
    }

    /**
     * Updates the package's registration.
     */
    @Override
    public String updateRegistration(String licenseFile,
                                     String hwSerialNumber,
                                     String model,
                                     int[] subModelInfo) {
        return mGammaPixLibrary.dd(licenseFile,hwSerialNumber,model,subModelInfo);
    }

    /**
     * Updates the package with the given results.
     */
    @Override
    public String updateResults(String xmlStringIn,
                                String manufacturer,
                                String model) {
        return mGammaPixLibrary.ee(xmlStringIn,manufacturer,model);
    }

    /**
     * Tells whether the given option is available.
     */
    @Override
    public boolean isAvailable(int option) {
        return mGammaPixLibrary.ff(option);
    }

    /**
     * Used to test the specified error state.
     */
    @Override
    public int throwError(int errorNumber) {
        return mGammaPixLibrary.gg(errorNumber);
    }

    /**
     * Passes moment values to the library for checking.
     */
    @Override
    public int triggerResult(float moment5, float moment7, boolean badMoments) {
        return mGammaPixLibrary.hh(moment5, moment7, badMoments);
    }

    /**
     * Reports that the specified error state has been detected.
     */
    @Override
    public int triggerFailure(int errorNumber) {
        return mGammaPixLibrary.ii(errorNumber);
    }

    /**
     * Returns the reflection data collected from this package.
     */
    @Override
    public String getReflectionData() {
        return mGammaPixLibrary.kk();
    }

    /**
     * Clears all reflection data collected from this package.
     */
    @Override
    public void clearReflectionData() {
        mGammaPixLibrary.ll();
    }

    /**
     * Returns the version of the library.
     *
     * @return A version string for the currently loaded native library
     */
    public static String getVersion() {
        return GammaPixLibraryObfuscated.p();
    }
}
