/*
 * Tests the processor's packet decoding and event delivery end to end. Each test gets a fresh
 * processor, a device that starts it, and a recording receiver. Packets are pushed from the test
 * thread and the decoded callbacks arrive on the processor thread, so every check waits on the
 * receiver's queue. Expected strings carry three decimals because the receiver formats them that
 * way.
 */
package com.talrolix.aidlablibs.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talrolix.aidlablibs.communication.CalbevoDevice;
import com.talrolix.aidlablibs.communication.RecordingReceiver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric like the chart tests, so that the native library binds to one class
 * loader.
 */
@RunWith(RobolectricTestRunner.class)
public class CalbevoSignalProcessorTest {

    private CalbevoSignalProcessor processor;
    private CalbevoDevice device;
    private RecordingReceiver receiver;

    @Before
    public void connect() {
        processor = new CalbevoSignalProcessor();
        device = new CalbevoDevice(processor);
        receiver = new RecordingReceiver();
        device.registerDataReceiver(receiver);
    }

    /** Quaternion parts are 16-bit high halves, acceleration 32-bit, both most significant first. */
    static byte[] motionPacket(int rw, int rx, int ax, int ay, int az) {
        // Four shorts and then three ints fill exactly 20 bytes, with ry and rz always zero.
        return ByteBuffer.allocate(20).putShort((short) rw).putShort((short) rx).putShort((short) 0)
                .putShort((short) 0).putInt(ax).putInt(ay).putInt(az).array();
    }

    @Test
    public void ecgPacketGivesSixSamplesLeastSignificantByteFirstWithSign() throws Exception {
        processor.pushEcgData(new byte[] {
                0x00, 0x00, 0x40,                // 0x400000: 1.21 V
                0x00, 0x00, (byte) 0xC0,         // 0xC00000: -1.21 V
                0x03, 0x02, 0x01,                // 0x010203
                (byte) 0xFF, (byte) 0xFF, 0x7F,  // the largest value
                0x00, 0x00, (byte) 0x80,         // the smallest value
                0x00, 0x00, 0x00});

        // Each value is the signed 24-bit sample divided by 0x800000. 0x400000 gives 0.5, 0x010203
        // is 66051 and gives 0.0079, and 0x7FFFFF gives 0.99999988, printed as 1.000.
        assertEquals("ecg 0.500", receiver.next());
        assertEquals("ecg -0.500", receiver.next());
        assertEquals("ecg 0.008", receiver.next());
        assertEquals("ecg 1.000", receiver.next());
        assertEquals("ecg -1.000", receiver.next());
        assertEquals("ecg 0.000", receiver.next());
    }

    @Test
    public void respirationReportsTouchingOnlyWhenLeadOffChanges() throws Exception {
        byte[] packet = new byte[18];
        packet[2] = 0x7F;  // first sample at the rail: lead off
        packet[5] = 0x20;  // second sample back on the skin
        processor.pushRespirationData(packet);

        // Each touching event comes before the sample that changes the lead state. 0x7F0000 /
        // 0x800000 = 0.992 and 0x200000 gives 0.250, and the four zero samples bring no touching
        // event because the state does not change again.
        assertEquals("touching false", receiver.next());
        assertEquals("respiration 0.992", receiver.next());
        assertEquals("touching true", receiver.next());
        assertEquals("respiration 0.250", receiver.next());
        for (int i = 0; i < 4; i++)
            assertEquals("respiration 0.000", receiver.next());
    }

    @Test
    public void temperatureBatteryAndMotionAreDecoded() throws Exception {
        // 16-bit readings low byte first in 0.02 K: 15520 gives 37.25 and 15570 gives 38.25.
        processor.pushTemperatureData(new byte[] {(byte) 0xA0, 0x3C, (byte) 0xD2, 0x3C});
        assertEquals("temperature 37.250 38.250 38.250", receiver.next());

        // 0x29 is 41, reported as 4.100. A third byte of 0x80 here, or 0x01 in the last test,
        // reads as charging, while 0x00 does not.
        processor.pushBatteryData(new byte[] {0x29, 0x00, (byte) 0x80});
        assertEquals("battery 4.100 true", receiver.next());

        // Quaternion parts have 30 fraction bits, acceleration 16, both signed.
        processor.pushMotionData(motionPacket(0x4000, 0xC000, 0xFFFF0000, 0x00008000, 0));
        // 0x4000 becomes 0x40000000, which is 1.0 with 30 fraction bits, and 0xC000 becomes -1.0.
        // 0xFFFF0000 is -65536, so ax is -1.0, and 0x8000 / 65536 gives ay 0.5.
        assertEquals("motion 1.000 -1.000 0.000 0.000 -1.000 0.500 0.000", receiver.next());
    }

    @Test
    public void wrongLengthIsDroppedAndLostCountsPrintAWarning() throws Exception {
        // System.out is swapped for an autoflushing capture and restored in finally, so the
        // warning can be searched for and later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The other tests use 18-byte ECG packets and 3-byte battery packets, so both of these
            // are dropped without any callback.
            processor.pushEcgData(new byte[17]);
            processor.pushBatteryData(new byte[4]);
            processor.pushErrorData(new byte[] {0, 2, 0, 0, 0, 0, 1, 0});
            processor.pushBatteryData(new byte[] {0x29, 0x00, 0x00});
            // Only the valid battery packet yields an event; the loop below then polls up to 50
            // times, 100 ms apart, for the printed warning.
            assertEquals("battery 4.100 false", receiver.next());
            // Error packets are decoded after battery packets in a pass.
            for (int i = 0; i < 50 && !printed.toString().contains("Bad BLE connection"); i++)
                Thread.sleep(100);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("ecgLost=2 respLost=0 tempLost=0 accelLost=256"));
        assertTrue(receiver.events.isEmpty());
    }

    @Test
    public void motionDrivesWorkoutEvents() throws Exception {
        int lying = 0x2D41;  // about 0.707: tilted 90 degrees
        // In the expected order, the push-up follows the second lying packet, where az rises from
        // 1.0 to 0x19999 / 65536, about 1.6. The sit-up follows the change to upright, and the
        // jump follows az 0x28000, which is 2.5.
        processor.pushMotionData(motionPacket(lying, lying, 0, 0, 0x00010000));
        processor.pushMotionData(motionPacket(lying, lying, 0, 0, 0x00019999));
        processor.pushMotionData(motionPacket(0x4000, 0, 0, 0, 0x00010000));
        processor.pushMotionData(motionPacket(0x4000, 0, 0, 0, 0x00028000));

        String events = "";
        // Keeps only the first word of each of the seven events, so the motion values need no
        // matching.
        for (int i = 0; i < 7; i++)
            events += receiver.next().split(" ")[0] + " ";
        assertEquals("motion pushUp motion sitUp motion jump motion ", events);
    }

    @Test
    public void workoutDetectionStartsOncePerNativeProcessor() {
        // A new native processor from the factory accepts one startWorkout call, and a second call
        // on the same instance throws.
        NativeSignalProcessor signalProcessor = NativeObjectFactory.getInstance().createSignalProcessor();
        signalProcessor.startWorkout(processor);
        assertThrows(UnsupportedOperationException.class, () -> signalProcessor.startWorkout(processor));
    }

    @Test
    public void unregisteredReceiverGetsNothingMore() throws Exception {
        RecordingReceiver other = new RecordingReceiver();
        // The second receiver is added before the first is removed, so the battery event must
        // reach only the second.
        device.registerDataReceiver(other);
        device.unregisterDataReceiver(receiver);

        processor.pushBatteryData(new byte[] {0x29, 0x00, 0x01});
        assertEquals("battery 4.100 true", other.next());
        assertTrue(receiver.events.isEmpty());
    }
}
