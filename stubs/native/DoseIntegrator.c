/*
 * Stand-in for the native DoseIntegrator library (libDoseIntegrator.so): integrates dose-rate
 * samples over time for com.alteno.doseintegrator.DoseIntegratorObfuscated.
 *
 * Written from the Java callers only (doseintegrator/DoseIntegrator.java, Utilities.getDose).
 *
 * - Rates are per hour (mSv/h from the records table); the dose is rate x hours.
 * - Times are in seconds, which is what the only caller (Utilities.getDose) passes, although the
 *   Java parameter names say milliseconds.
 * - Trapezoid rule between consecutive samples: each new sample adds
 *   (previous rate + new rate) / 2 x (new time - previous time) / 3600. The first sample only sets
 *   the starting point, since no rate is known before it. A sample not later than the previous
 *   one adds nothing.
 * - Nothing before the start time counts: an interval that begins before it is cut at the start
 *   time, with the rate there interpolated linearly.
 * - setDose replaces the accumulated dose; later samples add to it.
 *
 * The Java object holds no handle, so each instance's state lives in a malloc'd struct kept in a
 * list keyed by a weak reference to the Java object. Destroy (b) frees it; entries whose Java
 * object has been collected without Destroy are freed the next time an instance is created.
 * Calls on a destroyed instance throw IllegalStateException.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define SECONDS_PER_HOUR 3600.0

typedef struct Integrator {
    jweak owner;
    double startTime;
    double lastTime;
    double lastRate;
    int hasSample;
    double dose;
    struct Integrator *next;
} Integrator;

static Integrator *sIntegrators = NULL;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

/* Returns the state of this instance, or NULL; call with sLock held. */
static Integrator *find(JNIEnv *env, jobject self)
{
    Integrator *it;
    for (it = sIntegrators; it != NULL; it = it->next) {
        if ((*env)->IsSameObject(env, it->owner, self)) {
            return it;
        }
    }
    return NULL;
}

/* Unlinks and frees one entry, or every entry whose Java object is gone; call with sLock held. */
static void release(JNIEnv *env, Integrator *victim)
{
    Integrator **link = &sIntegrators;
    while (*link != NULL) {
        Integrator *it = *link;
        if (it == victim || (victim == NULL && (*env)->IsSameObject(env, it->owner, NULL))) {
            *link = it->next;
            (*env)->DeleteWeakGlobalRef(env, it->owner);
            free(it);
        } else {
            link = &it->next;
        }
    }
}

static Integrator *findOrThrow(JNIEnv *env, jobject self)
{
    Integrator *it = find(env, self);
    if (it == NULL) {
        jclass ex = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (ex != NULL) {
            (*env)->ThrowNew(env, ex, "DoseIntegrator already destroyed");
        }
    }
    return it;
}

/* private native void a(long startTimeInMillis) -- init */
JNIEXPORT void JNICALL
Java_com_alteno_doseintegrator_DoseIntegratorObfuscated_a(JNIEnv *env, jobject self, jlong startTime)
{
    Integrator *it = calloc(1, sizeof(Integrator));
    if (it == NULL) {
        jclass ex = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (ex != NULL) {
            (*env)->ThrowNew(env, ex, "DoseIntegrator");
        }
        return;
    }
    it->owner = (*env)->NewWeakGlobalRef(env, self);
    it->startTime = (double) startTime;

    pthread_mutex_lock(&sLock);
    release(env, NULL);
    it->next = sIntegrators;
    sIntegrators = it;
    pthread_mutex_unlock(&sLock);
}

/* public static native String f() -- version */
JNIEXPORT jstring JNICALL
Java_com_alteno_doseintegrator_DoseIntegratorObfuscated_f(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, "stand-in 1.0 (trapezoid, seconds)");
}

/* public native void b() -- Destroy */
JNIEXPORT void JNICALL
Java_com_alteno_doseintegrator_DoseIntegratorObfuscated_b(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&sLock);
    Integrator *it = find(env, self);
    if (it != NULL) {
        release(env, it);
    }
    pthread_mutex_unlock(&sLock);
}

/* public native float c() -- dose so far */
JNIEXPORT jfloat JNICALL
Java_com_alteno_doseintegrator_DoseIntegratorObfuscated_c(JNIEnv *env, jobject self)
{
    jfloat dose = 0.0f;
    pthread_mutex_lock(&sLock);
    Integrator *it = findOrThrow(env, self);
    if (it != NULL) {
        dose = (jfloat) it->dose;
    }
    pthread_mutex_unlock(&sLock);
    return dose;
}

/* public native float d(float value, long time) -- add a dose-rate sample, returns the dose */
JNIEXPORT jfloat JNICALL
Java_com_alteno_doseintegrator_DoseIntegratorObfuscated_d(JNIEnv *env, jobject self,
                                                          jfloat value, jlong time)
{
    jfloat dose = 0.0f;
    pthread_mutex_lock(&sLock);
    Integrator *it = findOrThrow(env, self);
    if (it != NULL) {
        double t = (double) time;
        double rate = (double) value;
        if (it->hasSample && t > it->lastTime && t > it->startTime) {
            double t0 = it->lastTime;
            double r0 = it->lastRate;
            if (t0 < it->startTime) {
                r0 += (rate - r0) * (it->startTime - t0) / (t - t0);
                t0 = it->startTime;
            }
            it->dose += (r0 + rate) / 2.0 * (t - t0) / SECONDS_PER_HOUR;
        }
        if (!it->hasSample || t >= it->lastTime) {
            it->lastTime = t;
            it->lastRate = rate;
            it->hasSample = 1;
        }
        dose = (jfloat) it->dose;
    }
    pthread_mutex_unlock(&sLock);
    return dose;
}

/* public native void e(float dose) -- setDose */
JNIEXPORT void JNICALL
Java_com_alteno_doseintegrator_DoseIntegratorObfuscated_e(JNIEnv *env, jobject self, jfloat dose)
{
    pthread_mutex_lock(&sLock);
    Integrator *it = findOrThrow(env, self);
    if (it != NULL) {
        it->dose = (double) dose;
    }
    pthread_mutex_unlock(&sLock);
}
