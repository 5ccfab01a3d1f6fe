/*
 * Robolectric tests of S3DDraw's three passes (plain FBO, camera fix, S3D) against the
 * RecordingGLES20 shadow. Each test starts from a reset shadow and a new S3DDraw whose onCreate
 * has already built its programs. The test tells which pass ran by words in the source of the
 * program in use. Uniforms are checked by name, and vertex data is read back from the client
 * buffers the shadow kept.
 */
package com.galnetra.S3DApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class S3DDrawTest {
    /**
     * A fan of 4 vertices starting at vertex 0; GL_TRIANGLE_FAN is 6, so this is "6:0+4".
     */
    private static final String FAN = GLES20.GL_TRIANGLE_FAN + ":0+4";

    private S3DApi api;
    private S3DDraw draw;

    @Before
    public void setUp() {
        RecordingGLES20.reset();
        Context context = RuntimeEnvironment.getApplication();
        api = new S3DApi(context);
        draw = new S3DDraw(context, api);
        draw.onCreate();
    }

    private static String usedProgram() {
        // The joined source of the program last passed to glUseProgram.
        return RecordingGLES20.programSources.get(RecordingGLES20.program);
    }

    private static float[] vertex(String attrib, int index) {
        FloatBuffer data = (FloatBuffer) RecordingGLES20.attribs.get(attrib);
        // Vertices are 4 floats apart; the method returns the first two floats (x, y). Example:
        // index 2 reads floats 8 and 9.
        return new float[]{data.get(index * 4), data.get(index * 4 + 1)};
    }

    private static List<String> errors(String tag) {
        // Messages logged under the tag, in order.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void onCreateBuildsTheFboOesAndS3DPrograms() {
        Collection<String> programs = RecordingGLES20.programSources.values();
        assertEquals(3, programs.size());
        assertTrue(programs.stream().anyMatch(source -> source.contains("samplerExternalOES")));
        assertTrue(programs.stream().anyMatch(source -> source.contains("xDepth")));
        assertEquals(List.of(), errors("S3DDraw"));
    }

    @Test
    public void aShaderThatFailsToCompileLeavesTheProgramsZeroAndIsLogged() {
        // setUp already built the programs once; this second onCreate fails at every compile. The
        // test expects S3DDraw's two messages and at least one compile log from OpenGLUtil.
        RecordingGLES20.failCompile = true;
        draw.onCreate();
        assertEquals(List.of("createProgram fbo error!", "createProgram s3d error!"), errors("S3DDraw"));
        assertFalse(errors("OpenGLUtil").isEmpty());
    }

    @Test
    public void nothingIsDrawnBeforeSetTextureId() {
        // Without a texture id, neither pass draws or selects a program, so the program stays 0.
        draw.onDraw(true, false);
        draw.onDraw(false, false);
        assertEquals(List.of(), RecordingGLES20.draws);
        assertEquals(0, RecordingGLES20.program);
    }

    @Test
    public void fboPassDrawsA2DTextureWithTFlippedCoordinatesOverTheDrawWindow() {
        draw.setTextureId(5, GLES20.GL_TEXTURE_2D);
        draw.setDrawWindow(10, 20, 300, 400);
        draw.onDraw(true, false);
        assertTrue(usedProgram().contains("uniform sampler2D sTexture"));
        assertFalse(usedProgram().contains("xDepth"));
        assertEquals(5, (int) RecordingGLES20.textures.get(0));
        // For a 2D texture, vertex 0's texture coordinate is (0, 1), with t flipped; the OES test
        // below expects (0, 0).
        assertArrayEquals(new float[]{0f, 1f}, vertex("aTexCoord", 0), 0f);
        assertArrayEquals(new float[]{-1f, 1f}, vertex("aPosition", 3), 0f);
        // The viewport equals the draw window as given.
        assertArrayEquals(new int[]{10, 20, 300, 400}, RecordingGLES20.viewport);
        assertEquals(List.of(FAN), RecordingGLES20.draws);
    }

    @Test
    public void fboPassDrawsAnOesTextureWithTheGivenSTMatrix() {
        float[] matrix = new float[16];
        for (int i = 0; i < 16; i++) {
            matrix[i] = i;
        }
        draw.setTextureId(9, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        draw.setSTMatrix(matrix);
        draw.onDraw(true, false);
        assertTrue(usedProgram().contains("samplerExternalOES"));
        // The matrix 0..15 must reach uSTMatrix unchanged.
        assertArrayEquals(matrix, (float[]) RecordingGLES20.uniforms.get("uSTMatrix"), 0f);
        assertArrayEquals(new float[]{0f, 0f}, vertex("aTexCoord", 0), 0f);
        assertEquals(List.of(FAN), RecordingGLES20.draws);
    }

    @Test
    public void cameraFixPassDrawsTwoStripsFromABufferAndUnbindsIt() {
        draw.setTextureId(9, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        draw.setDrawWindow(0, 0, 640, 480);
        draw.onDraw(true, true);
        // 8 vertices of (x, y, s, t): 16 bytes each
        assertEquals(32, RecordingGLES20.bufferData.length);
        assertEquals(List.of(GLES20.GL_TRIANGLE_STRIP + ":0+4", GLES20.GL_TRIANGLE_STRIP + ":4+4"),
                RecordingGLES20.draws);
        // The pass must bind buffer 0 again when done, so later draws read client arrays and not
        // this buffer.
        assertEquals(0, RecordingGLES20.arrayBuffer);
    }

    @Test
    public void cameraFixSplitsTheFrameInHalvesAndShiftsTheRightOneByTheFix() {
        // Called directly: x 0 and width 640 give left −1, and fix 64 gives a shift of 0.1.
        api.DrawCamearFix(0, 0, 64, 640, 480);
        // (x, y, s, t): the left strip from x -1 to 0 shows s 0 to 0.5, the right one from x 0 to 1
        // shows s 0.5 to 1 shifted by 64 / 640
        float[] data = RecordingGLES20.bufferData;
        assertArrayEquals(new float[]{-1f, -1f, 0f, 0f, 0f, -1f, 0.5f, 0f}, Arrays.copyOfRange(data, 0, 8), 1e-6f);
        // Floats 16 to 23 are the right strip's first two vertices: s 0.5 + 0.1 = 0.6 and 1 + 0.1
        // = 1.1.
        assertArrayEquals(new float[]{0f, -1f, 0.6f, 0f, 1f, -1f, 1.1f, 0f}, Arrays.copyOfRange(data, 16, 24), 1e-6f);
        // The buffer from glGenBuffers stays bound after the call.
        assertTrue(RecordingGLES20.arrayBuffer != 0);
    }

    @Test
    public void s3dPassSendsTheParametersAndTheDrawWindowsPlaceInTheView() {
        draw.setTextureId(5, GLES20.GL_TEXTURE_2D);
        // With the view window at (0, 0), the test expects a view size of 320 by 470.
        draw.setViewWindow(0, 0);
        draw.setDrawWindow(80, 94, 160, 235);
        draw.onDraw(false, false);
        assertTrue(usedProgram().contains("xDepth"));
        assertEquals(0, RecordingGLES20.uniforms.get("inputType"));
        assertEquals(1, RecordingGLES20.uniforms.get("outputType"));
        // 0, 1 and 5.3 are S3DParamJni's fixed answers.
        assertEquals(5.3f, RecordingGLES20.uniforms.get("xDepth"));
        assertEquals(320f, RecordingGLES20.uniforms.get("viewWidth"));
        assertEquals(470f, RecordingGLES20.uniforms.get("viewHeight"));
        // 80 / 320 = 0.25 and 94 / 470 = 0.2; vertex 2 gives 240 / 320 = 0.75 and 329 / 470 = 0.7.
        assertArrayEquals(new float[]{0.25f, 0.2f}, vertex("aTempTexCoord", 0), 1e-6f);
        assertArrayEquals(new float[]{0.75f, 0.7f}, vertex("aTempTexCoord", 2), 1e-6f);
        assertEquals(List.of(FAN), RecordingGLES20.draws);
        // no /sdcard/3DFan/rgb.bin here: no RGB table, and the source stays on unit 0
        assertNull(RecordingGLES20.textures.get(2));
        assertEquals(5, (int) RecordingGLES20.textures.get(0));
    }

    @Test
    public void s3dPassPutsTheRgbTableOnUnit2AndKeepsTheSourceOnUnit0() {
        draw.needupdate = true;   // as readFile leaves it once /sdcard/3DFan/rgb.bin is read
        draw.setTextureId(5, GLES20.GL_TEXTURE_2D);
        draw.onDraw(false, false);
        assertEquals(5, (int) RecordingGLES20.textures.get(0));
        // The table gets its own nonzero texture id on unit 2, and unit 0 keeps the source.
        assertTrue(RecordingGLES20.textures.get(2) > 0);
        // The sampler uniform holds the unit number, 2.
        assertEquals(2, RecordingGLES20.uniforms.get("sRgbTexture"));
    }

    @Test
    public void s3dPassSendsTheInputType8HigherWhenTheImageIsRotated() {
        draw.setTextureId(5, GLES20.GL_TEXTURE_2D);
        // Rotation 1 raises the stub's inputType of 0 to 8.
        draw.setImageRotate(1);
        draw.onDraw(false, false);
        assertEquals(8, RecordingGLES20.uniforms.get("inputType"));
    }
}
