/*
 * Robolectric shadow that records GLES20 calls into static fields for the tests to inspect.
 * glShaderSource stores each shader's source, and glAttachShader appends it to its program's text.
 * glGetUniformLocation finds a name in that text as a whole word. A location is the name's index
 * in one list shared by all programs, so setUniform and glVertexAttribPointer can map a location
 * back to its name. The state is static and survives between tests, so reset() has to run before
 * each test.
 */
package com.galnetra.S3DApi;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Records what a pass does through GLES20: the program in use, uniforms and attribute arrays by
 * name, textures by unit, the viewport, the draws and the array buffer's data. A program knows a
 * name only when one of its shaders' sources declares it, as a real driver would.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * When set, glGetShaderiv reports GL_FALSE for every query, so every compile fails.
     */
    static boolean failCompile;
    static int program;
    /**
     * Program id → the sources of its attached shaders, joined in the order they were attached.
     */
    static final Map<Integer, String> programSources = new HashMap<>();
    static final Map<String, Object> uniforms = new HashMap<>();
    static final Map<String, Buffer> attribs = new HashMap<>();
    /**
     * Texture unit number (0-based) → the last texture bound on it; the target is ignored.
     */
    static final Map<Integer, Integer> textures = new HashMap<>();
    /**
     * Each draw as "mode:first+count".
     */
    static final List<String> draws = new ArrayList<>();
    static int[] viewport;
    /**
     * The floats of the last glBufferData call.
     */
    static float[] bufferData;
    static int arrayBuffer;
    private static final Map<Integer, String> shaderSources = new HashMap<>();
    /**
     * A location is the index of its name here. Uniforms and attributes share the list, so a name
     * has the same location in every program that declares it.
     */
    private static final List<String> names = new ArrayList<>();
    private static int activeTexture;
    /**
     * Buffer ids start at 1 and are never 0. reset() leaves this counter, so ids keep growing
     * across tests.
     */
    private static int bufferCount;

    static void reset() {
        failCompile = false;
        program = 0;
        arrayBuffer = 0;
        viewport = null;
        bufferData = null;
        for (Map<?, ?> map : List.of(programSources, uniforms, attribs, textures, shaderSources)) {
            map.clear();
        }
        draws.clear();
        names.clear();
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaderSources.put(shader, source);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // pname is ignored; the compile status is the only answer.
        params[offset] = failCompile ? GLES20.GL_FALSE : GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        // merge stores the first shader's source, then concatenates the second onto it.
        programSources.merge(program, shaderSources.get(shader), String::concat);
    }

    @Implementation
    protected static void glUseProgram(int id) {
        program = id;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // The \b anchors match whole words only, so "aTexCoord" is not found inside
        // "aTempTexCoord". A program with no recorded source searches "" and gives −1.
        if (!Pattern.compile("\\b" + name + "\\b").matcher(programSources.getOrDefault(program, "")).find()) {
            return -1;
        }
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        // Attributes share the uniform lookup, so an undeclared attribute also gives −1.
        return glGetUniformLocation(program, name);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        setUniform(location, x);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        setUniform(location, x);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        // The whole array is cloned, regardless of count and offset, so later changes by the
        // caller don't alter what was recorded.
        setUniform(location, value.clone());
    }

    /** As in GL, a location of -1 is ignored. */
    private static void setUniform(int location, Object value) {
        if (location != -1) {
            uniforms.put(names.get(location), value);
        }
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
        // The Buffer itself is kept, not a copy, so tests read its contents when they check.
        attribs.put(names.get(index), ptr);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
        // The offset form reads from the bound array buffer, so null is recorded in place of
        // client data.
        attribs.put(names.get(index), null);
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        // Example: GL_TEXTURE2 gives unit 2.
        activeTexture = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        textures.put(activeTexture, texture);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = ++bufferCount;
        }
    }

    @Implementation
    protected static void glBindBuffer(int target, int buffer) {
        // The target is ignored; the value is the last binding, 0 after an unbind.
        arrayBuffer = buffer;
    }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        // size is in bytes, so 128 gives 32 floats. The absolute get copies from index 0 whatever
        // the buffer's position.
        bufferData = new float[size / 4];
        ((FloatBuffer) data).get(0, bufferData);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewport = new int[]{x, y, width, height};
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(mode + ":" + first + "+" + count);
    }
}
