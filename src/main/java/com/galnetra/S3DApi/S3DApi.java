/*
 * Builds the S3D program from two raw shaders and fills the vertex data that S3DDraw's camera-fix
 * and S3D passes draw from. DrawCamearFix uploads eight vertices to a buffer it creates lazily and
 * leaves bound. DrawTemp points an attribute at a client array, which GL reads only at the later
 * draw. Both methods rewrite one preallocated direct buffer on each call, so each call replaces
 * the previous call's data.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.opengl.GLES20;

import com.galnetra.s3dapi.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Builds the S3D program and feeds the geometry of the camera-fix and S3D passes that S3DDraw
 * draws. All GL calls need the GL thread with a current context.
 */
public class S3DApi {
    private Context mContext;
    /**
     * An id of 0 means no buffer has been generated yet; the first DrawCamearFix call makes one
     * and later calls reuse it.
     */
    private int[] mCameraFixBuffers = new int[1];
    private FloatBuffer mCameraFixData;
    // A client array is read at the draw, so it stays referenced here until then.
    private FloatBuffer mTempTexCoorBuffer;

    public S3DApi(Context context){
        mContext = context;
        // 8 vertices × 4 floats × 4 bytes = 128 bytes, in native order so GL reads the floats as
        // written.
        mCameraFixData = ByteBuffer.allocateDirect(8 * 4 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // 4 vertices × 4 floats (s, t, 0, 1) × 4 bytes = 64 bytes.
        mTempTexCoorBuffer = ByteBuffer.allocateDirect(4 * 4 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * The S3D program from the raw vertex and frags3d shaders, or 0 when it fails.
     */
    public int Create3DProgram(){
        String vertexShader = OpenGLUtil.loadFromRawFile(mContext, R.raw.vertex);
        String pixelS3DShader = OpenGLUtil.loadFromRawFile(mContext, R.raw.frags3d);
        return OpenGLUtil.createProgram(vertexShader, pixelS3DShader);
    }

    /**
     * Leaves bound to GL_ARRAY_BUFFER 8 vertices of (x, y, s, t): two triangle strips of four, the
     * left and right halves of the rectangle (x, y, width, height) in pixels of the draw window.
     * The left strip shows the left half of the camera frame, the right strip the right half with
     * s shifted by fix / width, the stereo camera's alignment fix.
     */
    public void DrawCamearFix(int x, int y, int fix, int width, int height){
        if(mCameraFixBuffers[0] == 0){
            GLES20.glGenBuffers(1, mCameraFixBuffers, 0);
        }
        // Maps pixels to clip space with 2·x / width − 1; x 0 gives −1. Each strip is 1 unit wide,
        // so both together span 2 units, a full viewport width.
        float left = 2f * x / width - 1f;
        float bottom = 2f * y / height - 1f;
        // Example: fix 64 over width 640 gives 0.1, so the right strip samples s from 0.6 to 1.1.
        float shift = (float) fix / width;
        float[] data = {
                left, bottom, 0f, 0f,
                left + 1f, bottom, 0.5f, 0f,
                left, bottom + 2f, 0f, 1f,
                left + 1f, bottom + 2f, 0.5f, 1f,

                left + 1f, bottom, 0.5f + shift, 0f,
                left + 2f, bottom, 1f + shift, 0f,
                left + 1f, bottom + 2f, 0.5f + shift, 1f,
                left + 2f, bottom + 2f, 1f + shift, 1f
        };
        // Rewinding lets glBufferData read from the first float. It also makes the next call's put
        // start at the front again; without it, a second call would overflow the 32-float buffer.
        mCameraFixData.put(data).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCameraFixBuffers[0]);
        // The size is in bytes: 32 floats × 4 = 128.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * 4, mCameraFixData, GLES20.GL_DYNAMIC_DRAW);
    }

    /**
     * Points aTempTexCoord (location tempTexCoord) at the draw window's place in the whole view,
     * four vertices in the order of S3DDraw's quad; frags3d takes the panel's pixel from it.
     */
    public void DrawTemp(int viewWidth, int viewHeight, int tempTexCoord, int program, int x, int y, int width, int height){
        // −1 is the location GL returns for a name the program doesn't declare, so nothing is set.
        if(tempTexCoord == -1){
            return;
        }
        // Example: view 320×470 and window (80, 94, 160, 235) give s 0.25 to 0.75 and t 0.2 to
        // 0.7.
        float s0 = (float) x / viewWidth;
        float s1 = (float) (x + width) / viewWidth;
        float t0 = (float) y / viewHeight;
        float t1 = (float) (y + height) / viewHeight;
        // Corners go (s0,t0), (s1,t0), (s1,t1), (s0,t1), around the quad as a fan needs. Each
        // corner ends in z 0 and w 1. As above, position(0) rewinds the buffer for GL and for the
        // next put.
        mTempTexCoorBuffer.put(new float[]{
                s0, t0, 0f, 1f,
                s1, t0, 0f, 1f,
                s1, t1, 0f, 1f,
                s0, t1, 0f, 1f
        }).position(0);
        GLES20.glEnableVertexAttribArray(tempTexCoord);
        // Stride 0 means the four floats per vertex are packed tightly.
        GLES20.glVertexAttribPointer(tempTexCoord, 4, GLES20.GL_FLOAT, false, 0, mTempTexCoorBuffer);
    }
}
