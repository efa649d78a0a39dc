/*
 * Stand-in for the native GammaPixB library (libGammaPixB.so): only the licence side of
 * com.alteno.gammapix.GammaPixLibraryObfuscated that GammaPixService.checkLicense reaches
 * (createInternalApplicationLicenseFile and attemptToUpdateRegistration). The real detector
 * library cannot be had, so this one grants no licence and holds no detection logic:
 *
 * - z(String)   native constructor: keeps nothing.
 * - t()         getLicenseExpiry: 0, no licence, so the service stores no expiry.
 * - dd(...)     updateRegistration: "[]", no camera updates (CameraUpdate.CameraUpdateList).
 * - c()         getActionRequests: 0 (ActionRequest.NONE), so no background is reset.
 *
 * Every other native method of the class is left out; calling one throws UnsatisfiedLinkError.
 */
#include <jni.h>

/* protected native void z(String cameraID) */
JNIEXPORT void JNICALL
Java_com_alteno_gammapix_GammaPixLibraryObfuscated_z(JNIEnv *env, jobject self, jstring cameraId)
{
    (void) env;
    (void) self;
    (void) cameraId;
}

/* public native long t() -- getLicenseExpiry */
JNIEXPORT jlong JNICALL
Java_com_alteno_gammapix_GammaPixLibraryObfuscated_t(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    return 0;
}

/* public native String dd(String, String, String, int[]) -- updateRegistration */
JNIEXPORT jstring JNICALL
Java_com_alteno_gammapix_GammaPixLibraryObfuscated_dd(JNIEnv *env, jobject self,
                                                      jstring licenseFile, jstring manufacturer,
                                                      jstring model, jintArray cameraIds)
{
    (void) self;
    (void) licenseFile;
    (void) manufacturer;
    (void) model;
    (void) cameraIds;
    return (*env)->NewStringUTF(env, "[]");
}

/* public native int c() -- getActionRequests */
JNIEXPORT jint JNICALL
Java_com_alteno_gammapix_GammaPixLibraryObfuscated_c(JNIEnv *env, jobject self)
{
    (void) env;
    (void) self;
    return 0;
}
