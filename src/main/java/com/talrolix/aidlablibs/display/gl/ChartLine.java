/*
 * Streams chart values into a line strip: createChart supplies static x positions in buffer 0 and
 * a per-vertex value buffer 1, whose id is kept so uploadVertices can refill it every frame.
 */
package com.talrolix.aidlablibs.display.gl;

import android.opengl.GLES20;

import com.talrolix.aidlablibs.display.gl.math.Vector3;

import java.nio.FloatBuffer;

public class ChartLine extends Drawable {

    int vertexBuffer;

    public ChartLine(GeometryFactory geometryFactory, DrawStyle style, int vertexCount, float yOffset) {
        // The x offset of -1 moves the chart's 0..2 x range to the left edge of clip space.
        super(geometryFactory.createChart(vertexCount), style, new Vector3(-1.0f, yOffset, 0.0f));

        // Keep the id of the value buffer, which is updated frequently
        vertexBuffer = getVertexData().getBuffer(1);
    }

    public void uploadVertices(FloatBuffer data){
        // dealloc previous data
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * 4, null, GLES20.GL_STREAM_DRAW);

        // upload new data
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // The size is capacity × 4 bytes, so a 500-float buffer sends 2000 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * 4, data, GLES20.GL_STREAM_DRAW);

        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            System.out.println("GL BufferData error: " + String.format("0x%4X", glError));
        }
    }
}
