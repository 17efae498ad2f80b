/*
 * Base class for a section shown on screen. It adds media kind, pixel size, in and out transition
 * flags, a track index and a rendered mark to the ranges and URL handling of its parent. The
 * portrait flag is taken from PhotoExtractor.hasExtremeAspect once, in the constructor. The other
 * values are plain fields that callers set and read.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.util.URL;

abstract public class VisualTrackSection extends TrackSection {
	public static enum MediaType {photo, video, unknown};

	/**
	 * This is set only from the size given to the constructor. setSize does not recompute it, so
	 * after a resize it still reflects the original width and height.
	 */
	protected boolean portrait;

	private int trackIndex;

	private boolean rendered;
	private String label;

	protected final MediaType mediaType;

	protected int width;
	protected int height;
	protected boolean hasInTransition;
	protected boolean hasOutTransition;

	protected VisualTrackSection(
			URL url,
			String label,
			MediaType mediaType,
			String assetPrefix,
			int width, int height,
			int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
		// The parent parses the URL first, so an asset URL whose host differs from assetPrefix
		// throws before any field here is set.
		super(url, assetPrefix, sourceStart, sourceEnd, targetStart, targetEnd);

		this.mediaType = mediaType;

		// rendered starts false, and only markRendered changes it, always to true.
		rendered = false;
		this.label = label;

		this.width = width;
		this.height = height;

		portrait = PhotoExtractor.hasExtremeAspect(width, height);
	}

	public boolean hasOutTransition() {
		return hasOutTransition;
	}

	public boolean hasTransition() {
		return (hasInTransition || hasOutTransition);
	}

	public boolean hasInTransition() {
		return hasInTransition;
	}

	public boolean isVideo() {
		return mediaType == MediaType.video;
	}

	public void markRendered() {
		rendered = true;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setHasOutTransition(boolean hasOutTransition) {
		this.hasOutTransition = hasOutTransition;
	}

	public void setHasInTransition(boolean hasInTransition) {
		this.hasInTransition = hasInTransition;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	public int getHeight() {
		return height;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public int getWidth() {
		return width;
	}

	public boolean isRendered() {
		return rendered;
	}

	public boolean isPortrait() {
		return portrait;
	}
	
	public boolean isPhoto() {
		return mediaType == MediaType.photo;
	}
}
