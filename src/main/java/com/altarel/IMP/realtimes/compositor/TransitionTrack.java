/*
 * A track of composition sections, whose transition variants are handed out in rotation.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

public class TransitionTrack extends TrackSequence {
	public void applyTransitions(RealTimesTransition type, int startIndex) {
		// The index cycles through 0 to 3. Starting at 6 gives 2, then 3, 0 and 1 for the next
		// non-fixed sections, and fixed sections use up no index. Every section must be a
		// CompositionTrackSection, or the cast throws.
		int index = startIndex % 4;

		for (TrackSection section: getSections()) {
			CompositionTrackSection compSection = (CompositionTrackSection)section;

			// sections with a fixed transition keep it
			if (!compSection.getTransitionInfo().isFixed()) {
				compSection.setTransition(type, index % 4);
				index++;
			}
		}
	}

	public CompositionTrackSection transitionSectionAt(long time) {
		return (CompositionTrackSection)super.sectionAt(time);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (TrackSection section: getSections()) {
			sb.append(section.toString() + "\n");
		}

		return sb.toString();
	}
}
