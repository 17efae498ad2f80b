package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import ly.img.android.IMGLYProduct
import ly.img.android.SdkContext
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.videocomposition.RoxOperation
import ly.img.android.pesdk.backend.operator.videocomposition.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.views.GlGround
import ly.img.android.pesdk.utils.ClassArrayUtils
import ly.img.android.pesdk.utils.DebugInfo
import ly.img.android.pesdk.utils.FilePathResolver
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The SaveState manage export settings, bindings for export functions and check if any changes has be made to the
 * rendering image
 */
class EditorSaveState : ImglyState() {
    private var callback: SaveCallback? = null

    /**
     * Holds the Uri that the saving process exports to.
     */
    var outputUri: Uri? = null

    /**
     * Starts as AUTO rather than null, so the first read resolves from the loaded source instead
     * of SaveSettings.
     */
    private var currentExportFormat: ExportFormat? = ExportFormat.AUTO

    /**
     * The backend use this saver for the final rendering to save your files.
     */
     var roxSaver: AbstractRoxSaver? = null

    /**
     * Written by finishExport and polled by the render loop on the GL thread, so the write must be
     * visible across threads.
     */
    @Volatile
    private var exporting = false

    /**
     * Resolves AUTO and caches the result in currentExportFormat, so later reads return that value
     * until resetOutput clears it. With the cache cleared, SaveSettings.exportFormat is used. An
     * image source maps PNG and GIF to PNG and every other format to JPEG, any other source type
     * gives MP4, and preview mode always forces PNG.
     */
    val exportFormat: ExportFormat
        get() {
            var returnFormat = currentExportFormat ?: getStateModel(SaveSettings::class.java).exportFormat
            if (returnFormat == ExportFormat.AUTO) {
                val loadState = getStateModel(LoadState::class.java)

                returnFormat =
                    if (loadState.sourceType == LoadState.SourceType.IMAGE) {
                        when (loadState.getImageSource()?.imageFormat ?: ImageFileFormat.UNSUPPORTED) {
                            ImageFileFormat.PNG, ImageFileFormat.GIF -> ExportFormat.IMAGE_PNG
                            ImageFileFormat.JPEG -> ExportFormat.IMAGE_JPEG
                            else ->  ExportFormat.IMAGE_JPEG
                        }
                    } else {
                        ExportFormat.VIDEO_MP4
                    }
                if (getStateModel(EditorShowState::class.java).isPreviewMode) {
                    returnFormat = ExportFormat.IMAGE_PNG
                }
            }
            currentExportFormat = returnFormat
            return returnFormat
        }


    /**
     * The classes of all Rox operations that are used for a background export.
     */
    val roxOperationClasses: Array<Class<out RoxOperation>>
        get() = ClassArrayUtils.recursiveClassArrayLoad(SdkContext.context, RoxOperation::class.java)

    /**
     * check if exporting
     * @return exporting
     */
    val isExporting: Boolean
        get() = exporting


    /**
     * Checks whether any editing state is enabled.
     *
     * @param excludeTrim ignore the trim settings
     * @return true if any edit is enabled
     */
    fun hasEdits(excludeTrim: Boolean): Boolean {
        // `or` does not short-circuit, so every state in the list is queried.
        var hasEdits = isStateEnabledByName("ly.img.android.pesdk.backend.model.state.TransformSettings") or
                isStateEnabledByName("ly.img.android.pesdk.backend.model.state.FilterSettings") or
                isStateEnabledByName("ly.img.android.pesdk.backend.model.state.FocusSettings") or
                isStateEnabledByName("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings") or
                isStateEnabledByName("ly.img.android.pesdk.backend.model.state.AudioOverlaySettings") or
                isStateEnabledByName("ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings")
        // VideoCompositionSettings only counts as an edit for VESDK.
        if (product == IMGLYProduct.VESDK) {
            hasEdits = hasEdits or isStateEnabledByName("ly.img.android.pesdk.backend.model.state.VideoCompositionSettings")
        }

        if (!excludeTrim) {
            hasEdits = hasEdits or isStateEnabledByName("ly.img.android.pesdk.backend.model.state.TrimSettings")
        }

        hasEdits = hasEdits or isSettingEnabled(LayerListSettings::class.java)
        return hasEdits
    }

    /**
     * Generates the save output path to outputUri.
     *
     * It depends on the [SaveSettings.outputType] where the generated
     * outputUri points.
     *
     * - [OutputType.TEMP] creates a temporary file and uses its uri.
     * - [OutputType.GALLERY_URI] generates **asynchron** a save output uri through [FilePathResolver].
     * - [OutputType.USER_URI] uses the outputUri that are set in the config.
     */
    fun prepareOutputUri(
        activity: Activity,
         onError: () -> Unit = {}, onSuccess: () -> Unit
    ) {
        // Clears the cached format before the TEMP branch reads exportFormat for the file
        // extension, so a format cached by an earlier export is not reused.
        resetOutput()
        val saveSettings = getStateModel(SaveSettings::class.java)

        when (saveSettings.outputType) {
            OutputType.TEMP -> {
                val fileEnding = exportFormat.fileExtension
                try {
                    outputUri = Uri.fromFile(File.createTempFile("imgly_", fileEnding))
                    onSuccess()
                } catch (e: IOException) {
                    e.printStackTrace()
                    onError()
                }
            }

            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
                onSuccess()
            }

            // The Uri is created asynchronously, so onSuccess or onError may run after this method
            // returns. If no output name is set, the current time in milliseconds is used as the
            // name.
            OutputType.GALLERY_URI -> {
                val format = this.exportFormat

                FilePathResolver.createOutputUri(
                    activity,
                    format,
                    saveSettings.outputFolder ?: "",
                    SaveSettings.convertFileName(saveSettings.outputName ?: System.currentTimeMillis().toString())
                ) { uri ->
                    outputUri = uri
                    // A null Uri from FilePathResolver is reported through onError.
                    if (outputUri == null) {
                        onError()
                    } else {
                        onSuccess()
                    }
                }
            }

        }
    }

    fun resetOutput() {
        outputUri = null
        currentExportFormat = null
    }

    /**
     * Start a background export of the image or video.
     *
     * @param context the context used to create a [StateHandler] if none exists
     * @param callback will be trigged to export is done
     * @see EditorSaveState.SaveCallback
     */
    fun export(context: Context, callback: (StateHandler, inputPath: Uri?, outputPath: Uri?) -> Unit) =
        startExport(context, EditorSaveStateCallbackAdapter(callback), null)


    /**
     * Start a background export of the image or video.
     *
     * If a [GlGround] is available, the export is rendered by it and the callback is called from [finishExport].
     * Otherwise the export is rendered on the GL thread and the callback is called on the main thread afterwards.
     *
     * @param context the context used to create a [StateHandler] if none exists
     * @param callback will be trigged to export is done
     * @param onResultSaveProgress is OnResultSaveProgress from ProgressState
     * @see EditorSaveState.SaveCallback
     * @see ProgressState.ProgressCallback
     */
    fun startExport(context: Context, callback: SaveCallback, onResultSaveProgress: ProgressState.ProgressCallback?) {
        // Set before EXPORT_START is sent, so listeners already see isExporting as true.
        exporting = true
        this.notifyChanged(EXPORT_START)
        val ground: GlGround? = getStateModel(EditorShowState::class.java).ground
        // With a ground, rendering runs in the background render of the ground and the callback is
        // delivered later by finishExport.
        if (ground != null) {
            this.callback = callback
            if (onResultSaveProgress != null) {
                getStateModel(ProgressState::class.java).setProgressCallback(onResultSaveProgress)
            }
            ground.enableBackgroundRender()
        } else {
            // Without a ground the callback is not stored, so finishExport posts nothing. The
            // result is delivered by EditorSaveStateExportTask once the loop ends.
            this.callback = null
            // Paired with ThreadUtils.finishMainThreadTask in EditorSaveStateExportTask.
            ThreadUtils.prepareMainThread()
            GlObject.runOnGlThread(Runnable {
                // Uses the attached StateHandler if present, otherwise builds one from the holder,
                // which must be a SettingsList.
                val context2: StateHandler = this.stateHandler ?: StateHandler(context, this.holder as SettingsList)

                context2[LoadState::class].loadSource()

                val editorShowState = context2[EditorShowState::class]
                // need to init
                editorShowState.setViewport(0, 0, 1000, 1000)

                val roxOperator = RoxOperator(context2, true)
                roxOperator.addAvailableOperations(*roxOperationClasses)

                val saveProgressState2: ProgressState = context2[ProgressState::class]
                saveProgressState2.startExport()
                DebugInfo.log("Renderer", "start rendering")
                // Renders at least one frame and keeps rendering until finishExport sets exporting
                // to false.
                do {
                    DebugInfo.log("Renderer", "render frame")
                    roxOperator.render(false)
                    DebugInfo.log("Renderer", "after render frame")
                } while (isExporting)
                DebugInfo.log("Renderer", "render done")

                val inputPath = context2[LoadSettings::class].source
                // outputUri is read after the loop, so it reflects any change made during
                // rendering.
                ThreadUtils.runOnMainThread(EditorSaveStateExportTask(callback, context2, inputPath, outputUri))

            })

        }
    }

    /**
     * Finishes the export and delivers the result to the pending callback on the main thread.
     *
     * @see SaveCallback.onExportFinished
     */
    fun finishExport() {
        // Only the ground path stores a callback, so only that path is answered here.
        if (callback != null) {
            val inputPath = getStateModel(LoadSettings::class.java).source
            val outputPath = outputUri
            val context = this.stateHandler
            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadTask() {
                override fun run() {
                    // Read when the task runs, then cleared, so one export answers the callback at
                    // most once.
                    val callback = callback
                    callback?.onExportFinished(context, inputPath, outputPath)
                    this@EditorSaveState.callback = null
                }
            })
        }
        // Ends the render loop in startExport when no ground is used.
        exporting = false
        val outputUri = this.outputUri
        val saveSettings = getStateModel(SaveSettings::class.java)
        // Only gallery outputs are passed to the media scanner.
        if (saveSettings.outputType === OutputType.GALLERY_URI && outputUri != null) {
            FilePathResolver.notifyMediaScanner(outputUri)
        }
        this.notifyChanged(EXPORT_DONE)
    }

    companion object {
        /**
         * This event is triggered when the saving process starts.
         */
        const val EXPORT_START: String = "EditorSaveState.EXPORT_START"

        /**
         * This event is triggered when the saving process is finished.
         */
        const val EXPORT_DONE: String = "EditorSaveState.EXPORT_DONE"

    }

    /**
     * Runs on the main thread and ends the main-thread task opened by
     * ThreadUtils.prepareMainThread.
     */
    private class EditorSaveStateExportTask(
        private val callback: SaveCallback, private val handler: StateHandler,
        private val inputUri: Uri?, private val outputUri: Uri?
    ) : ThreadUtils.MainThreadTask() {
        override fun run() {
            callback.onExportFinished(handler, inputUri, outputUri)
            ThreadUtils.finishMainThreadTask()
        }
    }

    /**
     * A interface that used in [export] to be trigged if the process is finished.
     */
    interface SaveCallback {
        /**
         * Will be called when the export is done.
         *
         * @param stateHandler the stateHandler used in interact with Image/Video
         * @param inputPath the inputPath of the image/video
         * @param outputPath the output/export/save path of the image/video
         */
        fun onExportFinished(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?)
    }

    /**
     * Wraps a lambda so that export can reuse startExport, which takes a SaveCallback.
     */
    private class EditorSaveStateCallbackAdapter(private val callback: (StateHandler, inputPath: Uri?, outputPath: Uri?) -> Unit) : SaveCallback {
        override fun onExportFinished(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?) {
            callback(stateHandler, inputPath, outputPath)
        }
    }
}
