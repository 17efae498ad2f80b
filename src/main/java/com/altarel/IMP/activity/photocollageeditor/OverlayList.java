/*
 * Holds a collage's overlays in stacking order, with the last entry drawn on top, and writes them
 * to or reads them from an object stream. writeOverlays stores a count and then, for each overlay,
 * its type string followed by its own data. The ObjectInput constructor reads that same sequence
 * back, so the two must stay in step.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public final class OverlayList {

	private List<PhotoCollageOverlay> overlays;

	public OverlayList() {
		overlays = new ArrayList<>();
	}

	/**
	 * Returns the live list, so changes made through it change this object.
	 */
	public List<PhotoCollageOverlay> getOverlays() {
		return overlays;
	}

	public void addOverlay(@NonNull PhotoCollageOverlay overlay) {
		overlays.add(overlay);
	}

	void writeOverlays(@NonNull ObjectOutput out) throws IOException {
		int overlayCount = overlays.size();
		out.writeInt(overlayCount);

		for (int i = 0; i < overlayCount; ++i) {
			PhotoCollageOverlay overlay = overlays.get(i);

			out.writeUTF(overlay.getType().toString());
			overlay.writeTo(out);
		}
	}

	public boolean moveToTop(@NonNull PhotoCollageOverlay overlay) {
		// The last element is read first, so the list must not be empty; an overlay already on top
		// returns false and changes nothing.
		if (overlays.get(overlays.size() - 1) != overlay) {
			overlays.remove(overlay);
			overlays.add(overlay);
			return true;
		}
		else {
			return false;
		}
	}

	public void removeOverlay(@NonNull PhotoCollageOverlay overlay) {
		overlays.remove(overlay);
	}


	public OverlayList(@NonNull List<PhotoCollageOverlay> overlays) {
		this.overlays = new ArrayList<>(overlays);
	}

	/**
	 * Copies the list but not the overlays, so both lists hold the same overlay objects
	 * afterwards.
	 */
	public OverlayList(@NonNull OverlayList other) {
		List<PhotoCollageOverlay> otherOverlays = other.getOverlays();
		int otherOverlayCount = otherOverlays.size();

		overlays = new ArrayList<>(otherOverlayCount);

		for (PhotoCollageOverlay item : otherOverlays) {
			overlays.add(item);
		}
	}

	OverlayList(@NonNull ObjectInput in) throws IOException {
		int overlayCount = in.readInt();

		overlays = new ArrayList<>(overlayCount);

		for (int i = 0; i < overlayCount; ++i) {
			PhotoCollageOverlay.Type overlayType = PhotoCollageOverlay.Type.fromString(in.readUTF());

			if (overlayType != null) {
				switch (overlayType) {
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
