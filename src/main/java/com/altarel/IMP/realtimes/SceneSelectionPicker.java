package com.altarel.IMP.realtimes;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

public class SceneSelectionPicker extends ScoredSelector<SceneSelection>
{
    SceneSelectionPicker(@NonNull List<SceneSelection> candidates) {
        super();
        for (SceneSelection sel: candidates) {
            Segment s = sel.getSegment();
            // Only selected scenes backed by real media become candidates.
            if (sel.isSelected() && s.isRealMedia()) {
                this.candidates.add(sel);
            }
        }
    }

    /*
     * primary score, for multiple-item comparison: the faces score for photos, 0 otherwise.
     */
    @Override
    protected float score(@NonNull SceneSelection sel)
    {
        MediaItem item = sel.getSegment().getMediaItem();

        // Non-photo items score 0 and so never pass the 0.5 threshold.
        return item.isPhoto() ? (item.getFaces()) : 0;
    }

    /*
     * tie-breaker score, for multiple item comparison: the vivacity score for photos, 0 otherwise.
     */
    @Override
    protected float tieScore(@NonNull SceneSelection sel)
    {
        MediaItem item = sel.getSegment().getMediaItem();

        return item.isPhoto() ? (item.getVivacity() ) : 0;
    }
}
