package com.talrolix.aidlablibs.display;

import com.talrolix.aidlablibs.display.gl.ChartLine;
import com.talrolix.aidlablibs.display.gl.DrawStyle;
import com.talrolix.aidlablibs.display.gl.GeometryFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Line chart whose y values scroll left as new samples arrive, one sample per vertex.
 */
public class StreamingChart extends ChartLine {

    // Buffers used for handling new points
    private FloatBuffer samples;
    private FloatBuffer pending;

    // Sample source assigned to this chart
    private SampleSource source;

    // Used for tracking the sample count
    private int sampleCount;

    /**
     * Constructs a chart, which renders in real time, fetching points from a provided source
     * @param geometryFactory Factory used for creating OpenGL objects
     * @param style Style of the line, containing color and shader data
     * @param vertexCount Number of vertices in one line
     * @param yOffset Vertical position of the chart origin
     * @param source Source to be assigned to this chart
     */
    public StreamingChart(GeometryFactory geometryFactory, DrawStyle style, int vertexCount, float yOffset, SampleSource source) {
        // The y scale of 0.5 set below is sent as u_modelScale on every draw.
        super(geometryFactory, style, vertexCount, yOffset);

        // Get source and vertex count
        this.source = source;
        this.sampleCount = vertexCount;

        // Allocate space for the next data points
        pending = FloatBuffer.allocate(vertexCount);

        // Allocate space and place the first set of samples
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * 4);
        // Direct buffer in native byte order so GL reads the floats as-is. At 4 bytes per float,
        // 500 vertices take 2000 bytes.
        bb.order(ByteOrder.nativeOrder());
        samples = bb.asFloatBuffer();

        // Set scale for smaller Y values
        setScale(1.f, 0.5f, 1.f);
    }

    /**
     * Transforms samples from the source before rendering. Does nothing by default.
     * @param value Value of the sample to be transformed
     * @return Transformed sample value
     */
    protected double transform(double value) {
        return value;
    }

    /**
     * Updates the internal sample buffer with new data from the source
     * @param deltaTime Time from the last frame
     */
    @Override
    public void update(double deltaTime) {

        // Calculate left shift amount (new data is entering from the right)
        int changedSamples = 0;
        // Reads at most one full buffer per frame. Extra samples stay in the source for later
        // frames.
        int totalSamples = samples.capacity();

        // Prepare pending buffer for new samples
        pending.clear();
        for (int i = 0; i < totalSamples; i++) {
            if(!source.canAccept()){
                break;
            }
            pending.put((float)transform(source.nextSample()));
            changedSamples++;
        }
        // flip limits reads to the values just queued, so the append loop reads exactly
        // changedSamples of them.
        pending.flip();

        // Shift subsiding values to the left
        for (int i = 0; i < samples.capacity() - changedSamples; i++) {
            // Example with capacity 500 and 20 new samples: indices 0..479 take 20..499, then
            // 480..499 receive the new values oldest first.
            samples.put(i, samples.get(i + changedSamples));
        }

        // Append new values
        for (int i = samples.capacity() - changedSamples; i < samples.capacity(); i++) {
            samples.put(i, pending.get());
        }

        // upload sample data to GPU
        uploadVertices(samples);

        // Hook for additional data writers
        onSamplesReady(samples);
    }

    /**
     * Hook for writing the samples elsewhere
     * @param data Buffer of samples, containing projections on the Y axis
     */
    protected void onSamplesReady(FloatBuffer data){
        // empty
    }
}
