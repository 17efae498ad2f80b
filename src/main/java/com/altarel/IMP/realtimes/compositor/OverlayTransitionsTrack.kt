/*
 * Builds and queries the time windows in which an overlay transition plays. fromTrack keeps the
 * celebratory sections of a TransitionTrack after the first one and turns them into windows. It
 * re-spaces those windows around their midpoints with distributeSections and records the first
 * celebratory transition. get then finds the window that contains a given time.
 */
package com.altarel.IMP.realtimes.compositor

import com.altarel.IMP.realtimes.RealTimesTransition
import app.media4.TransitionWindow
import kotlin.math.min

/**
 * Track of the transition windows of an overlay.
 */
class OverlayTransitionsTrack(
    transitionOverlaySections: List<TransitionWindow>
) {
    private val sections: MutableList<TransitionWindow> = transitionOverlaySections.toMutableList()

    private val sectionView: List<TransitionWindow> = sections

    var transition: RealTimesTransition = RealTimesTransition.BLEND
        private set

    companion object {
        @JvmStatic
        fun fromTrack(vct: TransitionTrack): OverlayTransitionsTrack {
            // The cast throws if any section is not a CompositionTrackSection.
            val tracksSections = vct.sections.map { it as CompositionTrackSection }

            // After the first celebratory section is dropped, the windows are numbered again from
            // 0.
            val celebratorySections = tracksSections
                .filter { it.transition.isCelebratory }
                .drop(1)
                .mapIndexed { idx, s -> TransitionWindow(idx, s.targetStart, s.targetEnd) }
                .toList()

            return OverlayTransitionsTrack(celebratorySections).apply {
                distributeSections(3000)
                // Falls back to BLEND when no section is celebratory.
                transition = tracksSections.find { it.transition.isCelebratory }?.transition
                    ?: RealTimesTransition.BLEND
            }
        }
    }

    /**
     * Bounds are exclusive, so a time equal to a window's start or end matches nothing. Returns
     * null when no window contains the time.
     */
    operator fun get(time: Long) =
        sections.find { it.startTime < time && it.endTime > time }

    fun distributeSections(targetDuration: Int) {
        if (sections.size == 0) return

        val totalCount = sections.size

        var prevTimesStamp = 0

        val newSections = ArrayList<TransitionWindow>(totalCount)
        // Only indices up to size-2 get a new window, so the last window is dropped. A single
        // window leaves the list empty.
        for (index in 0..(totalCount - 2)) {
            val current = sections[index]
            val currentMidTime = current.midTime
            val next = sections[index + 1]
            val nextMidTime = next.midTime

            val availableBeforePoint = currentMidTime - prevTimesStamp
            val availableAfterPoint = nextMidTime - currentMidTime

            // Example: midpoints 1000, 5000 and 6000 with a target of 3000 give lengths 1000 and
            // 1000, so the windows become 500..1500 and 4500..5500.
            val effectLength = min(targetDuration, min(availableBeforePoint, availableAfterPoint))
            val from = currentMidTime - effectLength / 2
            val to = currentMidTime + effectLength / 2
            newSections.add(TransitionWindow(index, from, to))
            prevTimesStamp = currentMidTime
        }

        sections.clear()
        sections.addAll(newSections)
    }

    override fun toString(): String =
        " Overlay transitions (${sections.size}): ${sections.joinToString { it.toString() }}"
}
