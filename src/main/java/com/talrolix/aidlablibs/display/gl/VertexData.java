/*
 * Describes a drawable's geometry for SceneDrawer. buffers and componentCounts are parallel arrays
 * indexed by attribute location, vertexCount bounds glDrawArrays, and the draw mode is always a
 * line strip.
 */
package com.talrolix.aidlablibs.display.gl;

import android.opengl.GLES10;

/**
 * A container for OpenGL buffers and vertex attributes
 */
public class VertexData {
    private int vertexArray;
    private int buffers[];
    private int componentCounts[];
    private int vertexCount;
    private int drawMode;

    public VertexData(int vertexArray, int buffers[], int componentCounts[], int vertexCount){
        this.vertexArray = vertexArray;
        this.buffers = buffers;
        this.componentCounts = componentCounts;
        this.vertexCount = vertexCount;
        // A line strip joins consecutive vertices, so two vertices draw one segment and 500 draw
        // 499.
        drawMode = GLES10.GL_LINE_STRIP;
    }

    public int getBufferCount(){
        return buffers.length;
    }

    public int getBuffer(int bufferIndex){
        return buffers[bufferIndex];
    }

    public int getVertexCount(){
        return vertexCount;
    }

    public int getComponentCount(int bufferIndex){
        return componentCounts[bufferIndex];
    }

    public int getDrawMode(){

        return drawMode;
    }

}
