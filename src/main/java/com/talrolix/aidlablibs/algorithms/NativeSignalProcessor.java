/*
 * Wraps a native signal processor behind an opaque long handle: each public method passes its
 * arguments, together with the handle, to a matching native method. startWorkout creates a second
 * handle for workout detection, and finalize releases both when the object is garbage-collected.
 */
package com.talrolix.aidlablibs.algorithms;

import android.support.annotation.Keep;

public class NativeSignalProcessor {

    private long handle;

    /**
     * Zero means workout detection has not been started; startWorkout refuses a second start on
     * the same processor.
     */
    private long workoutHandle;

    public NativeSignalProcessor(long handle) {
        this.handle = handle;
        this.workoutHandle = 0;
    }

    public float processEcg(float ecg) {
        return processECG(handle, ecg);
    }

    public float bodyTemperature(float temperature1, float temperature2) {
        return processBodyTemperature(handle, temperature1, temperature2);
    }

    public void processImu(float rw, float rx, float ry, float rz, float ax, float ay, float az) {
        processIMU(handle, rw, rx, ry, rz, ax, ay, az);
    }

    public void startWorkout(IWorkoutListener listener) {
        if (workoutHandle != 0)
            throw new UnsupportedOperationException("Workout detector already initialized");
        workoutHandle = startWorkoutDetection(handle, listener);
    }

    public float respiration(float respiration) {
        return processRespiration(handle, respiration);
    }

    public boolean detectLeadoff(float respiration) {
        return processLeadoffDetection(handle, respiration);
    }

    /**
     * Called by the garbage collector at most once per object. handle is zeroed afterwards, while
     * workoutHandle is passed as stored, which is zero if detection never started.
     */
    @Override
    protected void finalize() throws Throwable {
        destroy(handle, workoutHandle);
        handle = 0;
        super.finalize();
    }

    @Keep
    private native void destroy(long handle, long workoutHandle);

    @Keep
    private native float processECG(long handle, float ecg);

    @Keep
    private native float processBodyTemperature(long handle, float temperature1, float temperature2);

    @Keep
    private native void processIMU(long handle, float rw, float rx, float ry, float rz, float ax, float ay, float az);

    @Keep
    private native void processIMU(long handle, float rw, float rx, float ry, float rz, float ax, float ay, float az, float gx, float gy);


    @Keep
    private native long startWorkoutDetection(long handle, Object listener);

    @Keep
    private native float processRespiration(long handle, float respiration);

    @Keep
    private native boolean processLeadoffDetection(long handle, float respiration);

}
