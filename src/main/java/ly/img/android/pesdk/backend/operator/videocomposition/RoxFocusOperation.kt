/*
 * Blurs a source image on the GPU with one of four focus modes chosen from FocusSettings (radial,
 * linear, mirrored, gaussian), or passes the source through unchanged when the mode is NO_FOCUS.
 * doOperation first copies the full source rect into tempRect. buildMipMap then renders the
 * requested source into sourceVirtualMipMapTexture as a chain of levels that halve in size, each
 * with an overlap border, and sizes frameBufferTexture to match. The chosen apply method runs its
 * blur program twice: once per level, from the source mipmap into preStepVirtualMipMapTexture, and
 * once more from that texture into frameBufferTexture, which doOperation returns. tempRect,
 * mappedPoints and both mipmap textures are fields shared between these steps, so the steps must
 * run in this order.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import android.opengl.GLES20
import delegates.PropertyDelegate
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlVirtualMipMapTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.utils.TransformedVector
import math.MathUtils
import programs.GlProgramGaussianBlur
import programs.GlProgramLinearBlur
import programs.GlProgramMirroredBlur
import programs.GlProgramRadialBlur
import ly.img.android.pesdk.utils.RangeUtils

/**
 * The apply methods are protected but depend on state that doOperation and buildMipMap prepare
 * first. Calling them directly needs tempRect already set and sourceVirtualMipMapTexture already
 * built for the current request.
 */
open class RoxFocusOperation : RoxGlOperation() {

    override val estimatedMemoryConsumptionFactor: Float = 2f

    /**
     * Each of the four blur programs is built inside its own PropertyDelegate and read through the
     * by-properties below. A single doOperation call uses only the one that matches the focus
     * mode.
     */
    private val radialBlurProgramDelegate = PropertyDelegate {
        GlProgramRadialBlur()
    }
    private val linearBlurProgramDelegate = PropertyDelegate {
        GlProgramLinearBlur()
    }
    private val mirroredBlurProgramDelegate = PropertyDelegate {
        GlProgramMirroredBlur()
    }
    private val gaussianBlurProgramDelegate = PropertyDelegate {
        GlProgramGaussianBlur()
    }

    /**
     * buildMipMap renders the source levels into this texture, and the first pass of every apply
     * method reads them.
     */
    private val sourceVirtualMipMapTextureDelegate = PropertyDelegate {
        GlVirtualMipMapTexture()
    }

    /**
     * Each apply method fills this texture in its first pass and reads it back in its second pass.
     */
    private val preStepVirtualMipMapTextureDelegate = PropertyDelegate {
        GlVirtualMipMapTexture()
    }

    /**
     * Output target: buildMipMap sets its size to the source mipmap's n() by f(), the last pass of
     * each apply method draws into it, and doOperation returns it.
     */
    private val frameBufferTextureDelegate = PropertyDelegate {
        GlFrameBufferTexture().apply {
            y(GLES20.GL_LINEAR)
        }
    }

    private val radialBlurProgram by radialBlurProgramDelegate
    private val linearBlurProgram by linearBlurProgramDelegate
    private val mirroredBlurProgram by mirroredBlurProgramDelegate
    private val gaussianBlurProgram by gaussianBlurProgramDelegate
    private val sourceVirtualMipMapTexture by sourceVirtualMipMapTextureDelegate
    private val preStepVirtualMipMapTexture by preStepVirtualMipMapTextureDelegate
    private val frameBufferTexture by frameBufferTextureDelegate

    /**
     * Each state model is fetched from stateHandler on first access and cast to its concrete type.
     * The `as` cast throws if stateHandler returns anything else.
     */
    private val showState: EditorShowState by lazy {
        stateHandler.getStateModel(EditorShowState::class.java) as EditorShowState
    }
    private val focusSettings: FocusSettings by lazy {
        stateHandler.getStateModel(FocusSettings::class.java) as FocusSettings
    }
    private val transformSettings: TransformSettings by lazy {
        stateHandler.getStateModel(TransformSettings::class.java) as TransformSettings
    }

    /**
     * Scratch buffer of two x,y pairs shared by applyLinearBlur and applyMirroredBlur. The code
     * reads the mapped points back from this same array after mapPoints, so it relies on the
     * mapping being written in place.
     */
    private val mappedPoints = floatArrayOf(0f, 0f, 0f, 0f)
    /**
     * doOperation copies the full source rect in here before buildMipMap runs. buildMipMap and
     * doOperation derive minBlur from its shorter side, and every blur program receives it through
     * t().
     */
    private val tempRect = MultiRect.obtain()

    /**
     * Renders the request into sourceVirtualMipMapTexture one level at a time. Level n is the
     * request size divided by 2^n plus an overlap border. The width, height, step and overlap of
     * each level are recorded through h(). The method then resizes frameBufferTexture to n() by
     * f() and returns the same mipmap texture that the field holds.
     */
    private fun buildMipMap(requested: OperationRequest): GlVirtualMipMapTexture {
        // Pooled copy of the request. Its region and source sample are replaced for each level,
        // and it is recycled only after the last level has used it.
        val request = Request.obtain(requested)

        // Shorter side of tempRect divided by the source sample and then by 20. Example: a 4000 x
        // 3000 rect at sourceSample 2 gives 3000 / 2 / 20 = 75.
        val minBlur = min(tempRect.width(), tempRect.height()) / requested.sourceSample / 20

        // maxLevel below is ceil(log2(minBlur / 5)). With minBlur 75 this is ceil(log2 15) =
        // ceil(3.91) = 4.
        var stepBlur = 5

        // max mipmap level
        var maxLevel = ceil(MathUtils.log2(minBlur / 5)).toInt()

        // r and s are reset to 1f before the level data is rebuilt. They get their final values
        // further down from region size divided by output size.
        sourceVirtualMipMapTexture.r(1f)
        sourceVirtualMipMapTexture.s(1f)

        val texture = sourceVirtualMipMapTexture
        val width = requested.width
        val height = requested.height
        val region = requested.region
        // When requested.isPreviewMode is true, maxLevel is 1 and stepBlur is 0. This makes stepPixelOverlap
        // 0, so each level is exactly the shifted source size with no border.
        if (requested.isPreviewMode) {
            maxLevel = 1
        }
        if (requested.isPreviewMode) {
            stepBlur = 0
        }
        // q and p receive the step and level count after the preview override, so preview builds
        // use the overridden values.
        texture.q(stepBlur)
        texture.p(maxLevel)
        // Level count is the widest level plus its overlap border, divided by half of GlTexture.maxTextureSize,
        // rounded up to a power of two, plus one. A sum four times that half gives log2 4 = 2, so
        // 3 levels. atLeast 1.0 keeps log2 at zero or above, so at least one level is filled.
        val filledLevels = ceil(
            MathUtils.log2(
                RangeUtils.atLeast(
                    ((1 shl maxLevel) * stepBlur + max(width, height)) / (GlTexture.maxTextureSize / 2.0),
                    1.0
                )
            )
        ).toInt() + 1
        // The level count is capped at 8, which matches the padding loop below that writes slots
        // up to index 7.
        texture.o(RangeUtils.atMost(8, filledLevels))
        texture.u(width)
        texture.t(height)

        // True only when maxLevel exceeds g(). In that case the last index of the loop below
        // becomes a catch-up level with a larger step.
        val isLimited = maxLevel > texture.g()

        // Region size divided by output size on each axis. Example: a 2000-wide region rendered at
        // width 500 gives 4.
        texture.r(region.width() / width)
        texture.s(region.height() / height)

        // Level sizes use integer division, so odd sizes round down before the overlap is added.
        for (level in 0 until texture.g()) {
            val levelSizeDiv = (1 shl level)

            val isCatchUp = isLimited && level == texture.g() - 1

            // The catch-up level absorbs the halvings that have no level of their own. With
            // maxLevel 5, stepBlur 5 and g() of 3, index 2 uses (1 shl 3) * 5 = 40, while indices
            // 0 and 1 keep 5.
            val stepBlurClipped = if (isCatchUp) {
                (1 shl (maxLevel - level)) * stepBlur
            } else stepBlur

            // The overlap is the step counted on both sides, so each level is 2 * step larger on
            // each axis than its share of the source.
            val stepPixelOverlap = stepBlurClipped * 2

            // Example: width 1000 at level 2 with step 5 gives 1000 / 4 + 10 = 260. atLeast raises
            // a zero result, possible in preview where the overlap is 0, to 1.
            val levelWidth = RangeUtils.atLeast(
                width / levelSizeDiv + stepPixelOverlap,
                1
            )
            val levelHeight = RangeUtils.atLeast(
                height / levelSizeDiv + stepPixelOverlap,
                1
            )

            // Four ints are written per level, starting at level * 4, in the order width, height,
            // step, overlap.
            val idx = level * 4
            texture.h()[0 + idx] = levelWidth
            texture.h()[1 + idx] = levelHeight
            texture.h()[2 + idx] = stepBlurClipped
            texture.h()[3 + idx] = stepPixelOverlap

            val levelTexture = texture.e()[level] as GlFrameBufferTexture

            // A lone level gets trilinear mipmap filtering, the catch-up level gets
            // GL_LINEAR_MIPMAP_NEAREST, and every other level gets plain GL_LINEAR.
            when {
                texture.g() == 1 -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                isCatchUp -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                else -> levelTexture.setFilter(GLES20.GL_LINEAR)
            }

            // This is the same array element as levelTexture. It is resized before beginDraw so
            // the framebuffer matches levelWidth by levelHeight.
            val renderLevel = texture.e()[level] as GlFrameBufferTexture

            renderLevel.changeSize(
                levelWidth,
                levelHeight
            )

            // An exception is printed and swallowed, so the loop moves on to the next level. The
            // finally block calls endDraw even when drawing fails.
            try {
                renderLevel.beginDraw(true, 0)

                // The step is multiplied by levelSizeDiv to express it at full size, so step 5 at
                // level 2 becomes 20. The normalise factors divide the unscaled step by the level
                // size, so 5 / 260 ≈ 0.019.
                val stepInfo = GlVirtualMipMapTexture.StepInfo.n.a()
                    .apply {
                        J(levelWidth)
                        K(levelHeight)
                        val scaledBlur = stepBlurClipped * levelSizeDiv
                        D(scaledBlur)
                        B(scaledBlur)
                        C(scaledBlur)
                        A(scaledBlur)
                        I(levelSizeDiv)
                        val normaliseFactorY = stepBlurClipped.toFloat() / levelHeight
                        H(normaliseFactorY)
                        val normaliseFactorX = stepBlurClipped.toFloat() / levelWidth
                        F(normaliseFactorX)
                        G(normaliseFactorX)
                        E(normaliseFactorY)
                    }
                // A copy of the region is grown on each edge by a stepInfo value times a texture
                // factor, so the source drawn into the level also covers pixels outside the
                // requested region.
                stepInfo.q().apply {
                    set(region)
                    expandByEdges(
                        stepInfo.t() * texture.l(),
                        stepInfo.v() * texture.m(),
                        stepInfo.u() * texture.l(),
                        stepInfo.s() * texture.m()
                    )
                }

                // The pooled request is reused with the grown region and with stepInfo.i() as its
                // source sample before it is turned into a texture.
                val textureSource = request.setRegion(
                    stepInfo.q()
                ).setSourceSample(stepInfo.i())

                val renderSource = requestSourceAsTexture(textureSource)

                // While the level framebuffer is bound, the source texture is drawn through the
                // objects returned by j() and d().
                val canvas = texture.j()
                val drawTarget = texture.d()
                canvas.f(drawTarget)
                drawTarget.drawTextureBindSource(renderSource)
                canvas.j()
                canvas.e()
                stepInfo.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                renderLevel.endDraw()
            }
        }

        // Unused level slots repeat the data of the last filled level
        for (level in texture.g() until 8) {
            val idx = level * 4
            val prevIdx = (texture.g() - 1) * 4

            texture.h()[0 + idx] = texture.h()[0 + prevIdx]
            texture.h()[1 + idx] = texture.h()[1 + prevIdx]
            texture.h()[2 + idx] = texture.h()[2 + prevIdx]
            texture.h()[3 + idx] = texture.h()[3 + prevIdx]
        }
        // Recycling happens here, after the loop, because every level reuses the same request.
        request.recycle()

        // Sizing happens here so that the final pass of whichever apply method runs next draws at
        // the source mipmap's n() by f().
        frameBufferTexture.changeSize(
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        return sourceVirtualMipMapTexture
    }

    /**
     * Reads the mode from F0() and returns the untouched source for NO_FOCUS. For any other mode
     * it loads tempRect, builds the source mipmap, sets up a TransformedVector from the crop
     * transform and focus values, runs one apply method and returns frameBufferTexture.
     */
    override fun doOperation(requested: OperationRequest): GlTexture {
        val effectMode = focusSettings.F0()

        if (effectMode == FocusSettings.MODE.NO_FOCUS) {
            val request = Request.obtain(requested)
            val sourceTexture = requestSourceAsTexture(request)
            request.recycle()
            return sourceTexture
        }

        // tempRect must be set before buildMipMap, which reads its size. The rect from
        // obtainFullSourceRect is recycled once it has been copied.
        showState.obtainFullSourceRect().let { tempRect.set(it); it.recycle() }

        buildMipMap(requested)

        // settings takes the crop transformation and the tempRect size first, then the focus
        // values. The apply methods read their destination position, size and rotation from it.
        val settings = TransformedVector.obtain()
        val cropTransformation = transformSettings.cropTransformation
        settings.updateTransformation(
            cropTransformation,
            tempRect.width(),
            tempRect.height()
        )
        // The crop transformation is recycled once updateTransformation has run, since nothing
        // below reads it.
        cropTransformation.recycle()

        settings.setRelativeSourceSize(
            focusSettings.K0().toDouble(),
            focusSettings.L0().toDouble(),
            focusSettings.A0().toDouble(),
            focusSettings.G0().toDouble(),
            focusSettings.z0()
        )

        // Unlike the minBlur in buildMipMap, this one ignores sourceSample. Example: a 3000-pixel
        // shorter side gives 3000 / 20 = 150.
        val minBlur = min(tempRect.width(), tempRect.height()) / 20

        // With minBlur 150 and an N0() of 0.4, blurRadius is 0.4 * 150 + 1 = 61. The + 1 keeps the
        // radius at 1 or more whenever N0() is zero or above.
        val blurRadius = focusSettings.N0() * minBlur + 1

        // NO_FOCUS has already returned above, so its branch here only completes the exhaustive
        // when and is never reached.
        when (effectMode) {
            FocusSettings.MODE.RADIAL -> {
                applyRadialBlur(blurRadius, requested.region, settings)
            }
            FocusSettings.MODE.LINEAR -> {
                applyLinearBlur(blurRadius, requested.region, settings)
            }
            FocusSettings.MODE.MIRRORED -> {
                applyMirroredBlur(blurRadius, requested.region, settings)
            }
            FocusSettings.MODE.GAUSSIAN -> {
                applyGaussianBlur(blurRadius, requested.region)
            }
            FocusSettings.MODE.NO_FOCUS -> throw IllegalStateException()
        }

        // Recycled only after the chosen apply method has finished reading from it.
        settings.recycle()

        return frameBufferTexture
    }

    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Two-pass radial blur. First, the radial program draws each preStep level from
     * sourceVirtualMipMapTexture. Then one more draw reads preStepVirtualMipMapTexture into
     * frameBufferTexture. buildMipMap must already have run, because the level layout and sizes
     * come from sourceVirtualMipMapTexture.
     */
    protected fun applyRadialBlur(
        blurRadius: Float,
        regionRect: MultiRect,
        scaleContext: TransformedVector
    ) {
        val centerX = scaleContext.destinationX
        val centerY = scaleContext.destinationY
        val width = scaleContext.getDestinationWidth()
        // height is the destination height minus the destination width. It goes to the program
        // through D, and the width goes through G.
        val height = scaleContext.getDestinationHeight() - scaleContext.getDestinationWidth()

        // The level count passed here comes from g() on the source mipmap, so this setup must
        // follow buildMipMap.
        radialBlurProgram.v(
            virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
            levels = sourceVirtualMipMapTexture.g()
        )

        val program = radialBlurProgram
        program.x()

        // The program receives the region together with tempRect and the source mipmap size n() by
        // f().
        program.t(
            regionRect,
            tempRect,
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        program.K(
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        program.A(blurRadius)

        program.G(width)
        program.D(height)
        program.I(centerX, centerY)

        // The values from k() and i() on the source mipmap feed the same sizing formula as in
        // buildMipMap. Here the base size is n() by f() rather than the request size.
        val texture = preStepVirtualMipMapTexture
        val sourceWidth = sourceVirtualMipMapTexture.n()
        val sourceHeight = sourceVirtualMipMapTexture.f()
        val stepBlur = sourceVirtualMipMapTexture.k()
        val maxLevel = sourceVirtualMipMapTexture.i()
        texture.q(stepBlur)
        texture.p(maxLevel)
        // Example, if maxTextureSize were 4096: maxLevel 4, step 5 and a 3000-pixel side give (16
        // * 5 + 3000) / 2048 ≈ 1.50. log2 of that is ≈ 0.59, ceil gives 1, and + 1 gives 2 levels.
        val filledLevels = ceil(
            MathUtils.log2(
                RangeUtils.atLeast(
                    ((1 shl maxLevel) * stepBlur + max(sourceWidth, sourceHeight)) / (GlTexture.maxTextureSize / 2.0),
                    1.0
                )
            )
        ).toInt() + 1
        texture.o(RangeUtils.atMost(8, filledLevels))
        texture.u(sourceWidth)
        texture.t(sourceHeight)

        // Same catch-up rule as in buildMipMap, tested against this texture's own g().
        val isLimited = maxLevel > texture.g()

        for (level in 0 until texture.g()) {
            val levelSizeDiv = (1 shl level)

            val isCatchUp = isLimited && level == texture.g() - 1

            // With maxLevel 4, stepBlur 5 and g() of 2, index 1 uses (1 shl 3) * 5 = 40, which
            // makes its overlap 80.
            val stepBlurClipped = if (isCatchUp) {
                (1 shl (maxLevel - level)) * stepBlur
            } else stepBlur

            val stepPixelOverlap = stepBlurClipped * 2

            // Example: a 1500 x 1000 base at level 1 with step 5 gives 750 + 10 = 760 by 500 + 10
            // = 510.
            val levelWidth = RangeUtils.atLeast(
                sourceWidth / levelSizeDiv + stepPixelOverlap,
                1
            )
            val levelHeight = RangeUtils.atLeast(
                sourceHeight / levelSizeDiv + stepPixelOverlap,
                1
            )

            val idx = level * 4
            texture.h()[0 + idx] = levelWidth
            texture.h()[1 + idx] = levelHeight
            texture.h()[2 + idx] = stepBlurClipped
            texture.h()[3 + idx] = stepPixelOverlap

            val levelTexture = texture.e()[level] as GlFrameBufferTexture

            when {
                texture.g() == 1 -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                isCatchUp -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                else -> levelTexture.setFilter(GLES20.GL_LINEAR)
            }

            val renderLevel = texture.e()[level] as GlFrameBufferTexture

            renderLevel.changeSize(
                levelWidth,
                levelHeight
            )

            try {
                renderLevel.beginDraw(true, 0)

                val stepInfo = GlVirtualMipMapTexture.StepInfo.n.a()
                    .apply {
                        J(levelWidth)
                        K(levelHeight)
                        val scaledBlur = stepBlurClipped * levelSizeDiv
                        D(scaledBlur)
                        B(scaledBlur)
                        C(scaledBlur)
                        A(scaledBlur)
                        I(levelSizeDiv)
                        val normaliseFactorY = stepBlurClipped.toFloat() / levelHeight
                        H(normaliseFactorY)
                        val normaliseFactorX = stepBlurClipped.toFloat() / levelWidth
                        F(normaliseFactorX)
                        G(normaliseFactorX)
                        E(normaliseFactorY)
                    }

                // First pass: z receives the stepInfo values, C receives (0.5f, 0.5f) and F
                // receives the source mipmap. g() is then called while the level framebuffer is
                // bound.
                with(program) {
                    z(
                        stepInfo.x(),
                        stepInfo.z(),
                        stepInfo.y(),
                        stepInfo.w()
                    )
                    F(sourceVirtualMipMapTexture)
                    C(0.5f, 0.5f)
                    g()
                }
                stepInfo.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                renderLevel.endDraw()
            }
        }
        // Slots from g() up to 7 are copied from the last written level, just as for the source
        // mipmap.
        for (level in texture.g() until 8) {
            val idx = level * 4
            val prevIdx = (texture.g() - 1) * 4
            texture.h()[0 + idx] = texture.h()[0 + prevIdx]
            texture.h()[1 + idx] = texture.h()[1 + prevIdx]
            texture.h()[2 + idx] = texture.h()[2 + prevIdx]
            texture.h()[3 + idx] = texture.h()[3 + prevIdx]
        }

        // Second pass into frameBufferTexture. z is zeroed, F switches to
        // preStepVirtualMipMapTexture and C gets -0.5f in its first argument. All other program
        // settings made above stay as they are.
        try {
            frameBufferTexture.beginDraw(true, 0)

            program.z(0f, 0f, 0f, 0f)
            program.F(preStepVirtualMipMapTexture)
            program.C(-0.5f, 0.5f)
            program.g()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.endDraw()
        }
    }

    /**
     * Same two-pass structure as applyRadialBlur. Here the focus is given by two points: the
     * centre, and a point height above it, both rotated by the destination rotation about the
     * centre.
     */
    protected fun applyLinearBlur(
        blurRadius: Float,
        regionRect: MultiRect,
        scaleContext: TransformedVector
    ) {
        val centerX = scaleContext.destinationX
        val centerY = scaleContext.destinationY
        val angle = scaleContext.getDestinationRotation()
        // Example: with centre (800, 600), height 200 and rotation 0, mappedPoints becomes (800,
        // 600, 800, 400).
        val height = scaleContext.getDestinationHeight() - scaleContext.getDestinationWidth()

        mappedPoints[0] = centerX
        mappedPoints[1] = centerY
        mappedPoints[2] = centerX
        mappedPoints[3] = centerY - height

        // The pooled matrix is recycled straight after mapping. Only mappedPoints carries the
        // result forward.
        val matrix = TransformMatrix.obtain()
        with(matrix) {
            setRotate(angle, centerX, centerY)
            mapPoints(mappedPoints)
        }
        matrix.recycle()

        linearBlurProgram.v(
            virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
            levels = sourceVirtualMipMapTexture.g()
        )

        val program = linearBlurProgram
        program.x()

        program.t(
            regionRect,
            tempRect,
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        // This program takes the source mipmap size through I. The radial program takes it through
        // K and the mirrored program through M.
        program.I(
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        program.A(blurRadius)

        // The mapped start and end points are read back from the shared scratch array.
        program.G(mappedPoints[0], mappedPoints[1])
        program.D(mappedPoints[2], mappedPoints[3])

        val texture = preStepVirtualMipMapTexture
        val sourceWidth = sourceVirtualMipMapTexture.n()
        val sourceHeight = sourceVirtualMipMapTexture.f()
        // The level layout is copied from the source mipmap in the same way as in applyRadialBlur.
        val stepBlur = sourceVirtualMipMapTexture.k()
        val maxLevel = sourceVirtualMipMapTexture.i()
        texture.q(stepBlur)
        texture.p(maxLevel)
        val filledLevels = ceil(
            MathUtils.log2(
                RangeUtils.atLeast(
                    ((1 shl maxLevel) * stepBlur + max(sourceWidth, sourceHeight)) / (GlTexture.maxTextureSize / 2.0),
                    1.0
                )
            )
        ).toInt() + 1
        texture.o(RangeUtils.atMost(8, filledLevels))
        texture.u(sourceWidth)
        texture.t(sourceHeight)

        val isLimited = maxLevel > texture.g()

        for (level in 0 until texture.g()) {
            val levelSizeDiv = (1 shl level)

            val isCatchUp = isLimited && level == texture.g() - 1

            val stepBlurClipped = if (isCatchUp) {
                (1 shl (maxLevel - level)) * stepBlur
            } else stepBlur

            val stepPixelOverlap = stepBlurClipped * 2

            val levelWidth = RangeUtils.atLeast(
                sourceWidth / levelSizeDiv + stepPixelOverlap,
                1
            )
            val levelHeight = RangeUtils.atLeast(
                sourceHeight / levelSizeDiv + stepPixelOverlap,
                1
            )

            val idx = level * 4
            // Four values per level, starting at level * 4, in the same order as in buildMipMap.
            texture.h()[0 + idx] = levelWidth
            texture.h()[1 + idx] = levelHeight
            texture.h()[2 + idx] = stepBlurClipped
            texture.h()[3 + idx] = stepPixelOverlap

            val levelTexture = texture.e()[level] as GlFrameBufferTexture

            when {
                texture.g() == 1 -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                isCatchUp -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                else -> levelTexture.setFilter(GLES20.GL_LINEAR)
            }

            val renderLevel = texture.e()[level] as GlFrameBufferTexture

            renderLevel.changeSize(
                levelWidth,
                levelHeight
            )

            // A failed level is logged and skipped, and endDraw still runs.
            try {
                renderLevel.beginDraw(true, 0)

                val stepInfo = GlVirtualMipMapTexture.StepInfo.n.a()
                    .apply {
                        J(levelWidth)
                        K(levelHeight)
                        val scaledBlur = stepBlurClipped * levelSizeDiv
                        D(scaledBlur)
                        B(scaledBlur)
                        C(scaledBlur)
                        A(scaledBlur)
                        I(levelSizeDiv)
                        val normaliseFactorY = stepBlurClipped.toFloat() / levelHeight
                        H(normaliseFactorY)
                        val normaliseFactorX = stepBlurClipped.toFloat() / levelWidth
                        F(normaliseFactorX)
                        G(normaliseFactorX)
                        E(normaliseFactorY)
                    }

                // First pass: stepInfo values go to z, C gets (0.5f, 0.5f) and F gets the source
                // mipmap before g().
                with(program) {
                    z(
                        stepInfo.x(),
                        stepInfo.z(),
                        stepInfo.y(),
                        stepInfo.w()
                    )
                    C(0.5f, 0.5f)
                    F(sourceVirtualMipMapTexture)
                    g()
                }
                stepInfo.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                renderLevel.endDraw()
            }
        }
        // The trailing slots up to index 7 are copied from the last level written.
        for (level in texture.g() until 8) {
            val idx = level * 4
            val prevIdx = (texture.g() - 1) * 4
            texture.h()[0 + idx] = texture.h()[0 + prevIdx]
            texture.h()[1 + idx] = texture.h()[1 + prevIdx]
            texture.h()[2 + idx] = texture.h()[2 + prevIdx]
            texture.h()[3 + idx] = texture.h()[3 + prevIdx]
        }

        // The final pass follows the radial one: z is zeroed, C gets (-0.5f, 0.5f) and the input
        // is preStepVirtualMipMapTexture.
        try {
            frameBufferTexture.beginDraw(true, 0)

            program.z(0f, 0f, 0f, 0f)
            program.C(-0.5f, 0.5f)

            program.F(preStepVirtualMipMapTexture)
            program.g()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.endDraw()
        }
    }

    /**
     * Two-pass mirrored blur. The focus is given as a line through the centre, built from two
     * points 1000 units to the left and right and rotated by the destination rotation, plus the
     * destination width and the height difference.
     */
    protected fun applyMirroredBlur(
        blurRadius: Float,
        regionRect: MultiRect,
        scaleContext: TransformedVector
    ) {
        val centerX = scaleContext.destinationX
        val centerY = scaleContext.destinationY
        val angle = scaleContext.getDestinationRotation()
        val width = scaleContext.getDestinationWidth()
        val height = scaleContext.getDestinationHeight() - scaleContext.getDestinationWidth()

        // blurRadiusBig is used only to space the two line points. With centre (800, 600) and
        // rotation 0, they are (-200, 600) and (1800, 600).
        val blurRadiusBig = 1000f

        mappedPoints[0] = centerX - blurRadiusBig
        mappedPoints[1] = centerY
        mappedPoints[2] = blurRadiusBig + centerX
        mappedPoints[3] = centerY

        val matrix = TransformMatrix.obtain()
        with(matrix) {
            setRotate(angle, centerX, centerY)
            mapPoints(mappedPoints)
        }
        matrix.recycle()

        mirroredBlurProgram.v(
            virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
            levels = sourceVirtualMipMapTexture.g()
        )

        val program = mirroredBlurProgram
        program.x()

        program.t(
            regionRect,
            tempRect,
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        // This program takes the source mipmap size through M.
        program.M(
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        program.A(blurRadius)

        program.I(width)
        program.F(height)

        program.K(mappedPoints[0], mappedPoints[1])
        program.D(mappedPoints[2], mappedPoints[3])

        val texture = preStepVirtualMipMapTexture
        val sourceWidth = sourceVirtualMipMapTexture.n()
        val sourceHeight = sourceVirtualMipMapTexture.f()
        val stepBlur = sourceVirtualMipMapTexture.k()
        val maxLevel = sourceVirtualMipMapTexture.i()
        texture.q(stepBlur)
        texture.p(maxLevel)
        // The same level-count formula as in the other apply methods, written inline and capped at
        // 8.
        texture.o(
            RangeUtils.atMost(
                8, ceil(
                    MathUtils.log2(
                        RangeUtils.atLeast(
                            ((1 shl maxLevel) * stepBlur +
                                    max(sourceWidth, sourceHeight)) /
                                    (GlTexture.maxTextureSize / 2.0)
                            , 1.0
                        )
                    )
                ).toInt() + 1
            )
        )
        texture.u(sourceWidth)
        texture.t(sourceHeight)

        // Catch-up applies only when the maxLevel from i() exceeds this texture's g().
        val isLimited = maxLevel > texture.g()

        for (level in 0 until texture.g()) {
            val levelSizeDiv = (1 shl level)

            val isCatchUp = isLimited && level == texture.g() - 1

            val stepBlurClipped = if (isCatchUp) {
                (1 shl (maxLevel - level)) * stepBlur
            } else stepBlur

            val stepPixelOverlap = stepBlurClipped * 2

            val levelWidth = RangeUtils.atLeast(
                sourceWidth / levelSizeDiv + stepPixelOverlap,
                1
            )
            val levelHeight = RangeUtils.atLeast(
                sourceHeight / levelSizeDiv + stepPixelOverlap,
                1
            )

            val idx = level * 4
            texture.h()[0 + idx] = levelWidth
            texture.h()[1 + idx] = levelHeight
            texture.h()[2 + idx] = stepBlurClipped
            texture.h()[3 + idx] = stepPixelOverlap

            val levelTexture = texture.e()[level] as GlFrameBufferTexture

            when {
                texture.g() == 1 -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                isCatchUp -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                else -> levelTexture.setFilter(GLES20.GL_LINEAR)
            }

            val renderLevel = texture.e()[level] as GlFrameBufferTexture

            renderLevel.changeSize(
                levelWidth,
                levelHeight
            )

            try {
                renderLevel.beginDraw(true, 0)

                // The per-level step info is built exactly as in buildMipMap. Its x, z, y and w
                // values are handed to the program below.
                val stepInfo = GlVirtualMipMapTexture.StepInfo.n.a()
                    .apply {
                        J(levelWidth)
                        K(levelHeight)
                        val scaledBlur = stepBlurClipped * levelSizeDiv
                        D(scaledBlur)
                        B(scaledBlur)
                        C(scaledBlur)
                        A(scaledBlur)
                        I(levelSizeDiv)
                        val normaliseFactorY = stepBlurClipped.toFloat() / levelHeight
                        H(normaliseFactorY)
                        val normaliseFactorX = stepBlurClipped.toFloat() / levelWidth
                        F(normaliseFactorX)
                        G(normaliseFactorX)
                        E(normaliseFactorY)
                    }

                with(program) {
                    z(
                        stepInfo.x(),
                        stepInfo.z(),
                        stepInfo.y(),
                        stepInfo.w()
                    )
                    C(0.5f, 0.5f)
                    // The mirrored program takes its input texture through H instead of F.
                    H(sourceVirtualMipMapTexture)
                    g()
                }
                stepInfo.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                renderLevel.endDraw()
            }
        }
        // Copies the last level's four values into every slot from g() up to 7.
        for (level in texture.g() until 8) {
            val idx = level * 4
            val prevIdx = (texture.g() - 1) * 4
            texture.h()[0 + idx] = texture.h()[0 + prevIdx]
            texture.h()[1 + idx] = texture.h()[1 + prevIdx]
            texture.h()[2 + idx] = texture.h()[2 + prevIdx]
            texture.h()[3 + idx] = texture.h()[3 + prevIdx]
        }

        // Final pass: z is zeroed, C gets (-0.5f, 0.5f) and H switches to
        // preStepVirtualMipMapTexture before g().
        try {
            frameBufferTexture.beginDraw(true, 0)

            program.z(0f, 0f, 0f, 0f)
            program.C(-0.5f, 0.5f)

            program.H(preStepVirtualMipMapTexture)
            program.g()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.endDraw()
        }
    }

    /**
     * Two-pass gaussian blur with no focus shape. Only the region, tempRect, the source mipmap
     * size and blurRadius are set on the program, so it takes no TransformedVector.
     */
    protected fun applyGaussianBlur(
        blurRadius: Float,
        regionRect: MultiRect
    ) {
        gaussianBlurProgram.v(
            virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
            levels = sourceVirtualMipMapTexture.g()
        )

        val program = gaussianBlurProgram
        program.x()

        program.t(
            regionRect,
            tempRect,
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        // This program takes the source mipmap size through E.
        program.E(
            sourceVirtualMipMapTexture.n(),
            sourceVirtualMipMapTexture.f()
        )

        program.A(blurRadius)

        val texture = preStepVirtualMipMapTexture
        val sourceWidth = sourceVirtualMipMapTexture.n()
        val sourceHeight = sourceVirtualMipMapTexture.f()
        val stepBlur = sourceVirtualMipMapTexture.k()
        val maxLevel = sourceVirtualMipMapTexture.i()
        texture.q(stepBlur)
        texture.p(maxLevel)
        val filledLevels = ceil(
            MathUtils.log2(
                RangeUtils.atLeast(
                    ((1 shl maxLevel) * stepBlur + max(sourceWidth, sourceHeight)) / (GlTexture.maxTextureSize / 2.0),
                    1.0
                )
            )
        ).toInt() + 1
        texture.o(RangeUtils.atMost(8, filledLevels))
        texture.u(sourceWidth)
        texture.t(sourceHeight)

        // The same catch-up test as in the other modes.
        val isLimited = maxLevel > texture.g()

        for (level in 0 until texture.g()) {
            val levelSizeDiv = (1 shl level)

            val isCatchUp = isLimited && level == texture.g() - 1

            val stepBlurClipped = if (isCatchUp) {
                (1 shl (maxLevel - level)) * stepBlur
            } else stepBlur

            val stepPixelOverlap = stepBlurClipped * 2

            val levelWidth = RangeUtils.atLeast(
                sourceWidth / levelSizeDiv + stepPixelOverlap,
                1
            )
            val levelHeight = RangeUtils.atLeast(
                sourceHeight / levelSizeDiv + stepPixelOverlap,
                1
            )

            val idx = level * 4
            texture.h()[0 + idx] = levelWidth
            texture.h()[1 + idx] = levelHeight
            texture.h()[2 + idx] = stepBlurClipped
            texture.h()[3 + idx] = stepPixelOverlap

            val levelTexture = texture.e()[level] as GlFrameBufferTexture

            when {
                texture.g() == 1 -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_LINEAR)
                isCatchUp -> levelTexture.setFilter(GLES20.GL_LINEAR_MIPMAP_NEAREST)
                else -> levelTexture.setFilter(GLES20.GL_LINEAR)
            }

            val renderLevel = texture.e()[level] as GlFrameBufferTexture

            renderLevel.changeSize(
                levelWidth,
                levelHeight
            )

            try {
                renderLevel.beginDraw(true, 0)

                // The step info is built as in the other modes, with the step scaled by
                // levelSizeDiv and normalised by the level size.
                val stepInfo = GlVirtualMipMapTexture.StepInfo.n.a()
                    .apply {
                        J(levelWidth)
                        K(levelHeight)
                        val scaledBlur = stepBlurClipped * levelSizeDiv
                        D(scaledBlur)
                        B(scaledBlur)
                        C(scaledBlur)
                        A(scaledBlur)
                        I(levelSizeDiv)
                        val normaliseFactorY = stepBlurClipped.toFloat() / levelHeight
                        H(normaliseFactorY)
                        val normaliseFactorX = stepBlurClipped.toFloat() / levelWidth
                        F(normaliseFactorX)
                        G(normaliseFactorX)
                        E(normaliseFactorY)
                    }

                with(program) {
                    z(
                        stepInfo.x(),
                        stepInfo.z(),
                        stepInfo.y(),
                        stepInfo.w()
                    )
                    C(0.5f, 0.5f)
                    // The gaussian program takes its input texture through D.
                    D(sourceVirtualMipMapTexture)
                    g()
                }
                stepInfo.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                renderLevel.endDraw()
            }
        }
        // The slots from g() up to 7 are filled from the last written level.
        for (level in texture.g() until 8) {
            val idx = level * 4
            val prevIdx = (texture.g() - 1) * 4
            texture.h()[0 + idx] = texture.h()[0 + prevIdx]
            texture.h()[1 + idx] = texture.h()[1 + prevIdx]
            texture.h()[2 + idx] = texture.h()[2 + prevIdx]
            texture.h()[3 + idx] = texture.h()[3 + prevIdx]
        }

        // In this final pass D is called before C. The input is preStepVirtualMipMapTexture, and z
        // is zeroed as in the other modes.
        try {
            frameBufferTexture.beginDraw(true, 0)

            program.z(0f, 0f, 0f, 0f)
            program.D(preStepVirtualMipMapTexture)
            program.C(-0.5f, 0.5f)

            program.g()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            frameBufferTexture.endDraw()
        }
    }

    companion object
}
