/*
 * Holds the crop and rotation state of an image editor: a crop rectangle stored as fractions of
 * the source size, a right-angle orientation plus a fine rotation offset, a horizontal flip, and
 * the chosen crop aspect with its mask options. Readers get the crop in source pixels through
 * obtainCropRect or getCachedCropRect. These convert the relative rect to absolute, clamp it to
 * the locked aspect and the rotated image, and cache the result until a setter clears
 * cropCacheValid. Writers go through setCropRect, the rotation and orientation setters,
 * applyAspect or applyTransformation; each one invalidates the cache and emits one of the
 * companion event names via notifyChanged. updateFromLoadState has to run once the source size is
 * known, because it fills the image rect, picks an aspect and sets the minimum crop size.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.Feature
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Open, so subclasses can override most accessors; the parcel constructor and CREATOR let
 * instances travel through a Parcel.
 */
open class TransformSettings : AbsLayerSettings {

    /**
     * Smallest allowed crop side as a fraction of the source, set in updateFromLoadState; while it
     * is 0.0, setCropRect never enlarges a rect.
     */
    private var minCropRatio: Double = 0.0

    /**
     * Right-angle part of the rotation in degrees; the rotation setter and rotateLeft only store
     * multiples of 90 here.
     */
    protected var orientationRotationValue: Int by ValueDelegate<Int>(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    private var aspect: CropAspectAsset? by ValueDelegate<CropAspectAsset?>(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    /**
     * Locked width/height ratio, or -1.0 for no fixed value, in which case aspectRatio falls back
     * to the source's own ratio.
     */
    private var aspectRationValue: Double by ValueDelegate<Double>(-1.0, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf<String>(), null, null, null, null, null)
    private var horizontalFlippedValue: Boolean by ValueDelegate<Boolean>(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    private var hasFixedAspect: Boolean by ValueDelegate<Boolean>(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    /**
     * Fine rotation in degrees left over after snapping to the nearest right angle, so 100° is
     * stored as 90 plus 10.
     */
    private var orientationOffset: Float by ValueDelegate<Float>(0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    /**
     * Crop in fractions of the source size; the default of 0..1 on both axes covers the whole
     * image.
     */
    private var currentRelativeCropRect: RelativeRectFast by ValueDelegate<RelativeRectFast>(RelativeRectFast(0.0, 0.0, 1.0, 1.0, 1.0), RelativeRectFast::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Last clamped crop in source pixels; it is used only while cropCacheValid is true and the
     * rect is non-empty.
     */
    private val cachedCropRect = MultiRect.obtainPermanentAt(0f, 0f, 0f, 0f)
    private val cropCacheValid = AtomicBoolean(false)
    /**
     * Source bounds at the origin; stays empty until the imageRect getter or updateFromLoadState
     * fills it.
     */
    private val imageRectCache = Rect()
    /**
     * Scratch rect reused by every applyTransformation call.
     */
    private val screenRectCache = RectF()

    private var forcePortraitCrop: CropAspectAsset? by ValueDelegate<CropAspectAsset?>(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    private var forceLandscapeCrop: CropAspectAsset? by ValueDelegate<CropAspectAsset?>(null, CropAspectAsset::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Matrix reused by clampCropRect for both of its rotation passes.
     */
    private val transformation = TransformMatrix.permanent()

    /**
     * Fair locks: cropRectLock guards the image rect, rotationLock keeps orientation and offset
     * consistent as a pair, and cropCacheLock guards cachedCropRect.
     */
    private val cropRectLock = ReentrantReadWriteLock(true)
    private val rotationLock = ReentrantReadWriteLock(true)
    private val cropCacheLock = ReentrantReadWriteLock(true)

    /**
     * Crop mask options, overwritten from the chosen asset on every applyAspect.
     */
    private var isCropMaskEnabled: Boolean by ValueDelegate<Boolean>(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    private var shouldExportWithCropMask: Boolean by ValueDelegate<Boolean>(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    var cropMaskColor: Int by ValueDelegate<Int>(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
        private set
    private var cropMaskCornerRadius: Float by ValueDelegate<Float>(0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * Emits CROP_RECT once per instance, for both the default constructor and the parcel
     * constructor.
     */
    init {
        notifyChanged(CROP_RECT)
    }

    protected constructor(parcel: Parcel) : super(parcel)

    constructor() : super()

    override fun getTitle(): String = "imgly_tool_transform"
    override fun getShowStateId(): Int? = 48

    override fun isInteractive(): Boolean = true

    /**
     * The zoom is the shared companion defaultScale, not a per-instance value.
     */
    override fun getZoom(): Float = defaultScale

    /**
     * The tool counts as unlocked only when the TRANSFORM feature is present; reset relies on this
     * check.
     */
    final override fun isBaseUnlocked(): Boolean = hasFeature2(Feature.TRANSFORM)

    var rotation: Float
        get() {
            var baseRotation = 0f
            var offset = 0f
            rotationLock.read {
                baseRotation = orientationRotationValue.toFloat()
                offset = orientationOffset
            }
            // Adding 360 before the modulo wraps negative sums into range: an orientation of 90
            // with an offset of -100 gives (90-100+360)%360 = 350.
            return (baseRotation + offset + 360) % 360
        }
        set(rotation) {
            rotationLock.write {
                // Snaps to the nearest right angle. For 100, 100/90≈1.11 rounds to 1, which stores
                // 90 with an offset of 10. For -100, the index is -1, which stores -90 with an
                // offset of -10, read back as 260.
                val rotationIndex = (rotation % 360 / 90.0).roundToInt()
                orientationRotationValue = rotationIndex * 90
                orientationOffset = rotation - orientationRotationValue
                // The clamp depends on the rotated image, so any cached crop is stale.
                cropCacheValid.set(false)
            }

            notifyChanged(ROTATION)
        }

    /**
     * Only the fine part, without the right-angle orientation.
     */
    val rotationOffset: Float
        get() = orientationOffset

    open fun hasFixedAspectRatio(): Boolean = hasFixedAspect

    /**
     * Returns a newly obtained rect filled from the crop cache; the caller owns it.
     */
    open fun obtainCropRect(): MultiRect {
        return getCachedCropRect(MultiRect.obtain())
    }

    /** The whole image (source size) as an obtained rect; the caller must recycle it. */
    open fun obtainImageRect(): MultiRect = MultiRect.obtainFromRect(imageRect)

    /**
     * Fills the given rect with the clamped crop in source pixels. Under the read lock it serves
     * the cached copy. Otherwise, under the write lock, compareAndSet claims the recompute;
     * getCropRect writes into multiRect and the cache copies from it. Either way, multiRect holds
     * the result.
     */
    open fun getCachedCropRect(multiRect: MultiRect): MultiRect {
        cropCacheLock.read {
            if (cropCacheValid.get() && !cachedCropRect.isEmpty) {
                multiRect.copyFrom(cachedCropRect)
                return multiRect
            }
        }
        // Recompute only if no other thread refreshed the cache meanwhile.
        cropCacheLock.write {
            // An empty cache forces a recompute even when the flag already reads true.
            if (cropCacheValid.compareAndSet(false, true) || cachedCropRect.isEmpty) {
                cropRectLock.read {
                    cachedCropRect.copyFrom(getCropRect(multiRect, imageRect))
                    cropCacheValid.set(true)
                }
            } else {
                multiRect.copyFrom(cachedCropRect)
            }
        }
        return multiRect
    }

    /**
     * Converts the relative crop into pixels of imageRect. With forceLimitAndAspect false the raw,
     * unclamped rect comes back, which hasAspectMismatch depends on.
     */
    open fun getCropRect(multiRect: MultiRect, imageRect: Rect, forceLimitAndAspect: Boolean = true): MultiRect {
        currentRelativeCropRect.toAbsolute(multiRect, imageRect)

        if (forceLimitAndAspect) {
            clampCropRect(multiRect, imageRect)
        }

        return multiRect
    }

    private val imageRect: Rect
        get() {
            // A zero-sized source leaves the rect empty, so LoadState is queried again on each
            // access until a real size arrives.
            if (imageRectCache.isEmpty) {
                cropRectLock.write {
                    val size = getStateModel(LoadState::class.java).getSourceSize()
                    imageRectCache.set(0, 0, size.width, size.height)
                }
            }
            return imageRectCache
        }

    /**
     * Clamps the stored crop against imageRect and writes the clamped result back through
     * setCropRect, so later reads and the returned rect already respect aspect, rotation and
     * minimum size.
     */
    open fun getRelativeCropRect(imageRect: Rect): RelativeRectFast {
        val cropRect = MultiRect.obtain()
                .let { getCropRect(it, imageRect) }
        val relative = currentRelativeCropRect
        relative.setFromAbsolute(imageRect, cropRect)

        setCropRect(relative)
        cropRect.recycle()
        cropCacheValid.set(false)
        return relative
    }

    fun setCropRect(cropRect: RelativeRectFast) {
        // Enlarge the crop rect around its center if it is smaller than the minimum size.
        if (cropRect.width < minCropRatio || cropRect.height < minCropRatio) {
            // With minCropRatio 0.1 and a 0.05 × 0.025 rect, the ratio is 2. The halves become 0.1
            // and 0.05, so the rect grows to 0.2 × 0.1 around the same center, keeping its ratio
            // with the shorter side at the minimum.
            val ratio = cropRect.width / cropRect.height
            val halfWidth: Double
            val halfHeight: Double
            if (ratio > 1.0) {
                halfWidth = ratio * minCropRatio / 2.0
                halfHeight = minCropRatio / 2.0
            } else {
                halfHeight = minCropRatio / ratio / 2.0
                halfWidth = minCropRatio / 2.0
            }
            cropRect.setRect(cropRect.centerX - halfWidth, cropRect.centerY - halfHeight, cropRect.centerX + halfWidth, cropRect.centerY + halfHeight)
        }
        // Stored without aspect or rotation clamping; that clamping happens on read in
        // getCropRect.
        currentRelativeCropRect = cropRect
        cropCacheValid.set(false)
        notifyChanged(CROP_RECT_TRANSLATE)
    }

    open var orientationRotation: Int
        get() = orientationRotationValue
        set(orientationRotation) {
            // Only a switch between the 0/180 axis and the 90/270 axis swaps the crop's sides. For
            // example, a 400×200 crop centered at (500,300) becomes 200×400 with the same center.
            if (this.orientationRotationValue % 180 != orientationRotation % 180) {
                val cropRect = obtainCropRect()
                // Indexed assignment calls set(left, top, right, bottom).
                cropRect[cropRect.centerX() - cropRect.height() / 2f, cropRect.centerY() - cropRect.width() / 2f, cropRect.centerX() + cropRect.height() / 2f] = cropRect.centerY() + cropRect.width() / 2f

                // Free aspect: the swapped rect is stored and the ratio inverted, so 1.5 becomes
                // about 0.667, while the -1.0 sentinel inverts to itself.
                if (!hasFixedAspect) {
                    updateCropRect(cropRect)
                    aspectRationValue = 1.0 / aspectRationValue

                    orientationRotationValue = orientationRotation
                    cropCacheValid.set(false)

                    notifyChanged(ROTATION)
                    notifyChanged(ORIENTATION)

                    notifyChanged(CROP_RECT_TRANSLATE)

                } else {
                    // Fixed aspect: searches the configured assets for one within 0.01 of the
                    // inverse ratio. Each match is assigned in turn, so the last one in the config
                    // map wins. Without a match, the orientation still changes, but the crop and
                    // aspect keep their old values.
                    val ratio = 1.0 / aspectRationValue

                    var setNew = false
                    getStateModel(AssetConfig::class.java).getConfigMap(CropAspectAsset::class.java).forEach { asset ->
                        if (abs(asset.aspectRatio.toDouble() - ratio) < 0.01) {
                            aspect = asset
                            aspectRationValue = asset.aspectRatio.toDouble()

                            setNew = true
                        }
                    }

                    orientationRotationValue = orientationRotation
                    cropCacheValid.set(false)

                    notifyChanged(ROTATION)
                    notifyChanged(ORIENTATION)
                    if (setNew) {
                        updateCropRect(cropRect)
                        cropCacheValid.set(false)
                        notifyChanged(CROP_RECT_TRANSLATE)
                        notifyChanged(ASPECT)
                    }

                }
                // The obtained rect is recycled on both the free and the fixed branch.
                cropRect.recycle()
            } else {
                // Same-axis change, for example 0 to 180, leaves the crop untouched.
                orientationRotationValue = orientationRotation
                cropCacheValid.set(false)
                notifyChanged(ROTATION)
                notifyChanged(ORIENTATION)
            }

        }

    open fun notifyCropRectChanged() {
        notifyChanged(CROP_RECT)
    }

    /**
     * Synchronized on this instance. A free-crop asset unlocks the ratio but leaves
     * aspectRationValue as it was, and a fixed asset without a ratio stores the -1.0 sentinel.
     * Mask color, radius and flags always follow the asset, and the method returns this for
     * chaining.
     */
    @Synchronized
    open fun applyAspect(aspect: CropAspectAsset): TransformSettings {
        this.aspect = aspect
        if (aspect.isFreeCrop) {
            hasFixedAspect = false
        } else {
            hasFixedAspect = true
            aspect.aspectRatio.let { aspectRatio ->
                if (aspectRatio != null) {
                    aspectRationValue = aspectRatio.toDouble()
                } else {
                    aspectRationValue = -1.0
                }
            }
        }
        cropCacheValid.set(false)
        cropMaskColor = aspect.cropMaskColor
        cropMaskCornerRadius = aspect.cropMaskCornerRadius
        shouldExportWithCropMask = aspect.shouldExportWithCropMask
        isCropMaskEnabled = aspect.isCropMaskEnabled

        notifyChanged(ASPECT)
        return this
    }

    /**
     * First forces the locked ratio by shrinking one side. With ratio 1.5, a 300×300 crop keeps
     * its width and gets a height of 200; with ratio 0.5 it keeps its height and gets a width of
     * 150. Then the size is capped to the limits fitted to the rotated image, and finally the
     * center is moved.
     */
    private fun clampCropRect(cropRect: MultiRect, imageRect: Rect) {
        var adjusted = false
        var width = cropRect.width().toDouble()
        var height = cropRect.height().toDouble()

        var aspectRatio = width / height
        val asset = resolveAspect()
        if (!asset.isFreeCrop) {
            val lockedRatio = asset.aspectRatio.toDouble()
            if (aspectRatio != lockedRatio) {
                if (lockedRatio >= aspectRatio) {
                    height = width / lockedRatio
                    adjusted = true
                } else if (lockedRatio < aspectRatio) {
                    width = height * lockedRatio
                    adjusted = true
                }
                aspectRatio = lockedRatio
            }
        }

        // rotatedCopy is reshaped by fitInside against imageRect under the current rotation; its
        // width and height become the limits applied below.
        val rotatedCopy = MultiRect.obtainCopy(cropRect)
        transformation.setRotate(rotation, cropRect.centerX(), cropRect.centerY())
        transformation.fitInside(rotatedCopy, imageRect, true)
        val rotatedAspectRatio = rotatedCopy.width().toDouble() / rotatedCopy.height().toDouble()

        when {
            // Whichever side exceeds its fitted limit is capped, and the other side is recomputed
            // from the ratio, so the ratio survives the shrink.
            aspectRatio >= rotatedAspectRatio && width > rotatedCopy.width() -> {
                width = rotatedCopy.width().toDouble()
                height = width / aspectRatio
                adjusted = true
            }
            aspectRatio <= rotatedAspectRatio && height > rotatedCopy.height() -> {
                height = rotatedCopy.height().toDouble()
                width = height * aspectRatio
                adjusted = true
            }
        }
        val targetWidth = width
        val targetHeight = height

        // Resizes around the old center; nothing is written when neither the aspect nor the limit
        // applied.
        if (adjusted) {
            cropRect[(cropRect.centerX() - targetWidth / 2.0).toFloat(), (cropRect.centerY() - targetHeight / 2.0).toFloat(), (cropRect.centerX() + targetWidth / 2.0).toFloat()] = (cropRect.centerY() + targetHeight / 2.0).toFloat()
        }

        // Maps the final crop through the rotation, constrains it with imageRect via
        // setBoundsFromRect and adopts its center; this step changes only the position, never the
        // size.
        rotatedCopy.copyFrom(cropRect)
        transformation.setRotate(rotation, rotatedCopy.centerX(), rotatedCopy.centerY())
        transformation.mapRect(rotatedCopy)
        rotatedCopy.setBoundsFromRect(imageRect)

        cropRect.setCenter(rotatedCopy.centerX(), rotatedCopy.centerY())

        rotatedCopy.recycle()
    }

    override fun hasChanges(): Boolean {
        val currentAspect = aspect
        // True when the crop, the fine offset, a fixed aspect, the orientation or the flip differs
        // from its default; an offset of 0.0005° counts as unchanged.
        return !(currentRelativeCropRect.equalsRect(0.0, 0.0, 1.0, 1.0)
                && !(abs(orientationOffset) > 0.001f)
                && (currentAspect == null || currentAspect.isFreeCrop)
                && orientationRotationValue == 0
                && !horizontalFlippedValue)
    }

    /**
     * Setting rotation to 0 already zeroes orientationRotationValue. The later orientationRotation
     * = 0 therefore sees the same axis and only notifies, without swapping the crop's sides.
     */
    open fun resetRotation() {
        rotation = 0f
        horizontalFlip = false
        orientationRotation = 0
    }

    /**
     * Restores the full-image crop and clears the aspect, so resolveAspect picks one again when it
     * is next needed.
     */
    open fun resetAspect() {
        aspect = null
        aspectRationValue = -1.0
        hasFixedAspect = false
        currentRelativeCropRect = RelativeRectFast(0.0, 0.0, 1.0, 1.0, 1.0)
        cropCacheValid.set(false)

        notifyChanged(ASPECT)
        notifyChanged(CROP_RECT)
    }


    /**
     * The mask flags are cleared here; the mask color and corner radius keep their last values.
     */
    open fun resetSettings() {
        isCropMaskEnabled = false
        shouldExportWithCropMask = false
        resetRotation()
        resetAspect()
    }

    /**
     * When no aspect is set, one is picked. It is FREE_CROP for a zero-sized source. If
     * forcePortraitCrop is unset, the first free-crop asset wins, or otherwise the asset closest
     * to the crop ratio. Crop sides of 1px or less fall back to the source size. Otherwise a
     * landscape source maps to forceLandscapeCrop and any other to forcePortraitCrop. A null
     * result throws.
     */
    fun resolveAspect(): CropAspectAsset {
        return aspect ?: run {
            val assetConfig: AssetConfig = getStateModel(AssetConfig::class.java)
            val loadState: LoadState = getStateModel(LoadState::class.java)

            val rect = currentRelativeCropRect.toAbsolute(MultiRect.obtain(), imageRect)
            val sourceWidth = when {
                rect.width > 1 -> rect.width
                else -> loadState.getSourceSize().width.toFloat()
            }
            val sourceHeight = when {
                rect.height > 1 -> rect.height
                else -> loadState.getSourceSize().height.toFloat()
            }
            rect.recycle()

            if (sourceHeight == 0f || sourceWidth == 0f) {
                CropAspectAsset.FREE_CROP
            } else {
                when {
                    forcePortraitCrop == null -> {
                        val sourceRatio = sourceWidth / sourceHeight
                        var bestFormat: CropAspectAsset? = null
                        var min = Float.MAX_VALUE

                        // A free-crop entry ends the search at once, even after a closer fixed
                        // ratio was seen. For a source ratio of 1.5 and entries 1.0, 1.5 and free
                        // crop, the result is free crop.
                        for (format in assetConfig.getConfigMap(CropAspectAsset::class.java)) {
                            val diff = abs(format.aspectRatio.toFloat() - sourceRatio)
                            if (format.isFreeCrop) {
                                bestFormat = format
                                break
                            }
                            if (min > diff) {
                                bestFormat = format
                                min = diff
                            }
                        }
                        bestFormat
                    }
                    // With forced assets set, an exactly square crop counts as portrait, since 1.0
                    // is not greater than 1.
                    sourceWidth / sourceHeight > 1f -> forceLandscapeCrop
                    else -> forcePortraitCrop
                } ?: throw IllegalArgumentException("No CropAspectAsset found, please define one.")
            }
        }
    }

    /**
     * Compares the unclamped stored crop with the asset ratio. A 1.5 asset and a 1.4 rect differ
     * by 0.1, which is over 0.01, so it reports a mismatch; free crop never does.
     */
    open fun hasAspectMismatch(): Boolean {
        val crop = aspect ?: resolveAspect()
        val rect = getCropRect(MultiRect.obtain(), imageRect, false)
        val rectRatio = rect.width() / rect.height()
        rect.recycle()
        val diff = abs(crop.aspectRatio.toFloat() - rectRatio)
        return !crop.isFreeCrop && diff > 0.01
    }

    open val aspectRatio: Double
        get() = when {
            // The -1.0 sentinel resolves to the source's own ratio.
            aspectRationValue != -1.0 -> aspectRationValue
            else -> getStateModel(LoadState::class.java).getSourceSize().aspectRatio
        }

    /**
     * Rotation plus an optional mirror, both about the crop center; the matrix is returned as
     * obtained and not recycled here.
     */
    open val cropTransformation: TransformMatrix
        get() {
            val cropRect = obtainCropRect()
            val cx = cropRect.centerX()
            val cy = cropRect.centerY()
            cropRect.recycle()

            val matrix = TransformMatrix.obtain()
            matrix.setRotate(rotation, cx, cy)

            if (horizontalFlip) {
                matrix.postScale(-1f, 1f, cx, cy)
            }
            return matrix
        }

    /**
     * Converts a pixel rect to relative using imageRect under the read lock, then routes it
     * through setCropRect so the minimum size and the notification apply.
     */
    open fun updateCropRect(cropRect: MultiRect) {
        val relativeCropRect = currentRelativeCropRect
        cropRectLock.read {
            relativeCropRect.setFromAbsolute(imageRect, cropRect)
        }
        setCropRect(relativeCropRect)
    }

    /**
     * Order matters here: imageRect must hold the new size before resolveAspect converts the crop
     * to pixels.
     */
    open fun updateFromLoadState(loadState: LoadState) {
        val sourceSize = loadState.getSourceSize()
        cropRectLock.write {
            // Indexed assignment calls set(0, 0, width, height) on the cached source bounds.
            imageRect[0, 0, sourceSize.width] = sourceSize.height
            cropCacheValid.set(false)
        }

        applyAspect(resolveAspect())

        // Keeps the crop at least 64 source pixels on the shorter side: 1000×640 gives 0.1, while
        // a 32px side gives 2.0, capped to 1.0, as is a zero side giving Infinity.
        minCropRatio = min(64.0 / min(sourceSize.width, sourceSize.height), 1.0)

        commitState()
    }

    /**
     * Writes the clamped crop, mapped through the given matrix, into the caller's rect under the
     * read lock.
     */
    open fun getTransformedCropRect(cropRect: MultiRect, transformation: TransformMatrix): MultiRect {
        cropRectLock.read {
            return transformCropRect(cropRect, transformation, imageRect)
        }
    }

    /**
     * Same as getTransformedCropRect, but into a newly obtained rect.
     */
    open fun obtainTransformedCropRect(transformation: TransformMatrix): MultiRect {
        cropRectLock.read {
            return transformCropRect(MultiRect.obtain(), transformation, imageRect)
        }
    }

    open fun transformCropRect(cropRect: MultiRect, transformation: TransformMatrix, imageRect: Rect): MultiRect {
        getCropRect(cropRect, imageRect)
        transformation.transformRect(cropRect, false)
        return cropRect
    }

    var horizontalFlip: Boolean
        set(horizontalFlipped) {
            horizontalFlippedValue = horizontalFlipped
            cropCacheValid.set(false)
            notifyChanged(HORIZONTAL_FLIP)
        }
        get() {
            return horizontalFlippedValue
        }

    open fun toggleHorizontalFlip() {
        horizontalFlip = !horizontalFlip
    }

    /**
     * When the feature is locked, only the base reset runs and the transform state stays as it is.
     */
    override fun reset() {
        super.reset()
        if (isBaseUnlocked()) {
            resetSettings()
        }
    }

    override fun restoreState(saveState: Settings.SaveState) {
        super.restoreState(saveState)
        // Restored values may change the crop, so the cached rect is invalidated.
        cropCacheValid.set(false)
    }

    override fun bindStateHandler(stateHandler: StateHandler) {
        super.bindStateHandler(stateHandler)
    }

    /**
     * Takes a crop drawn on screen and maps it back into source pixels with the inverse of the
     * view transformation. It then stores the result as the new relative crop via setCropRect.
     */
    open fun applyTransformation(transformation: TransformMatrix, screenRect: MultiRect) {
        screenRectCache.set(screenRect)
        val relativeToMatrixInverted = transformation.obtainInverted()
        relativeToMatrixInverted.transformRect(screenRectCache, false)
        relativeToMatrixInverted.recycle()


        cropRectLock.read {
            currentRelativeCropRect.setFromAbsolute(imageRect, screenRectCache)
        }

        setCropRect(currentRelativeCropRect)
    }

    /**
     * Unflipped, each call steps back 90° (0→270→180→90→0). Flipped, it steps forward
     * 0→90→180→270, and 270 has no case, so it falls to the initial 0.
     */
    open fun rotateLeft() {
        var newRotation = 0
        val rotation = orientationRotation
        val flipped = horizontalFlip

        if (flipped) {
            when (rotation) {
                0 -> newRotation = 90
                90 -> newRotation = 180
                180 -> newRotation = 270
            }
        } else {
            when (rotation) {
                0 -> newRotation = 270
                90 -> newRotation = 0
                180 -> newRotation = 90
                270 -> newRotation = 180
            }
        }

        orientationRotation = newRotation
    }

    /**
     * Replaces only the fine offset and leaves the right-angle part untouched, unlike the rotation
     * setter, which snaps again.
     */
    fun updateOrientationOffset(orientationOffset: Float) {
        rotationLock.write {
            this.orientationOffset = orientationOffset
            cropCacheValid.set(false)
        }

        notifyChanged(ROTATION)
        notifyChanged(ORIENTATION_OFFSET)
    }

    override fun createLayer(): TransformUILayer {
        return TransformUILayer(stateHandler)
    }


    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransformSettings> = object : Parcelable.Creator<TransformSettings> {
            override fun createFromParcel(source: Parcel): TransformSettings {
                return TransformSettings(source)
            }

            override fun newArray(size: Int): Array<TransformSettings?> {
                return arrayOfNulls(size)
            }
        }
        @JvmField
        var defaultScale = 1.25f
        /**
         * Event names passed to notifyChanged by the setters above.
         */
        protected const val CROP_RECT = "TransformSettings.CROP_RECT"
        protected const val HORIZONTAL_FLIP = "TransformSettings.HORIZONTAL_FLIP"
        protected const val ASPECT = "TransformSettings.ASPECT"
        protected const val ORIENTATION = "TransformSettings.ORIENTATION"
        protected const val ROTATION = "TransformSettings.ROTATION"
        protected const val ORIENTATION_OFFSET = "TransformSettings.ORIENTATION_OFFSET"
        protected const val CROP_RECT_TRANSLATE = "TransformSettings.CROP_RECT_TRANSLATE"
    }
}
