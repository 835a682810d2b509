/*
 * Contract for a sink that takes raw sensor packets per channel, keeps a set of receivers for
 * decoded results, and starts the processing that links the two.
 */
package com.talrolix.aidlablibs.algorithms;

import com.talrolix.aidlablibs.communication.ICalbevoDataReceiver;

/**
 * Interfejs receivera surowych danych
 */
public interface CalbevoDataSink {
    void startProcessing();

    void addReceiver(ICalbevoDataReceiver worker);
    void pushTemperatureData(byte[] value);
    void removeReceiver(ICalbevoDataReceiver worker);

    void pushEcgData(byte[] value);
    void pushRespirationData(byte[] value);
    void pushMotionData(byte[] value);
    void pushBatteryData(byte[] value);
    void pushErrorData(byte[] value);
}
