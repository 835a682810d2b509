/*
 * Pairs a colour with a shader program id, and SceneDrawer reads both through package-private
 * getters when drawing.
 */
package com.talrolix.aidlablibs.display.gl;

import com.talrolix.aidlablibs.display.gl.math.Color;

public class DrawStyle {

    private Color color;
    private int program;

    public DrawStyle(Color color, int program){
        this.color = color;
        this.program = program;
    }

    Color getColor(){
        return color;
    }

    int getProgram(){
        return program;
    }


}
