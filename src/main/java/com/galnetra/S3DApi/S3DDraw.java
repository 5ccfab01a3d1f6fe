/*
 * Renders a source texture into a viewport rectangle through one of three GLES 2.0 programs: two
 * plain passes for external-OES or ordinary textures, or a stereo program created by S3DApi. The
 * constructor fills direct buffers for a quad and its texture coordinates and loads a 256-texel
 * RGBA table from a file. onCreate must then run with a current GL context to build the programs
 * before onDraw can use them. Setters store the source texture, its transform, the draw rectangle
 * and a rotation flag. onDraw reads these fields, plus values fetched from S3DParamJni on every
 * call, to set uniforms and draw, uploading the table to texture unit 2 only while needupdate is
 * set.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.galnetra.s3dapi.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class S3DDraw {
    private static final String TAG = "S3DDraw";
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoorBuffer;
    private FloatBuffer mTexCoorBufferImg;

    private int mProgramIDFbo = 0;
    private int mProgramIDFboOES = 0;
    private int mProgramIDS3D = 0;

    /**
     * Texture transform for the FBO passes; setSTMatrix replaces it.
     */
    private float[] mSTMatrix = new float[16];
    /**
     * Set to identity in the constructor and never changed, so the stereo pass always gets an
     * identity transform.
     */
    private float[] mSTMatrixLcd = new float[16];
    private float[] mMVPMatrix = new float[16];

    /**
     * Viewport rectangle in pixels, used both for glViewport and as float uniforms.
     */
    private int drawX;
    private int drawY;
    private int drawWidth;
    private int drawHeight;
    private int viewWidth;
    private int viewHeight;

    /**
     * Corners ordered bottom-left, bottom-right, top-right, top-left, so GL_TRIANGLE_FAN over 4
     * vertices yields two triangles covering all of clip space.
     */
    private final float[] mVerticesData = {
            //pox,poy,poz.paw
            -1f, -1.0f, 0f, 1.f,
            1.0f, -1.0f, 0f, 1.0f,
            1.0f, 1.0f, 0f, 1.0f,
            -1.0f, 1.0f, 0f, 1f
    };

    /**
     * Traced against the corners: (-1,-1)->(0,0), (1,-1)->(0,1), (1,1)->(1,1), (-1,1)->(1,0), so s
     * follows screen y and t follows screen x.
     */
    private final float[] mTextureData = {
            0.0f, 0.0f, 0.0f, 1.f,
            0.0f, 1.0f, 0, 1.0f,
            1.0f, 1.0f, 0f, 1.0f,
            1.0f, 0f, 0f, 1f
    };

    /**
     * Same transposed mapping with t inverted: (-1,-1)->(0,1) and (1,-1)->(0,0).
     */
    private final float[] mTextureDataImg = {
            0.0f, 1.0f, 0.0f, 1.f,
            0.0f, 0.0f, 0, 1.0f,
            1.0f, 0.0f, 0f, 1.0f,
            1.0f, 1.0f, 0f, 1f
    };

    /**
     * When 1, onDraw adds 8 to the native input type before passing it as inputType.
     */
    private int imageRotate = 0;
    /**
     * -1 means no source texture has been set, and onDraw returns without drawing.
     */
    private int mTextureId;
    private int mTextureType;

    private S3DApi mS3DApi;
    private Context mContext;
    /**
     * -1 marks the lookup texture as not yet generated.
     */
    private int[] mImageTextures = new int[1];

    /**
     * 1024 bytes = 256 texels x 4 RGBA bytes, matching the 256x1 upload in RefreshTextures; bytes
     * the file does not fill stay zero.
     */
    private byte[] rgba = new byte[1024];
    private ByteBuffer rgbaBuffer;
    /**
     * Cleared by readFile when the file can't be opened, otherwise cleared after the first upload.
     */
    boolean needupdate = true;

    /**
     * Only CPU-side work happens here, with no GL calls, so the GL objects are created later in
     * onCreate.
     */
    public S3DDraw(Context context,S3DApi api){
        mContext = context;
        mS3DApi = api;

        mVertexBuffer = ByteBuffer.allocateDirect(mVerticesData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(mVerticesData).position(0);


        mTexCoorBuffer = ByteBuffer.allocateDirect(mTextureData.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoorBuffer.put(mTextureData).position(0);

        mTexCoorBufferImg = ByteBuffer.allocateDirect(mTextureDataImg.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoorBufferImg.put(mTextureDataImg).position(0);

        mTextureId = -1;
        mImageTextures[0] = -1;
        // Capacity is 4096 bytes, but only the first 1024 are filled and read by the 256x1 upload.
        rgbaBuffer = ByteBuffer.allocateDirect(1024*4);
        readFile();

        Matrix.setIdentityM(mSTMatrix, 0);
        Matrix.setIdentityM(mSTMatrixLcd, 0);
     }

     /**
      * A zero program id is only logged, so onDraw would then call glUseProgram with 0.
      */
     public void onCreate(){
         String vertexShader    = OpenGLUtil.loadFromRawFile(mContext,R.raw.vertex);
         String pixelFboShader    = OpenGLUtil.loadFromRawFile(mContext,R.raw.fragfbo);
         String pixelFboShaderOES = OpenGLUtil.loadFromRawFile(mContext,R.raw.fragfbooes);
         String pixelS3DShader    = OpenGLUtil.loadFromRawFile(mContext,R.raw.frags3d);
         mProgramIDFbo    =    OpenGLUtil.createProgram(vertexShader, pixelFboShader);
         mProgramIDFboOES =    OpenGLUtil.createProgram(vertexShader, pixelFboShaderOES);
         if(mProgramIDFbo == 0 || mProgramIDFboOES == 0){
             Log.e(TAG,"createProgram fbo error!");
         }
         mProgramIDS3D = mS3DApi.Create3DProgram();
         if(mProgramIDS3D == 0){
             Log.e(TAG,"createProgram s3d error!");
         }
     }
    /**
     * Returns the byte count read, or -1 when the file is missing, can't be opened or is empty. On
     * an IOException it returns 0 and needupdate stays true, so the zero-filled table is still
     * uploaded.
     */
    private int readFile()
    {
        int ret = 0;
        if(!new File("/sdcard/3DFan/rgb.bin").exists()){
            needupdate = false;
            return -1;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream("/sdcard/3DFan/rgb.bin");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The file may exist but still be unreadable
        if(inputStream == null){
            needupdate = false;
            return -1;
        }
        try {
            ret = inputStream.read(rgba);
            inputStream.close();
            Log.d(TAG, "read rgba leng:"+ret);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The texture name is generated once and reused. needupdate is cleared so the upload runs a
     * single time, leaving unit 2 active with the table bound. NEAREST filtering and edge clamping
     * make each sample return one exact table entry without blending it with its neighbours.
     */
    private void RefreshTextures() {
        //生成纹理
        if(needupdate){
            if(mImageTextures[0] == -1) {
                GLES20.glGenTextures(1, mImageTextures, 0);
            }
            needupdate = false;

            // put copies all 1024 bytes from index 0, and resetting the position makes
            // glTexImage2D read from the start.
            rgbaBuffer.put(rgba).position(0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mImageTextures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
        }
    }

    public void setImageRotate(int rotate){
        imageRotate = rotate;
    }
    public void setDrawWindow(int x,int y,int width,int height){
        drawX = x;
        drawY = y;
        drawWidth = width;
        drawHeight = height;
    }

    /**
     * The view size is taken from the default display's real metrics, which give its full physical
     * resolution.
     */
    public void setViewWindow(int width,int height){
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        viewWidth = dm.widthPixels;
        viewHeight = dm.heightPixels;
    }


    /**
     * type is the GL texture target used both to bind the texture and to choose between the two
     * FBO programs.
     */
    public void setTextureId(int id,int type){
        mTextureId = id;
        mTextureType = type;
    }

    /**
     * The array reference itself is kept, so later changes the caller makes to it show up in the
     * next draw.
     */
    public void setSTMatrix(float[] matrix){
        mSTMatrix = matrix;
    }

    /**
     * isCameraFix matters only when isUseFbo is true. Uniform locations are looked up on every
     * call, and each optional uniform is set only when its location is not -1, so one method
     * serves all three programs whatever uniforms each declares.
     */
    public void onDraw(Boolean isUseFbo,Boolean isCameraFix){
        int vPosition;
        int vTextureCoord;
        int mSTMatrixHandle;
        int mProgramID;
        if(mTextureId == -1)
            return;

        // Example: isUseFbo true with an OES type picks mProgramIDFboOES, while isUseFbo false
        // picks the stereo program whatever the type.
        if(isUseFbo){
            if(mTextureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES){
                mProgramID = mProgramIDFboOES;
            }else{
                mProgramID = mProgramIDFbo;
            }
        }else{
            mProgramID = mProgramIDS3D;
        }
        GLES20.glUseProgram(mProgramID);
        mSTMatrixHandle  = GLES20.glGetUniformLocation(mProgramID,"uSTMatrix");
        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramID,"uMVPMatrix");
        if(isUseFbo){
            GLES20.glUniformMatrix4fv(mSTMatrixHandle, 1, false, mSTMatrix, 0);
        }else{
            GLES20.glUniformMatrix4fv(mSTMatrixHandle, 1, false, mSTMatrixLcd, 0);
        }
        Matrix.setIdentityM(mMVPMatrix, 0);   // initialize to identity matrix
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        vTextureCoord = GLES20.glGetAttribLocation(mProgramID, "aTexCoord");
        int vTempTexCoord = GLES20.glGetAttribLocation(mProgramID, "aTempTexCoord");

        vPosition = GLES20.glGetAttribLocation(mProgramID, "aPosition");
        GLES20.glEnableVertexAttribArray(vPosition);
        // No array buffer is bound on this path, so the last argument is read as a client-side
        // pointer into mVertexBuffer.
        GLES20.glVertexAttribPointer(vPosition, 4, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        // The source sampler reads unit 0 and the temp sampler reads unit 1.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramID, "sTexture"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramID, "sTempTexture"), 1);
        int inputType = GLES20.glGetUniformLocation(mProgramID, "inputType");
        if(inputType != -1){
            // Example: a native input type of 3 with imageRotate 1 is sent as 11.
            GLES20.glUniform1i(inputType, (imageRotate==1)?S3DParamJni.nativeGetInputType() + 8:S3DParamJni.nativeGetInputType());
        }
        int outputType = GLES20.glGetUniformLocation(mProgramID, "outputType");
        if(outputType != -1){
            GLES20.glUniform1i(outputType, S3DParamJni.nativeGetOutputType());
        }
        int drawXHandle = GLES20.glGetUniformLocation(mProgramID, "drawX");
        if(drawXHandle != -1){
            GLES20.glUniform1f(drawXHandle, drawX);
        }
        int drawYHandle = GLES20.glGetUniformLocation(mProgramID, "drawY");
        if(drawYHandle != -1){
            GLES20.glUniform1f(drawYHandle, drawY);
        }
        int drawWidthHandle = GLES20.glGetUniformLocation(mProgramID, "drawWidth");
        if(drawWidthHandle != -1){
            GLES20.glUniform1f(drawWidthHandle, drawWidth);
        }
        int drawHeightHandle = GLES20.glGetUniformLocation(mProgramID, "drawHeight");
        if(drawHeightHandle != -1){
            GLES20.glUniform1f(drawHeightHandle, drawHeight);
        }
        int viewWidthHandle = GLES20.glGetUniformLocation(mProgramID, "viewWidth");
        if(viewWidthHandle != -1){
            GLES20.glUniform1f(viewWidthHandle, viewWidth);
        }
        int viewHeightHandle = GLES20.glGetUniformLocation(mProgramID, "viewHeight");
        if(viewHeightHandle != -1){
            GLES20.glUniform1f(viewHeightHandle, viewHeight);
        }
        int xDepthHandle = GLES20.glGetUniformLocation(mProgramID, "xDepth");
        if(xDepthHandle != -1){
            GLES20.glUniform1f(xDepthHandle, (float)S3DParamJni.nativeGetxDepth());
        }
        int yDepthHandle = GLES20.glGetUniformLocation(mProgramID, "yDepth");
        if(yDepthHandle != -1){
            GLES20.glUniform1f(yDepthHandle, (float)S3DParamJni.nativeGetyDepth());
        }
        int orientationHandle = GLES20.glGetUniformLocation(mProgramID, "oriention");
        if(orientationHandle != -1){
            GLES20.glUniform1i(orientationHandle, S3DParamJni.nativeGetOriention());
        }

        int plusModeHandle = GLES20.glGetUniformLocation(mProgramID, "plusMode");
        if(plusModeHandle != -1){
            GLES20.glUniform1f(plusModeHandle, S3DParamJni.nativeGetPlusValue());
        }

        int passGvHandle = GLES20.glGetUniformLocation(mProgramID, "passGv");
        if(passGvHandle != -1){
            GLES20.glUniform1f(passGvHandle, S3DParamJni.nativeGetPlusPiexGValue());
        }

        int testModeHandle = GLES20.glGetUniformLocation(mProgramID, "testMode");
        if(testModeHandle != -1){
            GLES20.glUniform1i(testModeHandle, S3DParamJni.nativeGetADJustMode());
        }

        // The source texture goes on unit 0 to match the sTexture sampler set above.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureType, mTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);

        if(isUseFbo){
            if(isCameraFix){
                mS3DApi.DrawCamearFix(0,0,0,drawWidth, drawHeight);
                GLES20.glEnableVertexAttribArray(vPosition);
                // The integer-offset form reads from whatever GL_ARRAY_BUFFER is bound. Each
                // vertex is 16 bytes, with two position floats at byte 0 and two texture floats at
                // byte 8, and the two strips draw vertices 0-3 and 4-7.
                GLES20.glVertexAttribPointer(vPosition, 2, GLES20.GL_FLOAT, false, 16, 0);
                GLES20.glEnableVertexAttribArray(vTextureCoord);
                GLES20.glVertexAttribPointer(vTextureCoord, 2, GLES20.GL_FLOAT, false, 16, 8);
              GLES20.glViewport(drawX,drawY, drawWidth, drawHeight);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                     GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
                // Unbinding returns the later client-side pointer calls to reading from Java
                // buffers.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            }else{

                GLES20.glEnableVertexAttribArray(vTextureCoord);
                // OES sources use mTexCoorBuffer, and other sources use the set with t inverted.
                if(mTextureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES){
                    GLES20.glVertexAttribPointer(vTextureCoord, 4, GLES20.GL_FLOAT, false, 0, mTexCoorBuffer);
                }else{
                    GLES20.glVertexAttribPointer(vTextureCoord, 4, GLES20.GL_FLOAT, false, 0, mTexCoorBufferImg);
                }
                GLES20.glViewport(drawX,drawY, drawWidth, drawHeight);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
            }
        }else{

            mS3DApi.DrawTemp(viewWidth, viewHeight, vTempTexCoord,mProgramID,drawX, drawY,drawWidth, drawHeight);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);

            // This block runs only while needupdate is true, so sRgbTexture is set to 2 on that
            // single draw. Under GL rules the uniform value then persists in the program object
            // for later frames.
            if(needupdate){
                RefreshTextures();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mImageTextures[0]);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramID, "sRgbTexture"), 2);
            }
            // The stereo pass uses the OES-style coordinates whatever the source type.
            GLES20.glEnableVertexAttribArray(vTextureCoord);
            GLES20.glVertexAttribPointer(vTextureCoord, 4, GLES20.GL_FLOAT, false, 0, mTexCoorBuffer);
            GLES20.glViewport(drawX,drawY, drawWidth, drawHeight);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        }

    }
}
