/*
 * Builds GL vertex buffers for the scene: two-point lines for the guides and multi-vertex charts,
 * each wrapped in VertexData with buffer ids, per-buffer component counts and a vertex count. Data
 * is staged in direct native-order float buffers and uploaded with glBufferData. Attribute index i
 * is set up for buffer i, the same mapping SceneDrawer rebinds on each draw. Every public method
 * issues GL calls, so it needs a current GL context, as onSurfaceCreated has.
 */
package com.talrolix.aidlablibs.display.gl;

import android.opengl.GLES20;

import com.talrolix.aidlablibs.display.gl.math.Vector3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Factory for creating objects to be used in rendering
 */
public class GeometryFactory {

    private void prepare(){
    }

    /**
     * Prints and clears one pending GL error labelled with the operation; the error may come from
     * any earlier GL call, not only from this factory.
     */
    private void checkGlError(String operation) {
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            System.out.println("Last GL error(" + operation + "): " + String.format("0x%4X", glError));
        }
    }

    /**
     * The argument counts floats, not vertices: createLine asks for 6, two xyz points, which is 24
     * bytes.
     */
    private FloatBuffer allocateFloatBuffer(int vertexCount){
        // prepare buffer for raw data
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * 4);
        bb.order(ByteOrder.nativeOrder());
        return bb.asFloatBuffer();
    }

    /**
     * The line runs from the origin to (length, 0, 0); the guides pass 2 and shift x by -1 so it
     * spans -1..1.
     */
    public VertexData createHorizontalLine(float length){
        prepare();
        checkGlError("createHorizontalLine");
        return createLine(new Vector3(0f, 0f, 0f), new Vector3(length, 0f, 0f));
    }

    public VertexData createVerticalLine(float length){
        prepare();
        checkGlError("createVerticalLine");
        return createLine(new Vector3(0f, 0f, 0f), new Vector3(0f, length, 0f));
    }

    private VertexData createLine(Vector3 v0, Vector3 v1){
        prepare();
        checkGlError("makeLine");

        int bufferId[] = {0};
        int componentCounts[] = {3};
        int vertexCount = 2;

        FloatBuffer fb = allocateFloatBuffer(6);

        fb.put(v0.getX());
        fb.put(v0.getY());
        fb.put(v0.getZ());
        fb.put(v1.getX());
        fb.put(v1.getY());
        fb.put(v1.getZ());
        fb.rewind();

        IntBuffer ib = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, ib);

        bufferId[0] = ib.get(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(0);
        // The stride is 12 bytes, three tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);

        return new VertexData(0, bufferId, componentCounts, vertexCount);
    }


    public VertexData createChart(int vertexCount){
        // setup
        prepare();
        checkGlError("createChart");

        int bufferIds[] = {0, 0};
        int componentCounts[] = {3, 1};

        // coords
        float step = 2.0f / vertexCount;
        FloatBuffer fb = allocateFloatBuffer(3 * vertexCount);

        for (int i = 0; i < vertexCount; i++) {
            fb.put(i * step);
            fb.put(0.0f);
            fb.put(0.0f);
        }

        fb.rewind();
        System.out.println("Generated " + vertexCount + " points");

        // upload position data to GPU
        IntBuffer ib = IntBuffer.allocate(2);
        GLES20.glGenBuffers(2, ib);

        bufferIds[0] = ib.get(0);
        bufferIds[1] = ib.get(1);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 3 * 4, 0);

        // weight data
        fb = allocateFloatBuffer(vertexCount);

        for (int i = 0; i < vertexCount; i++) {
            double x = i / 10.0;
            float weight = (float)(Math.sin(x) / 2);
            fb.put(weight);
        }

        fb.rewind();

        // upload weight buffer to GPU
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[1]);
        // This buffer uses stream usage because ChartLine refills it every frame, while the
        // positions above stay static.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * 4, fb, GLES20.GL_STREAM_DRAW);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 1, GLES20.GL_FLOAT, false, 1 * 4, 0);

        System.out.println("Generated raw data");
        return new VertexData(0, bufferIds, componentCounts, vertexCount);
    }
}
