// Stand-in for GlVirtualMipMapTexture (ly.img.android.opengl.textures) of the IMG.LY SDK, which is not served: a mip
// map kept as up to eight frame-buffer levels, each with its size, blur step and overlap (four ints a level). It keeps
// the layout the callers build; drawing into the levels draws nothing. Members carry the names the callers use.
package ly.img.android.opengl.textures

import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import programs.DefaultShapeDrawProgram

open class GlVirtualMipMapTexture : GlTexture() {
    private val levels: Array<GlTexture> = Array(MAX_LEVELS) { GlFrameBufferTexture() }
    private val levelData = IntArray(MAX_LEVELS * 4)
    private var levelCount = 1
    private var stepBlur = 0
    private var maxLevel = 0
    private var scaleX = 1f
    private var scaleY = 1f
    private val levelCanvas by lazy { GlCanvas() }
    private val levelProgram by lazy { DefaultShapeDrawProgram() }

    /** The level textures (frame buffers). */
    fun e(): Array<GlTexture> = levels

    /** Per level: width, height, blur step, overlap. */
    fun h(): IntArray = levelData

    /** Number of filled levels. */
    fun g(): Int = levelCount

    fun o(count: Int) {
        levelCount = count.coerceIn(1, MAX_LEVELS)
    }

    /** Blur step of a level. */
    fun k(): Int = stepBlur

    fun q(stepBlur: Int) {
        this.stepBlur = stepBlur
    }

    /** Highest mip level asked for. */
    fun i(): Int = maxLevel

    fun p(maxLevel: Int) {
        this.maxLevel = maxLevel
    }

    /** Source width. */
    fun n(): Int = width

    fun u(width: Int) {
        this.width = width
    }

    /** Source height. */
    fun f(): Int = height

    fun t(height: Int) {
        this.height = height
    }

    /** Region to source scale, horizontal. */
    fun l(): Float = scaleX

    fun r(scaleX: Float) {
        this.scaleX = scaleX
    }

    /** Region to source scale, vertical. */
    fun m(): Float = scaleY

    fun s(scaleY: Float) {
        this.scaleY = scaleY
    }

    /** The shape that draws into a level. */
    fun j(): GlCanvas = levelCanvas

    /** The program that draws a source into a level. */
    fun d(): DefaultShapeDrawProgram = levelProgram

    override fun onRelease() {
        super.onRelease()
        levels.forEach { it.releaseGlContext() }
    }

    /** How the levels are read by a program: one sampler per level with a choice, or one at a time. */
    enum class VirtualTextureType {
        TEXTURE_CHOICE,
        SINGLE_TEXTURE
    }

    /** One level step: level size, the border in source pixels and as a fraction of the level, the sample size. */
    class StepInfo {
        private var levelWidth = 0
        private var levelHeight = 0
        private var borderLeft = 0
        private var borderTop = 0
        private var borderRight = 0
        private var borderBottom = 0
        private var sampleSize = 1
        private var normLeft = 0f
        private var normTop = 0f
        private var normRight = 0f
        private var normBottom = 0f
        private val sourceRect = MultiRect.obtain()

        fun J(width: Int) { levelWidth = width }
        fun K(height: Int) { levelHeight = height }
        fun D(border: Int) { borderLeft = border }
        fun B(border: Int) { borderTop = border }
        fun C(border: Int) { borderRight = border }
        fun A(border: Int) { borderBottom = border }
        fun I(sampleSize: Int) { this.sampleSize = sampleSize }
        fun F(value: Float) { normLeft = value }
        fun H(value: Float) { normTop = value }
        fun G(value: Float) { normRight = value }
        fun E(value: Float) { normBottom = value }

        fun t(): Int = borderLeft
        fun v(): Int = borderTop
        fun u(): Int = borderRight
        fun s(): Int = borderBottom
        fun x(): Float = normLeft
        fun z(): Float = normTop
        fun y(): Float = normRight
        fun w(): Float = normBottom
        fun i(): Int = sampleSize
        fun getLevelWidth(): Int = levelWidth
        fun getLevelHeight(): Int = levelHeight

        /** The source region of the step. */
        fun q(): MultiRect = sourceRect

        fun recycle() {
            synchronized(pool) { if (pool.size < 16) pool.add(this) }
        }

        /** The pool of step infos, as callers name it. */
        object n {
            /** A step info from the pool. */
            fun a(): StepInfo = synchronized(pool) { pool.removeLastOrNull() } ?: StepInfo()
        }

        private companion object {
            val pool = ArrayList<StepInfo>()
        }
    }

    companion object {
        const val MAX_LEVELS = 8
    }
}
