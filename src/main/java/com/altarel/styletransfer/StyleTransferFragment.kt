/*
 * Shows a downscaled preview of the editor's bitmap, runs a style-transfer model on it for the
 * style picked in a horizontal list, and hands a bitmap back to the editor on apply. onCreate
 * reads ast.json, localizes the style names and builds StyleTransferModel on a single-thread
 * dispatcher, then sets executorReady and calls updateStyle. onResume registers a global layout
 * listener; onGlobalLayout posts applyEditorBitmap, which calls setOriginalBitmap, which builds
 * the preview and calls updateStyle. updateStyle either records the choice for later or starts
 * applyStyle, and applyStyle re-runs updateStyle if the choice changed meanwhile. The flags,
 * bitmaps and currentStyle are read and written on the main thread.
 */
package com.altarel.styletransfer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.altarel.extensions.EditorViewFragmentBase
import com.altarel.styletransfer.data.AStyleTransferInfo
import com.altarel.styletransfer.data.StyleInfo
import com.altarel.styletransfer.ui.StylesDataAdapter
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.altarel.styletransfer.R
import com.altarel.styletransfer.R as SdkR
import photo.editor.plugin.PluginRegistry

class StyleTransferFragment : EditorViewFragmentBase(),
    ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String): StyleTransferFragment =
            StyleTransferFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set by onGlobalLayout and cleared in onPause; until it is true, setOriginalBitmap stores the
     * bitmap but builds no preview.
     */
    private var layoutReady = false
    private lateinit var mOriginalBitmap: Bitmap
    private lateinit var mImageView: ImageView
    private var scaledBitmap: Bitmap? = null
    private var styledBitmap: Bitmap? = null


    private lateinit var progressBar: ProgressBar

    private lateinit var filtersList: RecyclerView
    private lateinit var stylesDataAdapter: StylesDataAdapter
    private lateinit var styleTransferModelExecutor: StyleTransferModel
    private var executorReady = false
    /**
     * True from the start of applyStyle until its result reaches the main thread, so only one
     * stylize call is pending at a time.
     */
    private var styleInProgress = false
    private lateinit var astInfo: AStyleTransferInfo

    /**
     * One thread, so model creation and every stylize call run one after another in submission
     * order.
     */
    private val executorDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * The latest selection, which may be newer than the style shown; null means the unstyled
     * preview.
     */
    var currentStyle: StyleInfo? = null

    private fun onCancelClick(v: View) {
        editor.onEditResultCancel()
    }

    /**
     * Does nothing while the model is loading or a style is running. With a styled result, the
     * output is half the original size in each axis, e.g. a 4000x3000 original gives 2000x1500
     * drawn from the styled bitmap; with no styled result, the full original is returned.
     */
    private fun confirmEdit(v: View) {
        if (!executorReady || styleInProgress)
            return
        val newBitmap = styledBitmap?.let { styledBitmap ->
            scaledBitmap?.recycle()
            scaledBitmap = null
            fitStyledBitmap(
                mOriginalBitmap.width / 2f,
                mOriginalBitmap.height / 2f,
                styledBitmap
            )
        } ?: mOriginalBitmap

        val toolPlugin = PluginRegistry.findPlugin(StyleTransferToolPlugin::class.java)

        editor?.let { editor ->
            // report the current style name to the tool plugin
            if (toolPlugin != null)
                toolPlugin.addStyle(currentStyle?.name ?: "Original")
            editor.onEditResult(newBitmap, null)
        }
    }

    /**
     * Treats a resource whose text is exactly "style_name" as untranslated and returns null, so
     * the caller keeps the JSON name.
     */
    private fun getLocalizedStyleName(id: Int) = resources.getString(id).let { name ->
        if (name == "style_name") null else name
    }

    /**
     * Builds a copy whose style names are replaced by translations where one exists; names not in
     * the map, or with a null translation, stay as they are, and the other fields are carried over
     * unchanged.
     */
    private fun localizeStyleNames(info: AStyleTransferInfo): AStyleTransferInfo {
        val map = mapOf(
            "Orphic" to getLocalizedStyleName(R.string.style_name_orphic),
            "Blue Sphere" to getLocalizedStyleName(R.string.style_name_blue_sphere),
            "Watercolor" to getLocalizedStyleName(R.string.style_name_watercolor),
            "Herbal" to getLocalizedStyleName(R.string.style_name_herbal),
            "Red Forest" to getLocalizedStyleName(R.string.style_name_red_forest),
            "Paris" to getLocalizedStyleName(R.string.style_name_paris),
            "Daydream" to getLocalizedStyleName(R.string.style_name_daydream),
            "Perfume" to getLocalizedStyleName(R.string.style_name_perfume),
            "Waves" to getLocalizedStyleName(R.string.style_name_waves),
            "Starry" to getLocalizedStyleName(R.string.style_name_starry)
        )
        return AStyleTransferInfo(
            info.version,
            info.modelsInfo,
            info.stylesInfo.map { styleInfo ->
                StyleInfo(
                    map[styleInfo.name] ?: styleInfo.name,
                    styleInfo.modDate,
                    styleInfo.iconPath,
                    styleInfo.w,
                    styleInfo.bottleneck
                )
            })
    }

    /**
     * A null bitmap is ignored. The listener is removed so the preview is built once per layout
     * pass after resume; the preview fits within 512x512 and is shared with the list adapter.
     */
    private fun setOriginalBitmap(bitmap: Bitmap?) {
        if (bitmap == null)
            return
        mOriginalBitmap = bitmap
        if (!layoutReady)
            return
        mImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        scaledBitmap =
            createAspectScaledBitmap(mOriginalBitmap, 512, 512)
        mImageView.setImageBitmap(scaledBitmap)

        stylesDataAdapter.originalBitmap = scaledBitmap
        updateStyle(currentStyle)
    }

    /**
     * Three cases: if the preview, model or a running style is not ready, only the choice is
     * stored and the progress bar shown, to be picked up when the model is created or applyStyle
     * finishes; a null style drops the styled result and shows the plain preview; otherwise a new
     * stylize run starts.
     */
    private fun updateStyle(styleInfo: StyleInfo?) {
        var scaledBitmap = scaledBitmap
        if (scaledBitmap == null || !executorReady || styleInProgress) {
            progressBar.visibility = View.VISIBLE
            currentStyle = styleInfo
        } else {
            currentStyle = styleInfo
            if (styleInfo == null) {
                styledBitmap?.let { styledBitmap ->
                    if (styledBitmap != scaledBitmap && !styledBitmap.isRecycled) {
                        styledBitmap.recycle()
                        this.styledBitmap = null
                    }
                }
                mImageView.setImageBitmap(scaledBitmap)
                progressBar.visibility = View.GONE
            } else {
                styleInProgress = true
                scaledBitmap .let {
                    progressBar.visibility = View.VISIBLE
                    applyStyle(scaledBitmap, styleInfo)
                }
            }
        }
        // Hides the progress bar when nothing is running and no style is selected.
        if (!styleInProgress && currentStyle == null)
            progressBar.visibility = View.GONE
    }

    /**
     * The x and y scale factors are computed separately, so the styled image is stretched to the
     * exact output size, e.g. 512x384 to 2000x1500 scales both axes by about 3.9.
     */
    private fun fitStyledBitmap(outWidth: Float, outHeight: Float, currStyledBitmap: Bitmap): Bitmap {
        val bitmap =
            Bitmap.createBitmap(outWidth.toInt(), outHeight.toInt(), mOriginalBitmap.config)
        val matrix = Matrix()
        matrix.postScale(
            (outWidth / currStyledBitmap.width),
            (outHeight / currStyledBitmap.height)
        )

        Canvas(bitmap).drawBitmap(currStyledBitmap, matrix, null)

        return bitmap
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }

        val astDir = File(requireContext().filesDir, "RTSDK/AST/")
        val astInfoFile = File(astDir, "ast.json")
        // A JSON file that Gson turns into null leads to the edit being cancelled below.
        val json: String = astInfoFile.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val astInfo =
            Gson().fromJson(json, AStyleTransferInfo::class.java)?.let { localizeStyleNames(it) }
        if (astInfo != null) {
            this.astInfo = astInfo

            // If model creation throws, the error is only logged and executorReady stays false, so
            // styles keep being deferred and confirmEdit returns early.
            lifecycleScope.async(executorDispatcher) {
                try {
                    styleTransferModelExecutor =
                        StyleTransferModel(requireContext(), this@StyleTransferFragment.astInfo.modelsInfo)
                    withContext(Dispatchers.Main) {
                        executorReady = true
                        updateStyle(currentStyle)
                    }
                    Log.d("RT-AST", "Executor created")
                } catch (e: Throwable) {
                    Log.e("RT-AST", "===== error init executor", e)
                }
            }
        } else
            editor.onEditResultCancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_style_transfer, container, false)
            .apply {
                updateControlVisibility(this)
                mImageView = findViewById(SdkR.id.imageView)

                findViewById<View>(SdkR.id.cancelButton).setOnClickListener { onCancelClick(it) }

                progressBar = findViewById(R.id.progress_bar)

                findViewById<View>(SdkR.id.applyButton).setOnClickListener { confirmEdit(it) }

                filtersList = findViewById(R.id.recyclerView)
                filtersList.layoutManager =
                    LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                // scaledBitmap is usually still null here and is set on the adapter later by
                // setOriginalBitmap; without parsed info the list starts empty.
                stylesDataAdapter = StylesDataAdapter(
                    scaledBitmap,
                    if (::astInfo.isInitialized) astInfo.stylesInfo else emptyList(),
                    AstStorage.getAstDir(requireContext())
                ) { styleInfo ->
                    updateStyle(styleInfo)
                }
                filtersList.adapter = stylesDataAdapter

            }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Closing the dispatcher shuts down its thread; an exception here is ignored.
            executorDispatcher.close()
        } catch (e: Exception) {
        }
    }

    override fun notifyImageReady(bitmap: Bitmap?, isOriginal: Boolean) {
        super.notifyImageReady(bitmap, isOriginal)
        setOriginalBitmap(bitmap)
    }


    override fun onGlobalLayout() {
        layoutReady = true

        // Posted rather than called directly so the editor bitmap is read after the current layout
        // pass.
        editor?.postOnUI { applyEditorBitmap() }
    }

    /**
     * Stylizes on the worker thread, then updates the view on the main thread only if the fragment
     * still has a context. Choices made during the run coalesce: picking A, then B, then C while A
     * runs shows A, then starts C, skipping B.
     */
    fun applyStyle(contentImage: Bitmap, styleInfo: StyleInfo) {
        lifecycleScope.launch(executorDispatcher) {
            val styledImage = styleTransferModelExecutor.stylize(contentImage, styleInfo)
            withContext(Dispatchers.Main) {
                // update the main view (only if we're still attached to a context)
                if (context != null) {
                    mImageView.setImageBitmap(styledImage.result)
                    val oldStyledBitmap = styledBitmap
                    styledBitmap = styledImage.result
                    // The previous result is recycled only when it is a different object from the
                    // new one.
                    if (oldStyledBitmap != null && oldStyledBitmap !== styledBitmap)
                        oldStyledBitmap.recycle()
                    styleInProgress = false
                    progressBar.visibility = View.GONE
                    if (styleInfo != currentStyle)
                        updateStyle(currentStyle)
                }
            }
        }
    }

    /**
     * Fits the bitmap inside the target box keeping its aspect ratio, with each side at least 1. A
     * 4000x3000 source (ratio 1.33 > 1.0) gives 512x384; a 3000x4000 source (ratio 0.75) gives
     * 384x512.
     */
    fun createAspectScaledBitmap(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap? {
        val aspectRatio: Float = bitmap.getWidth().toFloat() / bitmap.getHeight()

        val aspectRatioMax: Float = targetWidth.toFloat() / targetHeight

        val dimensions: Pair<Int, Int>?
        if (aspectRatioMax < aspectRatio) {
            dimensions =
                Pair(targetWidth, maxOf((targetWidth.toFloat() / aspectRatio).toInt(), 1))
        } else dimensions =
            Pair(((targetHeight.toFloat() * aspectRatio).toInt()).coerceAtLeast(1), targetHeight)

        return createNewScaledBitmap(bitmap, dimensions.first, dimensions.second, true)
    }

    fun createNewScaledBitmap(
        source: Bitmap,
        width: Int,
        height: Int,
        filter: Boolean
    ): Bitmap? {
        // createScaledBitmap can return the source itself when the size already matches; copying
        // then gives a mutable separate bitmap, so recycling the preview never recycles the
        // editor's original.
        val res = Bitmap.createScaledBitmap(source, width, height, filter)
        return if (res == source) source.copy(source.config, true) else res
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume; clearing layoutReady makes setOriginalBitmap
        // wait for the next layout after resume.
        mImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        layoutReady = false
    }

    override fun onResume() {
        super.onResume()
        mImageView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    private fun applyEditorBitmap() {
        editor?.let {
            setOriginalBitmap(it.bitmap)
        }
    }
}
