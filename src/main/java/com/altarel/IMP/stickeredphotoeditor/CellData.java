/*
 * Holds the per-cell view settings of a stickered photo: the source media and bitmap, rotation,
 * zoom, normalized pan position and crop insets. Copies share the mediaItem and bitmap references.
 * write and the ObjectInput constructor persist only the eight numeric fields, in one fixed order
 * that both must keep. Equality compares mediaItem by identity plus the numbers, and hashCode
 * draws only on fields that equals also compares.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
 * View information associated with a stickered photo cell.
 */

final public class CellData {
    // references to the source of the bitmap depicted in this cell
    public MediaItem mediaItem;

    /**
     * Not compared by equals, not hashed and not serialized, so a cell read back from a stream has
     * no bitmap.
     */
    public Bitmap bitmap;

    public float rotation;

    // amount of zoom
    public float scale;

    // amount of pan in each direction
    public float offsetX;
    public float offsetY;

    // cropping inset distances (range 0-1)
    double left, top, right, bottom;

    public CellData() {
        scale = 1.0f;
        // Defaults are no zoom and a pan centered at 0.5 on each axis; rotation and the insets
        // stay 0.
        offsetX = offsetY = 0.5f;
    }

    public void setBounds(double l, double t, double r, double b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    /**
     * Shallow copy: the mediaItem and bitmap references are shared with source.
     */
    public void copyFrom(CellData source) {
        this.mediaItem = source.mediaItem;
        this.bitmap = source.bitmap;

        this.rotation = source.rotation;
        this.scale = source.scale;
        this.offsetX = source.offsetX;
        this.offsetY = source.offsetY;
        this.left = source.left;
        this.top = source.top;
        this.right = source.right;
        this.bottom = source.bottom;
    }

    /**
     * Writes the four inset doubles, then four floats; the ObjectInput constructor reads the same
     * order, so both must change together. mediaItem and bitmap are not written.
     */
    void write(@NonNull ObjectOutput out) throws IOException {
        out.writeDouble(left);
        out.writeDouble(top);
        out.writeDouble(right);
        out.writeDouble(bottom);

        out.writeFloat(rotation);
        out.writeFloat(scale);
        out.writeFloat(offsetX);
        out.writeFloat(offsetY);
    }

    @Override
    public boolean equals(Object obj) {
        boolean retVal = false;

        if (obj instanceof CellData) {
            CellData other = (CellData) obj;
            retVal = other.mediaItem == mediaItem && other.rotation == rotation &&
                    other.scale == scale && other.offsetX == offsetX && other.offsetY == offsetY &&
                    other.left == left && other.top == top && other.right == right &&
                    other.bottom == bottom;
        }

        return retVal;
    }

    /**
     * Returns a hash code value for the cell data
     *
     * @return a hash code value for this object
     */
    @Override
    public int hashCode() {
        // The int casts truncate fractions, e.g. scale 1.5 adds 1 and offsetX 0.5 adds 500, so
        // cells differing by small amounts can share a hash, while equal cells always hash
        // equally.
        int hash = this.mediaItem != null ? this.mediaItem.hashCode() : 0;
        hash += (int) this.scale;
        hash += (int) this.rotation;
        hash += (int) (this.offsetX * 1000);
        hash += (int) (this.offsetY * 1000);
        hash += (int) (this.left * 15);
        hash += (int) (this.top * 17);
        hash += (int) (this.right * 5);
        hash += (int) (this.bottom * 31);

        return hash;
    }

    public CellData(CellData c) {
        copyFrom(c);
    }

    CellData(@NonNull ObjectInput in) throws IOException {
        left = in.readDouble();
        top = in.readDouble();
        right = in.readDouble();
        bottom = in.readDouble();

        rotation = in.readFloat();
        scale = in.readFloat();
        offsetX = in.readFloat();
        offsetY = in.readFloat();
    }
}
