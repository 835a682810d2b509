/*
 * Mutable three-component float vector; the constructor and the copy method both route through
 * set(x, y, z).
 */
package com.talrolix.aidlablibs.display.gl.math;

/**
 * Mutable 3D vector with float components, compared by value
 */
public class Vector3 {

    private float x;
    private float y;
    private float z;

    public Vector3(float x, float y, float z){
        set(x, y, z);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void set(float x, float y, float z){
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the components, so later changes to the argument leave this vector unchanged.
     */
    public void set(Vector3 vector){
        set(vector.x, vector.y, vector.z);
    }

    /**
     * Exact float comparison, so NaN components never match and 0.0 equals -0.0.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Vector3))
            return false;
        Vector3 vector = (Vector3) other;
        return x == vector.x && y == vector.y && z == vector.z;
    }
}
