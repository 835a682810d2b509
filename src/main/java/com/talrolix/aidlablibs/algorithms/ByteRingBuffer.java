package com.talrolix.aidlablibs.algorithms;

/**
 * Ciagly bufor danych typu byte do komunikacji miedzy watkami
 */
public class ByteRingBuffer {


    private byte[] data;
    private int n;
    private int i_write;
    private int i_read;
    private boolean warnOnOverflow;


    public ByteRingBuffer(int size, boolean warnOnOverflow) {
        this.data=new byte[size];
        this.n=0;
        this.i_write=0;
        this.i_read=0;
        this.warnOnOverflow = warnOnOverflow;

        for (int i=0; i < size; i++)
            this.data[i] = 0;
    }

    public synchronized byte read() {
        byte val = 0;
        if (!isEmpty()) {
            // Reading an empty buffer returns 0 and changes nothing.
            val = data[i_read++];
            n--;
            if (i_read >= data.length)
                i_read = 0;
        }
        return val;
    }

    public synchronized void write(byte val) {
        // The buffer is full when it holds data and the write index has caught up with the read
        // index. With warnOnOverflow set, the new byte is dropped and logged. Without it, the
        // oldest byte is read past and overwritten.
        if (warnOnOverflow && n != 0 && i_write == i_read)
            System.out.println("RingBuffer Overflow! n="+n);
        else {
            if (n != 0 && i_write == i_read)
                read();
            data[i_write++] = val;
            n++;
            if (i_write >= data.length)
                i_write = 0;
        }
    }

    public synchronized boolean isEmpty() {
        return n <= 0;
    }


}
