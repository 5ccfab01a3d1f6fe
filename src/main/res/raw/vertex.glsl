uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
attribute vec4 aPosition;
attribute vec4 aTexCoord;
attribute vec4 aTempTexCoord;
varying vec2 vTextureCoord;
varying vec2 vTempTexCoord;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = (uSTMatrix * aTexCoord).xy;
    vTempTexCoord = aTempTexCoord.xy;
}
