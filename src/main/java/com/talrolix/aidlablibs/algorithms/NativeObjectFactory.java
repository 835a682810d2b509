/*
 * Returns one lazily created instance under synchronization and wraps each newly allocated native
 * handle in a NativeSignalProcessor; loading the class first loads the calbevo library.
 */
package com.talrolix.aidlablibs.algorithms;

import android.support.annotation.Keep;

public class NativeObjectFactory {

    private static NativeObjectFactory instance;

    public static synchronized NativeObjectFactory getInstance() {
        if (instance == null)
            instance = new NativeObjectFactory();
        return instance;
    }

    public NativeSignalProcessor createSignalProcessor() {
        return new NativeSignalProcessor(newSignalProcessor());
    }

    @Keep
    private native long newSignalProcessor();

    static {
        System.loadLibrary("calbevo");
    }


}
