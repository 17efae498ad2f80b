/*
 * Shows an image from a bitmap, drawable, resource id or ImageSource, and decodes image sources on
 * a background thread. Each setter wraps its argument in a ContentInfo with a new id and passes it
 * to setContent. An image source that needs loading is stored as pendingContent, and SourceLoader
 * decodes it at the size from ContentInfo.getContentSize. setContentFromWorker applies the result
 * on the main thread only if its id still matches the pending one. While attached, the view
 * listens to ProviderState, and it restarts a pending load the first time it gets a non-zero size.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import ly.img.android.AppContext
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.ProviderState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.BitmapUtils
import ly.img.android.pesdk.utils.ThreadUtils

open class ImageSourceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr), ProviderState.Listener {

  /**
   * Product of the context, which the loader checks to decide whether a GIF keeps its drawable.
   */
  private val product: IMGLYProduct = IMGLYProduct.getProductOfContext(context)
  private val sourceLoader = SourceLoader("ImageSourceView-SourceLoader${System.identityHashCode(this)}${System.identityHashCode(null)}", this)
  /**
   * Set by the image-source branch of setContent and cleared by the other branches, on the main
   * thread; the worker reads it, so volatile makes the newest request visible to it.
   */
  @Volatile
  private var pendingContent: ContentInfo? = null
  @Volatile
  private var lastContent: ContentInfo? = null
  /**
   * Supplies ContentInfo ids: each instance built without an explicit id takes the next value.
   */
  private var counter = 0

  /**
   * When true, the previous image stays visible while a new source loads instead of being cleared
   * first.
   */
  var lazyUpdate = false

  /**
   * Null when the context holds no StateHandler, in which case attach and detach skip listener
   * registration.
   */
  val stateHandler: StateHandler? = try {
    StateHandler.findInContext(context)
  } catch (e: StateHandler.StateHandlerNotFoundException) {
    null
  }

  /**
   * Branches are checked in order: bitmap, non-zero resource, drawable, image source. Worker
   * results carry a bitmap or drawable plus their source, so they land in the first or third
   * branch and clear pendingContent.
   */
  private fun setContent(content: ContentInfo) {
    when {
      content.bitmap != null -> {
        pendingContent = null
        super.setImageBitmap(content.bitmap)
      }
      content.resourceId != 0 -> {
        pendingContent = null
        super.setImageResource(content.resourceId)
      }
      content.drawable != null -> {
        pendingContent = null
        super.setImageDrawable(content.drawable)
      }
      content.imageSource != null -> {
        // A source equal to the last one is ignored, so setting the same source again does not
        // restart a load.
        if (content.imageSource != lastContent?.imageSource) {
          if (content.needsLoading) {
            this.pendingContent = content
            if (!lazyUpdate)
              super.setImageDrawable(null)
            sourceLoader.requestRun()
          } else {
            this.pendingContent = null
            super.setImageResource(content.imageSource!!.resourceId)
          }
        }
      }
      else -> {
        pendingContent = null
        super.setImageDrawable(null)
      }
    }
    // Also recorded for worker results, which keep their imageSource, so a later call with that
    // source is skipped.
    lastContent = content
  }

  /**
   * If source A (id 3) is pending and B (id 4) is set before A finishes, A's result has id 3 and
   * is dropped, and the loader is asked to run again for B.
   */
  private fun setContentFromWorker(result: ContentInfo) = ThreadUtils.runOnMainThread {
    if (pendingContent?.id == result.id)
      setContent(result)
    else if (pendingContent != null)
      sourceLoader.requestRun()
  }

  //region: Lifecycle
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    val handler = stateHandler
    if (handler != null) {
      handler.getStateModel(ProviderState::class.java)?.addListener(this)
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    val handler = stateHandler
    if (handler != null) {
      handler.getStateModel(ProviderState::class.java)?.removeListener(this)
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // A load that ran at zero size returns its info unchanged. setContent then sees the same
    // source and does nothing, so pendingContent waits here for the first real size.
    if (oldw <= 0 && oldh <= 0 && w > 0 && h > 0 && pendingContent != null)
      sourceLoader.requestRun()
  }
  //endregion

  override fun setImageBitmap(bitmap: Bitmap?) {
    setContent(ContentInfo(bitmap = bitmap))
  }

  override fun setImageDrawable(drawable: Drawable?) {
    setContent(ContentInfo(drawable = drawable))
  }

  override fun setImageResource(resId: Int) {
    setContent(ContentInfo(resourceId = resId))
  }

  fun setImageSource(source: ImageSource?) {
    source?.setContext(context)
    setContent(ContentInfo(imageSource = source))
  }

  class SourceLoader(name: String, private val view: ImageSourceView) : ThreadUtils.NamedThread(name) {

    override fun run() {
      // Reads the volatile pendingContent; stops if nothing is pending.
      var info = view.pendingContent ?: return
      val source = info.imageSource ?: return
      // A zero size skips decoding, and the unchanged info goes back to the main thread.
      val size = info.getContentSize()
      if (!size.isZero) {
        // The source's own drawable is kept for GIFs only when the global flag is on and the
        // product is not PESDK.
        val handleGif = gifAnimationEnabled && view.product != IMGLYProduct.PESDK && (source.imageFormat == ImageFileFormat.GIF)
        val stateful = source.isStateful()

        info = when {
          handleGif -> view.ContentInfo(drawable = source.drawable, imageSource = source, id = info.id)
          // Stateful sources get a state-list drawable built at the target size. Others are
          // decoded to a bitmap at that size for the view's current drawable state.
          stateful -> view.ContentInfo(drawable = source.createStateListDrawable(size), imageSource = source, id = info.id)
          else -> view.ContentInfo(bitmap = source.getBitmap(size.width, size.height, true, view.drawableState), imageSource = source, id = info.id)
        }
      }
      view.setContentFromWorker(info)
    }
  }

  /**
   * The id defaults to counter++ on the view. Worker copies pass the original id so
   * setContentFromWorker can match them.
   */
  private inner class ContentInfo(val id: Int = counter++,
                                  val resourceId: Int = 0,
                                  val bitmap: Bitmap? = null,
                                  val drawable: Drawable? = null,
                                  val imageSource: ImageSource? = null) {

    /**
     * Read once at construction: with any scale type but CENTER, the content size is the view
     * size.
     */
    private val withScale = this@ImageSourceView.scaleType != ImageView.ScaleType.CENTER
    /**
     * True for sources that lack a resource id or are not static images.
     */
    val needsLoading = imageSource != null && (!imageSource.hasResourceId() || !imageSource.isStaticImage())
    private var viewSize = ImageSize(0, 0)
    private var contentSize = ImageSize(0, 0)

    /**
     * Caches the view size once both sides are positive. Otherwise it hands the read to the main
     * thread, and viewSize stays zero while the view has no size.
     */
    private val resolveViewSize: ImageSize
      get() {
        if (viewSize.isZero) {
          val viewWidth = this@ImageSourceView.width
          val viewHeight = this@ImageSourceView.height
          if (viewWidth > 0 && viewHeight > 0) {
            viewSize = ImageSize(viewWidth, viewHeight)
          } else {
            // Run this on UI thread
            ThreadUtils.runOnMainThread {
              viewSize = ImageSize(this@ImageSourceView.width, this@ImageSourceView.height)
            }
          }
        }
        return viewSize
      }

    /**
     * Cached once non-zero. For example, a 200×100 bitmap gives 200×100 under CENTER but the view
     * size under FIT_CENTER. Drawables without an intrinsic side take that side from the view, and
     * empty content falls back to 1×1.
     */
    fun getContentSize(): ImageSize {
      if (contentSize.isZero) {
        contentSize = when {
          withScale -> resolveViewSize
          bitmap != null -> ImageSize(bitmap.width, bitmap.height)
          drawable != null -> ImageSize(
                  if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else resolveViewSize.width,
                  if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else resolveViewSize.height)
          else -> {
            if (resourceId != 0) {
              val size = BitmapUtils.getResourceSize(AppContext.getAppResources(), resourceId)
              ImageSize(size[0], size[1])
            } else imageSource?.size ?: ImageSize(1, 1)
          }
        }
      }
      return contentSize
    }


  }

  companion object {
    /**
     * One switch shared by all instances.
     */
    @JvmField
    var gifAnimationEnabled = true
  }
}
