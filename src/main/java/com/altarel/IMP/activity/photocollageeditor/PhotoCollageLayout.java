package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * A class implementing a Photo Collage layout, with image cells, borders and other options.
 */
public final class PhotoCollageLayout {
	/**
	 * The padding.
	 */
	private float padding;

	/**
	 * The spacing.
	 */
	private float spacing;

	/**
	 * The border.
	 */
	private PhotoCollageBorder border = new PhotoCollageBorder();

	/**
	 * Our cells.
	 */
	private PhotoCollageCell[] cells;

	/**
	 * Our name.
	 */
	private String name = "";

	/**
	 * Constructor.
	 * 
	 * @param count The number of cells.
	 */
	public PhotoCollageLayout(int count, float spacing) {
		/* set the spacing */

		this.spacing = spacing;

		/* create the cells */

		cells = new PhotoCollageCell[count];

		/* create out cells */

		for (int i = 0; i < count; i++) {
			// New cells have zero insets, so they cover the whole area, and they hold no item.
			cells[i] = new PhotoCollageCell();
		}
	}

	/**
	 * Creates a new Collage Layout instance with the specified cells.
	 * 
	 * @param newCells The cells.
	 */
	public PhotoCollageLayout(@NonNull List<PhotoCollageCell> newCells, float spacing) {
		this.spacing = spacing;

		int count = newCells.size();

		cells = new PhotoCollageCell[count];

		/* create our new cells, copying the given ones */

		for (int i = 0; i < count; i++) {
			cells[i] = new PhotoCollageCell(newCells.get(i));
		}
	}

	/**
	 * Copy Constructor.
	 * 
	 * @param otherLayout The other layout to copy from.
	 */
	public PhotoCollageLayout(@NonNull PhotoCollageLayout otherLayout) {
		int count = otherLayout.cells.length;

		/* copy the template fields */

		this.name = otherLayout.name;
		this.cells = new PhotoCollageCell[count];
		this.spacing = otherLayout.spacing;
		// The border and cells are copied, but each copied cell still refers to the same media
		// item.
		this.border = new PhotoCollageBorder(otherLayout.border);
		this.padding = otherLayout.padding;

		/* copy all our cells cells */

		for (int i = 0; i < count; i++) {
			this.cells[i] = new PhotoCollageCell(otherLayout.cells[i]);
		}
	}

	/**
	 * Fields must be read in exactly the order writeTo writes them. Cells are placed by their
	 * stored index, and they come back with no item because items are not written.
	 */
	PhotoCollageLayout(@NonNull ObjectInput in) throws IOException {
		name = in.readUTF();
		spacing = in.readFloat();
		padding = in.readFloat();

		border = new PhotoCollageBorder(in);

		int count = in.readInt();

		cells = new PhotoCollageCell[count];

		for (int i = 0; i < count; i++) {
			cells[in.readInt()] = new PhotoCollageCell(in);
		}
	}

	/**
	 * Gets the spacing.
	 * 
	 * @return The spacing.
	 */
	public float getSpacing() {
		return spacing;
	}

	/**
	 * Returns the index of the cell that contains the specified item.
	 * 
	 * @param item The item.
	 * 
	 * @return The index, or -1 if not found.
	 */
	public int indexOfItem(@NonNull MediaItem item) {
		int count = cells.length;

		/* search for the item */

		for (int i = 0; i < count; i++) {
			MediaEntity cellItem = cells[i].item;

			// A cell matches on the same object or an equal global persistent ID. Empty cells are
			// skipped and the first match wins.
			if (cellItem == item || (cellItem != null && cellItem.getGlobalPersistentID()
				.equals(item.getGlobalPersistentID()))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gets a rectangle describing the relative bounds of the cell at the specified index.
	 * 
	 * @param index The cell's index.
	 * @param rect The rectangle, or null if a new one should be created.
	 * 
	 * @return The rectangle.
	 */
	public RectF computeCellRect(int index, RectF rect) {
		if (rect == null) {
			rect = new RectF();
		}

		/* compute the bounds in the [0, 1] space */

		double borderWidth = border.getWidth();
		PhotoCollageCell cell = cells[index];

		// Cell insets are scaled into the space left by the border. Example: border 0.1 and cell
		// left inset 0.5 give left = 0.1 + 0.9 * 0.5 = 0.55; a right inset of 0 gives right = 0.9.
		// A border of 1 or more gives scale 0.
		double scale = Math.max(1 - borderWidth, 0);

		rect.left = (float) (borderWidth + scale * cell.left);
		rect.top = (float) (borderWidth + scale * cell.top);
		rect.right = (float) (1.0 - (borderWidth + scale * cell.right));
		rect.bottom = (float) (1.0 - (borderWidth + scale * cell.bottom));

		return rect;
	}

	/**
	 * Gets the cell at the specified index.
	 * 
	 * @param index The cell's index.
	 * 
	 * @return The cell.
	 */
	@NonNull
	public PhotoCollageCell getCell(int index) {
		return cells[index];
	}

	/**
	 * Sets the padding, a value clamped to the range 0 to 1.
	 * 
	 * @param padding The padding.
	 */
	public void setPadding(float padding) {
		// Example: 1.5 is stored as 1 and -0.2 as 0.
		this.padding = Math.max(Math.min(padding, 1.0f), 0.0f);
	}

	/**
	 * Sets the border.
	 * 
	 * @param border The border.
	 */
	public void setBorder(@NonNull PhotoCollageBorder border) {
		// The given border is kept by reference, so later changes to it show up in this layout.
		this.border = border;
	}

	/**
	 * The order here must match the ObjectInput constructor. Each cell is preceded by its index.
	 */
	void writeTo(@NonNull ObjectOutput out) throws IOException {
		out.writeUTF(name);
		out.writeFloat(spacing);
		out.writeFloat(padding);

		border.writeTo(out);

		out.writeInt(cells.length);

		for (int i = 0; i < cells.length; i++) {
			PhotoCollageCell cell = cells[i];

			out.writeInt(i);
			cell.writeTo(out);
		}
	}

	// Property Accessors

	/**
	 * Sets the name.
	 * 
	 * @param newValue The new value.
	 */
	public void setName(String newValue) {
		// Null is stored as an empty string, so getName never returns null.
		if (newValue != null) {
			name = newValue;
		}
		else {
			name = "";
		}
	}

	/**
	 * Gets the border.
	 * 
	 * @return The border.
	 */
	@NonNull
	public PhotoCollageBorder getBorder() {
		return border;
	}

	/**
	 * Gets the cell count.
	 * 
	 * @return The cell count.
	 */
	public int getCellCount() {
		return cells.length;
	}

	/**
	 * Gets the padding.
	 * 
	 * @return The padding.
	 */
	public float getPadding() {
		return padding;
	}

	/**
	 * Returns the minimum effective free space for a layout specified using its cell bounds.
	 * 
	 * @return The min free space.
	 */
	public float getMinFreeSpace() {
		// Returns a third of the smallest cell width or height. Example: a cell 0.5 wide and 0.25
		// tall gives 0.0825. With no cells the result is 0.33.
		double minWidth = 1;
		double minHeight = 1;

		for (int i = 0; i < cells.length; i++) {
			PhotoCollageCell cell = cells[i];

			double width = 1 - cell.left - cell.right;
			double height = 1 - cell.top - cell.bottom;

			if (width < minWidth) {
				minWidth = width;
			}

			if (height < minHeight) {
				minHeight = height;
			}
		}

		return (float) (0.33 * Math.min(minWidth, minHeight));
	}

	/**
	 * Returns the maximum effective free space for a layout specified using its cell bounds.
	 * 
	 * @return The max free space.
	 */
	public float getMaxFreeSpace() {
		// Returns half of the smaller of the widest cell width and the tallest cell height. With
		// no cells the result is 0.
		double maxWidth = 0;
		double maxHeight = 0;

		for (int i = 0; i < cells.length; i++) {
			PhotoCollageCell cell = cells[i];

			double width = 1 - cell.left - cell.right;
			double height = 1 - cell.top - cell.bottom;

			if (width > maxWidth) {
				maxWidth = width;
			}

			if (height > maxHeight) {
				maxHeight = height;
			}
		}

		return (float) (0.5 * Math.min(maxWidth, maxHeight));
	}

	/**
	 * Gets the name.
	 * 
	 * @return The name.
	 */
	@NonNull
	public String getName() {
		return name;
	}
}
