package ly.img.android.pesdk.backend.operator.videocomposition

import ly.img.android.AppContext
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.SourceResult
import ly.img.android.pesdk.backend.operator.rox.models.SourceResultI

/**
 * One step of the editor's render chain (load, filter, adjust, layers, save…). A [RoxOperator] links the
 * operations: each one asks its source operation for a texture ([requestSourceAnswer]) and answers with its own.
 * An answer is kept while the operation is not dirty and [canCache] is set.
 */
abstract class RoxOperation : GlObject() {
    lateinit var stateHandler: StateHandler
        private set

    /** The operation this one reads from; null for the first of the chain. */
    var sourceOperation: RoxOperation? = null
        internal set

    /** The operation that reads from this one. */
    var nextOperation: RoxOperation? = null
        internal set

    internal var operator: RoxOperator? = null

    /** Rendered by an export operator, without the editor's preview. */
    val isHeadlessRendered: Boolean
        get() = operator?.isExport == true

    /** Pixels per dp of the screen, for sizes given in dp. */
    val uiDensity: Float
        get() = AppContext.getAppResource().displayMetrics.density

    /** The answer may be kept and handed out again while nothing changed. */
    protected var canCache = false

    /** How many textures of the request's size the operation holds, to estimate the chain's memory. */
    abstract val estimatedMemoryConsumptionFactor: Float

    private var isSetup = false
    private var isDirty = true
    private var cachedResult: SourceResult? = null
    private var cachedRegion: android.graphics.RectF? = null
    private var cachedWidth = 0
    private var cachedHeight = 0

    /** Not set up yet (or released since): [setup] runs before the next render. */
    val needSetup: Boolean
        get() = !isSetup

    internal fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }

    /** Sets the operation up on the GL thread before its first run. */
    protected abstract fun setup()

    /** Renders [requested] and puts the texture and its completeness into [result]. */
    protected abstract fun doOperation(requested: OperationRequest, result: SourceResult)

    /** Answers a request, from the cache if it still holds. */
    fun render(requested: OperationRequest): SourceResultI {
        if (!isSetup) {
            setup()
            isSetup = true
        }
        val cached = cachedResult
        if (cached != null && !isDirty && canCache && cached.isComplete && cachedWidth == requested.width
            && cachedHeight == requested.height && cachedRegion == requested.region
        ) {
            return cached
        }
        val result = SourceResult()
        doOperation(requested, result)
        isDirty = false
        cachedResult = result
        cachedRegion = android.graphics.RectF(requested.region)
        cachedWidth = requested.width
        cachedHeight = requested.height
        return result
    }

    /** Asks the source operation; an operation without source gets an empty, complete answer. */
    protected open fun requestSourceAnswer(requestI: Request): SourceResultI {
        return sourceOperation?.render(requestI) ?: SourceResult()
    }

    protected open fun requestSourceAsTextureOrNull(requestI: Request): GlTexture? {
        return requestSourceAnswer(requestI).texture
    }

    /** The source operation's texture for the same request (a video frame ahead of the load step); null if it has none. */
    protected fun sourceTextureAsRequestedOrNull(requested: OperationRequest): GlTexture? {
        val request = Request.obtain(requested)
        return try {
            requestSourceAsTextureOrNull(request)
        } finally {
            request.recycle()
        }
    }

    protected fun requestSourceAsTexture(requestI: Request): GlTexture {
        return requestSourceAsTextureOrNull(requestI)
            ?: throw IllegalStateException("${sourceOperation ?: "No source"} gave no texture to $this")
    }

    /** Something this operation shows has changed: it and every operation after it render again. */
    protected open fun flagAsDirty() {
        isDirty = true
        nextOperation?.flagAsDirty()
        operator?.onOperationDirty()
    }

    /** The operator that ran this operation is released. */
    open fun onOperatorReleased() {
        isSetup = false
        cachedResult = null
    }

    override fun onRelease() {
        isSetup = false
        cachedResult = null
    }
}
