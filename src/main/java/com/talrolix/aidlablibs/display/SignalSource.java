package com.talrolix.aidlablibs.display;

import com.talrolix.aidlablibs.algorithms.DoubleRingBuffer;
import com.talrolix.aidlablibs.communication.CalbevoDevice;
import com.talrolix.aidlablibs.communication.ICalbevoDataReceiver;

/**
 * Buffers one signal type from a CalbevoDevice for a chart, averaging it down when the target rate
 * is below 500 Hz.
 */
public class SignalSource implements ICalbevoDataReceiver, SampleSource {

    // Type of connected signal
    private SignalType type;

    // Device the source subscribes to
    private CalbevoDevice device;

    // Buffers used for downsampling and data storage
    private DoubleRingBuffer rawBuffer;
    private DoubleRingBuffer downsampled;
    private DoubleRingBuffer accumulator;

    // Downsampling state fields
    private boolean downsampling;
    private int targetRate;
    private double ratio;
    private int decimationFactor;
    private int decimationCounter;

    public SignalSource(SignalType type, int targetSampleRate) {
        this.type = type;

        // The buffer is long enough to hold 5 seconds of data at the 500 base sampling rate
        rawBuffer = new DoubleRingBuffer(2500, true);

        // Downsampling is used whenever the target rate differs from the 500 (Calbevo's) base sampling rate
        downsampling = targetSampleRate != 500;

        if (downsampling){

            targetRate = targetSampleRate;
            ratio = targetRate / (double)500;

            // Check if the downsampling algorithm supports the requested ratio
            if(ratio > 1){
                throw new UnsupportedOperationException(
                        "Upsampling not supported yet! (Base SR:500, Target SR:" + targetSampleRate + ")"
                );
            }

            // Decimation fields
            decimationFactor = (int)Math.ceil(1d/ratio);
            // For a 25 Hz target the ratio is 0.05 and the factor is ceil(20) = 20, and the
            // downsampled buffer holds 125 samples. When 500 is not a multiple of the target the
            // factor rounds up, e.g. 300 Hz gives factor 2 and an actual rate of 250 Hz.
            accumulator = new DoubleRingBuffer(decimationFactor, false);

            // Downsampled buffer is long enough to hold (2500 * ratio) samples
            downsampled = new DoubleRingBuffer((int)Math.ceil(2500 * ratio), true);
            decimationCounter = 0;

        }

    }

    /**
     * Raw mode stores every sample. In downsampling mode with factor 20, the first average comes
     * out on the 21st input and then on every 20th input.
     */
    private void push(double sample){
        if(!downsampling){
            rawBuffer.write(sample);
        }else{
            accumulator.write(sample);
            if(decimationCounter >= decimationFactor){
                double avg = accumulator.mean();
                downsampled.write(avg);
                decimationCounter = 0;
            }
            decimationCounter++;
        }
    }

    /**
     * Passing null only unregisters the current device and attaches nothing new.
     */
    public void setDevice(CalbevoDevice dev) {

        // Unregister from previous device
        if (device != null) {
            device.unregisterDataReceiver(this);
        }

        // Empty buffers before switching
        rawBuffer.clear();
        if (downsampling) {
            downsampled.clear();
            decimationCounter = 0;
        }

        // Subscribe to new device
        if (dev != null) {
            device = dev;
            device.registerDataReceiver(this);
        }

    }

    @Override
    public boolean canAccept() {
        // True when the buffer that push writes to in the current mode holds a sample.
        return (downsampling) ? (!downsampled.isEmpty()) : (!rawBuffer.isEmpty());
    }

    @Override
    public double nextSample() {
       // Returns 0 when nothing is buffered, so a caller that reads past the end gets zeros.
       return (!canAccept()) ? 0 : (downsampling) ? downsampled.read() : rawBuffer.read();
    }

    //region SIGNAL CALLBACKS
    @Override
    public void onBatteryStatusReceived(float voltage, boolean charging) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onECGReceived(float value) {
        // Every signal callback reaches both sources. This type check keeps each buffer to one
        // signal.
        if(type == SignalType.ECG) {
            push(value);
        }
    }

    @Override
    public void onJump() {

    }

    @Override
    public void onMotionReceived(float rw, float rx, float ry, float rz, float ax, float ay, float az) {

    }

    @Override
    public void onPushUp() {

    }

    @Override
    public void onRespirationReceived(float value) {
        if(type == SignalType.RESPIRATION) {
            push(value);
        }
    }

    @Override
    public void onSitUp() {

    }

    @Override
    public void onTemperatureReceived(float temperature1, float temperature2, float bodyTemperature) {

    }

    @Override
    public void onTouchingChanged(boolean touching) {

    }
    //endregion
}
