/*
 * Holds an overlay's position, per-axis scale and rotation. The final setters for x, y and scale
 * store the value and then call a protected no-op hook that subclasses can override to react. The
 * kind, the locked state and the main axis come from abstract methods. writeTo and the
 * package-private stream constructor persist the five floats, so both must keep the same order.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class PhotoCollageOverlay {
    private float x;
    private float y;
    private float scaleX;
    private float scaleY;
    private float rotation;

    public enum Type {
        STICKER,

        ;

        @Override
        @NonNull
        public String toString() {
            switch (this) {
                case STICKER:
                    return "sticker";
                default:
                    // Unreachable while STICKER is the only constant.
                    throw new AssertionError();
            }
        }

        /**
         * Inverse of toString; any other string, including a different case, yields null rather
         * than throwing.
         */
        public static Type fromString(@NonNull String s) {
            if (s.equals("sticker")) {
                return STICKER;
            } else {
                return null;
            }
        }
    }

    public abstract Type getType();

    public abstract boolean isLocked();

    public abstract boolean isHorizontal();

    /**
     * Both scales start at 1, while position and rotation start at 0.
     */
    public PhotoCollageOverlay() {
        scaleX = 1.0f;
        scaleY = 1.0f;
    }

    public final float getX() {
        return x;
    }

    public final void setX(float x) {
        this.x = x;
        onXChanged(x);
    }

    protected void onXChanged(float value) {
    }

    public final float getY() {
        return y;
    }

    public final void setY(float y) {
        this.y = y;
        onYChanged(y);
    }

    protected void onYChanged(float value) {
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        // Passes both current scales so the hook always sees the full pair, not just the changed
        // axis.
        onScaleChanged(this.scaleX, this.scaleY);
    }

    public final float getScaleY() {
        return scaleY;
    }

    public final void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        onScaleChanged(scaleX, scaleY);
    }

    /**
     * Sets both axes and fires the hook once, not once per axis.
     */
    public final void setScale(float scale) {
        scaleY = scale;
        scaleX = scale;
        onScaleChanged(scale, scale);
    }

    protected void onScaleChanged(float sx, float sy) {
    }

    public final float getRotation() {
        return rotation;
    }

    /**
     * Unlike the other setters, no hook fires on a rotation change.
     */
    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Writes x, y, scaleX, scaleY and rotation in this fixed order; the reading constructor
     * depends on it.
     */
    void writeTo(@NonNull ObjectOutput out) throws IOException {
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(scaleX);
        out.writeFloat(scaleY);
        out.writeFloat(rotation);
    }

    /**
     * Reads the floats back in writeTo's order and assigns the fields directly, so no change hook
     * fires.
     */
    PhotoCollageOverlay(@NonNull ObjectInput in) throws IOException {
        x = in.readFloat();
        y = in.readFloat();
        scaleX = in.readFloat();
        scaleY = in.readFloat();
        rotation = in.readFloat();
    }
}
