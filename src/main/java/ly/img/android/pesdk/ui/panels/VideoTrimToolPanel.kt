/*
 * Panel for the video trim tool. On attach it finds the start and end time labels, the trim slider
 * and the play toggle in its layout, and wires the toggle to start or stop playback through the
 * shared video state. Undo history follows TrimSettings, and the layout id is fixed once in the
 * companion object. The show and exit animations fade the whole panel while sliding it up from, or
 * down to, its own height, and each has a visibility listener attached.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton

import androidx.annotation.Keep

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.ViewVisibilityListener

import trimresources.TrimLayouts
import trimresources.TrimViewIds

open class VideoTrimToolPanel @Keep
/**
 * @param stateHandler the instance of the StateHandler that hold all required settings of the
 * panel
 */
constructor(
  stateHandler: StateHandler
) : AbstractToolPanel(stateHandler) {

  private val videoState: VideoState = stateHandler.getState(VideoState::class.java)
  private val trimSettings: TrimSettings = stateHandler.getState(TrimSettings::class.java)
  private var trimSlider: TrimSlider? = null
  private var playButton: ToggleButton? = null
  private var startText: TextView? = null
  private var endText: TextView? = null

  /**@inheritDoc*/
  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)

    endText = panelView.findViewById(TrimViewIds.endTimeText)
    startText = panelView.findViewById(TrimViewIds.startTimeText)
    trimSlider = panelView.findViewById(TrimViewIds.trimSlider)
    playButton = panelView.findViewById(TrimViewIds.playButton)
    // Each click reads the current playing flag from the video state rather than the button, so
    // the toggle works as play or pause based on actual playback.
    playButton?.setOnClickListener {
      val videoState = videoState
      if (videoState.isPlaying) {
        videoState.stopPlayback()
      } else {
        videoState.startPlayback()
      }
    }
  }

  /**@inheritDoc*/
  override fun onDetached() {
  }

  /**@inheritDoc*/
  override fun getHistorySettings(): Array<Class<out Settings<*>>> {
    return arrayOf(TrimSettings::class.java)
  }

  override fun getLayoutResource(): Int {
    return VideoTrimToolPanel.layoutResource
  }

  // Declared final so that subclasses keep reporting the trim feature.
  final override fun feature(): Feature {
    return Feature.TRIM
  }

  // The height is read when the animator is built, so a panel that has not been measured yet
  // starts its slide from 0 and only fades in.
  override fun createShowAnimator(panelView: View): Animator {
    val animatorSet = AnimatorSet()
    animatorSet.playTogether(
      ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
      ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
    )
    animatorSet.addListener(ViewVisibilityListener(panelView))
    // When the current panel's id is "imgly_tool_trim", the show animation has zero duration and
    // the panel appears at once. Any other id gets 300 ms.
    val transitionName = getStateHandler().getStateByKClass(UiStateMenu::class).currentPanelData().id
    animatorSet.duration = if (transitionName == "imgly_tool_trim") 0 else 300
    return animatorSet
  }

  /**@inheritDoc*/
  override fun createExitAnimator(panelView: View): Animator {
    val animatorSet = AnimatorSet()
    animatorSet.playTogether(
      ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
      ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
    )
    animatorSet.addListener(ViewVisibilityListener(panelView))
    animatorSet.duration = 300
    return animatorSet
  }

  companion object {
    private val layoutResource: Int = TrimLayouts.videoTrimToolPanel
  }
}
