/*
 * Single-method listener receiving an image request, a decoded image and a throwable in one call.
 */
package app.media4;

import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageRequest;

public interface ImageRequestListener {
	void imageRequestDidComplete(ImageRequest imageRequest, DecodedImage resultImage, Throwable error);
}
