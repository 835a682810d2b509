/*
 * Wraps a data sink, starting its processing at construction and passing receiver registration and
 * removal straight through to it.
 */
package com.talrolix.aidlablibs.communication;

import com.talrolix.aidlablibs.algorithms.CalbevoDataSink;

/**
 * The device owns the sink that its radio link pushes raw packets into, starts it, and hands
 * receivers on to it.
 */
public class CalbevoDevice {

    private CalbevoDataSink dataSink;

    public CalbevoDevice(CalbevoDataSink dataSink) {
        this.dataSink = dataSink;
        // Started here, so a new device needs no separate start call before packets are pushed.
        dataSink.startProcessing();
    }

    public void registerDataReceiver(ICalbevoDataReceiver receiver) {
        dataSink.addReceiver(receiver);
    }

    public void unregisterDataReceiver(ICalbevoDataReceiver receiver) {
        dataSink.removeReceiver(receiver);
    }
}
