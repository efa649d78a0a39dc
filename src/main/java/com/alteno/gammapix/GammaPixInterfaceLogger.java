/*
 * Wraps another GammaPixInterface and logs calls at debug level under the tag
 * GammaPixInterfaceLogger. Each wrapped method forwards its arguments unchanged to the inner
 * object, then writes one line describing the call and its result, and returns that result
 * untouched, so adding or removing this wrapper changes only the log output. Int status codes are
 * rendered through GammaPixError.fromID and option numbers through GammaPixOption.toString. The
 * byte-array process overload and clearReflectionData forward without logging.
 */
package com.alteno.gammapix;

import android.util.Log;

public class GammaPixInterfaceLogger implements GammaPixInterface {
    /**
     * The wrapped implementation; all work is delegated to it, and this class holds no other
     * state.
     */
    private final GammaPixInterface mGammapix;
    public GammaPixInterfaceLogger(final GammaPixInterface gammapix) {
        mGammapix = gammapix;
    }

    /**
     * Logs only after Destroy returns, so nothing is written if the inner call throws, and the
     * message carries no result because Destroy returns none.
     */
    @Override
    public void Destroy() {
        mGammapix.Destroy();
        writeToLogCat("void Destroy()");
    }

    @Override
    public int getActionRequests() {
        final int result = mGammapix.getActionRequests();
        // The returned int is looked up as a GammaPixError id. A value with no matching constant
        // is concatenated as the text null, and a value that equals an id, such as 4, prints that
        // constant's name (SYSTEM_ALREADY_INITIALIZED).
        writeToLogCat("getActionRequests() returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int clearActionRequests(int requests) {
        final int result = mGammapix.clearActionRequests(requests);
        writeToLogCat("clearActionRequests("+requests+") returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int setActionRequests(int requests) {
        final int result = mGammapix.setActionRequests(requests);
        writeToLogCat("setActionRequests("+requests+") returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int getWidth() {
        final int result = mGammapix.getWidth();
        // Width is printed as a plain number, not mapped to an error name.
        writeToLogCat("getWidth() returned "+result);
        return result;
    }

    @Override
    public int getHeight() {
        final int result = mGammapix.getHeight();
        writeToLogCat("getHeight() returned "+result);
        return result;
    }

    @Override
    public int setOption(int option, boolean data) {
        final int result = mGammapix.setOption(option, data);
        // When the wrapped call returns 3, this writes setOption(<option name>, true) returned
        // INVALID_VALUE, with the option text taken from GammaPixOption.toString.
        writeToLogCat("setOption("+GammaPixOption.toString(option)+", "+data+") returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int setOption(int option, int data) {
        final int result = mGammapix.setOption(option, data);
        writeToLogCat("setOption("+GammaPixOption.toString(option)+", "+data+") returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int setOption(int option, float data) {
        final int result = mGammapix.setOption(option, data);
        writeToLogCat("setOption("+GammaPixOption.toString(option)+", "+data+") returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int setOption(int option, String data) {
        final int result = mGammapix.setOption(option, data);
        writeToLogCat("setOption("+GammaPixOption.toString(option)+", "+data+") returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int initialize(String configFile) {
        final int result = mGammapix.initialize(configFile);
        // The configFile argument is printed as given, so a null argument appears as null in the
        // log.
        writeToLogCat("initialize("+configFile+") returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int remainingNumberOfStages() {
        final int result = mGammapix.remainingNumberOfStages();
        writeToLogCat("remainingNumberOfStages() returned "+result);
        return result;
    }

    @Override
    public int initializeStage() {
        final int result = mGammapix.initializeStage();
        writeToLogCat("initializeStage() returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int numberOfFrames() {
        final int result = mGammapix.numberOfFrames();
        writeToLogCat("numberOfFrames() returned "+result);
        return result;
    }

    @Override
    public int readBackground() {
        final int result = mGammapix.readBackground();
        writeToLogCat("readBackground() returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int process(int[] data, int frameType) {
        final int result = mGammapix.process(data,frameType);
        // The message uses a fixed parameter list and prints the result as a raw int rather than a
        // GammaPixError name, so a result of 3 is logged as 3.
        writeToLogCat("process(int[] data, int stride) returned "+result);
        return result;
    }

    /**
     * Forwards directly with no log line, so byte-array frames leave no trace in LogCat, although
     * the int-array overload logs every call.
     */
    @Override
    public int process(byte[] data, int frameType) {
        return mGammapix.process(data,frameType);
    }

    @Override
    public int completeAnalysis() {
        final int result = mGammapix.completeAnalysis();
        writeToLogCat("completeAnalysis() returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public String getLicenseUrl() {
        final String url = mGammapix.getLicenseUrl();
        writeToLogCat("getLicenseUrl() returned "+url);
        return url;
    }

    @Override
    public long getLicenseExpiry() {
        final long expiry = mGammapix.getLicenseExpiry();
        writeToLogCat("getLicenseExpiry() returned "+expiry);
        return expiry;
    }

    @Override
    public int storeBackground() {
        final int result = mGammapix.storeBackground();
        writeToLogCat("storeBackground() returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int getStatus() {
        final int result = mGammapix.getStatus();
        writeToLogCat("getStatus() returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int clearStatus() {
        final int result = mGammapix.clearStatus();
        writeToLogCat("clearStatus() returned "+GammaPixError.fromID(result));
        return result;
    }

    @Override
    public int getLicenseError() {
        final int result = mGammapix.getLicenseError();
        // License error codes are looked up in GammaPixLicenseError rather than GammaPixError,
        // then turned into text through Utilities.toString.
        writeToLogCat("getLicenseError() returned "+Utilities.toString(GammaPixLicenseError.fromID(result)));
        return result;
    }

    @Override
    public String getResults() {
        final String data = mGammapix.getResults();
        writeToLogCat("getResults() returned "+data);
        return data;
    }

    @Override
    public String fileRead(String newConfigFile) {
        final String result = mGammapix.fileRead(newConfigFile);
        // Only a fixed label and the returned string are logged; the file path passed in does not
        // appear.
        writeToLogCat("fileRead(String filePath) returned "+result);
        return result;
    }

    @Override
    public boolean fileWrite(String configFile) {
        final boolean result = mGammapix.fileWrite(configFile);
        writeToLogCat("fileWrite("+configFile+") returned "+result);
        return result;
    }

    @Override
    public String updateRegistration(String licenseFile,
                                     String hwSerialNumber,
                                     String model,
                                     int[] subModelInfo) {
        final String result = mGammapix.updateRegistration(licenseFile,hwSerialNumber,model,subModelInfo);
        // The text lists parameter names only; none of the argument values passed to
        // updateRegistration is included, only the returned string.
        writeToLogCat("updateRegistration(String newLicenseFilePath, " +
                "String manufacturer, " +
                "String model, " +
                "String cameraIds) " +
                "returned "+result);
        return result;
    }

    @Override
    public String updateResults(String licenseFile,
                                String hwSerialNumber,
                                String model) {
        final String result = mGammapix.updateResults(licenseFile,hwSerialNumber,model);
        // Only licenseFile is shown; hwSerialNumber and model are forwarded but left out of the
        // message.
        writeToLogCat("updateResults("+licenseFile+") returned "+result);
        return result;
    }

    @Override
    public boolean isAvailable(int option) {
        final boolean result = mGammapix.isAvailable(option);
        // The option argument goes through GammaPixOption.toString, the same rendering that
        // setOption uses.
        writeToLogCat("isAvailable("+GammaPixOption.toString(option)+") returned "+result);
        return result;
    }

    @Override
    public int throwError(int errorNumber) {
        final int error = mGammapix.throwError(errorNumber);
        // throwError, triggerResult and triggerFailure log their results as raw ints, not as
        // GammaPixError names.
        writeToLogCat("throwError("+errorNumber+") returned "+error);
        return error;
    }

    @Override
    public int triggerResult(float moment5, float moment7, boolean badMoments) {
        final int error = mGammapix.triggerResult(moment5, moment7, badMoments);
        writeToLogCat("triggerResult("+moment5+", "+moment7+", "+badMoments+") returned "+error);
        return error;
    }

    @Override
    public int triggerFailure(int errorNumber) {
        final int error = mGammapix.triggerFailure(errorNumber);
        writeToLogCat("triggerFailure("+errorNumber+") returned "+error);
        return error;
    }

    @Override
    public String getReflectionData() {
        final String data = mGammapix.getReflectionData();
        writeToLogCat("getReflectionData() returned "+data);
        return data;
    }

    /**
     * This clears the reflection data from GammaPix and does <b>not</b>
     * get logged to LogCat.
     */
    @Override
    public void clearReflectionData() {
        mGammapix.clearReflectionData();
    }

    /**
     * Every message passes through here, so changing the tag or log level in this one place
     * changes it for all logging methods.
     */
    void writeToLogCat(final String message) {
        Log.d("GammaPixInterfaceLogger", message);
    }
}
