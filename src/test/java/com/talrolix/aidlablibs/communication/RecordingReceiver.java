/*
 * Test receiver that turns each callback into one text line and queues it, so tests can compare
 * formatted events in arrival order across threads.
 */
package com.talrolix.aidlablibs.communication;

import static org.junit.Assert.assertNotNull;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records every callback as a line such as "ecg 0.500", in the order they arrive.
 */
public class RecordingReceiver implements ICalbevoDataReceiver {

    /**
     * A blocking thread-safe queue, because callbacks are added from the processor thread while
     * the test thread polls.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private void record(String name, Object... values) {
        StringBuilder line = new StringBuilder(name);
        for (Object value : values)
            line.append(value instanceof Float ? String.format(Locale.ROOT, " %.3f", value) : " " + value);
        events.add(line.toString());
    }

    /**
     * Waits for the next event from the processor thread.
     */
    public String next() throws InterruptedException {
        // Waits at most 5 seconds, then fails the test instead of returning null.
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event arrived", event);
        return event;
    }

    @Override public void onConnected() { record("connected"); }
    @Override public void onDisconnected() { record("disconnected"); }
    @Override public void onECGReceived(float value) { record("ecg", value); }
    @Override public void onRespirationReceived(float value) { record("respiration", value); }
    @Override public void onTouchingChanged(boolean touching) { record("touching", touching); }
    @Override public void onTemperatureReceived(float t1, float t2, float body) { record("temperature", t1, t2, body); }
    @Override public void onMotionReceived(float rw, float rx, float ry, float rz, float ax, float ay, float az) {
        record("motion", rw, rx, ry, rz, ax, ay, az);
    }
    @Override public void onBatteryStatusReceived(float voltage, boolean charging) { record("battery", voltage, charging); }
    @Override public void onSitUp() { record("sitUp"); }
    @Override public void onPushUp() { record("pushUp"); }
    @Override public void onJump() { record("jump"); }
}
