/*
 * A full-height grid line: a 2-unit vertical segment shifted to y = -1 so it spans -1..1 at the
 * given x.
 */
package com.talrolix.aidlablibs.display.gl;

import com.talrolix.aidlablibs.display.gl.math.Vector3;

public class VerticalGuide extends Drawable {

    public VerticalGuide(GeometryFactory geometryFactory, DrawStyle style, float xOffset) {
        super(geometryFactory.createVerticalLine(2.0f), style, new Vector3(xOffset, -1.0f, 0.0f));
    }
}
