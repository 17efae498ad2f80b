/*
 * Runs the editor screen: it builds the UI from the shared StateHandler, picks which tools open
 * first, handles back and close presses and drives the export. An export goes from prepareExport
 * to ExportStartTask on a worker thread, then internalStartExport, output URI preparation and an
 * optional storage permission request, then export, onResultReady and ResultReadyTask.
 * ResultReadyTask builds the EditorSDKResult, asks onExportDone whether to close, and on the main
 * thread ends the progress state, sets the result and finishes. All editor state lives in the
 * StateHandler. rootView and menuState are only assigned in loadContentView, so dialogs, back
 * handling and tool opening need it to have run first. Calls into optional feature classes catch
 * NoClassDefFoundError so the editor still works when those classes are absent.
 */
package ly.img.android.pesdk.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import broadcast.ResultBroadcast
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.ExportPermissionConfig
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.SmartStickerConfig
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.videocomposition.RoxSaveOperation
import ly.img.android.pesdk.ui.model.state.UIConfigScreenOrientation
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.utils.PermissionUtils
import ly.img.android.pesdk.ui.widgets.ConfirmDialog
import ly.img.android.pesdk.ui.widgets.ErrorDialog
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TimeUtils
import layouts.LayoutIds
import resources.StringIds
import ids.ViewIds
import java.util.concurrent.TimeUnit

open class EditorActivity : ImgLyActivity() {

  /**
   * Layout inflated by loadContentView; subclasses can override it to supply their own editor
   * layout.
   */
  protected open val contentLayoutId: Int = LayoutIds.EDITOR

  /** This is the root view which is needed to attach dialogs to. */
  private lateinit var rootView: View

  /** This reference is used to edit the menu state. */
  private lateinit var menuState: UiStateMenu

  /**
   * Ordered queue of tool ids that showNextTool opens one after another: a trim or composition
   * tool first, then the transform tool, then the menu's configured initial tool. For example,
   * with IF_NEEDED trim, a 90 s video and a 60 s effective maximum, the list starts with the trim
   * tool id.
   */
  private val initialTools: List<String> by lazy {
    ArrayList<String>().apply {
      // Added as lazy, because the trim feature class might not be loaded, and so we need to
      // avoid to call stateHandler[TrimSettings::class] in the creation process.
      try {
        if (stateHandler.hasFeature(Feature.TRIM)) {
          // Prefers the composition tool's item id when composition is enabled, then the trim
          // item's id, and otherwise falls back to a fixed id string.
          val getTrimTool by lazy {
            // Get trim id from composition config, or fallback to trim
            val toolList2 = stateHandler[UiConfigMainMenu::class].toolList
            if (stateHandler.hasFeature(Feature.COMPOSITION)) {
              toolList2.findById("imgly_tool_composition")?.itemId
                ?: toolList2.findById("imgly_tool_trim")?.itemId
                ?: "imgly_tool_composition"
            } else {
              "imgly_tool_trim"
            }
          }
          val trimSettings = stateHandler[TrimSettings::class]
          if (trimSettings.forceTrimMode == TrimSettings.ForceTrim.ALWAYS) {
            getTrimTool?.let {
              add(it)
            }
          } else if (trimSettings.forceTrimMode == TrimSettings.ForceTrim.IF_NEEDED) {
            // The trim tool is only queued when the video is longer than the effective maximum
            // length, so a video within the limit skips it.
            val toolId = getTrimTool?.takeIf {
              (stateHandler[VideoState::class].duration > trimSettings.effectiveMaximumLength)
            }

            if (toolId != null) {
              add(toolId)
            }
          }
        }
      } catch (e: NoClassDefFoundError) {
      }

      try {
        if (stateHandler.hasFeature(Feature.TRANSFORM)) {
          val aspectSettings = stateHandler[UiConfigAspect::class]
          // Check for Aspect
          if (aspectSettings.forceCropMode == UiConfigAspect.ForceCrop.SHOW_TOOL_ALWAYS) {
            add(UiConfigMainMenu.TOOL_TRANSFORM_ITEM_ID)
          } else if (aspectSettings.forceCropMode == UiConfigAspect.ForceCrop.SHOW_TOOL_WHEN_CROP_UNMATCHED
            && stateHandler.getStateModel(TransformSettings::class.java).hasAspectMismatch()
          ) {
            add(UiConfigMainMenu.TOOL_TRANSFORM_ITEM_ID)
          }
        }
      } catch (e: NoClassDefFoundError) {
      }

      // Appended last, so forced trim and crop tools are shown before the configured start tool.
      stateHandler[UiConfigMainMenu::class].getInitialTool()?.apply {
        // Display the current open Panel
        add(this)
      }
    }
  }

  /** This method checks if exporting can be started. */
  private fun canStartExport(): Boolean {
    // Only video sources are checked. Any other source type can always be exported.
    if (stateHandler[LoadState::class].sourceType == LoadState.SourceType.VIDEO) {
      val trimSettings = stateHandler[TrimSettings::class]
      if (trimSettings.trimDuration < trimSettings.minimumTrimLength) {
        // showContentToShortError returns true when it already showed the blocking error. The
        // confirm dialog is only the fallback, offering to open the composition tool so the clip
        // can be lengthened.
        if (!showContentToShortError(false)) {
          ConfirmDialog(this)
            .setListener { isOkay ->
              if (isOkay) {
                menuState.openTool("imgly_tool_composition")
              }
            }
            .show(
              rootView,
              getString(StringIds.TRIM_TOO_SHORT_TITLE),
              getString(
                StringIds.TRIM_TOO_SHORT_MESSAGE,
                TimeUtils.formatDuration(trimSettings.minimumTrimLength, TimeUnit.NANOSECONDS)
              ),
              getString(StringIds.TRIM_TOO_SHORT_POSITIVE),
              getString(StringIds.TRIM_TOO_SHORT_NEGATIVE)
            )
        }
        // Blocks the export whether or not a dialog appeared, since the trimmed length is below
        // the minimum.
        return false
      }
    }

    return true
  }

  /** This value is used to cycle through [initialTools] which values are available on start. */
  private var toolIndex: Int = 0

  /**
   * One task instance is reused for every export request. ExportStartTask checks the save state,
   * so repeated taps while an export runs only log an error.
   */
  private var exportTask: ThreadUtils.NamedFontThread =
    ExportStartTask("startExport" + System.identityHashCode(null), this)

  private class ExportStartTask(name: String, val activity: EditorActivity) :
    ThreadUtils.NamedFontThread(name) {
    override fun run() {
      val stateHandler = activity.stateHandler
      val saveState = stateHandler[EditorSaveState::class]
      // Guards against starting a second export while one is still running.
      if (saveState.isExporting) {
        Log.e("IMGLY", "Still in export")
      } else {
        activity.internalStartExport(stateHandler)
      }
    }
  }

  /**
   * Builds a CANCELED result holding the product, the source URI and a settings dump, releases the
   * state handler, then reports the result and closes.
   */
  private fun cancelAndFinish() {
    val stateHandler = stateHandler
    val loadSettings = stateHandler[LoadSettings::class]
    val editorResult = EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED)
    editorResult.setProduct(stateHandler.product)
    editorResult.setSourceUri(loadSettings.source)
    editorResult.setSettingsList(stateHandler.createSettingsListDump())
    // The settings dump is taken before this release, so moving the dump after it would read
    // released state.
    stateHandler.release()

    setResult(editorResult)

    finish()
  }

  /**
   * Decides whether an export is needed and, when it is, prepares the output URI before handing
   * off to export.
   */
  internal fun internalStartExport(stateHandler: StateHandler) {
    val saveState = stateHandler[EditorSaveState::class]

    var needExport = false
    // The output mode and the onExportStart hook apply only when sourceUri is null. With sourceUri
    // set, needExport stays false, so export sends the broadcast without rendering.
    if (sourceUri == null) {
      onExportStart(stateHandler)
      needExport = when (stateHandler[SaveSettings::class].outputMode) {
        OutputMode.EXPORT_ALWAYS -> true
        OutputMode.EXPORT_ONLY_SETTINGS_LIST -> false
        // EXPORT_IF_NECESSARY renders only when the save state reports edits. With no edits, the
        // input URI is returned as the result.
        OutputMode.EXPORT_IF_NECESSARY -> saveState.hasEdits(false)
      }

      if (!needExport) {
        val currentInputUri = stateHandler[LoadSettings::class].source
        // No rendering happens here: input and result URIs are the same and hasExported is false,
        // which gives the DONE_WITHOUT_EXPORT status.
        onResultReady(currentInputUri, currentInputUri, false)
      }
    }

    // Reached when sourceUri is set or a render is required. prepareOutputUri errors are shown on
    // the main thread as the permission error.
    if (sourceUri != null || needExport) {
      saveState.prepareOutputUri(
        activity = this,
        onError = { ThreadUtils.runOnMainThread { showExportPermissionError() } },
        onSuccess = {
          if (Build.VERSION.SDK_INT >= 33 && ExportPermissionConfig.requiresStoragePermission()) {
            // On API 33 and above, when the export config needs storage access, export waits for
            // the permission callback. Denial shows the permission error instead of exporting.
            PermissionUtils.requestPermissions(
              ImgLyIntent.Delegator(this),
              PermissionUtils.PERMISSIONS_STORAGE,
              object : PermissionUtils.Callback {
                override fun onPermissionGranted() {
                  export(saveState, needExport)
                }
                override fun onPermissionDenied() {
                  ThreadUtils.runOnMainThread { showExportPermissionError() }
                }
              }
            )
          } else {
            export(saveState, needExport)
          }
        }
      )
    }
  }

  /**
   * Always sends the ResultBroadcast first. Rendering, with the progress state started, happens
   * only when needExport is true, and its callback reports through onResultReady with hasExported
   * true.
   */
  internal fun export(saveState: EditorSaveState, needExport: Boolean) {
    val stateHandler = stateHandler
    ResultBroadcast.send(
      activity = this,
      stateHandler = stateHandler,
      sourceUri = sourceUri,
      destinationUri = outputUri
    )
    if (needExport) {
      this.stateHandler[ProgressState::class].startExport()
      saveState.export(this) { _, inputImageUri, resultImageUri ->
        onResultReady(inputImageUri, resultImageUri, true)
      }
    }
  }

  /**
   * The theme is set before setContentView so the inflated views use it. The layer list is
   * preloaded before the views are created.
   */
  open fun loadContentView() {
    setTheme(stateHandler[UiConfigTheme::class].theme)
    // Pre load layerList state
    stateHandler[LayerListSettings::class].preload()

    setContentView(contentLayoutId)
    // Falls back to the window's decor view when the layout has no view with the ROOT id, so
    // dialogs always have a parent.
    rootView = findViewById<View?>(ViewIds.ROOT)
      ?: window.decorView
    menuState = stateHandler[UiStateMenu::class]

    // Paired with unregisterListener in onDestroy.
    stateHandler.registerListener(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The state handler is read, and the orientation applied, before super.onCreate because
    // applyScreenOrientation already queries it.
    readStateHandler(savedInstanceState)
    applyScreenOrientation()
    super.onCreate(savedInstanceState)

    loadContentView()

    // A non-null retained instance means the activity was recreated with retained state, so
    // loading is only started on a fresh start.
    if (lastCustomNonConfigurationInstance == null) {
      stateHandler[EditorShowState::class].startLoading()
    }
  }

  /**
   * This methode apply the orientation set by user in [UIConfigScreenOrientation] settings.
   */
  protected open fun applyScreenOrientation() {
    // manifestValue is only recorded on the first call. Later calls, such as after the export
    // lock, reuse it and skip the conflict check.
    val state = stateHandler[UIConfigScreenOrientation::class]
    val orientationMode = state.mode

    if (state.manifestValue == null) {
      state.manifestValue = requestedOrientation
      val originalOrientation = state.manifestValue

      // Throws when the requested orientation, taken as the manifest value, is not UNSPECIFIED,
      // the mode is not MANIFEST and the two differ.
      if (
        (originalOrientation == null || originalOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) &&
        orientationMode != UIConfigScreenOrientation.Mode.MANIFEST
      ) {
        val enumValueOrientation = orientationMode.activityInfoId

        if (enumValueOrientation != state.manifestValue) {
          // This feature expects the screen orientation not to be set in the Android Manifest.
          throw RuntimeException(
            "You have specified an orientation in the manifest, that differs the value in the" +
              " settings. Please remove the orientation from the manifest"
          )
        }
      }
    }

    // MANIFEST mode restores the recorded value. Any other mode uses that mode's ActivityInfo
    // orientation id.
    val currentOrientation: Int = if (orientationMode == UIConfigScreenOrientation.Mode.MANIFEST) {
      state.manifestValue ?: requestedOrientation
    } else {
      orientationMode.activityInfoId
    }

    // Assigned only on change, so a matching orientation leaves requestedOrientation untouched.
    if (currentOrientation != requestedOrientation) {
      requestedOrientation = currentOrientation
    }
  }

  override fun onBackPressed() {
    // Back presses are ignored while a confirm dialog is shown on rootView.
    if (ConfirmDialog.isDialogShown(rootView)) return

    // At root level a back press acts like the close button. Inside a tool it leaves the tool,
    // passing the current panel's cancelable flag to leaveTool.
    if (menuState.isRootLevel()) {
      menuState.closeClicked()
    } else if (menuState.currentPanel().isCancelable) {
      menuState.leaveTool(true)
    } else {
      menuState.leaveTool(false)
    }
  }

  open fun setResult(result: EditorSDKResult.Builder) {
    // With sourceUri set, the result is sent as a broadcast whose action is sourceUri, with
    // outputUri as the second argument to sendBroadcast, instead of as an activity result.
    if (sourceUri != null) {
      val intent = result.toIntent()
      intent.action = sourceUri
      sendBroadcast(intent, outputUri)
    } else {
      // CANCELED maps to RESULT_CANCELED and both done statuses map to RESULT_OK. Any other status
      // sets no activity result.
      when (result.status) {
        EditorSDKResult.Status.CANCELED -> setResult(Activity.RESULT_CANCELED, result.toIntent())
        EditorSDKResult.Status.DONE_WITHOUT_EXPORT,
        EditorSDKResult.Status.EXPORT_DONE -> setResult(Activity.RESULT_OK, result.toIntent())
        else -> {
        }
      }
    }
  }

  open fun onSourceInfoReady() {
    showContentToShortError(true)
  }

  /**
   * Returns true only when it showed the video-too-short error, which requires a VESDK product, a
   * supported source, a duration below the minimum trim length and no way to add clips.
   */
  open fun showContentToShortError(closeEditor: Boolean): Boolean {
    if (product == IMGLYProduct.VESDK) {
      if (!stateHandler[LoadState::class].isSourceUnsupported()) {
        val trim = stateHandler[TrimSettings::class]
        if (stateHandler[VideoState::class].duration < trim.minimumTrimLength) {
          // If trim min length is not reached and user cant add video clips
          // show an error dialog that closes the editor
          val canAddVideos = try {
            // A missing composition class counts as being unable to add clips.
            val composition = stateHandler[UiConfigComposition::class]
            stateHandler.hasFeature(Feature.COMPOSITION) && composition.allowAddVideoClips
          } catch (e: NoClassDefFoundError) {
            false
          }

          if (!canAddVideos) {
            ErrorDialog(this).setListener { isOkay ->
              if (isOkay) {
                cancelAndFinish()
              }
            }.show(
              getString(StringIds.VIDEO_TOO_SHORT_TITLE),
              getString(
                StringIds.VIDEO_TOO_SHORT_MESSAGE,
                TimeUtils.formatDuration(
                  trim.minimumTrimLength,
                  TimeUnit.NANOSECONDS
                )
              ),
              rootView
            )
            // Confirming the dialog cancels and closes the editor.
            return true
          }
        }
      }
    }

    return false
  }

  open fun showLoadingErrorDialogIfNecessary() {
    ErrorDialog(this).setListener { isOkay ->
      if (isOkay) {
        cancelAndFinish()
      }
    }.show(
      getString(StringIds.SOMETHING_WENT_WRONG_TITLE),
      getString(StringIds.SOMETHING_WENT_WRONG_MESSAGE),
      rootView
    )
  }

  /**
   * Shows a toast when Android says a rationale should be shown. Otherwise it offers a dialog that
   * opens this app's system details settings.
   */
  protected open fun showExportPermissionError() {
    // Restore the screen orientation that was locked for the export
    applyScreenOrientation()
    if (ActivityCompat.shouldShowRequestPermissionRationale(
        this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      )
    ) {
      Toast.makeText(
        this,
        getString(StringIds.STORAGE_PERMISSION_RATIONALE),
        Toast.LENGTH_LONG
      ).show()
    } else {
      // Offer to open the app settings to grant the permission
      ConfirmDialog(this)
        .setListener { isOkay ->
          if (isOkay) {
            // The package URI built from packageName points the settings screen at this app.
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
          }
        }
        .show(
          rootView,
          getString(StringIds.STORAGE_PERMISSION_TITLE),
          getString(StringIds.STORAGE_PERMISSION_MESSAGE),
          getString(StringIds.STORAGE_PERMISSION_POSITIVE),
          getString(StringIds.STORAGE_PERMISSION_NEGATIVE)
        )
    }
  }

  override fun onResume() {
    super.onResume()

    // Rendering and the smart sticker provider are resumed here, and onPause stops them in reverse
    // order. Exceptions from the provider are swallowed so the screen still resumes.
    RoxSaveOperation.resume()
    try {
      stateHandler[SmartStickerConfig::class].startProvider()
    } catch (e: NoClassDefFoundError) {
    } catch (e: Exception) { // catch all other exceptions related to smart stickers
    }
  }

  override fun onPause() {
    super.onPause()

    try {
      stateHandler[SmartStickerConfig::class].stopProvider()
    } catch (e: NoClassDefFoundError) {
    } catch (e: Exception) { // catch all other exceptions related to smart stickers
    }
    RoxSaveOperation.pause()
  }

  protected open fun lockMenu() {
    menuState.setMenuEnabled(false)
  }

  protected open fun unlockMenu() {
    menuState.setMenuEnabled(true)
  }

  protected open fun onCloseClicked() {
    val stateHandler = stateHandler
    val menuSetting = stateHandler[UiConfigMainMenu::class]
    // The confirm dialog appears only when it is enabled and the save state has edits, with the
    // single-tool flag passed to hasEdits. Otherwise the editor closes at once.
    val showDialog = menuSetting.showConfirmCloseDialog
      && stateHandler[EditorSaveState::class].hasEdits(menuSetting.isSingleToolMode)

    if (showDialog) {
      ConfirmDialog(this).setListener { isOkay ->
        if (isOkay) {
          cancelAndFinish()
        }
      }.show(
        rootView,
        message = getString(
          if (product == IMGLYProduct.VESDK) StringIds.CLOSE_VIDEO_CONFIRM_MESSAGE else StringIds.CLOSE_PHOTO_CONFIRM_MESSAGE
        )
      )
    } else {
      cancelAndFinish()
    }
  }

  protected open fun clearLayerSelection(layerListSettings: LayerListSettings) {
    // In single tool mode the current layer selection is kept.
    if (stateHandler[UiConfigMainMenu::class].isSingleToolMode) {
      return
    }
    layerListSettings.setSelected(null)
  }

  protected open fun finishEditor() {
    finish()
  }

  protected open fun prepareExport() {
    try {
      if (canStartExport()) {
        // Locks rotation during the export. showExportPermissionError calls applyScreenOrientation
        // to undo this lock.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        ThreadUtils.getWorkerThread().addTask(exportTask)
      }
    } catch (e: NoClassDefFoundError) {
    }
  }

  protected open fun showNextTool() {
    // No further tools are opened in single tool mode
    if (stateHandler[UiConfigMainMenu::class].isSingleToolMode) {
      return
    }
    // Opens at most one queued tool per call and advances the index only after opening it. Once
    // the index passes the list's end, nothing more opens.
    initialTools.getOrNull(toolIndex)?.let {
      menuState.openTool(it)
      toolIndex++
    }
  }

  open fun onExportStart(stateHandler: StateHandler) {}

  /**
   * Returning true closes the editor after the result is built. Subclasses can return false to
   * keep it open.
   */
  open fun onExportDone(result: EditorSDKResult): Boolean {
    return true
  }

  /**
   * Result handling is moved into a ResultReadyTask.
   */
  open fun onResultReady(inputUri: Uri?, resultUri: Uri?, hasExported: Boolean) {
    ResultReadyTask(
      "OnResultSaving" + System.identityHashCode(null),
      hasExported,
      this,
      inputUri,
      resultUri
    ).execute()
  }

  protected override fun onDestroy() {
    stateHandler.unregisterListener(this)
    super.onDestroy()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  /**
   * Builds the final result off the caller's thread, then switches to the main thread to end
   * progress and finish.
   */
  private class ResultReadyTask(
    name: String,
    val hasExported: Boolean,
    val activity: EditorActivity,
    val inputUri: Uri?,
    val resultUri: Uri?
  ) : ThreadUtils.NamedFontThread(name) {

    override fun run() {
      // hasExported true gives EXPORT_DONE; false gives DONE_WITHOUT_EXPORT.
      val status = if (hasExported) EditorSDKResult.Status.EXPORT_DONE else EditorSDKResult.Status.DONE_WITHOUT_EXPORT
      val result = EditorSDKResult.Builder(status)
      result.setSettingsList(activity.stateHandler.createSettingsListDump())
      result.setSourceUri(inputUri)
      result.setResultUri(resultUri)

      // onExportDone runs on this task's thread, not on the main thread.
      val closeEditorNow = activity.onExportDone(result.build())
      if (closeEditorNow) {
        activity.stateHandler[EditorShowState::class].finish()
      }
      // Progress is ended even when the editor stays open. The builder is passed to setResult,
      // which converts it itself.
      ThreadUtils.runOnMainThreadAsync {
        activity.stateHandler[ProgressState::class].finishExport()
        if (closeEditorNow) {
          activity.setResult(result)
          activity.finish()
        }
      }
    }
  }
}
