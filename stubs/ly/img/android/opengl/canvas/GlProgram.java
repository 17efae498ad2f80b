// Stand-in for GlProgram (ly.img.android.opengl.canvas) of the IMG.LY SDK, which is not served: a shader program that
// keeps its two shader sources, the uniform locations it handed out and whether it is in use; it compiles nothing and
// draws nothing.
package ly.img.android.opengl.canvas;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GlProgram extends GlObject {
    private final i_2 vertexShader;
    private final c_2 fragmentShader;
    private final Map<String, Integer> locations = new LinkedHashMap<>();
    private boolean externalTexture = false;
    private boolean inUse = false;
    private int drawCount = 0;

    public GlProgram(i_2 vertexShader, c_2 fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public i_2 getVertexShader() {
        return vertexShader;
    }

    public c_2 getFragmentShader() {
        return fragmentShader;
    }

    /** The cached handles are gone (new program or new context): subclasses forget their locations. */
    public abstract void s();

    /** Location of the uniform or attribute; the same name gives the same location. */
    public int p(String name) {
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

    public int getDrawCount() {
        return drawCount;
    }

    private final Map<String, Object> uniforms = new LinkedHashMap<>();

    /** Keeps the value of a uniform (a number, an array, a texture) for the next draw. */
    protected void setUniform(String name, Object value) {
        p(name);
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
        s();
    }
}
