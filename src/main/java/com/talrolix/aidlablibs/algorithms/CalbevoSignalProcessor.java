/*
 * Decodes raw sensor packets into physical values on one background daemon thread and passes them,
 * together with native signal-processing results, to registered receivers. Producers call the push
 * methods. Each push checks the packet length, appends the bytes to that channel's ring buffer
 * under the channel's lock, and wakes the thread. run drains every channel in a fixed order while
 * holding receiversLock, so changes to the receiver list wait until a drain round ends. The
 * constructor creates the native processor with this object as its workout listener, and
 * startProcessing must be called once to start draining.
 */
package com.talrolix.aidlablibs.algorithms;

import android.support.annotation.Keep;

import com.talrolix.aidlablibs.communication.ICalbevoDataReceiver;

import java.util.ArrayList;

public class CalbevoSignalProcessor extends Thread implements IWorkoutListener, CalbevoDataSink {


    /**
     * Each channel pairs a ring buffer with its own lock; the writer and the reader both hold that
     * lock, so the bytes of one packet or one sample stay together.
     */
    private ByteRingBuffer temperatureBuffer;
    private final Object temperatureLock;

    private ByteRingBuffer ecgBuffer;
    private final Object ecgLock;

    private ByteRingBuffer respirationBuffer;
    private final Object respirationLock;

    private ByteRingBuffer motionBuffer;
    private final Object motionLock;

    private ByteRingBuffer batteryBuffer;
    private final Object batteryLock;

    private ByteRingBuffer errorBuffer;
    private final Object errorLock;


    private NativeSignalProcessor signalProcessor;


    private ArrayList<ICalbevoDataReceiver> receivers;
    private final Object receiversLock;

    /**
     * Last lead-off detector result, starting false; updateTouching compares against it so
     * receivers hear only changes.
     */
    private boolean touching;
    /**
     * Loop condition for run; startProcessing sets it to true.
     */
    private boolean running;


    public CalbevoSignalProcessor() {
        // As a daemon, this thread does not keep the process alive on its own.
        setName("CalbevoDSP");
        setDaemon(true);

        this.temperatureLock = new Object();
        // Capacity is packet size times packet count: 2000 bytes hold 500 four-byte temperature
        // packets, 18000 hold 1000 eighteen-byte ECG or respiration packets, 20000 hold 1000
        // motion packets, 30 hold 10 battery packets and 800 hold 100 error packets. With
        // warnOnOverflow true, bytes that arrive while a buffer is full are dropped and logged.
        this.temperatureBuffer = new ByteRingBuffer(500 * 4, true);

        this.ecgLock         = new Object();
        this.ecgBuffer       = new ByteRingBuffer(500 * 36, true);

        this.respirationLock = new Object();
        this.respirationBuffer = new ByteRingBuffer(500 * 36, true);

        this.motionLock      = new Object();
        this.motionBuffer    = new ByteRingBuffer(100 * 200, true);

        this.batteryLock     = new Object();
        this.batteryBuffer   = new ByteRingBuffer(10 * 3, true);

        this.errorLock       = new Object();
        this.errorBuffer     = new ByteRingBuffer(100 * 8, true);


        this.receivers = new ArrayList<>();
        this.receiversLock = new Object();

        // Touching NativeObjectFactory loads the native library before any native call made here.
        // startWorkout hands this object to the native side as the workout listener, and a native
        // processor accepts that only once.
        this.signalProcessor = NativeObjectFactory.getInstance().createSignalProcessor();
        this.signalProcessor.startWorkout(this);

        this.touching = false;
        this.running = false;
    }

    private double computeBodyTemperature(double temp1, double temp2) {
        return this.signalProcessor.bodyTemperature((float) temp1, (float) temp2);
    }

    @Override
    public void startProcessing() {
        // running is set before start so the loop condition already holds when the thread begins;
        // a second call makes Thread.start throw IllegalThreadStateException.
        running = true;
        this.start();
    }

    @Override
    public void addReceiver(ICalbevoDataReceiver receiver) {
        // Null is ignored. A receiver added twice stays in the list twice and gets every callback
        // twice.
        if (receiver != null ) {
            synchronized (receiversLock) {
                receivers.add(receiver);
            }
        }
    }

    @Override
    public void pushTemperatureData(final byte[] value) {
        // A null array throws at the length check; a packet of any other size is discarded without
        // notice.
        if (value.length != 4)
            return;

        synchronized (temperatureLock) {
            for (int i = 0; i < value.length; i++)
                temperatureBuffer.write(value[i]);
        }
        // The bytes must be in the buffer before wake is called, because run checks for emptiness
        // under the same monitor that wake needs.
        wake();
    }

    @Override
    public void removeReceiver(ICalbevoDataReceiver receiver) {
        if (receiver != null) {
            synchronized (receiversLock) {
                // ArrayList.remove drops only the first matching entry, so a receiver that was
                // added twice needs two calls to remove.
                receivers.remove(receiver);
            }
        }
    }

    @Override
    public void pushEcgData(final byte[] value) {
        // 18 bytes carry six 3-byte samples, matching the three reads per sample in run;
        // respiration packets use the same layout.
        if (value.length != 18)
            return;

        synchronized (ecgLock) {
            for (int i = 0; i < value.length; i++)
                ecgBuffer.write(value[i]);
        }
        wake();
    }

    @Override
    public void pushRespirationData(final byte[] value) {
        if (value.length != 18)
            return;

        synchronized (respirationLock) {
            for (int i = 0; i < value.length; i++)
                respirationBuffer.write(value[i]);
        }
        wake();
    }

    @Override
    public void pushMotionData(final byte[] value) {
        // 20 bytes match one motion record in run: four 2-byte orientation values followed by
        // three 4-byte acceleration values.
        if (value.length != 20)
            return;

        synchronized (motionLock) {
            for (int i = 0; i < value.length; i++)
                motionBuffer.write(value[i]);
        }
        wake();
    }

    /**
     * Builds a signed 32-bit int from four bytes, high byte first (shifting msb into bit 31 makes
     * it negative when its top bit is set), then divides by 2^30. run passes zeros as the two low
     * bytes, so the result is a 16-bit value over 16384: msb 0x40, b 0x00 gives 0x40000000 = 1.0,
     * and msb 0xC0 gives -1.0.
     */
    private float toQuaternionValue(byte msb, byte b, byte b1, byte lsb) {
        long  signedValue = ((msb&0xff)<<24 | (b&0xff)<<16 | (b1&0xff)<<8 | (lsb&0xff));
        return (float)  signedValue / (float) (1 << 30);
    }

    /**
     * Same signed big-endian assembly, scaled by 1/65536: bytes 00 01 80 00 give 98304 / 65536 =
     * 1.5.
     */
    private float toMotionValue(byte msb, byte b, byte b1, byte lsb) {
        long  signedValue = ((msb&0xff)<<24 | (b&0xff)<<16 | (b1&0xff)<<8 | (lsb&0xff));
        return (float)  signedValue / (float)(1 << 16);
    }

    @Override
    public void pushBatteryData(final byte[] value) {
        // Three bytes: voltage low byte, voltage high byte, then the charging flag.
        if (value.length != 3)
            return;

        synchronized (batteryLock) {
            for (int i = 0; i < value.length; i++)
                batteryBuffer.write(value[i]);
        }
        wake();
    }

    @Override
    public void pushErrorData(final byte[] value) {
        // Four 16-bit counters, high byte first, which run only logs.
        if (value.length != 8)
            return;

        synchronized (errorLock) {
            for (int i = 0; i < value.length; i++)
                errorBuffer.write(value[i]);
        }
        wake();
    }

    /**
     * Sign-extends a 24-bit two's-complement value: the low 23 bits are assembled, and 2^23 is
     * subtracted if bit 23 is set. FF FF FF gives 8388607 - 8388608 = -1; 80 00 00 gives -8388608.
     */
    private int bytesToInt24(byte msb, byte b1, byte lsb) {
        int sign = msb & 0x80;
        int  signedValue = ((msb&0x7f)<<16 | (b1&0xff)<<8 | (lsb&0xff));
        if (sign==0x80)
            signedValue -= (1 << 23);
        return signedValue;
    }

    /**
     * Scales the signed 24-bit value by 2.42 / 2^23: 40 00 00 is 4194304, half of 2^23, which
     * gives 1.21. Respiration samples use the same conversion.
     */
    private double toEcgVoltage(byte msb, byte b1, byte lsb) {
        return bytesToInt24(msb, b1, lsb) / Math.pow(2, 23) * 2.42;
    }

    /**
     * Maps the native result from 0..1 to -1..1, so 0.75 becomes 0.5; results outside 0..1 land
     * outside -1..1.
     */
    private double scaleEcg(double value) {
        return signalProcessor.processEcg((float) value) * 2.0 - 1.0;
    }

    private double scaleRespiration(double value) {
        // Lead-off detection runs on every raw respiration sample, before the native respiration
        // step.
        updateTouching(value);
        return signalProcessor.respiration((float) value) * 2.0 - 1.0;
    }

    private void processImu(float rw, float rx, float ry, float rz, float ax, float ay, float az) {
        signalProcessor.processImu(rw, rx, ry, rz, ax, ay, az);
    }

    private void updateTouching(double respiration) {
        // Receivers get the negation of the detector result, and only when it differs from the
        // previous call. Because touching starts false, the first true result sends false.
        boolean touchingNow = signalProcessor.detectLeadoff((float) respiration);
        if (touching != touchingNow)
            notifyTouchingChanged(!touchingNow);
        touching = touchingNow;
    }

    private void notifyTouchingChanged(boolean touching) {
        // When called from run, the same thread already holds receiversLock, and Java monitors
        // allow it to enter again.
        synchronized (receiversLock) {
            for (ICalbevoDataReceiver worker : receivers)
                worker.onTouchingChanged(touching);
        }
    }

    private void wake() {
        // notify needs this object's monitor; it wakes the run thread if that thread is blocked in
        // wait.
        synchronized (this) {
            notify();
        }
    }

    @Override
    @Keep
    public void onSitUp() {
        synchronized (receiversLock) {
            for (ICalbevoDataReceiver worker : receivers)
                worker.onSitUp();
        }
    }

    @Override
    @Keep
    public void onPushUp() {
        synchronized (receiversLock) {
            for (ICalbevoDataReceiver worker : receivers)
                worker.onPushUp();
        }
    }

    @Override
    @Keep
    public void onJump() {
        synchronized (receiversLock) {
            for (ICalbevoDataReceiver worker : receivers)
                worker.onJump();
        }
    }

    @Override
    public void run() {
        // A round drains the channels in a fixed order: ECG, respiration, temperature, motion,
        // battery, error. Each channel is emptied before the next one is looked at.
        while (running) {
            // receiversLock is held for the whole round, so addReceiver and removeReceiver block
            // until the round ends. A receiver must not change the list from inside its callback,
            // because the for-each iterator would throw ConcurrentModificationException.
            synchronized (receiversLock) {

                // The empty check runs outside ecgLock; reading three bytes at a time relies on
                // writers adding whole 18-byte packets, which are multiples of 3.
                while (!ecgBuffer.isEmpty()) {
                    // samples arrive least significant byte first
                    byte lsb, b1, msb;
                    synchronized (ecgLock) {
                        lsb = ecgBuffer.read();
                        b1  = ecgBuffer.read();
                        msb = ecgBuffer.read();
                    }
                    double ecg = toEcgVoltage(msb, b1, lsb);
                    ecg = scaleEcg(ecg);
                    for (ICalbevoDataReceiver worker : receivers)
                        worker.onECGReceived((float) ecg);
                }

                while (!respirationBuffer.isEmpty()) {
                    byte lsb, b1, msb;
                    synchronized (respirationLock) {
                        lsb = respirationBuffer.read();
                        b1  = respirationBuffer.read();
                        msb = respirationBuffer.read();
                    }
                    double resp = toEcgVoltage(msb, b1, lsb);
                    resp = scaleRespiration(resp);
                    for (ICalbevoDataReceiver worker : receivers)
                        worker.onRespirationReceived((float) resp);
                }

                while (!temperatureBuffer.isEmpty()) {
                    byte lsb1, msb1, lsb2, msb2;
                    synchronized (temperatureLock) {
                        lsb1 = temperatureBuffer.read();
                        msb1 = temperatureBuffer.read();
                        lsb2 = temperatureBuffer.read();
                        msb2 = temperatureBuffer.read();
                    }

                    // Each reading is an unsigned 16-bit count, low byte first, times 0.02 minus
                    // 273.15: raw 15500 (bytes 8C 3C) gives 310.0 - 273.15 = 36.85. The constants
                    // are float literals widened to double, so the results carry float rounding.
                    float temperature1 = (float)( ( (msb1&0xff)<<8 | (lsb1&0xff) ) * (double) 0.02f - (double) 273.15f);
                    float temperature2 = (float)( ( (msb2&0xff)<<8 | (lsb2&0xff) ) * (double) 0.02f - (double) 273.15f);

                    // The native processor combines both readings into one value, and receivers
                    // get it alongside the two readings.
                    double accBodyTemperature = computeBodyTemperature(temperature1, temperature2);

                    for (ICalbevoDataReceiver worker : receivers)
                        worker.onTemperatureReceived(temperature1, temperature2, (float) accBodyTemperature);

                }

                while (!motionBuffer.isEmpty()) {
                    byte q_rw_msb, q_rw_b1, q_rw_b2, q_rw_lsb,
                         q_rx_msb, q_rx_b1, q_rx_b2, q_rx_lsb,
                         q_ry_msb, q_ry_b1, q_ry_b2, q_ry_lsb,
                         q_rz_msb, q_rz_b1, q_rz_b2, q_rz_lsb;

                    byte ax_msb, ax_b1, ax_b2, ax_lsb,
                         ay_msb, ay_b1, ay_b2, ay_lsb,
                         az_msb, az_b1, az_b2, az_lsb;

                    // Orientation takes two bytes per component, high byte first, with zeros as
                    // the low bytes; acceleration takes four bytes per axis, high byte first. That
                    // is 8 + 12 = 20 bytes per record.
                    synchronized (motionLock) {
                        // orientation
                        q_rw_msb = motionBuffer.read();
                        q_rw_b1  = motionBuffer.read();
                        q_rw_b2  = 0;
                        q_rw_lsb = 0;
                        q_rx_msb = motionBuffer.read();
                        q_rx_b1  = motionBuffer.read();
                        q_rx_b2  = 0;
                        q_rx_lsb = 0;
                        q_ry_msb = motionBuffer.read();
                        q_ry_b1  = motionBuffer.read();
                        q_ry_b2  = 0;
                        q_ry_lsb = 0;
                        q_rz_msb = motionBuffer.read();
                        q_rz_b1  = motionBuffer.read();
                        q_rz_b2  = 0;
                        q_rz_lsb = 0;

                        // acceleration
                        ax_msb = motionBuffer.read();
                        ax_b1  = motionBuffer.read();
                        ax_b2  = motionBuffer.read();
                        ax_lsb = motionBuffer.read();
                        ay_msb = motionBuffer.read();
                        ay_b1  = motionBuffer.read();
                        ay_b2  = motionBuffer.read();
                        ay_lsb = motionBuffer.read();
                        az_msb = motionBuffer.read();
                        az_b1  = motionBuffer.read();
                        az_b2  = motionBuffer.read();
                        az_lsb = motionBuffer.read();
                    }

                    float rw = toQuaternionValue(q_rw_msb, q_rw_b1, q_rw_b2, q_rw_lsb);
                    float rx = toQuaternionValue(q_rx_msb, q_rx_b1, q_rx_b2, q_rx_lsb);
                    float ry = toQuaternionValue(q_ry_msb, q_ry_b1, q_ry_b2, q_ry_lsb);
                    float rz = toQuaternionValue(q_rz_msb, q_rz_b1, q_rz_b2, q_rz_lsb);

                    float ax = toMotionValue(ax_msb, ax_b1, ax_b2, ax_lsb);
                    float ay = toMotionValue(ay_msb, ay_b1, ay_b2, ay_lsb);
                    float az = toMotionValue(az_msb, az_b1, az_b2, az_lsb);

                    // The native processor receives the IMU values before the receivers do.
                    processImu(rw, rx, ry, rz, ax, ay, az);

                    for (ICalbevoDataReceiver worker : receivers)
                        worker.onMotionReceived(rw, rx, ry, rz, ax, ay, az);
                }

                while (!batteryBuffer.isEmpty()) {
                    byte msb, lsb, charging;
                    float voltage;
                    boolean charging_state;

                    synchronized (batteryLock) {
                        lsb = batteryBuffer.read();
                        msb = batteryBuffer.read();
                        charging = batteryBuffer.read();
                        // Voltage is a 16-bit count in tenths, low byte first: bytes 29 00 give 41
                        // / 10 = 4.1. Any nonzero third byte means charging.
                        voltage = ((msb&0xff) << 8 | (lsb&0xff)) / 10.0f;
                        charging_state = (charging & 0xFF) != 0;
                    }

                    for (ICalbevoDataReceiver worker : receivers)
                        worker.onBatteryStatusReceived(voltage, charging_state);
                }

                while (!errorBuffer.isEmpty()) {
                    byte lsb1, msb1, lsb2, msb2, lsb3, msb3, lsb4, msb4;
                    long ecg_no, rsp_no, tmp_no, acc_no;

                    // Unlike the other channels, these counters are read high byte first; for
                    // example, 00 05 gives 5.
                    synchronized (errorLock) {
                        msb1 = errorBuffer.read();
                        lsb1 = errorBuffer.read();
                        msb2 = errorBuffer.read();
                        lsb2 = errorBuffer.read();
                        msb3 = errorBuffer.read();
                        lsb3 = errorBuffer.read();
                        msb4 = errorBuffer.read();
                        lsb4 = errorBuffer.read();
                        ecg_no = (msb1 & 0xFF) << 8 | lsb1 & 0xFF;
                        rsp_no = (msb2 & 0xFF) << 8 | lsb2 & 0xFF;
                        tmp_no = (msb3 & 0xFF) << 8 | lsb3 & 0xFF;
                        acc_no = (msb4 & 0xFF) << 8 | lsb4 & 0xFF;
                    }

                    // The counters are only printed, never passed to receivers; an all-zero packet
                    // prints nothing.
                    if (ecg_no != 0 || rsp_no != 0 || tmp_no != 0 || acc_no != 0)
                        System.out.println("WARNING! Bad BLE connection: ecgLost=" + ecg_no+" respLost="+rsp_no+" tempLost="+tmp_no+" accelLost="+acc_no);
                }
            }
            // The emptiness check and wait share this monitor with wake, so a push that arrives
            // after the check cannot notify until wait releases the monitor. If any buffer has
            // data, the loop goes straight into another round.
            synchronized (this) {
                if (ecgBuffer.isEmpty() &&
                    respirationBuffer.isEmpty() &&
                    temperatureBuffer.isEmpty() &&
                    motionBuffer.isEmpty() &&
                    batteryBuffer.isEmpty() &&
                    errorBuffer.isEmpty()

                   ) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
