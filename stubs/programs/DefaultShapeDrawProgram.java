// Stand-in for the IMG.LY SDK's default shape-draw program (programs.DefaultShapeDrawProgram), which is not served: the
// shape-draw program with its default shaders (see GlProgramShapeDraw).
package programs;

import ly.img.android.opengl.programs.GlProgramShapeDraw;

public class DefaultShapeDrawProgram extends GlProgramShapeDraw {
}
