/*
 * Photo book filter that removes items whose curation info is flagged as a non-personal fix; the
 * media item itself is not examined.
 */
package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

public class NonPersonalClassifier extends AbstractPhotoBookFilter {
    @Override
    public boolean shouldRemove(MediaItem result, CurationInfo info) {
        return CurationInfo.isNonPersonalFix(info);
    }

    @Override
    public String getName() {
        return "NonPersonalClassifier";
    }
}
