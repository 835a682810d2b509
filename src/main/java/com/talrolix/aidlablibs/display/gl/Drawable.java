/*
 * A base renderable holding vertex data, a style, an offset and a scale, which SceneDrawer turns
 * into uniforms. update and apply are empty hooks: RenderQueue calls update each frame before
 * drawing, and SceneDrawer calls apply after each draw.
 */
package com.talrolix.aidlablibs.display.gl;

import com.talrolix.aidlablibs.display.gl.math.Vector3;

public class Drawable {

    private VertexData vertexData;
    private DrawStyle style;
    private Vector3 offset;
    private Vector3 scale;

    public Drawable(VertexData vertexData, DrawStyle style, Vector3 offset){
        this.vertexData = vertexData;
        this.style = style;
        this.offset = offset;
        // The scale stays at unit size unless a subclass calls setScale, as StreamingChart does
        // with a y scale of 0.5.
        scale = new Vector3(1.0f, 1.0f, 1.0f);
    }

    public VertexData getVertexData() {
        return vertexData;
    }

    public void update(double deltaTime){

    }

    public void setScale(float x, float y, float z){
        scale.set(x, y, z);
    }

    public void apply(SceneDrawer drawer){

    }

    public Vector3 getScale() {
        return scale;
    }

    public DrawStyle getStyle(){
        return style;
    }

    public Vector3 getOffset() {
        return offset;
    }


}
