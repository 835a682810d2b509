/*
 * Draws each queued Drawable with few GL state changes. The program is switched only when it
 * differs from the current one. Colour, position and scale are staged in working copies and sent
 * as uniforms only when they differ from the values last sent or after a program switch. For each
 * draw it binds buffer i of the VertexData to attribute i, refreshes the uniforms, calls
 * glDrawArrays and then the drawable's apply hook.
 */
package com.talrolix.aidlablibs.display.gl;

import android.opengl.GLES20;

import com.talrolix.aidlablibs.display.gl.math.Color;
import com.talrolix.aidlablibs.display.gl.math.Vector3;

import java.util.Iterator;

public class SceneDrawer {

    /**
     * The program starts at 0, so the first draw with any non-zero program triggers glUseProgram.
     */
    private int program;

    /**
     * The flag is set after a program switch because uniform values belong to each program, and it
     * forces all three uniforms to be sent once.
     */
    private boolean uniformsDirty;

    private Color cachedColor;
    private Vector3 cachedPosition;
    private Vector3 cachedScale;

    // Values to be uploaded as uniforms on the next draw
    private Color color;
    private Vector3 position;
    private Vector3 scale;


    /**
     * For example, after the dark guide at y 0.75 the light guide at 0.5 resends colour and
     * position, while its unchanged (1,1,1) scale is skipped.
     */
    private void setVec3Uniform(int location, Vector3 newValue, Vector3 oldValue){
        if(uniformsDirty || !newValue.equals(oldValue)){
            oldValue.set(newValue);
            GLES20.glUniform3f(location, newValue.getX(), newValue.getY(), newValue.getZ());
        }
    }

    private void setColorUniform(int location, Color newValue, Color oldValue){
        if(uniformsDirty || !newValue.equals(oldValue)){
            oldValue.set(newValue);
            GLES20.glUniform4f(location, newValue.getRed(), newValue.getGreen(), newValue.getBlue(),newValue.getAlpha());
        }
    }

    private void setModelPosition(Vector3 pos){
        this.position.set(pos);
    }

    private void setModelScale(Vector3 scale){
        this.scale.set(scale);
    }

    private void setColor(Color color){
        this.color.set(color);
    }

    public SceneDrawer(){
        // initialize uniform state
        uniformsDirty = true;

        cachedColor = new Color(0f, 0f, 0f, 0f);
        cachedPosition = new Vector3(0f, 0f, 0f);
        cachedScale = new Vector3(0f, 0f, 0f);

        color = new Color(0f, 0f, 0f, 0f);
        position = new Vector3(0f, 0f, 0f);
        scale = new Vector3(0f, 0f, 0f);

        program = 0;
    }

    /**
     * Locations are looked up by name on every draw; a name missing from the program gives -1,
     * which the glUniform calls ignore.
     */
    private void refreshUniforms(){
        // Refresh color
        int uColorHandle = GLES20.glGetUniformLocation(program, "u_color");
        setColorUniform(uColorHandle, color, cachedColor);

        // Refresh position
        int uPositionHandle = GLES20.glGetUniformLocation(program, "u_modelPosition");
        setVec3Uniform(uPositionHandle, position, cachedPosition);

        // Refresh scale
        int uScaleHandle = GLES20.glGetUniformLocation(program, "u_modelScale");
        setVec3Uniform(uScaleHandle, scale, cachedScale);

        // Clearing the flag only after all three uniforms are handled keeps later draws comparing
        // against a complete cache.
        uniformsDirty = false;
    }

    private void drawVertexData(VertexData vertexData){

        // Attribute i reads buffer i as tightly packed floats; for a chart, attribute 0 takes xyz
        // at stride 12 and attribute 1 takes one value at stride 4.
        for (int i = 0; i < vertexData.getBufferCount(); i++) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexData.getBuffer(i));
            GLES20.glEnableVertexAttribArray(i);

            GLES20.glVertexAttribPointer(
                    i,
                    vertexData.getComponentCount(i),
                    GLES20.GL_FLOAT, false,
                    vertexData.getComponentCount(i) * 4, 0);
        }

        refreshUniforms();
        GLES20.glDrawArrays(vertexData.getDrawMode(), 0, vertexData.getVertexCount());
    }

    private void useProgram(int newProgram){
        if(program != newProgram){
            program = newProgram;
            GLES20.glUseProgram(program);
            uniformsDirty = true;
        }
    }

    /**
     * The program is made current before the uniforms are sent, since glUniform writes to the
     * current program.
     */
    public void draw(Drawable drawable){
        DrawStyle style = drawable.getStyle();

        // Set active color and shader program
        useProgram(style.getProgram());
        setColor(style.getColor());

        // Load position and scale uniforms
        setModelPosition(drawable.getOffset());
        setModelScale(drawable.getScale());

        drawVertexData(drawable.getVertexData());

        // Call per-frame update hooks
        drawable.apply(this);
    }

    public void drawAll(RenderQueue renderQueue){
        for(Iterator<Drawable> iterator = renderQueue.getDrawables().iterator(); iterator.hasNext(); ){
            draw(iterator.next());
        }
    }
}
