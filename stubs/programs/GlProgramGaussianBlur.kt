// Stand-in for the IMG.LY SDK's gaussian blur program (programs.GlProgramGaussianBlur), which is not served: blurs the
// whole image; keeps its values, draws nothing.
package programs

import ly.img.android.opengl.textures.GlVirtualMipMapTexture

class GlProgramGaussianBlur : GlProgramMipMapBlur() {
    fun E(width: Int, height: Int) = setSize(width, height)
    fun D(texture: GlVirtualMipMapTexture) = setMipMap(texture)
}
