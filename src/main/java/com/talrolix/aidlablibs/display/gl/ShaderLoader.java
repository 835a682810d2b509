/*
 * Builds GL shader programs from text assets. readAsset loads each source from the Shaders/ asset
 * folder, and compileShader compiles it and checks GL_COMPILE_STATUS. loadProgram then attaches
 * both shaders, links them and checks GL_LINK_STATUS. Failures are printed to standard output with
 * the GPU's info log, and a failed link returns 0 after deleting the program and its shaders.
 */
package com.talrolix.aidlablibs.display.gl;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;

/**
 * OpenGL shader loader
 */
public class ShaderLoader {

    private AssetManager assets;

    public ShaderLoader(AssetManager assetManager){
        assets = assetManager;
    }

    /**
     * Returns the shader id, or 0 after deleting the shader when compilation fails.
     */
    private int compileShader(String source, String shaderType, int targetType){
        int shader = GLES20.glCreateShader(targetType);

        // compile shader
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        // check compile status and get info log
        IntBuffer tempBuffer = IntBuffer.allocate(1);
        // The status comes back through a one-int buffer, and GL_FALSE means compilation failed.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, tempBuffer);
        if (tempBuffer.get(0) == GLES20.GL_FALSE) {
            String msg = GLES20.glGetShaderInfoLog(shader);
            System.out.println("Shader link error:");
            if (msg == null || msg.equals("")) {
                System.out.println("No error message received from GPU");
            }else{
                System.out.println(msg);
            }
            GLES20.glDeleteShader(shader);
            return 0;
        }
        System.out.println("Shader compiled");
        return shader;
    }

    /**
     * The path is relative to Shaders/, so StreamingVert.glsl opens Shaders/StreamingVert.glsl.
     */
    private String readAsset(String path){
        String sourceCode = "";
        String assetDir = "Shaders/";
        String assetPath = assetDir + path;

        try {
            // Load program source
            InputStream inputStream = assets.open(assetPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            while(line != null){
                // readLine strips line terminators, so each line gets a newline back, which keeps
                // preprocessor directives on their own lines.
                builder.append(line).append("\n");
                line = reader.readLine();
            }

            reader.close();
            inputStream.close();
            System.out.println("Loaded shader file: " + assetPath);
            sourceCode = builder.toString();

        } catch (IOException e) {
            // On IOException only a message is printed, and sourceCode keeps its initial value.
            System.out.println("Error loading " + path + " : " + e);
        }

        return sourceCode;
    }

    public int loadProgram(String vertexPath, String fragmentPath) {

        String vertexCode = readAsset(vertexPath);
        String fragmentCode = readAsset(fragmentPath);

        // Initialize shaders
        int vertexShader = compileShader(vertexCode, "vertex shader", GLES20.GL_VERTEX_SHADER);
        int fragmentShader = compileShader(fragmentCode, "fragment shader", GLES20.GL_FRAGMENT_SHADER);

        // Initialize shader programs
        int program = GLES20.glCreateProgram();

        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);

        GLES20.glLinkProgram(program);

        // Get program error log
        IntBuffer tempBuffer = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, tempBuffer);
        if (tempBuffer.get(0) == GLES20.GL_FALSE) {
            String msg = GLES20.glGetProgramInfoLog(program);
            System.out.println("Program link error:");
            if (msg == null || msg.equals("")) {
                System.out.println("No error message received from GPU");
            }else{
                System.out.println(msg);
            }
            // On link failure the program and both shaders are deleted and 0 is returned, so a
            // caller must treat 0 as no program.
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        System.out.println("Program compiled");
        return program;
    }

}
