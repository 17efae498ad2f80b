package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool
import ly.img.android.pesdk.backend.model.chunk.Resettable
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix

/**
 * Class to store the position, rotation and size off an object.
 *
 * It provides function to make transformations on the values are made if necessary.
 */
@Suppress("KDocUnresolvedReference", "unused")
open class TransformedVector(private val atomic: Boolean = false) : Recyclable, Resettable {
    private var next: Recyclable? = null
    override fun setNext(next: Recyclable?) { this.next = next }
    override fun getNext(): Recyclable? = next
    /**
     * The lock is taken only when atomic is true. It must be reentrant, because the combined
     * setters hold it while calling the single-field setters, and those lock again.
     */
    private val lock = ReentrantLock()

    /**
     * Filed for store the width of the relative source size
     */
    private var sourceContextWidth = 1.0

    /**
     * Filed for store the height of the relative source size
     */
    private var sourceContextHeight = 1.0

    /**
     * Field to save the current transformation matrix
     */
    private val transformation = TransformMatrix.permanent()

    /**
     * Field to save the current inverted transformation matrix
     */
    private val inverseTransformation = TransformMatrix.permanent()

    /**
     * Holds a cached float value that is recomputed by [computeValue] when dirty
     */
    protected abstract inner class CachedFloat(
        var value: Float,
        val onSet: () -> Unit
    ) {
        // True means the stored value is stale and must be derived from the partner before use.
        var dirty: Boolean = true
        abstract fun computeValue(value: Float): Float
    }

    /**
     * Field to hold and convert the cached position values [sourcePositionRaw]/[destinationPositionRaw]
     */
    protected inner class CachedValue<T>(
        var value: T,
        val updateFromRaw: (value: T) -> T,
        val onSet: () -> Unit
    ) {
        /**
         * Same meaning as in CachedFloat: true means the value is derived from the partner on the
         * next read.
         */
        var dirty: Boolean = true
    }

    /**
     * Field to hold and convert the cached rotation values [sourceRotationRaw]/[destinationRotationRaw]
     */
    private val sourceRotationRaw: CachedFloat = object : CachedFloat(0f, {
        destinationRotationRaw.dirty = true
    }) {
        // The argument is ignored. The result comes only from the partner's stored value, mapped
        // through the inverse matrix for source fields and through the matrix for destination
        // fields.
        override fun computeValue(value: Float) = inverseTransformation.mapRotation(destinationRotationRaw.value)
    }

    /**
     * Field to hold and convert the cached rotation values [destinationRotationRaw]/[sourceRotationRaw]
     */
    private val destinationRotationRaw: CachedFloat = object : CachedFloat(0f, {
        sourceRotationRaw.dirty = true
    }) {
        override fun computeValue(value: Float) = transformation.mapRotation(sourceRotationRaw.value)
    }

    /**
     * Field to hold and convert the cached width values [sourceWidthRaw]/[destinationWidthRaw]
     */
    private val sourceWidthRaw: CachedFloat = object : CachedFloat(0f, {
        destinationWidthRaw.dirty = true
    }) {
        // Width and height are each mapped separately through mapRadius. The source side uses the
        // inverse matrix.
        override fun computeValue(value: Float) = inverseTransformation.mapRadius(destinationWidthRaw.value)
    }

    /**
     * Field to hold and convert the cached width values [destinationWidthRaw]/[sourceWidthRaw]
     */
    private val destinationWidthRaw: CachedFloat = object : CachedFloat(0f, {
        sourceWidthRaw.dirty = true
    }) {
        override fun computeValue(value: Float) = transformation.mapRadius(sourceWidthRaw.value)
    }

    /**
     * Field to hold and convert the cached height values [sourceHeightRaw]/[destinationHeightRaw]
     */
    private val sourceHeightRaw: CachedFloat = object : CachedFloat(0f, {
        destinationHeightRaw.dirty = true
    }) {
        override fun computeValue(value: Float) = inverseTransformation.mapRadius(destinationHeightRaw.value)
    }

    /**
     * Field to hold and convert the cached height values [destinationHeightRaw]/[sourceHeightRaw]
     */
    private val destinationHeightRaw: CachedFloat = object : CachedFloat(0f, {
        sourceHeightRaw.dirty = true
    }) {
        override fun computeValue(value: Float) = transformation.mapRadius(sourceHeightRaw.value)
    }

    /**
     * Field to hold and convert the cached position values [sourcePositionRaw]/[destinationPositionRaw]
     */
    private val sourcePositionRaw: CachedValue<FloatArray> = CachedValue(floatArrayOf(0f, 0f), {
        // The result is written into this side's own array and that same array is returned. The
        // stored position array is therefore reused and never replaced.
        destinationPositionRaw.value.copyInto(it)
        inverseTransformation.mapPoints(it)
        it
    }, {
        destinationPositionRaw.dirty = true
    })

    /**
     * Field to hold and convert the cached position values [destinationPositionRaw]/[sourcePositionRaw]
     */
    private val destinationPositionRaw: CachedValue<FloatArray> = CachedValue(floatArrayOf(0f, 0f), {
        sourcePositionRaw.value.copyInto(it)
        transformation.mapPoints(it)
        it
    }, {
        sourcePositionRaw.dirty = true
    })

    /**
     * These names refer to the same objects as the Raw fields. They only narrow the declared type.
     */
    private val sourcePosition: CachedValue<FloatArray> = sourcePositionRaw
    private val destinationPosition: CachedValue<FloatArray> = destinationPositionRaw

    private val sourceRotation: CachedFloat = sourceRotationRaw
    private val destinationRotation: CachedFloat = destinationRotationRaw

    private val sourceWidth: CachedFloat = sourceWidthRaw
    private val destinationWidth: CachedFloat = destinationWidthRaw
    private val sourceHeight: CachedFloat = sourceHeightRaw
    private val destinationHeight: CachedFloat = destinationHeightRaw

    /**
     * Percent X source position.
     * If [sourceContextWidth] is set, it expects source position value related by [sourceContextWidth] => [0.0f-1.0f]
     */
    val relativeSourceX: Double get() = getSourcePosition()[0] / sourceContextWidth
    /**
     * Percent Y source position.
     * If [sourceContextHeight] is set, it expects source position value related by [sourceContextHeight] => [0.0f-1.0f]
     */
    val relativeSourceY: Double get() = getSourcePosition()[1] / sourceContextHeight

    /** The smallest on of [sourceContextWidth] and [sourceContextHeight]. */
    private val minSourceContextSize: Double get() = min(sourceContextWidth, sourceContextHeight)

    /**
     * Percent Radius, related by [minSourceContextSize]
     */
    val relativeSourceRadius: Double get() = sourceRadius / minSourceContextSize
    /**
     * Percent Width.
     * If [sourceContextHeight] and [sourceContextWidth] is set, it expects source position value related by [minSourceContextSize]
     */
    val relativeSourceWidth: Double get() = getSourceWidth() / minSourceContextSize
    /**
     * Percent Height.
     * If [sourceContextHeight] and [sourceContextWidth] is set, it expects source position value related by [minSourceContextSize]
     */
    val relativeSourceHeight: Double get() = getSourceHeight() / minSourceContextSize

    /** Return the source x position. Expected to be in the [sourceContextWidth] coords */
    val sourceX: Float get() = getSourcePosition()[0]
    /** Return the source y position. Expected to be in the [sourceContextHeight] coords */
    val sourceY: Float get() = getSourcePosition()[1]
    /** Return the source rotation. */
    fun getSourceRotation(): Float {
        // When atomic is false, nothing is locked, so the instance must be used from a single
        // thread.
        return if (atomic) {
            lock.withLock { sourceRotation.getValue() }
        } else {
            sourceRotation.getValue()
        }
    }
    /** Return the larger one of the source width and height. Expected to be in the [minSourceContextSize] coords */
    val sourceRadius: Float get() = if (!getSourceWidth().isFinite()) {
        getSourceHeight()
    } else if (!getSourceHeight().isFinite()) {
        getSourceWidth()
    } else {
        getSourceWidth().coerceAtLeast(getSourceHeight())
    }
    /** Return the source width. Expected to be in the [sourceContextWidth] coords */
    fun getSourceWidth(): Float {
        return if (atomic) {
            lock.withLock { sourceWidth.getValue() }
        } else {
            sourceWidth.getValue()
        }
    }
    /** Return the source height. Expected to be in the [sourceContextHeight] coords */
    fun getSourceHeight(): Float {
        return if (atomic) {
            lock.withLock { sourceHeight.getValue() }
        } else {
            sourceHeight.getValue()
        }
    }

    /** Return the destination x position. Expected to be in the image coords */
    val destinationX: Float get() = getDestinationPosition()[0]
    /** Return the destination y position. Expected to be in the image coords */
    val destinationY: Float get() = getDestinationPosition()[1]
    /** Return the destination rotation. */
    fun getDestinationRotation(): Float {
        return if (atomic) {
            lock.withLock { destinationRotation.getValue() }
        } else {
            destinationRotation.getValue()
        }
    }
    /** Return the larger one of the destination width and height. Expected to be in the image coords */
    val destinationRadius: Float
        get() = if (!getDestinationWidth().isFinite()) {
            getDestinationHeight()
        } else if (!getDestinationHeight().isFinite()) {
            getDestinationWidth()
        } else {
            getDestinationWidth().coerceAtLeast(getDestinationHeight())
        }

    /** Return the destination width. Expected to be in the image coords */
    fun getDestinationWidth(): Float {
        return if (atomic) {
            lock.withLock { destinationWidth.getValue() }
        } else {
            destinationWidth.getValue()
        }
    }

    /**
     * Each pair of source and destination values has one side that was set and one that is
     * derived. Setting a side calls onSet, which flags its partner dirty. Reading a dirty side
     * recomputes it from the partner.
     */
    private fun CachedFloat.getValue(): Float {
        if (dirty) {
            dirty = false
            // The flag is cleared before computing. computeValue reads the partner's stored value
            // directly, not through getValue, so the two sides never recurse into each other.
            value = computeValue(value)
        }
        return value
    }

    /** Return the destination height. Expected to be in the image coords */
    fun getDestinationHeight(): Float {
        return if (atomic) {
            lock.withLock { destinationHeight.getValue() }
        } else {
            destinationHeight.getValue()
        }
    }

    private val sourceBuffer: FloatArray = FloatArray(8)

    private val destinationBuffer: FloatArray = FloatArray(8)


    private fun getDestinationPosition(): FloatArray = if (atomic) {
        lock.withLock {
            if (destinationPosition.dirty) {
                destinationPosition.dirty = false
                destinationPosition.value = destinationPosition.updateFromRaw(destinationPosition.value)
            }
        }
        // The live internal array is returned. It changes on later sets and recomputes. Writing
        // into it changes the stored position without flagging the partner dirty.
        destinationPosition.value
    } else {
        if (destinationPosition.dirty) {
            destinationPosition.dirty = false
            destinationPosition.value = destinationPosition.updateFromRaw(destinationPosition.value)
        }
        destinationPosition.value
    }

    private fun getSourcePosition(): FloatArray = if (atomic) {
        lock.withLock {
            if (sourcePosition.dirty) {
                sourcePosition.dirty = false
                sourcePosition.value = sourcePosition.updateFromRaw(sourcePosition.value)
            }
        }
        sourcePosition.value
    } else {
        if (sourcePosition.dirty) {
            sourcePosition.dirty = false
            sourcePosition.value = sourcePosition.updateFromRaw(sourcePosition.value)
        }
        sourcePosition.value
    }

    /**
     * Set a new [transformation] to this vector.
     * And update the source width and height with the new [sourceContextWidth] and [sourceContextHeight].
     * Source context will be used to calculate the absolute [relativeSourceX]/[relativeSourceY] .
     *
     * Warning: Change the context will not correct the source pos.
     * The Expected value of [sourceRadius], [relativeSourceWidth] and [relativeSourceHeight] will be not the same
     * as before.
     */
    open fun updateTransformation(
        transformation: TransformMatrix? = null,
        sourceContextWidth: Double = 1.0,
        sourceContextHeight: Double = 1.0
    ) {
        if (atomic) {
            lock.withLock { setSourceContext(transformation, sourceContextWidth, sourceContextHeight) }
        } else {
            setSourceContext(transformation, sourceContextWidth, sourceContextHeight)
        }
    }

    /**
     * Set a new [transformation] to this vector.
     * And update the source width and height with the new [sourceContextWidth] and [sourceContextHeight].
     * Source context will be used to calculate the absolute [relativeSourceX]/[relativeSourceY] .
     *
     * Warning: Change the context will not correct the source pos.
     * The Expected value of [sourceRadius], [relativeSourceWidth] and [relativeSourceHeight] will be not the same
     * as before.
     */
    open fun updateTransformation(
        transformation: TransformMatrix?,
        sourceContextWidth: Float,
        sourceContextHeight: Float
    ) {
        // Converts to Double and delegates, so all overloads share one locked path.
        updateTransformation(
            transformation,
            sourceContextWidth.toDouble(),
            sourceContextHeight.toDouble()
        )
    }

    /**
     * Set a new [transformation] to this vector.
     * And update the source width and height with the new [sourceContextWidth] and [sourceContextHeight].
     * Source context will be used to calculate the absolute [relativeSourceX]/[relativeSourceY] .
     *
     * Warning: Change the context will not correct the source pos.
     * The Expected value of [sourceRadius], [relativeSourceWidth] and [relativeSourceHeight] will be not the same
     * as before.
     */
    open fun updateTransformation(
        transformation: TransformMatrix?,
        sourceContextWidth: Int,
        sourceContextHeight: Int
    ) {
        // Converts to Double and delegates, so all overloads share one locked path.
        updateTransformation(
            transformation,
            sourceContextWidth.toDouble(),
            sourceContextHeight.toDouble()
        )
    }

    @Suppress("DUPLICATED_CODE")
    private fun setSourceContext(transformation: TransformMatrix?, sourceContextWidth: Double, sourceContextHeight: Double) {
        // Only the relative getters and setters use the context. With the default of 1.0, relative
        // values equal absolute ones. A zero side gives infinite or NaN results there.
        this.sourceContextWidth = sourceContextWidth
        this.sourceContextHeight = sourceContextHeight

        if (transformation == null) {
            this.transformation.reset()
        } else {
            this.transformation.set(transformation)
        }
        // The inverse is rebuilt from the matrix just stored, so it must come after the set or
        // reset. Source values derived from now on use the new mapping.
        this.transformation.invert(inverseTransformation)

        // Mark the destination values dirty unless the source values are dirty themselves
        destinationWidthRaw.dirty = !sourceWidth.dirty
        destinationHeightRaw.dirty = !sourceHeight.dirty
        destinationPositionRaw.dirty = !sourcePosition.dirty
        destinationRotationRaw.dirty = !sourceRotation.dirty
    }

    /**
     * Set [x], [y], [radius] and [rotation] relative to the source context at once
     *
     * The radius sets the larger one of width and height and keeps their ratio.
     */
    @Suppress("DuplicatedCode")
    open fun setRelativeSource(
        x: Double,
        y: Double,
        radius: Double,
        rotation: Float
    ) {
        setRelativeSourceSize(
            x,
            y,
            radius,
            Double.NaN,
            rotation
        )
    }

    /**
     * Set [x], [y], [width], [height] and [rotation] relative to the source context at once
     *
     * Non-finite values are ignored.
     */
    @Suppress("DuplicatedCode")
    open fun setRelativeSourceSize(
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        rotation: Float
    ) {
        if (atomic) {
            lock.withLock {
                // Sizes scale by the smaller context side. For example, with a context of 1000 by
                // 500, a width of 0.1 becomes 50. If only one of width and height is finite, it
                // acts as radius. If neither is finite, the size is left unchanged.
                if (width.isFinite() && !height.isFinite()) {
                    setSourceRadius((width * minSourceContextSize).toFloat())
                } else if (!width.isFinite() && height.isFinite()) {
                    setSourceRadius((height * minSourceContextSize).toFloat())
                } else if (width.isFinite() && height.isFinite()) {
                    setSourceWidth((width * minSourceContextSize).toFloat())
                    setSourceHeight((height * minSourceContextSize).toFloat())
                }
                if (rotation.isFinite()) {
                    setSourceRotation(rotation)
                }
                // x scales by the context width and y by the context height. For example, with a
                // context of 1000 by 500, x 0.5 becomes 500. Each coordinate is applied only when
                // finite.
                if (x.isFinite()) {
                    sourcePositionRaw.value[0] = (x * sourceContextWidth).toFloat()
                    sourcePositionRaw.dirty = false
                    sourcePositionRaw.onSet()
                }
                if (y.isFinite()) {
                    sourcePositionRaw.value[1] = (y * sourceContextHeight).toFloat()
                    sourcePositionRaw.dirty = false
                    sourcePositionRaw.onSet()
                }
            }
        } else {
            if (width.isFinite() && !height.isFinite()) {
                setSourceRadius((width * minSourceContextSize).toFloat())
            } else if (!width.isFinite() && height.isFinite()) {
                setSourceRadius((height * minSourceContextSize).toFloat())
            } else if (width.isFinite() && height.isFinite()) {
                setSourceWidth((width * minSourceContextSize).toFloat())
                setSourceHeight((height * minSourceContextSize).toFloat())
            }
            if (rotation.isFinite()) {
                setSourceRotation(rotation)
            }
            if (x.isFinite()) {
                sourcePositionRaw.value[0] = (x * sourceContextWidth).toFloat()
                sourcePositionRaw.dirty = false
                sourcePositionRaw.onSet()
            }
            if (y.isFinite()) {
                sourcePositionRaw.value[1] = (y * sourceContextHeight).toFloat()
                sourcePositionRaw.dirty = false
                sourcePositionRaw.onSet()
            }
        }
    }

    /**
     * For example, with a context of 800 by 600, a value of 0.5 sets the radius to 300.
     */
    fun setRelativeRadius(value: Double) {
        setSourceRadius((value * minSourceContextSize).toFloat())
    }

    /**
     * Set [x], [y] and [rotation] in the source domain at once
     */
    open fun setSource(x: Float = sourceX, y: Float = sourceY, rotation: Float = getSourceRotation()) {
        // The defaults read the current values, so omitted arguments keep them. The NaN width and
        // height leave the size untouched.
        setSourceSize(x, y, Float.NaN, Float.NaN, rotation)
    }

    /**
     * Set [x], [y], [width], [height] and [rotation] in the source domain at once
     *
     * If only one of [width] and [height] is finite, it is used as radius.
     */
    open fun setSourceSize(x: Float, y: Float, width: Float, height: Float, rotation: Float) {
        if (atomic) {
            lock.withLock {
                if (width.isFinite() && !height.isFinite()) {
                    setSourceRadius(width)
                } else if (!width.isFinite() && height.isFinite()) {
                    setSourceRadius(height)
                } else if (width.isFinite() && height.isFinite()) {
                    setSourceWidth(width)
                    setSourceHeight(height)
                }
                // Unlike the relative variant, rotation and position are stored even when they are
                // not finite.
                setSourceRotation(rotation)

                sourcePositionRaw.value[0] = x
                sourcePositionRaw.value[1] = y
                sourcePositionRaw.dirty = false
                sourcePositionRaw.onSet()
            }
        } else {
            if (width.isFinite() && !height.isFinite()) {
                setSourceRadius(width)
            } else if (!width.isFinite() && height.isFinite()) {
                setSourceRadius(height)
            } else if (width.isFinite() && height.isFinite()) {
                setSourceWidth(width)
                setSourceHeight(height)
            }
            setSourceRotation(rotation)

            sourcePositionRaw.value[0] = x
            sourcePositionRaw.value[1] = y
            sourcePositionRaw.dirty = false
            sourcePositionRaw.onSet()
        }
    }

    /**
     * Set [x], [y], [radius] and [rotation] in the destination domain at once
     *
     * Non-finite values are ignored.
     */
    open fun setDestination(
        x: Float = Float.NaN,
        y: Float = Float.NaN,
        radius: Float = Float.NaN,
        rotation: Float = Float.NaN
    ) {
        setDestinationSize(
            x,
            y,
            radius,
            Float.NaN,
            rotation
        )
    }

    /**
     * Set [x], [y], [width], [height] and [rotation] in the destination domain at once
     *
     * If only one of [width] and [height] is finite, it is used as radius. Non-finite values are ignored.
     */
    @Suppress("DuplicatedCode")
    open fun setDestinationSize(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        rotation: Float
    ) {
        if (atomic) {
            lock.withLock {
                if (width.isFinite() && !height.isFinite()) {
                    setDestinationRadius(width)
                } else if (!width.isFinite() && height.isFinite()) {
                    setDestinationRadius(height)
                } else if (width.isFinite() && height.isFinite()) {
                    setDestinationWidth(width)
                    setDestinationHeight(height)
                }
                if (rotation.isFinite()) {
                    setDestinationRotation(rotation)
                }
                // The source position is flagged dirty only when at least one coordinate was
                // actually written.
                var hasChanged = false
                if (x.isFinite()) {
                    destinationPositionRaw.value[0] = x
                    hasChanged = true
                }
                if (y.isFinite()) {
                    destinationPositionRaw.value[1] = y
                    hasChanged = true
                }
                if (hasChanged) {
                    destinationPositionRaw.dirty = false
                    destinationPositionRaw.onSet()
                }
            }
        } else {


            if (width.isFinite() && !height.isFinite()) {
                setDestinationRadius(width)
            } else if (!width.isFinite() && height.isFinite()) {
                setDestinationRadius(height)
            } else if (width.isFinite() && height.isFinite()) {
                setDestinationWidth(width)
                setDestinationHeight(height)
            }

            if (rotation.isFinite()) {
                setDestinationRotation(rotation)
            }

            var hasChanged = false
            if (x.isFinite()) {
                destinationPositionRaw.value[0] = x
                hasChanged = true
            }

            if (y.isFinite()) {
                destinationPositionRaw.value[1] = y
                hasChanged = true
            }

            if (hasChanged) {
                destinationPositionRaw.dirty = false
                destinationPositionRaw.onSet()
            }
        }
    }

    fun setSourceRotation(rotation: Float) {
        if (atomic) {
            lock.withLock {
                sourceRotation.value = rotation
                sourceRotation.dirty = false
                sourceRotation.onSet()
            }
        } else {
            sourceRotation.value = rotation
            sourceRotation.dirty = false
            sourceRotation.onSet()
        }
    }

    /**
     * Set the larger one of source width and height to [value] and keep the ratio
     */
    fun setSourceRadius(value: Float) {
        // When the height is 0 or a side is NaN, the ratio is not finite and falls back to 1,
        // which treats the shape as square. For example, width 200 and height 100 give a ratio of
        // 2, so setSourceRadius(50) yields width 50 and height 25.
        var ratio = getSourceWidth() / getSourceHeight()
        if (!ratio.isFinite()) {
            ratio = 1f
        }

        // The larger side takes the value. A NaN side makes this comparison false, so the else
        // branch runs with the width scaled by the ratio.
        if (getSourceWidth() >= getSourceHeight()) {
            setSourceWidth(value)
            setSourceHeight(value / ratio)
        } else {
            setSourceWidth(value * ratio)
            setSourceHeight(value)
        }
    }

    fun setSourceWidth(width: Float) {
        if (atomic) {
            lock.withLock {
                sourceWidth.value = width
                sourceWidth.dirty = false
                sourceWidth.onSet()
            }
        } else {
            sourceWidth.value = width
            sourceWidth.dirty = false
            sourceWidth.onSet()
        }
    }

    fun setSourceHeight(height: Float) {
        if (atomic) {
            lock.withLock {
                sourceHeight.value = height
                sourceHeight.dirty = false
                sourceHeight.onSet()
            }
        } else {
            sourceHeight.value = height
            sourceHeight.dirty = false
            sourceHeight.onSet()
        }
    }

    fun setDestinationRotation(rotation: Float) {
        if (atomic) {
            lock.withLock {
                destinationRotation.value = rotation
                destinationRotation.dirty = false
                destinationRotation.onSet()
            }
        } else {
            destinationRotation.value = rotation
            destinationRotation.dirty = false
            destinationRotation.onSet()
        }
    }

    fun setDestinationWidth(width: Float) {
        if (atomic) {
            lock.withLock {
                destinationWidth.value = width
                destinationWidth.dirty = false
                destinationWidth.onSet()
            }
        } else {
            destinationWidth.value = width
            destinationWidth.dirty = false
            destinationWidth.onSet()
        }
    }

    fun setDestinationHeight(height: Float) {
        if (atomic) {
            lock.withLock {
                destinationHeight.value = height
                destinationHeight.dirty = false
                destinationHeight.onSet()
            }
        } else {
            destinationHeight.value = height
            destinationHeight.dirty = false
            destinationHeight.onSet()
        }
    }

    open fun translateDestination(offsetX: Float, offsetY: Float) {
        // Both coordinates are read before writing, which forces a recompute if the destination
        // was derived. Otherwise the offset would be added to a stale value.
        if (atomic) {
            lock.withLock {
                val keepX = destinationX
                val keepY = destinationY
                destinationPositionRaw.value[0] = keepX + offsetX
                destinationPositionRaw.value[1] = keepY + offsetY
                destinationPositionRaw.dirty = false
                destinationPositionRaw.onSet()
            }
        } else {
            val keepX = destinationX
            val keepY = destinationY
            destinationPositionRaw.value[0] = keepX + offsetX
            destinationPositionRaw.value[1] = keepY + offsetY
            destinationPositionRaw.dirty = false
            destinationPositionRaw.onSet()
        }
    }

    /**
     * Set the larger one of destination width and height to [value] and keep the ratio
     */
    fun setDestinationRadius(value: Float) {
        // The same ratio rule as setSourceRadius applies. For example, width 30 and height 60 give
        // a ratio of 0.5, so setDestinationRadius(120) yields width 60 and height 120.
        var ratio = getDestinationWidth() / getDestinationHeight()
        if (!ratio.isFinite()) {
            ratio = 1f
        }

        if (getDestinationWidth() >= getDestinationHeight()) {
            setDestinationWidth(value)
            setDestinationHeight(value / ratio)
        } else {
            setDestinationWidth(value * ratio)
            setDestinationHeight(value)
        }
    }

    /**
     * Set destination position the x pos to [x] and y pos to [y]
     */
    open fun setDestinationPosition(x: Float, y: Float) {
        if (atomic) {
            lock.withLock {
                destinationPositionRaw.value[0] = x
                destinationPositionRaw.value[1] = y
                destinationPositionRaw.dirty = false
                destinationPositionRaw.onSet()
            }
        } else {
            destinationPositionRaw.value[0] = x
            destinationPositionRaw.value[1] = y
            destinationPositionRaw.dirty = false
            destinationPositionRaw.onSet()
        }
    }

    /**
     * Hands this instance back to the shared pool, so it must not be used afterwards.
     */
    override fun recycle() {
        Companion.recycle(this)
    }

    /**
     * Passes the instance to the pool's finalize hook when the garbage collector reclaims it.
     */
    protected fun finalize() {
        Companion.discard(this)
    }

    override fun reset() {
        // Stored values are not cleared, only flagged dirty. The context returns to 1.0, so
        // relative values equal absolute ones again.
        inverseTransformation.reset()
        transformation.reset()
        sourceContextWidth = 1.0
        sourceContextHeight = 1.0

        sourceWidthRaw.dirty = true
        sourceHeightRaw.dirty = true
        sourcePositionRaw.dirty = true
        sourceRotationRaw.dirty = true

        destinationWidthRaw.dirty = true
        destinationHeightRaw.dirty = true
        destinationPositionRaw.dirty = true
        destinationRotationRaw.dirty = true
    }

    fun isAtomic() = atomic

  override fun toString(): String {
    return "TransformedVector(sourceContextWidth=$sourceContextWidth, sourceContextHeight=$sourceContextHeight, " +
        "transformation=$transformation, sourceRotationRaw=${getSourceRotation()}, destinationRotationRaw=${getDestinationRotation()}, " +
        "sourceRadiusRaw=$sourceRadius, destinationRadiusRaw=$destinationRadius, sourcePositionRaw=${getSourcePosition()}, " +
        "destinationPositionRaw=${getDestinationPosition()})"
  }

  /**
   * The pool holds up to 1000 instances. Its factory creates instances with atomic set to false.
   */
  companion object : RecyclerPool<TransformedVector>(1000, { TransformedVector() }) {
        @JvmStatic
        override fun obtain(): TransformedVector = super.obtain()

        /** A new instance outside the pool, for a field that keeps it. */
        @JvmStatic
        fun create(): TransformedVector = TransformedVector()
    }
}
