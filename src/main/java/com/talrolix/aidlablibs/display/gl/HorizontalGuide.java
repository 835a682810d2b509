/*
 * A full-width grid line: a 2-unit horizontal segment shifted to x = -1 so it spans -1..1 at the
 * given y.
 */
package com.talrolix.aidlablibs.display.gl;

import com.talrolix.aidlablibs.display.gl.math.Vector3;

public class HorizontalGuide extends Drawable {

    public HorizontalGuide(GeometryFactory geometryFactory, DrawStyle style, float yOffset) {
        super(geometryFactory.createHorizontalLine(2.0f), style, new Vector3(-1.0f, yOffset, 0.0f));
    }

}
