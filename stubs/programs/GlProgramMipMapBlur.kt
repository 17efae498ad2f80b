// Part of the stand-ins for the IMG.LY SDK's focus blur programs (programs.GlProgram*Blur), which are not served: what
// the four blur programs share. They read a virtual mip map (levels of growing blur) and mix the levels by the focus
// distance; they keep their values and draw nothing. Members carry the names the callers use.
package programs

import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.textures.GlVirtualMipMapTexture

abstract class GlProgramMipMapBlur : GlProgram() {
    var virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE
        private set
    var levels = 1
        private set

    override fun onHandlesInvalid() {}

    /** Sets the program up for the mip map's layout; another layout means another program. */
    fun v(virtualTextureType: GlVirtualMipMapTexture.VirtualTextureType, levels: Int) {
        if (this.virtualTextureType != virtualTextureType || this.levels != levels) {
            this.virtualTextureType = virtualTextureType
            this.levels = levels
            onRelease()
        }
    }

    /** Blur radius in source pixels. */
    fun A(blurRadius: Float) = setUniform("u_blurRadius", blurRadius)

    /** Border of the level step, as fractions: left, top, right, bottom. */
    fun z(left: Float, top: Float, right: Float, bottom: Float) = setUniform("u_stepBorder", floatArrayOf(left, top, right, bottom))

    /** Shift of the sample position. */
    fun C(x: Float, y: Float) = setUniform("u_shift", floatArrayOf(x, y))

    protected fun setSize(width: Int, height: Int) = setUniform("u_size", intArrayOf(width, height))

    protected fun setMipMap(texture: GlVirtualMipMapTexture) = setUniform("u_image", texture)
}
