package com.alteno.gammapix;

/**
 * Native bindings of the GammaPix library.
 */
public class GammaPixLibraryObfuscated {
    static {
        // Loads the native GammaPixB library.
        System.loadLibrary("GammaPixB");
    }

    /**
     * Instantiates the GammaPix object.
     * @param cameraID the camera identification string
     */
    public GammaPixLibraryObfuscated(String cameraID) {
        // Class initialization has already run the static block, so GammaPixB is loaded before
        // this native call. JNI binds each native method by class, method name and parameter
        // types. Renaming, moving or changing the signature of any native method here breaks that
        // binding, and the call then throws UnsatisfiedLinkError at run time.
        z(cameraID);
    }

    /**
     * Destroys the current GammaPix object.
     */
    public native void x();

    /**
     * Returns the bit field of pending action requests.
     */
    public native int c();

    /**
     * Clears the indicated action requests and returns the updated action requests.
     */
    public native int v(int actionRequestToClear);

    /**
     * Sets the indicated action requests and returns the updated action requests.
     */
    public native int b(int actionRequestToSet);

    /**
     * Returns the image width for the initialized camera.
     */
    public native int n();

    /**
     * Returns the image height for the initialized camera.
     */
    public native int m();

    /**
     * Sets the indicated processing option to an integer value.
     */
    public native int s(int optionType, int data);

    /**
     * Sets the indicated processing option to a floating point value.
     */
    public native int d(int optionType, float data);

    /**
     * Sets the indicated processing option to a string value.
     */
    public native int f(int optionType, String data);

    /**
     * Sets the indicated processing option to a boolean value.
     */
    public native int a(int optionType, boolean data);

    /**
     * Prepares the system for processing.
     */
    public native int g(String intialRunConfigFile);

    /**
     * Returns the number of initialization stages remaining.
     */
    public native int h();

    /**
     * Performs a single initialization step.
     */
    public native int j();

    /**
     * Returns the number of frames still to be processed.
     */
    public native int k();

    /**
     * Reads the stored background.
     */
    public native int l();

    /**
     * Processes the frame data according to the frame type given.
     */
    public native int q(int[] data, int stride);

    /**
     * Processes the raw byte frame data according to the frame type given.
     */
    public native int w(byte[] data, int stride);

    /**
     * Completes the analysis of the frames processed so far.
     */
    public native int e();

    /**
     * Provides the URL for the current license.
     */
    public native String r();

    /**
     * Returns when the current license expires.
     */
    public native long t();

    /**
     * Stores the current background.
     */
    public native int y();

    /**
     * Returns the last status value.
     */
    public native int u();

    /**
     * Clears the current status indicator.
     */
    public native int i();

    /**
     * Returns the license error number.
     */
    public native int o();

    /**
     * Returns the results of the analysis.
     */
    public native String aa();

    /**
     * Reads configuration settings from the given file.
     */
    public native String bb(String fileName);

    /**
     * Writes the current configuration to the given file.
     */
    public native boolean cc(String fileName);

    /**
     * Updates the package's registration.
     */
    public native String dd(String xmlString,
                            String hwModel,
                            String hwSerialNumber,
                            int[] sensors);

    /**
     * Updates the package with the given results.
     */
    public native String ee(String xmlStringIn, String hwModel, String hwSerialNumber);

    /**
     * Tells whether the given option is available.
     */
    public native boolean ff(int informationRequested);

    /**
     * Used to test the specified error state.
     */
    public native int gg(int errorType);

    /**
     * Passes moment values to the library for checking.
     */
    public native int hh(float moment5, float moment7, boolean badMoments);

    /**
     * Reports that the specified error state has been detected.
     */
    public native int ii(int errorNumber);

    /**
     * Returns the reflection data collected from this package.
     */
    public native String kk();

    /**
     * Clears all reflection data collected from this package.
     */
    public native void ll();

    /**
     * Returns the version of the library.
     *
     * @return A version string for the currently loaded native library
     */
    public static native String p();

    /**
     * Creates the native GammaPix object.
     */
    protected native void z(String cameraID);
}
