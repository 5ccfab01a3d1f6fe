/*
 * Reads a raw resource's text and turns a vertex and a fragment source into a linked GL program.
 * createProgram runs loadShader for each stage in turn and deletes what it made when a later step
 * fails, so callers get either a program id or 0. Compile and link failures are logged under the
 * tag OpenGLUtil with the driver's info log.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Loads shader sources from raw resources and builds programs from them. GL calls need the GL
 * thread with a current context.
 */
public class OpenGLUtil {
    private static final String TAG = "OpenGLUtil";

    /**
     * Returns the whole text of a raw resource, or null when it can't be read.
     */
    public static String loadFromRawFile(Context context, int resId){
        // Try-with-resources closes the Scanner and the stream, even when reading throws.
        try (InputStream in = context.getResources().openRawResource(resId);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty resource has no token and gives "".
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compiles both shaders and links them. Returns 0 when a compile or the link fails, after
     * logging the info log.
     */
    public static int createProgram(String vertexSource, String fragmentSource){
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if(vertexShader == 0){
            return 0;
        }
        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if(pixelShader == 0){
            // No program will own the compiled vertex shader, so it is deleted here.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if(program != 0){
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, pixelShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // The link status comes back in linkStatus[0]; anything but GL_TRUE deletes the
            // program and returns 0.
            if(linkStatus[0] != GLES20.GL_TRUE){
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    private static int loadShader(int shaderType, String source){
        int shader = GLES20.glCreateShader(shaderType);
        if(shader != 0){
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A status of 0 (GL_FALSE) means the compile failed, so the shader is deleted and 0 is
            // returned.
            if(compiled[0] == 0){
                Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
}
