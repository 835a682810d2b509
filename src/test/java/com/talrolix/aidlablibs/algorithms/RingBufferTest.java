/*
 * Checks both ring buffers for overflow handling, index wrap-around, empty reads and statistics.
 * When the second constructor argument is true, a write to a full buffer is discarded; when it is
 * false, the write replaces the oldest value.
 */
package com.talrolix.aidlablibs.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void fullByteBufferDropsNewValuesAndKeepsStoredOnes() {
        ByteRingBuffer buffer = new ByteRingBuffer(2, true);
        buffer.write((byte) 1);
        buffer.write((byte) 2);
        buffer.write((byte) 3);

        assertEquals(1, buffer.read());
        assertEquals(2, buffer.read());
        assertTrue(buffer.isEmpty());
        // Reading an empty buffer returns 0 rather than failing.
        assertEquals(0, buffer.read());
    }

    @Test
    public void byteBufferIndicesWrap() {
        ByteRingBuffer buffer = new ByteRingBuffer(2, true);
        // With capacity 2, five write-read pairs carry both indices past the end twice.
        for (byte i = 1; i <= 5; i++) {
            buffer.write(i);
            assertEquals(i, buffer.read());
        }
    }

    @Test
    public void buffersWithoutWarningGiveUpTheOldestValue() {
        ByteRingBuffer bytes = new ByteRingBuffer(2, false);
        DoubleRingBuffer doubles = new DoubleRingBuffer(2, false);
        for (byte i = 1; i <= 3; i++) {
            bytes.write(i);
            doubles.write(i);
        }

        // The write of 3 pushed out 1, so the reads give 2 and then 3.
        assertEquals(2, bytes.read());
        assertEquals(3, bytes.read());
        assertTrue(bytes.isEmpty());
        assertEquals(2.0, doubles.read(), 0.0);
        assertEquals(3.0, doubles.read(), 0.0);
        assertTrue(doubles.isEmpty());
    }

    @Test
    public void fullDoubleBufferDropsNewValuesAndEmptyReadGivesZero() {
        DoubleRingBuffer buffer = new DoubleRingBuffer(1, true);
        buffer.write(4.0);
        buffer.write(5.0);

        assertEquals(4.0, buffer.read(), 0.0);
        assertEquals(0.0, buffer.read(), 0.0);
    }

    @Test
    public void statisticsCoverEverySlotEvenAfterClear() {
        // After clear, the slots still hold -2 and 6, and the two slots never written count as 0.
        // That gives min -2, max 6 and mean (-2 + 6 + 0 + 0) / 4 = 1.
        DoubleRingBuffer buffer = new DoubleRingBuffer(4, true);
        buffer.write(-2.0);
        buffer.write(6.0);
        buffer.clear();

        assertTrue(buffer.isEmpty());
        assertEquals(-2.0, buffer.min(), 0.0);
        assertEquals(6.0, buffer.max(), 0.0);
        assertEquals(1.0, buffer.mean(), 0.0);
    }
}
