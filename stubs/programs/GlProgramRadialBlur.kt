// Stand-in for the IMG.LY SDK's radial focus program (programs.GlProgramRadialBlur), which is not served: sharp inside a
// circle (center, radius, gradient width), blurred outside; keeps its values, draws nothing.
package programs

import ly.img.android.opengl.textures.GlVirtualMipMapTexture

class GlProgramRadialBlur : GlProgramMipMapBlur() {
    fun K(width: Int, height: Int) = setSize(width, height)
    fun G(gradientWidth: Float) = setUniform("u_gradientWidth", gradientWidth)
    fun D(radius: Float) = setUniform("u_radius", radius)
    fun I(centerX: Float, centerY: Float) = setUniform("u_center", floatArrayOf(centerX, centerY))
    fun F(texture: GlVirtualMipMapTexture) = setMipMap(texture)
}
