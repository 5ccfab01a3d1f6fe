/*
 * Fixed answers; S3DDrawTest expects inputType 0, outputType 1 and xDepth 5.3 from them.
 */
package com.galnetra.S3DApi;

/**
 * Stand-in for the device's native S3D parameter library, which can't be had here. It answers one
 * panel's fixed values: 3D output of a side-by-side source, a lens pitch of 5.3 subpixels with a
 * slant of 1, no RGB table mix and adjust mode off.
 */
public class S3DParamJni {
    public static int nativeGetInputType(){
        return 0;
    }

    public static int nativeGetOutputType(){
        return 1;
    }

    public static float nativeGetxDepth(){
        return 5.3f;
    }

    public static float nativeGetyDepth(){
        return 1f;
    }

    public static int nativeGetOriention(){
        return 0;
    }

    public static float nativeGetPlusValue(){
        return 0f;
    }

    public static float nativeGetPlusPiexGValue(){
        return 0f;
    }

    public static int nativeGetADJustMode(){
        return 0;
    }
}
