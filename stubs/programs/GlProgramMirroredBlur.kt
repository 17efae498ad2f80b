// Stand-in for the IMG.LY SDK's mirrored focus program (programs.GlProgramMirroredBlur), which is not served: sharp in
// a band between two lines (band size and gradient), blurred outside; keeps its values, draws nothing.
package programs

import ly.img.android.opengl.textures.GlVirtualMipMapTexture

class GlProgramMirroredBlur : GlProgramMipMapBlur() {
    fun M(width: Int, height: Int) = setSize(width, height)
    fun I(size: Float) = setUniform("u_size", size)
    fun F(gradient: Float) = setUniform("u_gradient", gradient)
    fun K(x: Float, y: Float) = setUniform("u_start", floatArrayOf(x, y))
    fun D(x: Float, y: Float) = setUniform("u_end", floatArrayOf(x, y))
    fun H(texture: GlVirtualMipMapTexture) = setMipMap(texture)
}
