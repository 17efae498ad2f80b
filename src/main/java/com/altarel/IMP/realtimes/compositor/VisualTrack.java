package com.altarel.IMP.realtimes.compositor;

public class VisualTrack extends TrackSequence {
	private int layer;

	public VisualTrack(int layer) {
		super();

		this.layer = layer;
	}

	public int getLayer() {
		return layer;
	}

	/**
	 * Returns null when no section covers time. Throws ClassCastException if the section is not
	 * visual.
	 */
	public VisualTrackSection visualSectionAt(long time) {
		return (VisualTrackSection)super.sectionAt(time);
	}
}
