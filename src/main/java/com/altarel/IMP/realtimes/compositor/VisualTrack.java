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

	/**
	 * 0 when a section covers time, so the track's extractor reports a frame for it; 1 while the
	 * track has nothing to show there.
	 */
	public int pendingCount(long time) {
		return (sectionAt(time) != null) ? 0 : 1;
	}
}
