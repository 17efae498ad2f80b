/*
 * Recolours an image through a lookup table stored as a grid of tiles in a second texture: red and
 * green pick a pixel inside a tile, and blue picks the tile. For each pixel the shader reads eight
 * table entries around the colour. It interpolates bilinearly in red and green within two
 * neighbouring blue tiles, then linearly between those tiles, and blends the result with the input
 * by intensity. The image uses texture unit 0 and the table unit 1, and the resolution and tile
 * counts must describe the bound table. Uniform locations are cached lazily and cleared by
 * onHandlesInvalid.
 */
package app.shader;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

public abstract class LutProgram extends GlProgram {
    /**
     * -1 means the location has not been fetched yet; each setter fills its own field on its first
     * call.
     */
    private int imageLocation = -1;
    private int hTileCountLocation = -1;
    private int intensityLocation = -1;
    private int texResLocation = -1;
    private int vTileCountLocation = -1;
    private int lutTextureLocation = -1;

    public LutProgram() {
        // Example with texRes 512 and 8×8 tiles: every channel range is 63 and each tile is 64
        // pixels wide. A blue of 0.5 scales to 31.5. Floor 31 lands on column 7, row 3, at pixel
        // (448, 192); ceil 32 lands on column 0, row 4, at (0, 256). The blue fraction 0.5 then
        // mixes the two equally. The 0.5 in lutColor aims each lookup at a texel centre, so
        // nearest filtering returns exactly one entry.
        super(new GlVertexShader("" +
                "attribute vec4 a_position;\n" +
                "attribute vec4 a_texCoord;\n" +
                "\n" +
                "varying highp vec2 v_texCoord;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = a_position;\n" +
                "    v_texCoord = a_texCoord.xy;\n" +
                "}"), new GlFragmentShader("" +
                "precision mediump float; // highp recommended because otherwise the values can beyond the range.\n" +
                "\n" +
                "// Input Image #INPUT_TYPE is replaced with the input image type. ex. sampler2D or samplerExternalOES\n" +
                "uniform #INPUT_TYPE u_image;\n" +
                "\n" +
                "// Lut-Texture with config MIN_FILTER and MAG_FILTER: GL_NEAREST, WRAP_S and WRAP_T: CLAMP_TO_EDGE, MIPMAP: NO!!!\n" +
                "uniform sampler2D u_lutTexture;\n" +
                "\n" +
                "uniform float u_texRes;     // Texture-Resolution, must be power of 2: 64, 128, 256, 512, 1024, 2048, 4096\n" +
                "uniform float u_hTileCount; // Horizontal Blue Tiles\n" +
                "uniform float u_vTileCount; // Vertical Blue Tiles\n" +
                "uniform float u_intensity;  // Internsity of the mapped color range(0.0 - 1.0). (Values over 1.0 are possible and do intense the color differenz it's a nice effect.)\n" +
                "\n" +
                "varying vec2 v_texCoord;\n" +
                "\n" +
                "const float EPSILON = 0.000001;\n" +
                "\n" +
                "// Try to get the exact pixel of the lut map image\n" +
                "vec3 lutColor(int texPosX, int texPosY) {\n" +
                "    return texture2D(u_lutTexture, (0.5 / u_texRes) + vec2(float(texPosX), float(texPosY)) / u_texRes).rgb;\n" +
                "}\n" +
                "\n" +
                "vec3 bilinearInterpolate(vec3 cRfGf, vec3 cRfGc, vec3 cRcGf, vec3 cRcGc, float redFract, float greenFract) {\n" +
                "    return mix(mix(cRfGf, cRcGf, redFract), mix(cRfGc, cRcGc, redFract), greenFract);\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 inputColor = clamp(texture2D(u_image, v_texCoord), 0.0, 1.0);\n" +
                "\n" +
                "    // Revert premultiplied alpha\n" +
                "    vec3 sourceColor = vec3(inputColor.rgb / max(inputColor.a, EPSILON));\n" +
                "\n" +
                "    //float rRange = floor(u_texRes / u_hTileCount - 1.0);\n" +
                "    //float gRange = floor(u_texRes / u_vTileCount - 1.0);\n" +
                "    //float bRange = floor(u_hTileCount * u_hTileCount - 1.0);\n" +
                "\n" +
                "    vec3 ranges;\n" +
                "    ranges.r = floor(u_texRes / u_hTileCount - 1.0);\n" +
                "    ranges.g = floor(u_texRes / u_vTileCount - 1.0);\n" +
                "    ranges.b = floor(u_hTileCount * u_vTileCount - 1.0);\n" +
                "\n" +
                "    ivec3 floorColor = ivec3(sourceColor * ranges);\n" +
                "    ivec3 ceilColor  = ivec3(ceil(sourceColor * ranges));\n" +
                "\n" +
                "    ivec2 tileCount = ivec2(u_hTileCount, u_vTileCount);\n" +
                "\n" +
                "    ivec2 tileFloor; // Blue tile index\n" +
                "    tileFloor.y = floorColor.b / tileCount.x;\n" +
                "    tileFloor.x = floorColor.b - (tileFloor.y * tileCount.x);\n" +
                "\n" +
                "    ivec2 tileCeil; // Blue tile index\n" +
                "    tileCeil.y = ceilColor.b / tileCount.x;\n" +
                "    tileCeil.x = ceilColor.b - (tileCeil.y * tileCount.x);\n" +
                "\n" +
                "    // Map tile index to tile pixel pos.\n" +
                "    tileFloor *= ivec2(u_texRes) / tileCount;\n" +
                "    tileCeil  *= ivec2(u_texRes) / tileCount;\n" +
                "\n" +
                "    vec3 lutPrecisionFracts = fract(sourceColor * ranges);\n" +
                "\n" +
                "    // Interpolate between red and green\n" +
                "    vec3 lutColorFB = bilinearInterpolate(\n" +
                "        lutColor(tileFloor.x + floorColor.r, tileFloor.y + floorColor.g),\n" +
                "        lutColor(tileFloor.x + floorColor.r, tileFloor.y + ceilColor.g),\n" +
                "        lutColor(tileFloor.x + ceilColor.r,  tileFloor.y + floorColor.g),\n" +
                "        lutColor(tileFloor.x + ceilColor.r,  tileFloor.y + ceilColor.g),\n" +
                "        lutPrecisionFracts.r,\n" +
                "        lutPrecisionFracts.g\n" +
                "    );\n" +
                "    vec3 lutColorCB = bilinearInterpolate(\n" +
                "        lutColor(tileCeil.x + floorColor.r, tileCeil.y + floorColor.g),\n" +
                "        lutColor(tileCeil.x + floorColor.r, tileCeil.y + ceilColor.g),\n" +
                "        lutColor(tileCeil.x + ceilColor.r,  tileCeil.y + floorColor.g),\n" +
                "        lutColor(tileCeil.x + ceilColor.r,  tileCeil.y + ceilColor.g),\n" +
                "        lutPrecisionFracts.r,\n" +
                "        lutPrecisionFracts.g\n" +
                "    );\n" +
                "\n" +
                "    // Interpolate between the blue values\n" +
                "    vec3 interpolation = mix(lutColorFB, lutColorCB, lutPrecisionFracts.b);\n" +
                "\n" +
                "    // Mix the intensity and do premultiplie alpha\n" +
                "    gl_FragColor = clamp(mix(inputColor, vec4(interpolation.rgb * inputColor.a, inputColor.a), u_intensity), 0.0, 1.0);\n" +
                "}"));
    }

    @Override
    public void onHandlesInvalid() {
        // Clearing all six cached locations forces fresh getLocation calls the next time each
        // setter runs.
        imageLocation = -1;
        hTileCountLocation = -1;
        intensityLocation = -1;
        texResLocation = -1;
        vTileCountLocation = -1;
        lutTextureLocation = -1;
    }

    public void bindImageTexture(GlTexture glTexture) {
        if (imageLocation == -1) {
            imageLocation = getLocation("u_image");
        }
        glTexture.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
    }

    /**
     * 0 returns the input colour unchanged, and 1 replaces it with the table colour times the
     * input alpha. Values above 1 push beyond the table colour before the final clamp to 0..1.
     */
    public void setIntensity(float number) {
        if (intensityLocation == -1) {
            intensityLocation = getLocation("u_intensity");
        }
        GLES20.glUniform1f(intensityLocation, number);
    }

    public void bindLutTexture(GlTexture glTexture) {
        if (lutTextureLocation == -1) {
            lutTextureLocation = getLocation("u_lutTexture");
        }
        // Unit 1 keeps the table bound alongside the image on unit 0; binding both to one unit
        // would let one replace the other.
        glTexture.bindTexture(lutTextureLocation, GLES20.GL_TEXTURE1);
    }

    /**
     * Used as the table's width and height in pixels when texel indices become coordinates, and
     * divided by the tile counts to get the tile size. It must therefore equal the bound table's
     * pixel size.
     */
    public void setTexRes(float number) {
        if (texResLocation == -1) {
            texResLocation = getLocation("u_texRes");
        }
        GLES20.glUniform1f(texResLocation, number);
    }

    /**
     * Number of tile rows. It sets the green range (texRes / count − 1) and, multiplied by the
     * column count, the number of blue steps.
     */
    public void setVTileCount(float number) {
        if (vTileCountLocation == -1) {
            vTileCountLocation = getLocation("u_vTileCount");
        }
        GLES20.glUniform1f(vTileCountLocation, number);
    }

    /**
     * Number of tile columns. Besides setting the red range, it is the divisor that splits a blue
     * index into row and column; index 31 with 8 columns is row 3, column 7.
     */
    public void setHTileCount(float number) {
        if (hTileCountLocation == -1) {
            hTileCountLocation = getLocation("u_hTileCount");
        }
        GLES20.glUniform1f(hTileCountLocation, number);
    }

}
