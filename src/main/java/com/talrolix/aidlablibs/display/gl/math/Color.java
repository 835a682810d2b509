/*
 * Mutable RGBA holder: four float components are set at construction, read through getters and
 * overwritten in place by copying another color.
 */
package com.talrolix.aidlablibs.display.gl.math;

/**
 * RGBA color with float components in 0..1, compared by value
 */
public class Color {

    private float red;
    private float green;
    private float blue;
    private float alpha;

    public Color(float red, float green, float blue, float alpha){
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Copies all four components, so this instance takes the other's value while keeping its own
     * identity.
     */
    public void set(Color color){
        red = color.red;
        green = color.green;
        blue = color.blue;
        alpha = color.alpha;
    }

    /**
     * Uses exact float equality, so a NaN component never matches and 0.0 matches -0.0.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Color))
            return false;
        Color color = (Color) other;
        return red == color.red && green == color.green && blue == color.blue && alpha == color.alpha;
    }
}
