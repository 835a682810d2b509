package com.talrolix.aidlablibs.display;

/**
 * Type of Calbevo output connected to the {@link SignalSource}. This determines which values
 * of data point callbacks are recorded by the buffer.
 */
public enum SignalType {
    /**
     * Filter for ECG data
     */
    ECG,
    /**
     * Filter for RESPIRATION data
     */
    RESPIRATION
}
