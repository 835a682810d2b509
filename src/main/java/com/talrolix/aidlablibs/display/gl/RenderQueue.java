package com.talrolix.aidlablibs.display.gl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Insertion order is both the update order and the draw order. The list is raw, and the cast in
 * update fails for anything that is not a Drawable.
 */
public class RenderQueue {

    List drawables = new ArrayList();

    public List getDrawables() {
        return drawables;
    }

    public void update(double deltaTime){
        for (Iterator it = drawables.iterator(); it.hasNext(); ){
            Drawable drawable = (Drawable) it.next();
            drawable.update(deltaTime);
        }
    }

    public void add(Drawable drawable) {
        drawables.add(drawable);
    }
}
