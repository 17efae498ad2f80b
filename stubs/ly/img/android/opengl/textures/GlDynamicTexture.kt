// Stand-in for GlDynamicTexture (ly.img.android.opengl.textures) of the IMG.LY SDK, which is not served: a texture whose
// content comes later (loaded in the background); it is not drawn until it is ready.
package ly.img.android.opengl.textures

abstract class GlDynamicTexture : GlTexture() {
    /** The content is loaded and may be drawn. */
    open val isReady: Boolean
        get() = isInitialized
}
