// Stand-in for the IMG.LY SDK's linear focus program (programs.GlProgramLinearBlur), which is not served: sharp on one
// side of a line (start and end point), blurred on the other; keeps its values, draws nothing.
package programs

import ly.img.android.opengl.textures.GlVirtualMipMapTexture

class GlProgramLinearBlur : GlProgramMipMapBlur() {
    fun I(width: Int, height: Int) = setSize(width, height)
    fun G(x: Float, y: Float) = setUniform("u_start", floatArrayOf(x, y))
    fun D(x: Float, y: Float) = setUniform("u_end", floatArrayOf(x, y))
    fun F(texture: GlVirtualMipMapTexture) = setMipMap(texture)
}
