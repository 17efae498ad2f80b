/*
 * Keeps the ordered list of overlays on a photo and serializes it. addOverlay, bringToFront and
 * removeOverlay change the list, and getOverlays hands out the live list rather than a copy. write
 * emits a count and then, for each overlay, its type name and its own data. The ObjectInput
 * constructor reads that layout back and rebuilds each entry by type.
 */
package com.altarel.IMP.stickeredphotoeditor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * The collection of all overlays.
 */

public final class OverlayCollection {
    private List<StickeredPhotoOverlay> overlays;

    public OverlayCollection() {
        overlays = new ArrayList<>();
    }

    public List<StickeredPhotoOverlay> getOverlays() {
        return overlays;
    }

    public void addOverlay(@NonNull StickeredPhotoOverlay overlay) {
        overlays.add(overlay);
    }

    void write(@NonNull ObjectOutput out) throws IOException {
        int overlayCount = overlays.size();

        out.writeInt(overlayCount);
        for (int overlayIndex = 0; overlayIndex < overlayCount; ++overlayIndex) {
            StickeredPhotoOverlay overlay;

            overlay = overlays.get(overlayIndex);
            out.writeUTF(overlay.getType().toString());
            overlay.writeTo(out);
        }
    }

    /**
     * Moves overlay to the end of the list and returns true, unless it is already last; an overlay
     * not yet in the list, or any overlay on an empty list, is simply appended.
     */
    public boolean bringToFront(@NonNull StickeredPhotoOverlay overlay) {
        boolean retVal = false;
        if (overlays.isEmpty() || overlays.get(overlays.size() - 1) != overlay) {
            overlays.remove(overlay);
            overlays.add(overlay);
            retVal = true;
        }

        return retVal;
    }

    public void removeOverlay(@NonNull StickeredPhotoOverlay overlay) {
        overlays.remove(overlay);
    }

    /**
     * Copies the list but not the overlays, so later changes to the caller's list don't reach this
     * collection.
     */
    public OverlayCollection(@NonNull List<StickeredPhotoOverlay> overlays) {
        this.overlays = new ArrayList<StickeredPhotoOverlay>(overlays);
    }

    public OverlayCollection(@NonNull OverlayCollection overlayCollection) {
        List<StickeredPhotoOverlay> srcList = overlayCollection.getOverlays();
        int sourceSize = srcList.size();
        overlays = new ArrayList<StickeredPhotoOverlay>(sourceSize);
        for (StickeredPhotoOverlay overlay : srcList) {
            overlays.add(overlay);
        }
    }

    OverlayCollection(@NonNull ObjectInput in) throws IOException {
        int count = in.readInt();

        overlays = new ArrayList<>(count);

        while (count-- > 0) {
            StickeredPhotoOverlay.Type type = StickeredPhotoOverlay.Type.fromString(in.readUTF());
            if (type != null) {

                // Only STICKER builds an overlay; any other non-null type throws AssertionError.
                switch (type) {
                    case STICKER:
                        overlays.add(new StickerOverlay(in));
                        break;

                    default:
                        throw new AssertionError();
                }
            }
        }
    }
}
