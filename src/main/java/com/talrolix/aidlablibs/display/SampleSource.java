package com.talrolix.aidlablibs.display;

/**
 * Source of sample data for streamed chart drawing
 */
public interface SampleSource {

    /**
     * Checks if a sample is available in the source
     * @return True, if a sample is available. False otherwise
     */
    boolean canAccept();

    /**
     * Fetches the first sample from the internal buffer
     * @return Value of the first sample
     */
    double nextSample();

}
