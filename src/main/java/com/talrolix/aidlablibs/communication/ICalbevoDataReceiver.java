/*
 * Callbacks for link state, for each decoded signal value, and for the workout events that mirror
 * IWorkoutListener.
 */
package com.talrolix.aidlablibs.communication;

/**
 * Receiver of the decoded device data and workout events
 */
public interface ICalbevoDataReceiver {
    void onConnected();
    void onDisconnected();

    void onECGReceived(float value);
    void onRespirationReceived(float value);
    void onTouchingChanged(boolean touching);
    void onTemperatureReceived(float temperature1, float temperature2, float bodyTemperature);
    /**
     * The tests decode rw to rz as quaternion parts and ax to az as acceleration.
     */
    void onMotionReceived(float rw, float rx, float ry, float rz, float ax, float ay, float az);
    void onBatteryStatusReceived(float voltage, boolean charging);

    void onSitUp();
    void onPushUp();
    void onJump();
}
