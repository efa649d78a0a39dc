/*
 * Declares the operations of the processing engine as one interface, so callers can use an
 * implementation directly or wrapped in GammaPixInterfaceLogger, which forwards each call to
 * another implementation. Most methods return int status codes that GammaPixError.fromID can name,
 * while the logger prints the results of getWidth, getHeight, remainingNumberOfStages and
 * numberOfFrames as raw numbers.
 */
package com.alteno.gammapix;

public interface GammaPixInterface {
    void Destroy();
    int getActionRequests();
    int clearActionRequests(int requests);
    int setActionRequests(int requests);
    int getWidth();
    int getHeight();
    /**
     * setOption is overloaded by value type; the option int is the key that
     * GammaPixOption.toString renders in the logger.
     */
    int setOption(int option,boolean data);
    int setOption(int option,int data);
    int setOption(int option,float data);
    int setOption(int option,String data);
    int initialize(String configFile);
    int remainingNumberOfStages();
    int initializeStage();
    int numberOfFrames();
    int readBackground();
    int process(int[] data, int frameType);
    int process(byte[] data, int frameType);
    int completeAnalysis();
    String getLicenseUrl();
    long getLicenseExpiry();
    int storeBackground();
    int getStatus();
    int clearStatus();
    int getLicenseError();
    String getResults();
    String fileRead(String newConfigFile);
    boolean fileWrite(String configFile);
    String updateRegistration(String licenseFile,
                              String hwSerialNumber,
                              String model,
                              int[] subModelInfo);
    String updateResults(String licenseFile,
                         String hwSerialNumber,
                         String model);
    boolean isAvailable(int information);
    int throwError(int errorNumber);
    int triggerResult(float moment5, float moment7, boolean badMoments);
    int triggerFailure(int errorNumber);
    String getReflectionData();
    void clearReflectionData();
}
