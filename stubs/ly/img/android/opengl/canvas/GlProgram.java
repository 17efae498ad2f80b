// Stand-in for GlProgram (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: a shader program that
// keeps its two shader sources, the uniform locations it handed out and whether it is in use; it compiles nothing and
// draws nothing.
package ly.img.android.opengl.canvas;

import android.graphics.RectF;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GlProgram extends GlObject {
    private final GlVertexShader vertexShader;
    private final GlFragmentShader fragmentShader;
    private final Map<String, Integer> locations = new LinkedHashMap<>();
    private boolean externalTexture = false;
    private boolean inUse = false;
    private int drawCount = 0;

    /** A plain pass-through quad shader, for programs whose own shader is not rebuilt. */
    public static final String DEFAULT_VERTEX_SOURCE = "attribute vec4 a_position;\nattribute vec4 a_texCoord;\n"
            + "varying highp vec2 v_texCoord;\nvoid main() {\n    gl_Position = a_position;\n    v_texCoord = a_texCoord.xy;\n}";
    public static final String DEFAULT_FRAGMENT_SOURCE = "precision mediump float;\nuniform #INPUT_TYPE u_image;\n"
            + "varying vec2 v_texCoord;\nvoid main() {\n    gl_FragColor = texture2D(u_image, v_texCoord);\n}";

    protected GlProgram() {
        this(new GlVertexShader(DEFAULT_VERTEX_SOURCE), new GlFragmentShader(DEFAULT_FRAGMENT_SOURCE));
    }

    public GlProgram(GlVertexShader vertexShader, GlFragmentShader fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public GlVertexShader getVertexShader() {
        return vertexShader;
    }

    public GlFragmentShader getFragmentShader() {
        return fragmentShader;
    }

    /** The cached handles are gone (new program or new context): subclasses forget their locations. */
    public abstract void onHandlesInvalid();

    /** Location of the uniform or attribute; the same name gives the same location. */
    public int getLocation(String name) {
        Integer location = locations.get(name);
        if (location == null) {
            location = locations.size();
            locations.put(name, location);
        }
        return location;
    }

    /** Chooses external (true) or 2D input (#INPUT_TYPE); a change means a new program, so the handles are reset. */
    public void w(boolean external) {
        if (external != externalTexture) {
            externalTexture = external;
            onRelease();
        }
    }

    public boolean isExternalTexture() {
        return externalTexture;
    }

    /** Uses the program for the next draw. */
    public void x() {
        inUse = true;
    }

    public boolean isInUse() {
        return inUse;
    }

    /** Draws the full frame with the program; counted only. */
    public void g() {
        drawCount++;
    }

    /**
     * Maps the texture part [bounds] of the full [region] (a texture of width x height) to the frame: the texture
     * coordinates of the draw.
     */
    public void t(RectF region, RectF bounds, float width, float height) {
        setUniform("u_region", new RectF(region));
        setUniform("u_bounds", new RectF(bounds));
        setUniform("u_textureSize", new float[]{width, height});
    }

    public void t(RectF region, RectF bounds, int width, int height) {
        t(region, bounds, (float) width, (float) height);
    }

    public int getDrawCount() {
        return drawCount;
    }

    private final Map<String, Object> uniforms = new LinkedHashMap<>();

    /** Keeps the value of a uniform (a number, an array, a texture) for the next draw. */
    protected void setUniform(String name, Object value) {
        getLocation(name);
        uniforms.put(name, value);
    }

    /** The value last set for the uniform, or null. */
    public Object getUniform(String name) {
        return uniforms.get(name);
    }

    @Override
    public void onRelease() {
        locations.clear();
        inUse = false;
        onHandlesInvalid();
    }
}
