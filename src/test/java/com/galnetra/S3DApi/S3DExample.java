/*
 * Runs one S3DDraw through the three passes an app renderer would use: FBO, camera fix, then S3D.
 * All three use one texture and one draw window. The library's logs and each frame's program,
 * viewport, draws and uniform names are printed to standard output.
 */
package com.galnetra.S3DApi;

import android.content.Context;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The library's start: an app renderer's part, on Robolectric, which stands in for the device and
 * its GPU. It prints the library's log and what each frame drew. Run it alone with
 * mvn -B -ntp test -Dtest=S3DExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class S3DExample {
    @Test
    public void run() {
        // Sends Log output to standard output, so compile and link errors show up in the run's
        // output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        S3DApi api = new S3DApi(context);
        S3DDraw draw = new S3DDraw(context, api);
        draw.onCreate();
        draw.setViewWindow(0, 0);
        draw.setDrawWindow(0, 0, 320, 470);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        draw.setTextureId(textures[0], GLES20.GL_TEXTURE_2D);
        frame(draw, "plain FBO", true, false);
        frame(draw, "camera fix", true, true);
        frame(draw, "S3D", false, false);
    }

    private static void frame(S3DDraw draw, String pass, boolean isUseFbo, boolean isCameraFix) {
        // Clearing draws and uniforms makes each line show only that frame's draws and uniforms.
        // The program and viewport stay from whichever frame last set them.
        RecordingGLES20.draws.clear();
        RecordingGLES20.uniforms.clear();
        draw.onDraw(isUseFbo, isCameraFix);
        System.out.println(pass + " frame: program " + RecordingGLES20.program
                + ", viewport " + Arrays.toString(RecordingGLES20.viewport)
                + ", draws (mode:first+count) " + RecordingGLES20.draws
                + ", uniforms " + RecordingGLES20.uniforms.keySet());
    }
}
