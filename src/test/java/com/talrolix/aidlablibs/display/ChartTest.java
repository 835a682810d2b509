/*
 * Tests the chart data path: signal sources fed by a device or by direct calls, a streaming chart
 * that draws from a source, and the native renderer's shader loading and drawable queue. Setup
 * builds only the processor and device, because each test decides whether and when to attach a
 * source and a receiver.
 */
package com.talrolix.aidlablibs.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrolix.aidlablibs.algorithms.CalbevoSignalProcessor;
import com.talrolix.aidlablibs.communication.CalbevoDevice;
import com.talrolix.aidlablibs.communication.RecordingReceiver;
import com.talrolix.aidlablibs.display.gl.DrawStyle;
import com.talrolix.aidlablibs.display.gl.GeometryFactory;
import com.talrolix.aidlablibs.display.gl.RenderQueue;
import com.talrolix.aidlablibs.display.gl.math.Color;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private CalbevoSignalProcessor processor;
    private CalbevoDevice device;
    private RecordingReceiver receiver;

    @Before
    public void connect() {
        processor = new CalbevoSignalProcessor();
        device = new CalbevoDevice(processor);
    }

    /** Registered after the chart's source, so its last sample means the source has them all. */
    private void waitForEcgSamples(int count) throws InterruptedException {
        for (int i = 0; i < count; i++)
            assertTrue(receiver.next().startsWith("ecg"));
    }

    /** Six samples: 0.5, -0.5, then zeros. */
    private void pushEcgPacket() {
        byte[] packet = new byte[18];
        // Bytes 2 and 5 are the top bytes of the first two 3-byte samples.
        packet[2] = 0x40;
        packet[5] = (byte) 0xC0;
        processor.pushEcgData(packet);
    }

    @Test
    public void ecgSamplesScrollInAtTheRightEndOfTheChart() throws Exception {
        SignalSource source = new SignalSource(SignalType.ECG, 500);
        source.setDevice(device);
        receiver = new RecordingReceiver();
        device.registerDataReceiver(receiver);
        FloatBuffer[] ready = new FloatBuffer[1];
        StreamingChart chart = new StreamingChart(new GeometryFactory(),
                new DrawStyle(new Color(0f, 1f, 0f, 1f), 0), 500, 0.5f, source) {
            @Override
            protected void onSamplesReady(FloatBuffer data) {
                ready[0] = data;
            }
        };

        pushEcgPacket();
        waitForEcgSamples(6);
        // The six samples take the last six of the 500 slots. Slot 493 still holds its initial
        // zero, and slots 494 to 499 hold 0.5, -0.5 and four zeros; after this canAccept returns
        // false.
        chart.update(0.02);

        float[] samples = new float[500];
        ready[0].get(0, samples);
        float[] newest = new float[7];
        System.arraycopy(samples, 493, newest, 0, 7);
        assertArrayEquals(new float[] {0f, 0.5f, -0.5f, 0f, 0f, 0f, 0f}, newest, 1e-5f);
        assertFalse(source.canAccept());
    }

    @Test
    public void respirationIsAveragedDownToTwentyFiveHertz() {
        SignalSource source = new SignalSource(SignalType.RESPIRATION, 25);
        // An ECG value sent to a respiration source must not enter the average, or the results
        // below would not be 11.5 and 31.5.
        source.onECGReceived(100f);
        for (int i = 1; i <= 20; i++)
            source.onRespirationReceived(i);
        assertFalse(source.canAccept());

        // The 21st input overwrites the oldest of the 20 slots: 2..21 average to 11.5.
        source.onRespirationReceived(21);
        assertEquals(11.5, source.nextSample(), 1e-9);
        // Twenty more inputs, 22 to 41, yield the next output: (22 + 41) / 2 = 31.5. With nothing
        // queued, nextSample then returns 0.
        for (int i = 22; i <= 40; i++)
            source.onRespirationReceived(i);
        assertFalse(source.canAccept());
        source.onRespirationReceived(41);
        assertEquals(31.5, source.nextSample(), 1e-9);
        assertEquals(0.0, source.nextSample(), 0.0);
    }

    @Test
    public void detachedSourceGetsNoNewSamples() throws Exception {
        SignalSource source = new SignalSource(SignalType.ECG, 500);
        source.setDevice(device);
        // Setting null detaches the source, so the six samples reach the receiver but not the
        // source.
        source.setDevice(null);
        receiver = new RecordingReceiver();
        device.registerDataReceiver(receiver);

        pushEcgPacket();
        waitForEcgSamples(6);
        assertFalse(source.canAccept());
    }

    @Test
    public void rendererLoadsEveryShaderFromTheAssets() {
        NativeChartRenderer renderer = new NativeChartRenderer(RuntimeEnvironment.getApplication().getAssets());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            renderer.onSurfaceCreated(null, null);
            renderer.setSourceDevice(device);
            renderer.onDrawFrame(null);
            renderer.clearSourceDevice();
        } finally {
            System.setOut(out);
        }
        String log = printed.toString();
        // The log is the failure message, so a failed check shows what was printed.
        assertFalse(log, log.contains("Error loading"));
        // The -1 limit keeps trailing empty parts, so the number of pieces minus one equals the
        // number of matches even if the log ends with one.
        assertEquals(4, log.split("Loaded shader file: Shaders/", -1).length - 1);
    }

    @Test
    public void recreatedSurfaceQueuesEachDrawableOnce() throws Exception {
        NativeChartRenderer renderer = new NativeChartRenderer(RuntimeEnvironment.getApplication().getAssets());
        renderer.onSurfaceCreated(null, null);
        // A second onSurfaceCreated, as when the surface is recreated, must not add the drawables
        // again, so the queue still holds the 16 that one creation makes.
        renderer.onSurfaceCreated(null, null);

        // renderQueue is private, so reflection is used to read it.
        Field queue = NativeChartRenderer.class.getDeclaredField("renderQueue");
        queue.setAccessible(true);
        assertEquals(16, ((RenderQueue) queue.get(renderer)).getDrawables().size());
    }
}
