// The IMG.LY SDK's GlTexture as its callers name it in scrambled form (ly.img.android.opengl.textures.f_2); the SDK is
// not served, so the name points at the GlTexture stand-in.
package ly.img.android.opengl.textures

typealias f_2 = GlTexture
