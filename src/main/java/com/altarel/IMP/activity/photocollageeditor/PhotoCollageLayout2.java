/*
 * Describes one collage layout as a fixed number of rectangular slots, plus an aspect ratio, a
 * border and an enabled flag, and tallies how many slots are square, portrait or landscape. Slots
 * are filled one by one through setSlot. countOrientations must run after every slot is set: the
 * counts stay zero until then, and an unset slot makes the loop fail.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

final class PhotoCollageLayout2 {

	public static final class Slot {

		double left;
		double top;
		double right;
		double bottom;
		Orientation orientation;

		/**
		 * Edges are normalized insets from each side, so the slot is 1 - l - r wide and 1 - t - b
		 * high; for example (0, 0, 0.5, 0) gives a slot 0.5 wide and 1 high.
		 */
		public Slot(double l, double t, double r, double b) {
			left = l;
			top = t;
			right = r;
			bottom = b;
			orientation = Orientation.fromSize(1f - l - r, 1f - t - b);
		}
		
	}

	private boolean enabled;
	private float aspectRatio;
	private String name;
	private float padding;
	private Slot[] slots;
	private PhotoCollageBorder border;

	private int squareCount;
	private int portraitCount;
	private int landscapeCount;

	public PhotoCollageLayout2(@NonNull String name, int slotCount, float aspectRatio) {
		this.border = new PhotoCollageBorder();
		this.name = name;
		this.aspectRatio = aspectRatio;
		this.slots = new Slot[slotCount];
		this.enabled = true;
	}

	@NonNull
	public Slot getSlot(int index) {
		return slots[index];
	}

	public void countOrientations() {
		squareCount = 0;
		portraitCount = 0;
		landscapeCount = 0;

		for (int i = 0; i < slots.length; ++i) {
			Slot s = slots[i];
			switch (s.orientation) {
			case SQUARE:
				squareCount++;
				break;

			case PORTRAIT:
				portraitCount++;
				break;

			case LANDSCAPE:
				landscapeCount++;
				break;

			default:
				throw new IllegalArgumentException();
			}
		}
	}

	public void setSlot(int index, double l, double t, double r, double b) {
		slots[index] = new Slot(l, t, r, b);
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

	@NonNull
	public PhotoCollageBorder getBorder() {
		return border;
	}

	public int getSlotCount() {
		return slots.length;
	}

	public float getPadding() {
		return padding;
	}

	public int getLandscapeCount() {
		return landscapeCount;
	}

	public String getName() {
		return name;
	}

	public int getPortraitCount() {
		return portraitCount;
	}

	public int getSquareCount() {
		return squareCount;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
