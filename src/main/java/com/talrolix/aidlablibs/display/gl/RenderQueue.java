/*
 * Holds drawables in an ArrayList. update passes the frame delta to each drawable in turn, and the
 * list is exposed so SceneDrawer can iterate it and the renderer can clear it.
 */
package com.talrolix.aidlablibs.display.gl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Insertion order is both the update order and the draw order.
 */
public class RenderQueue {

    List<Drawable> drawables = new ArrayList<>();

    public List<Drawable> getDrawables() {
        return drawables;
    }

    public void update(double deltaTime){
        for (Iterator<Drawable> it = drawables.iterator(); it.hasNext(); ){
            Drawable drawable = it.next();
            drawable.update(deltaTime);
        }
    }

    public void add(Drawable drawable) {
        drawables.add(drawable);
    }
}
