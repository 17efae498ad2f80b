/*
 * Drives the sticker options panel: it shows a filtered list of options for the active image
 * sticker layer, plus a row of quick actions, and turns taps and slider moves into changes on that
 * layer's settings. onAttached binds the views and adapters and then calls refresh, which caches
 * the active sticker layer in stickerSettings and rebuilds the option filter from the sticker
 * asset's option mode. Taps go through onItemClick, which maps each option value to an action.
 * Some values pick a seek bar mode, and animateSeekBar then slides the bar in or out and loads it
 * with the current value. Edits are saved through saveLocalState, or through saveEndState when
 * editing finishes, and the update methods keep option states in step with layer, history and menu
 * changes.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.annotation.Keep
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.model.constants.StickerOptionsSeekBarMode
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.ActivatableOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.FilteredDataSourceList
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import ly.img.android.pesdk.utils.ViewVisibilityListener

open class StickerOptionToolPanel @Keep constructor(stateHandler: StateHandler) :
  AbstractToolPanel(stateHandler),
  DataSourceAdapter.ItemClickListener<OptionItem>,
  SeekSlider.OnSeekBarChangeListener {
  /**
   * Read once at construction; changeLayerOrder, finishStickerEdit and the quick option updates
   * all act on this same layer list.
   */
  private val layerListSettings: LayerListSettings = stateHandler.getSettings(LayerListSettings::class.java)
  private val uiConfig: UiConfigSticker = stateHandler.getStateObservable(UiConfigSticker::class.java)
  private lateinit var optionsListView: HorizontalListView
  private lateinit var quickOptionListView: HorizontalListView
  private lateinit var listAdapter: DataSourceAdapter
  private lateinit var quickListAdapter: DataSourceAdapter
  private lateinit var optionList: FilteredDataSourceList<OptionItem>
  private lateinit var quickOptionList: ArrayList<OptionItem>
  private lateinit var seekBar: SeekSlider
  /**
   * Kept so a new seek bar animation can cancel one still running.
   */
  private var animatorSet: AnimatorSet? = null
  /**
   * Cached by refresh and cleared in onDetached, so every action is a no-op while no sticker layer
   * is active.
   */
  private var stickerSettings: ImageStickerLayerSettings? = null
  private var seekBarMode = StickerOptionsSeekBarMode.NONE
  /**
   * Decides whether option 15 passes the filter; refresh sets it and toggleBackgroundRemoval flips
   * it.
   */
  private var backgroundRemovalOn: Boolean = false
  open val stickerAsset: ImageStickerAsset?
    get() = stickerSettings?.getCurrentAsset()

  protected open val stateMenu: UiStateMenu
    get() = stateHandler.getStateObservable(UiStateMenu::class.java)

  private val currentStickerSettings: ImageStickerLayerSettings?
    get() = layerListSettings.getActiveLayer() as? ImageStickerLayerSettings

  /**
   * Filter that rebuilds the visible main options from the value list made by setupOptions. It
   * reads panel.listAdapter, so it may only run after onAttached.
   */
  class OptionFilter(
    private val list: ArrayList<Int>,
    private val panel: StickerOptionToolPanel,
  ) : FilteredDataSourceList.ItemFilter<OptionItem> {

    /**
     * Accepts only values in the list. Option 15 is also kept in step with the layer's
     * removeBackground flag and shown only while backgroundRemovalOn is true.
     */
    override fun accept(item: OptionItem): Boolean {
      val itemIsInList = list.contains(item.value)
      if (itemIsInList) {
        // Background removal option
        if (15 == item.value) {
          val bgRemoved = panel.stickerSettings?.removeBackground ?: false
          // The adapter is only redrawn when the activation state actually changes, so repeated
          // filtering does not refresh unchanged items.
          if ((item as? ActivatableOption)?.isActivated != bgRemoved) {
            (item as? ActivatableOption)?.isActivated = bgRemoved
            panel.listAdapter.updateItem(item)
          }
          return panel.backgroundRemovalOn
        }
        return true
      }
      return false
    }
  }

  override fun getLayoutResource(): Int = layoutResId

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)

    seekBar = panelView.findViewById(R.id.seekBar)
    optionsListView = panelView.findViewById(R.id.optionList)
    optionsListView.setAnimated(false)
    quickOptionListView = panelView.findViewById(R.id.quickOptionList)
    seekBar.setOnSeekBarChangeListener(this)
    // Starts the bar hidden: transparent, at zero, and pushed down by its own height.
    // animateSeekBar later moves it to each mode's own range.
    seekBar.setRange(-1f, 1f)
    seekBar.alpha = 0f
    seekBar.value = 0f
    seekBar.translationY = seekBar.height.toFloat()
    quickOptionListView.translationY = seekBar.height.toFloat()

    listAdapter = DataSourceAdapter()

    // Setup main options
    optionList = createOptionList()
    listAdapter.setItemClickListener(this)
    listAdapter.setDataSource(optionList)
    optionsListView.setAdapter(listAdapter)

    // Setup quick options
    quickListAdapter = DataSourceAdapter()
    quickOptionList = createQuickOptionList()
    quickListAdapter.setDataSource(quickOptionList)
    quickListAdapter.setItemClickListener(this)
    quickOptionListView.setAdapter(quickListAdapter)

    // Must come after optionList is created, because refresh calls setupOptions, which writes into
    // optionList.
    refresh()
  }

  /**
   * The plain let runs the super call even when stickerSettings is null, and only after the layer
   * has been set inactive.
   */
  override fun onBeforeDetach(panelView: View, revertChanges: Boolean)=
    stickerSettings?.setActive(false).let {
      super.onBeforeDetach(panelView, revertChanges)
    }

  override fun onDetached() {
    stickerSettings = null
  }

  /**
   * Only LayerListSettings is tracked for undo and redo while this panel is open.
   */
  override fun getHistorySettings(): Array<Class<out Settings<*>>> {
    return arrayOf<Class<out Settings<*>>>(LayerListSettings::class.java)
  }

  @Suppress("ComplexMethod")
  override fun onItemClick(entity: OptionItem) {
    // Values 1–4, 6, 14 and 15 close any open seek bar. Values 10–13 toggle the bar in their own
    // mode. The others leave the bar as it is.
    when (entity.value) {
      0 -> openStickerSelection()
      1 -> {
        openTintColor()
        updateSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      2 -> {
        openInkColor()
        updateSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      3 -> {
        flipSticker(false)
        updateSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      4 -> {
        flipSticker(true)
        updateSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      5 -> mirrorSticker()
      6 -> {
        changeLayerOrder()
        updateSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      7 -> finishStickerEdit()
      8 -> redoLocalState()
      9 -> undoLocalState()
      10 -> updateSeekBarMode(StickerOptionsSeekBarMode.CONTRAST)
      11 -> updateSeekBarMode(StickerOptionsSeekBarMode.SATURATION)
      12 -> updateSeekBarMode(StickerOptionsSeekBarMode.BRIGHTNESS)
      13 -> updateSeekBarMode(StickerOptionsSeekBarMode.OPACITY)
      14 -> {
        showStickerSelectionMenu()
        updateSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      15 -> {
        updateSeekBarMode(StickerOptionsSeekBarMode.NONE)
        resetSticker()
      }
      16 -> showDurationMenu()
    }
  }

  @Suppress("ComplexCondition")
  override fun onSeek(bar: SeekSlider, value: Float) {
    // Positive slider values are doubled for contrast only. For example, 0.5 becomes 1.0, while
    // -0.5 stays -0.5. animateSeekBar halves positive contrast again when it loads the slider.
    when (seekBarMode) {
      StickerOptionsSeekBarMode.CONTRAST -> {
        var seekValue = value
        if (seekValue > 0f) {
          seekValue *= 2f
        }
        setContrast(seekValue)
      }
      StickerOptionsSeekBarMode.BRIGHTNESS -> setBrightness(value)
      StickerOptionsSeekBarMode.SATURATION -> setSaturation(value)
      StickerOptionsSeekBarMode.OPACITY -> setOpacity(value)
      StickerOptionsSeekBarMode.NONE -> {}
    }
  }

  /**
   * Saves one history step per drag, not one per onSeek call.
   */
  override fun onSeekEnd(bar: SeekSlider, value: Float) {
    saveLocalState()
  }

  override fun createExitAnimator(panelView: View): Animator =
    AnimatorSet()
      .apply {
        playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
          ObjectAnimator.ofFloat(panelView, "translationY", 0f, optionsListView.height.toFloat()),
        )
        addListener(ViewVisibilityListener(panelView))
        duration = 300
      }

  override fun createShowAnimator(panelView: View): Animator =
    AnimatorSet()
      .apply {
        playTogether(
          ObjectAnimator.ofFloat(optionsListView, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(quickOptionListView, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(
            optionsListView,
            "translationY",
            optionsListView.height.toFloat(),
            0f,
          ),
          ObjectAnimator.ofFloat(
            quickOptionListView,
            "translationY",
            quickOptionListView.height / 2f,
            seekBar.height.toFloat(),
          ),
        )
        addListener(ViewVisibilityListener(optionsListView, quickOptionListView))
        duration = 300
      }

  open fun changeLayerOrder() {
    stickerSettings?.let {
      // Only runs when a sticker is cached, so nothing is saved otherwise.
      layerListSettings.changeLayerOrder(it)
      saveLocalState()
    }
  }

  /**
   * Picking the active mode again switches it off and clears the list selection. For example,
   * tapping option 10 twice gives CONTRAST, then NONE. Every call re-runs animateSeekBar, even
   * when the mode does not change.
   */
  private fun updateSeekBarMode(newSeekBarMode: StickerOptionsSeekBarMode) {
    seekBarMode = if (seekBarMode == newSeekBarMode) {
      listAdapter.setSelectedItem(null)
      StickerOptionsSeekBarMode.NONE
    } else {
      newSeekBarMode
    }
    animateSeekBar()
  }

  @Suppress("ComplexMethod")
  open fun animateSeekBar() {
    // Can be reached before onAttached through reloadOptions callers, so it returns early until
    // the views exist.
    if (!this::optionList.isInitialized) return
    val value = when (seekBarMode) {
      StickerOptionsSeekBarMode.CONTRAST -> {
        val contrast = getContrast()
        // Undoes the doubling from onSeek, so a contrast of 1.0 puts the slider at 0.5.
        contrast.let { if (it > 0) it / 2 else it }
      }
      StickerOptionsSeekBarMode.BRIGHTNESS -> getBrightness()
      StickerOptionsSeekBarMode.SATURATION -> getSaturation()
      StickerOptionsSeekBarMode.OPACITY -> getOpacity()
      StickerOptionsSeekBarMode.NONE -> 0.0f
    }.toFloat()

    val show = seekBarMode != StickerOptionsSeekBarMode.NONE
    // Cancels the previous set first so two animations never fight over the same properties.
    animatorSet?.cancel()
    animatorSet = null

    val set =
      AnimatorSet()
        .apply {
          playTogether(
            ObjectAnimator.ofFloat(seekBar, "min", seekBar.min, seekBarMode.min),
            ObjectAnimator.ofFloat(seekBar, "max", seekBar.max, seekBarMode.max),
            ObjectAnimator.ofFloat(seekBar, "value", seekBar.value, value),
            ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.alpha, if (show) 1f else 0f),
            ObjectAnimator.ofFloat(
              seekBar,
              "translationY",
              seekBar.translationY,
              if (show) 0f else seekBar.height.toFloat(),
            ),
            ObjectAnimator.ofFloat(
              quickOptionListView,
              "translationY",
              seekBar.translationY,
              if (show) 0f else seekBar.height.toFloat(),
            ),
          )
          addListener(
            object : Animator.AnimatorListener {
              private var cancelled = false
              override fun onAnimationRepeat(animation: Animator) {}

              override fun onAnimationEnd(animation: Animator) {
                // Android calls onAnimationEnd after a cancel too. The flag stops an interrupted
                // run from overwriting the visibility that the newer animation sets.
                if (!cancelled) {
                  // Hides the bar once it has faded out fully, so it no longer takes touches.
                  seekBar.visibility = if (seekBar.alpha == 0f) View.INVISIBLE else View.VISIBLE
                }
              }

              override fun onAnimationCancel(animation: Animator) {
                cancelled = true
              }

              override fun onAnimationStart(animation: Animator) {
                // The bar must be visible for the whole run, including while it fades out.
                seekBar.visibility = View.VISIBLE
              }
            },
          )
          duration = 300
        }
    animatorSet = set
    set.start()
  }

  /**
   * With no cached sticker this returns positive infinity instead of a level. The same holds for
   * the other three getters.
   */
  open fun getBrightness(): Float = stickerSettings?.getBrightness() ?: Float.POSITIVE_INFINITY

  open fun setBrightness(value: Float) {
    stickerSettings?.setBrightness(value)
  }

  open fun getContrast(): Float = stickerSettings?.getContrast() ?: Float.POSITIVE_INFINITY

  open fun setContrast(value: Float) {
    stickerSettings?.setContrast(value)
  }

  open fun getOpacity(): Float = stickerSettings?.getOpacity() ?: Float.POSITIVE_INFINITY

  open fun setOpacity(value: Float) {
    stickerSettings?.setOpacity(value)
  }

  open fun getSaturation(): Float = stickerSettings?.getSaturation() ?: Float.POSITIVE_INFINITY

  open fun setSaturation(value: Float) {
    stickerSettings?.setSaturation(value)
  }

  /**
   * Builds the list of allowed option values. Values 14, 13 and 16 are always listed, 15 only for
   * temporary assets, and the rest follow the asset's option mode. Any other mode throws.
   */
  protected open fun setupOptions(config: ImageStickerAsset) {
    val filterItemList = ArrayList<Int>()
    // Non color properties
    filterItemList.add(14)
    filterItemList.add(13)
    filterItemList.add(16)
    if (config.isTemporary) {
      filterItemList.add(15)
    }
    // Color properties
    when (config.optionMode) {
      ImageStickerAsset.OPTION_MODE.NO_OPTIONS -> {
        // Added already nothing must be done
      }
      ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER -> {
        filterItemList.add(2)
      }
      ImageStickerAsset.OPTION_MODE.ADJUSTMENT_OPTIONS -> {
        filterItemList.add(12)
        filterItemList.add(10)
        filterItemList.add(11)
      }
      ImageStickerAsset.OPTION_MODE.SOLID_STICKER -> {
        filterItemList.add(1)
      }
      else -> {
        throw RuntimeException("Not supported option mode")
      }
    }
    // Resetting the source before the filter makes the list re-filter the full set of configured
    // sticker options.
    optionList.apply {
      setSource(uiConfig.stickerOptions)
      setFilter(OptionFilter(filterItemList, this@StickerOptionToolPanel))
    }

    // Loops over only the filtered items, so color options are set just for the ones this asset
    // shows.
    for (item in optionList) {
      if (item !is StickerColorOption) continue

      if (item.value == 2) {
        item.setColor(getInkColor())
      } else if (item.value == 1) {
        item.setColor(getTintColor())
      }
    }
  }

  /**
   * Falls back to white when no sticker is cached. The tint color does the same.
   */
  open fun getInkColor() = stickerSettings?.inkColor ?: Color.WHITE

  open fun openInkColor() {
    showInkColorMenu()
  }

  open fun getTintColor() = stickerSettings?.tintColor ?: Color.WHITE

  open fun openTintColor() {
    showTintColorMenu()
  }

  open fun showStickerSelectionMenu() {
    // Pushes the selection tool on top of this panel, while openStickerSelection opens it with
    // openTool.
    stateMenu.pushTool("imgly_tool_sticker_selection")
  }

  open fun openStickerSelection() {
    stateMenu.openTool("imgly_tool_sticker_selection")
  }

  protected open fun showDurationMenu() {
    // Saves first, so the current edits form their own history step before the duration tool
    // opens.
    saveLocalState()
    stateMenu.pushTool("imgly_tool_sprite_duration")
  }

  open fun showInkColorMenu() {
    stateMenu.pushTool("imgly_tool_sticker_ink_color")
  }

  open fun showTintColorMenu() {
    stateMenu.pushTool("imgly_tool_sticker_tint_color")
  }

  open fun flipSticker(vertical: Boolean) {
    // The save runs even when no sticker is cached.
    stickerSettings?.let { if (vertical) it.flipVertical() else it.flipHorizontal() }
    saveLocalState()
  }

  open fun finishStickerEdit() {
    stickerSettings?.let {
      layerListSettings.finishLayerEdit(it)
      // Unlike the other actions, this ends the edit with saveEndState.
      saveEndState()
    }
  }

  open fun mirrorSticker() {
    // Sets the sprite angle to the negated image rotation. For example, a rotation of 90 gives an
    // angle of -90.
    stickerSettings?.setSpriteAngle(-stateHandler.getSettings(TransformSettings::class.java).rotation)
    saveLocalState()
  }

  open fun toggleBackgroundRemoval() {
    if (!this::optionList.isInitialized) return
    // Flips the flag only in two cases: support is YES and the flag is off, or support is NO and
    // the flag is on. For example, YES and on hits both returns. Every other case returns
    // unchanged.
    if (stickerSettings?.bgRemovalSupport != StickerBackgroundRemovalSupport.YES || backgroundRemovalOn) {
      if (stickerSettings?.bgRemovalSupport != StickerBackgroundRemovalSupport.NO || !backgroundRemovalOn) {
        return
      }
    }
    backgroundRemovalOn = !backgroundRemovalOn
    // Re-runs OptionFilter so option 15 appears or disappears.
    optionList.invalidateWrapperList()
  }

  open fun resetSticker() {
    stickerSettings?.let {
      // Option 15 calls this, and it toggles the layer's background removal on or off.
      it.toggleRemoveBackground()
      saveLocalState()
    }
  }

  open fun saveIfMenuMatches(menuState: UiStateMenu) {
    // Compares exact classes, so a subclass panel does not match this one.
    if (menuState.currentPanel().javaClass == javaClass) {
      saveLocalState()
    }
  }

  open fun updateBackgroundRemovalOption() {
    if (!this::optionList.isInitialized) return

    for (item in optionList) {
      // Only the first item with value 15 is synced, and then the loop stops.
      if (item.value != 15) continue
      (item as? ActivatableOption)?.isActivated = stickerSettings?.removeBackground ?: false
      listAdapter.updateItem(item)
      break
    }
  }

  open fun updateColorOptions() {
    if (!this::optionList.isInitialized) return
    stickerSettings?.let {
      for (item in optionList) {
        if (item is StickerColorOption) {
          when (item.value) {
            2 -> {
              item.setColor(getInkColor())
              // The dirty flag plus updateItem makes the adapter redraw the color swatch.
              item.setDirtyFlag(true)
              listAdapter.updateItem(item)
            }
            1 -> {
              item.setColor(getTintColor())
              item.setDirtyFlag(true)
              listAdapter.updateItem(item)
            }
            else -> continue
          }
        }
      }
    }
  }

  open fun updateQuickOptionsForLayers() {
    if (!this::quickOptionList.isInitialized) return

    for (item in quickOptionList) {
      if (item is ToggleOption) {
        if (item.value == 6) {
          // The layer order option is turned off when the active layer is already on top.
          item.setEnabled(!layerListSettings.isLayerAtTop(layerListSettings.getActiveLayer()))
        }
        // Every ToggleOption is redrawn, not only value 6.
        quickListAdapter.updateItem(item)
      }
    }
  }

  open fun updateQuickOptionsForHistory(historyState: HistoryState) {
    if (!this::quickOptionList.isInitialized) return

    for (item in quickOptionList) {
      if (item is ToggleOption) {
        // 8 is redo, 9 is undo
        if (item.value == 8 || item.value == 9) {
          // Each quick option is enabled only when one step is available: redo for 8, undo for 9.
          item.setEnabled(
            (item.value == 8 && historyState.canRedo(1)) ||
              (item.value == 9 && historyState.canUndo(1)),
          )
        }
        quickListAdapter.updateItem(item)
      }
    }
  }

  open fun reloadOptions() {
    if (!this::optionList.isInitialized) return
    // refresh ends by resetting the seek bar mode to NONE, and the extra animateSeekBar runs the
    // hide animation again with fresh values.
    refresh()
    animateSeekBar()
  }

  override fun refresh() {
    stickerSettings = currentStickerSettings
    // Background removal is offered only when the asset is temporary and the layer reports support
    // YES.
    backgroundRemovalOn =
      stickerAsset?.isTemporary == true &&
        stickerSettings?.bgRemovalSupport == StickerBackgroundRemovalSupport.YES
    // With no sticker asset, the option list keeps its previous filter.
    stickerAsset?.let {
      setupOptions(it)
    }
    updateSeekBarMode(StickerOptionsSeekBarMode.NONE)
  }

  protected open fun createOptionList(): FilteredDataSourceList<OptionItem> {
    return FilteredDataSourceList<OptionItem>().apply {
      setSource(uiConfig.stickerOptions)
    }
  }

  protected open fun createQuickOptionList(): ArrayList<OptionItem> {
    // Returns the configured list itself, not a copy. updateQuickOptions* changes its items in
    // place.
    return uiConfig.quickStickerOptions
  }

  open fun updateQuickListVisibility(menuState: UiStateMenu) {
    if (this::quickOptionListView.isInitialized) {
      // Compares by identity, so the quick list shows only while this panel instance is the
      // current panel.
      quickOptionListView.visibility = if (menuState.currentPanel() == this) View.VISIBLE else View.INVISIBLE
    }
  }

  companion object {

    /** The Layout Resource that will be inflated.  */
    private val layoutResId = R.layout.imgly_panel_tool_sticker_options
  }
}
