precision mediump float;
uniform sampler2D sTexture;
uniform sampler2D sRgbTexture;
uniform int inputType;      // 0 side-by-side, 1 top-bottom; 8 more when the source is turned
uniform int outputType;     // 0 2D (left view alone), 1 3D (interlaced)
uniform int oriention;      // non-zero: the panel is turned
uniform int testMode;       // non-zero: alignment pattern, left view white, right view black
uniform float viewWidth;
uniform float viewHeight;
uniform float xDepth;       // lens pitch in subpixels
uniform float yDepth;       // lens slant
uniform float plusMode;     // how much of the RGB table is mixed in
uniform float passGv;       // green subpixel's offset
varying vec2 vTextureCoord;
varying vec2 vTempTexCoord;

vec3 view(float right) {
    if (testMode != 0) {
        return vec3(1.0 - right);
    }
    vec2 c = vTextureCoord;
    if (inputType >= 8) {
        c = c.yx;
    }
    if (mod(float(inputType), 8.0) == 1.0) {
        c.y = c.y * 0.5 + right * 0.5;
    } else {
        c.x = c.x * 0.5 + right * 0.5;
    }
    return texture2D(sTexture, c).rgb;
}

void main() {
    vec2 p = vTempTexCoord * vec2(viewWidth, viewHeight);
    if (oriention != 0) {
        p = p.yx;
    }
    vec3 left = view(0.0);
    vec3 color = left;
    if (outputType != 0) {
        vec3 k = vec3(0.0, 1.0 + passGv, 2.0);
        color = mix(left, view(1.0), step(0.5, fract((3.0 * p.x + k + p.y * yDepth) / xDepth)));
    }
    vec3 table = vec3(texture2D(sRgbTexture, vec2(color.r, 0.5)).r,
                      texture2D(sRgbTexture, vec2(color.g, 0.5)).g,
                      texture2D(sRgbTexture, vec2(color.b, 0.5)).b);
    gl_FragColor = vec4(mix(color, table, plusMode), 1.0);
}
