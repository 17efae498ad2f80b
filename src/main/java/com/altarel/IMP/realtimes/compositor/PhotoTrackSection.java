/*
 * A visual section for a still photo that carries an animation kind, which stays Undefined until
 * it is set.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.util.URL;

public class PhotoTrackSection extends VisualTrackSection {
	protected PhotoAnimation.PhotoAnimationType animationType = PhotoAnimation.PhotoAnimationType.Undefined;

	public PhotoTrackSection(URL url, String label, int startTime, int endTime, int width, int height) {
		// The source range and the target range are the same, so getSpeed gives 1. For asset URLs,
		// "image" must be the host.
		super(url, label, MediaType.photo, "image",
				width, height,
				startTime, endTime, startTime, endTime);
	}

	public void setAnimationType(PhotoAnimation.PhotoAnimationType animationType) {
		this.animationType = animationType;

	}

	public PhotoAnimation.PhotoAnimationType getAnimationType() {
		return animationType;
	}
}
