package com.talrolix.aidlablibs.algorithms;

import java.util.ArrayList;

/**
 * Ciagly bufor danych typu double
 */
public class DoubleRingBuffer {


    private ArrayList<Double> values;
    private int n;
    private int i_write;
    private int i_read;
    private boolean warnOnOverflow;


    public DoubleRingBuffer(int size, boolean warnOnOverflow) {
        this.values=new ArrayList<>(size);
        this.n=0;
        this.i_write=0;
        this.i_read=0;
        this.warnOnOverflow = warnOnOverflow;

        for (int i=0; i < size; i++)
            this.values.add(0.0);
    }

    public synchronized double read() {
        double val = 0;
        if (!isEmpty()) {
            val = values.get(i_read++);
            n--;
            if (i_read >= values.size())
                i_read = 0;
        }
        return val;
    }

    public synchronized void write(double val) {
        // The buffer is full when it holds data and the write index has caught up with the read
        // index. With warnOnOverflow set, the new value is dropped and logged. Without it, the
        // oldest value is read past and overwritten.
        if (warnOnOverflow && n != 0 && i_write == i_read)
            System.out.println("RingBuffer Overflow! n="+n);
        else {
            if (n != 0 && i_write == i_read)
                read();
            values.set(i_write++, val);
            n++;
            if (i_write >= values.size())
                i_write = 0;
        }
    }

    public synchronized boolean isEmpty() {
        return n <= 0;
    }

    /**
     * Only the indices are reset. Old values stay in the slots and still count in min, max and
     * mean.
     */
    public synchronized void clear() {
        i_read = 0;
        i_write = 0;
        n = 0;
    }

    /**
     * These statistics scan every slot, not just unread values, and include slots that still hold
     * their initial 0.0. With size 0, get(0) throws.
     */
    public synchronized double min() {
        double val = values.get(0);
        for (int i=0;i<values.size();i++)
            val = values.get(i) < val ? values.get(i) : val;
        return val;
    }

    public synchronized double max() {
        double val = values.get(0);
        for (int i=0; i<values.size(); i++)
            val = values.get(i) > val ? values.get(i) : val;
        return val;
    }

    public synchronized double mean() {
        double sum = 0.0;
        for (int i=0; i<values.size(); i++)
            sum += values.get(i);
        // With size 0 this is 0.0 / 0, which gives NaN.
        return sum / values.size();
    }
}
