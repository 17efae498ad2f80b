package ly.img.android.pesdk_mobile_ui_sprite_duration.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import androidx.annotation.Keep
import aq.R
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.ViewVisibilityListener
import ly.img.android.pesdk_mobile_ui_sprite_duration.model.state.UiConfigSpriteDuration
import ly.img.android.pesdk_mobile_ui_sprite_duration.widgets.TrimSpriteSlider

/**
 * This panel shows a trim view and a quick option bar with play/pause, undo and redo buttons
 * for the [ly.img.android.pesdk.backend.model.state.VideoState].
 */
@Keep
open class SpriteDurationToolPanel @Keep constructor(stateHandler: StateHandler)
    : AbstractToolPanel(stateHandler) {

    // State classes that will be changed and observed by the panel
    private val videoState: VideoState = stateHandler[VideoState::class]
    private val uiConfig: UiConfigSpriteDuration = stateHandler[UiConfigSpriteDuration::class]
    private var quickListAdapter = DataSourceAdapter()
    var videoWasInitiallyPlayed: Boolean = false

    // Used views inside the panel
    private var trimView: TrimSpriteSlider? = null

    /**
     * Finds the trim view and sets its theme flag
     */
    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        // The trim view is optional; when it is missing, every later trimView call is skipped.
        trimView = view.findViewById<TrimSpriteSlider>(R.id.imgly_sprite_duration_trim_view)?.apply {
            checkLimits = false
        }
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // Remember if the video was initially running & pause to edit
        videoWasInitiallyPlayed = videoState.isPlaying
        // Must come after reading isPlaying, or the flag would always be false.
        videoState.stopPlayback()

        val listView = panelView.findViewById<HorizontalListView>(R.id.imgly_sprite_duration_quick_list);

        // Without the list view the adapter never gets data, so onMenuChanged has nothing to
        // update.
        if (listView != null) {
            quickListAdapter.setData(createQuickOptionList())
            quickListAdapter.setOnItemClick {
                // Items that are not OptionItems map to -1, which matches no option, so the click
                // is ignored.
                when ((it as? OptionItem)?.value ?: -1) {
                    OPTION_PLAY_PAUSE -> {
                        if (videoState.isPlaying) {
                            videoState.stopPlayback()
                        } else {
                            videoState.startPlayback()
                        }
                        // Read after toggling, so trim controls are enabled only while playback is
                        // paused.
                        trimView?.controlsEnabled = !videoState.isPlaying
                    }
                    OPTION_UNDO -> {
                        undoLocalState()
                    }
                    OPTION_REDO -> {
                        redoLocalState()
                    }
                }
            }
            listView.adapter = quickListAdapter;
        }
    }

    /**
     * Playback paused in onAttached resumes only if it was running then; otherwise it stays
     * stopped.
     */
    override fun onDetached() {
        // Restore initial playing state
        if (videoWasInitiallyPlayed) {
            videoState.startPlayback()
        }
    }

    /**
     * Saves the local history state when the settings change
     */
    protected fun onSettingsChangedEvents() {
        saveLocalState()
    }

    override fun onDetachPrevented(isCancel: Boolean) {
        super.onDetachPrevented(isCancel)
        (stateHandler[UiStateMenu::class]).notifyDetachPrevented()
    }

    /**
     * Updates the quick option states from the history and playback state.
     */
    protected open fun onMenuChanged(historyState: HistoryState) {
        quickListAdapter.getData()?.forEach {
            // Only ToggleOptions are updated; other items keep their enabled state.
            if (it !is ToggleOption) return@forEach
            val enable = when (it.value) {
                // The play/pause toggle is enabled exactly while the video plays.
                OPTION_PLAY_PAUSE -> videoState.isPlaying
                // Undo and redo availability is checked at this panel's own history level.
                OPTION_UNDO -> historyState.hasUndoState(historyLevel)
                OPTION_REDO -> historyState.hasRedoState(historyLevel)
                else -> true
            }

            it.isEnabled = enable
            quickListAdapter.invalidateItem(it)
        }
    }

    fun onPlayStateChanged() {
        trimView?.controlsEnabled = !videoState.isPlaying
    }

    /**
     * Undo and redo here use history level -2 and record only LayerListSettings.
     */
    override fun getHistoryLevel() = -2
    override fun getHistorySettings(): Array<Class<LayerListSettings>> = arrayOf(LayerListSettings::class.java)

    override fun getLayoutResource(): Int = LAYOUT

    /**
     * This creates quick bar item list
     */
    protected open fun createQuickOptionList(): ArrayList<OptionItem> = uiConfig.quickOptionListTrimView

    /**
     * This creates show animation for the main panel
     */
    override fun createShowAnimator(panelView: View): Animator = AnimatorSet().apply {
        // Slides up from one panel height below while fading in. For example, a 240 px tall panel
        // moves from translationY 240 to 0 over 300 ms.
        playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        addListener(ViewVisibilityListener(panelView))
        duration = 300
    }

    /**
     * This creates hide animation for the main panel
     */
    override fun createExitAnimator(panelView: View): Animator = AnimatorSet().apply {
        playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
        )
        addListener(ViewVisibilityListener(panelView))
        duration = 300
    }

    companion object {
        /** The tool id used to identify this tool and translations  */
        const val TOOL_ID = "imgly_tool_sprite_duration"

        /** Ids of the quick option items */
        const val OPTION_PLAY_PAUSE = 0
        /**
         * Click handling and onMenuChanged switch on these values, so they must stay distinct and
         * must not be -1, the fallback for non-option clicks.
         */
        const val OPTION_UNDO = 1
        const val OPTION_REDO = 2

        /** main layout */
        private val LAYOUT = R.layout.imgly_panel_sprite_duration
    }
}
