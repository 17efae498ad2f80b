/*
 * Pairs a scale value with the CellData of the shown cell, turns its crop insets into edge
 * positions and serializes both, the float first and the cell's fields after it.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class PhotoViewState {
    private float scale;

    @NonNull
    private CellData cellData;

    PhotoViewState(@NonNull ObjectInput in) throws IOException {
        scale = in.readFloat();

        cellData = new CellData(in);
    }

    public PhotoViewState(float scale) {
        this.scale = scale;

        cellData = new CellData();
    }

    public PhotoViewState(@NonNull CellData cellData, float scale) {
        this.scale = scale;
        this.cellData = cellData;
    }

    /**
     * Shares the source's CellData instance, so edits made through either state are seen by both.
     */
    public PhotoViewState(@NonNull PhotoViewState viewState) {
        this.cellData = viewState.cellData;
        this.scale = viewState.scale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Turns insets into edge positions: insets 0.1, 0.2, 0.1, 0.2 give (0.1, 0.2, 0.9, 0.8). A
     * null rect gets a new RectF; otherwise the passed one is filled and returned.
     */
    public RectF computeBounds(RectF rect) {
        if (rect == null) {
            rect = new RectF();
        }

        rect.left = (float) cellData.left;
        rect.top = (float) cellData.top;
        rect.right = (float) (1.0 - cellData.right);
        rect.bottom = (float) (1.0 - cellData.bottom);

        return rect;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    void write(@NonNull ObjectOutput out) throws IOException {
        out.writeFloat(scale);

        cellData.write(out);
    }

    @NonNull
    public CellData getCellData() {
        return cellData;
    }
}
