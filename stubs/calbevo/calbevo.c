/*
 * Stand-in for the maker's native signal-processing library "calbevo", which can't be had.
 * It is a plain JNI library with only the natives that the Java code calls, doing simple work:
 * ECG and respiration voltages (within +-2.42 V) are mapped linearly onto 0..1, lead-off is a
 * signal at the 2.4 V rail, body temperature is the higher reading, and workout events come from
 * the tilt and the acceleration of the motion packets.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define FULL_SCALE_VOLTS 2.42f
#define LEADOFF_VOLTS 2.4f
#define PI 3.14159265358979323846

typedef struct {
    jobject listener;
    int wasLying;
    int jumpArmed;
    int pushUpArmed;
} Workout;

typedef struct {
    Workout *workout;
} Processor;

static void notifyListener(JNIEnv *env, jobject listener, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()V");
    (*env)->DeleteLocalRef(env, cls);
    if (method != NULL)
        (*env)->CallVoidMethod(env, listener, method);
}

static jfloat toUnitRange(jfloat volts)
{
    return (volts + FULL_SCALE_VOLTS) / (2.0f * FULL_SCALE_VOLTS);
}

JNIEXPORT jlong JNICALL
Java_com_talrolix_aidlablibs_algorithms_NativeObjectFactory_newSignalProcessor(JNIEnv *env, jobject self)
{
    return (jlong) (intptr_t) calloc(1, sizeof(Processor));
}

JNIEXPORT void JNICALL
Java_com_talrolix_aidlablibs_algorithms_NativeSignalProcessor_destroy(JNIEnv *env, jobject self,
        jlong handle, jlong workoutHandle)
{
    Workout *workout = (Workout *) (intptr_t) workoutHandle;
    if (workout != NULL) {
        (*env)->DeleteGlobalRef(env, workout->listener);
        free(workout);
    }
    free((Processor *) (intptr_t) handle);
}

JNIEXPORT jfloat JNICALL
Java_com_talrolix_aidlablibs_algorithms_NativeSignalProcessor_processECG(JNIEnv *env, jobject self,
        jlong handle, jfloat ecg)
{
    return toUnitRange(ecg);
}

JNIEXPORT jfloat JNICALL
Java_com_talrolix_aidlablibs_algorithms_NativeSignalProcessor_processRespiration(JNIEnv *env, jobject self,
        jlong handle, jfloat respiration)
{
    return toUnitRange(respiration);
}

JNIEXPORT jboolean JNICALL
Java_com_talrolix_aidlablibs_algorithms_NativeSignalProcessor_processLeadoffDetection(JNIEnv *env, jobject self,
        jlong handle, jfloat respiration)
{
    return fabsf(respiration) >= LEADOFF_VOLTS ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloat JNICALL
Java_com_talrolix_aidlablibs_algorithms_NativeSignalProcessor_processBodyTemperature(JNIEnv *env, jobject self,
        jlong handle, jfloat temperature1, jfloat temperature2)
{
    return temperature1 > temperature2 ? temperature1 : temperature2;
}

JNIEXPORT jlong JNICALL
Java_com_talrolix_aidlablibs_algorithms_NativeSignalProcessor_startWorkoutDetection(JNIEnv *env, jobject self,
        jlong handle, jobject listener)
{
    Processor *processor = (Processor *) (intptr_t) handle;
    Workout *workout = calloc(1, sizeof(Workout));
    workout->listener = (*env)->NewGlobalRef(env, listener);
    workout->jumpArmed = 1;
    workout->pushUpArmed = 1;
    processor->workout = workout;
    return (jlong) (intptr_t) workout;
}

/*
 * Tilt from vertical: cos(tilt) = 1 - 2(rx^2 + ry^2). Upright is below 30 degrees, lying above 60.
 * Lying then upright is a sit-up; upright above 2 g a jump (re-armed below 1.5 g); lying above
 * 1.5 g a push-up (re-armed below 1.2 g).
 */
JNIEXPORT void JNICALL
Java_com_talrolix_aidlablibs_algorithms_NativeSignalProcessor_processIMU__JFFFFFFF(JNIEnv *env, jobject self,
        jlong handle, jfloat rw, jfloat rx, jfloat ry, jfloat rz, jfloat ax, jfloat ay, jfloat az)
{
    Workout *workout = ((Processor *) (intptr_t) handle)->workout;
    if (workout == NULL)
        return;

    double cosTilt = 1.0 - 2.0 * (rx * rx + ry * ry);
    double tilt = acos(fmax(-1.0, fmin(1.0, cosTilt))) * 180.0 / PI;
    double acceleration = sqrt(ax * ax + ay * ay + az * az);
    int upright = tilt < 30.0;
    int lying = tilt > 60.0;

    if (lying)
        workout->wasLying = 1;
    if (upright && workout->wasLying) {
        workout->wasLying = 0;
        notifyListener(env, workout->listener, "onSitUp");
    }

    if (acceleration < 1.5)
        workout->jumpArmed = 1;
    if (upright && acceleration > 2.0 && workout->jumpArmed) {
        workout->jumpArmed = 0;
        notifyListener(env, workout->listener, "onJump");
    }

    if (acceleration < 1.2)
        workout->pushUpArmed = 1;
    if (lying && acceleration > 1.5 && workout->pushUpArmed) {
        workout->pushUpArmed = 0;
        notifyListener(env, workout->listener, "onPushUp");
    }
}
