package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class implementing a cell in a Photo Collage Layout.
 */
public final class PhotoCollageCell {
	/**
	 * The item contained on this cell, if any.
	 */
	public MediaItem item;

	/**
	 * The scale applied to the item.
	 */
	public float scale;

	/**
	 * The relative X pivot of the image.
	 */
	public float pivotX;

	/**
	 * The relative Y pivot of the image.
	 */
	public float pivotY;

	/**
	 * The relative left bound of the cell.
	 */
	double left;

	/**
	 * The relative top bound of the cell.
	 */
	double top;

	/**
	 * The relative right bound of the cell.
	 */
	double right;

	/**
	 * The relative bottom bound of the cell.
	 */
	double bottom;

	/**
	 * Constructor.
	 */
	public PhotoCollageCell() {
		// Scale 1 with a centred pivot, and zero insets, so a new cell covers the whole area.
		scale = 1.0f;
		pivotX = 0.5f;
		pivotY = 0.5f;
	}

	/**
	 * The item is not written. The field order must match the ObjectInput constructor.
	 */
	void writeTo(@NonNull ObjectOutput out) throws IOException {
		out.writeDouble(left);
		out.writeDouble(top);
		out.writeDouble(right);
		out.writeDouble(bottom);

		out.writeFloat(scale);
		out.writeFloat(pivotX);
		out.writeFloat(pivotY);
	}

	/**
	 * Gets the cell's orientation based on its bounds.
	 * 
	 * @return The cell orientation.
	 */
	public Orientation getOrientation() {
		// Width and height come from the insets. Example: left 0, right 0.5, top 0, bottom 0 gives
		// 0.5 by 1.
		return Orientation.fromSize(1 - left - right, 1 - top - bottom);
	}

	/**
	 * The cell's width divided by its height, relative to the collage area.
	 */
	public double getAspect() {
		return (1 - left - right) / (1 - top - bottom);
	}

	/**
	 * Sets the bounds of the cell, as insets from each side relative to the total area available for the collage
	 * (values should be in the range 0 to 1).
	 * 
	 * @param left The left.
	 * @param top The top.
	 * @param right The right.
	 * @param bottom The bottom.
	 */
	public void setBounds(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Copies data from the specified element.
	 * 
	 * @param source The source to copy from.
	 */
	public void copyFrom(PhotoCollageCell source) {
		// The item reference is shared, not copied.
		this.item = source.item;
		this.scale = source.scale;
		this.pivotX = source.pivotX;
		this.pivotY = source.pivotY;
		this.left = source.left;
		this.top = source.top;
		this.right = source.right;
		this.bottom = source.bottom;
	}

	/**
	 * Implements object equality based on the item referenced, the scale, the pivot and the bounds.
	 * 
	 * @param other Other object to compare against.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof PhotoCollageCell) {
			PhotoCollageCell otherCell = (PhotoCollageCell) other;

			// Items are compared by identity, so two cells with equal but distinct items are not
			// equal.
			return otherCell.item == item && otherCell.scale == scale && otherCell.pivotX == pivotX &&
				otherCell.pivotY == pivotY && otherCell.left == left && otherCell.top == top &&
				otherCell.right == right && otherCell.bottom == bottom;
		}

		return false;
	}

	/**
	 * Computes a hash based on the cell's item, scale, pivot and bounds.
	 */
	@Override
	public int hashCode() {
		// Equal cells produce the same sum. The truncating casts only make collisions more likely.
		return (item != null ? item.hashCode() : 0) + (int) scale + (int) (1000 * pivotX) + (int) (1000 * pivotY) +
			(int) (15 * left) + (int) (17 * top) + (int) (5 * right) + (int) (31 * bottom);
	}

	/**
	 * Constructor.
	 * 
	 * @param source The source cell to copy from.
	 */
	public PhotoCollageCell(PhotoCollageCell source) {
		copyFrom(source);
	}

	PhotoCollageCell(@NonNull ObjectInput in) throws IOException {
		left = in.readDouble();
		top = in.readDouble();
		right = in.readDouble();
		bottom = in.readDouble();

		scale = in.readFloat();
		pivotX = in.readFloat();
		pivotY = in.readFloat();
	}
}
