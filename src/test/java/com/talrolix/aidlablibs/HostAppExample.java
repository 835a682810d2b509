/*
 * Runs the whole pipeline once, as a host app would. It builds the processor and device, records
 * events through a receiver, attaches a chart renderer, and then drives the GL thread and the
 * radio link by hand. Wave packets alternate with frames, and the other sensor packets follow.
 * Every event is printed until a second passes without one, and a last frame is drawn before the
 * renderer releases the device.
 */
package com.talrolix.aidlablibs;

import com.talrolix.aidlablibs.algorithms.CalbevoSignalProcessor;
import com.talrolix.aidlablibs.communication.CalbevoDevice;
import com.talrolix.aidlablibs.communication.RecordingReceiver;
import com.talrolix.aidlablibs.display.NativeChartRenderer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, played under Robolectric: mvn test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        CalbevoSignalProcessor processor = new CalbevoSignalProcessor();
        CalbevoDevice device = new CalbevoDevice(processor);
        RecordingReceiver receiver = new RecordingReceiver();
        device.registerDataReceiver(receiver);

        NativeChartRenderer renderer = new NativeChartRenderer(RuntimeEnvironment.getApplication().getAssets());
        renderer.setSourceDevice(device);

        // The GL thread
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);

        // The radio link
        byte[] wave = new byte[18];
        // Byte 3i+2 is the top byte of sample i, so the six samples read 0, 0.125, 0.25 and so on
        // up to 0.625 (0x100000 / 0x800000 = 0.125).
        for (int i = 0; i < 6; i++)
            wave[3 * i + 2] = (byte) (i * 0x10);
        for (int i = 0; i < 5; i++) {
            processor.pushEcgData(wave);
            processor.pushRespirationData(wave);
            renderer.onDrawFrame(null);
        }
        processor.pushTemperatureData(new byte[] {(byte) 0xA0, 0x3C, (byte) 0xD2, 0x3C});
        // Quaternion w is 0x4000, read as 1.0, and bytes 16 to 19 give az 0x00010000, also 1.0.
        processor.pushMotionData(new byte[] {0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0});
        processor.pushBatteryData(new byte[] {0x29, 0x00, 0x01});
        processor.pushErrorData(new byte[] {0, 0, 0, 3, 0, 0, 0, 0});

        for (String event = receiver.events.poll(1, TimeUnit.SECONDS); event != null;
                event = receiver.events.poll(1, TimeUnit.SECONDS))
            System.out.println("Received: " + event);
        renderer.onDrawFrame(null);

        renderer.clearSourceDevice();
    }
}
