/*
 * Base for sprite layers that are drawn and touched only while the video's trimmed time lies
 * within the sprite's start and end times. The load and video state observables are fetched from
 * the state handler lazily, on first use.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.layer.base.GlObjectLayer
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class AbstractSpriteLayer(stateHandler: StateHandler, private val settings: SpriteLayerSettings) : GlObjectLayer(stateHandler) {
    private val loadStateObservable = lazy { this.stateHandler.getStateObservable(LoadState::class.java) }
    private val videoStateObservable = lazy { this.stateHandler.getStateObservable(VideoState::class.java) }
    private val videoState: VideoState get() = videoStateObservable.value as VideoState
    private val isInTrimRange: Boolean
        get() {
            val startTime = settings.getStartTime()
            val endTime = settings.getEndTime()
            val currentTime = videoState.trimmedTime
            // Both bounds are inclusive: with start 2 and end 5, a time of 5 is in range and 6 is
            // not.
            return startTime <= currentTime && currentTime <= endTime
        }

    /**
     * Reads as (paused and trim seeking) or in range, so a sprite outside its range is still drawn
     * while paused during trim seeking.
     */
    override fun shouldRender(): Boolean = paused && videoState.isTrimSeeking || isInTrimRange

    val isSelectedOrFocused: Boolean
        get() {
            val layerSettings: AbsLayerSettings = settings
            return layerSettings.isSelected || layerSettings.isCurrent
        }

    override fun isTouchable(): Boolean = paused || isInTrimRange
}
