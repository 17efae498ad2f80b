/*
 * Marks a photo for removal when its sharpness falls below a threshold that depends on the
 * curation version, after raising the sharpness for photos with a strong face score.
 */
package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

public class BlurryClassifier extends AbstractPhotoBookFilter {

	@Override
	public boolean shouldRemove(MediaItem item, CurationInfo info) {
		
		boolean shouldRemove = false;

		float sharpness = info.getSharpness();
		float threshold = -0.383f;
		float fScore = info.getFacesScore();
		// For example, sharpness -1.0 with face score 0.6 becomes 0.1, which is not below -0.383,
		// so the photo is kept.
		if (fScore > 0.5f) {
			sharpness += 0.5f + fScore;
		}
		if (info.getVersion().endsWith("c")) {
			// versions ending in "c" use a lower threshold
			threshold = -0.7f;
		}

		shouldRemove = (sharpness < threshold);
		
		return shouldRemove;
		
	}

	@Override
	public String getName() {
		return "BlurryClassifier";
	}

}
