/*
 * A color item for a pipette. Its color is set from outside through setPickedColor, and it
 * remembers where on the image the pick was made. The constructor passes a ColorPickerAsset to
 * ColorItem, and the field initializer keeps a typed reference to that same asset. Colors,
 * equality, hashing and thumbnails all read the picked value held there. The picked coordinates
 * start at -1, and a position counts as picked only when both are above zero.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import layouts.LayoutIds;

import ly.img.android.pesdk.backend.model.config.ColorAsset;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;

public class ColorPipetteItem extends ColorItem {
    public ColorPipetteItem(int title) {
        // The 0 given here goes to the ColorAsset constructor. getColor on this asset returns
        // colorValue instead, which also starts at 0.
        super(title, new ColorPickerAsset(0));
    }

    private float pickedX = -1.0F;
    private float pickedY = -1.0F;
    /**
     * Runs after the ColorItem constructor has set the asset, so super.getColorAsset() returns the
     * asset passed in above.
     */
    private ColorPickerAsset colorPickerAsset = (ColorPickerAsset) super.getColorAsset();

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public int getItemViewType() {
        return LayoutIds.COLOR_PIPETTE;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
        return ColorViewHolder.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ColorPipetteItem)) {
            return false;
        }

        // Compares the picker assets, so two pipettes are equal when their assets match, including
        // the picked color value.
        return colorPickerAsset.equals(((ColorPipetteItem) o).colorPickerAsset);
    }

    @Override
    public int hashCode() {
        return colorPickerAsset.hashCode();
    }

    @Override
    public ColorAsset getColorAsset() {
        return colorPickerAsset;
    }

    @Override
    public Bitmap getThumbnailOfSize(int resize) {
        int color = colorPickerAsset.getColor();
        // Builds a single-pixel bitmap of the current picked color. The resize argument is not
        // used.
        return Bitmap.createBitmap(new int[]{color, color}, 1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public boolean hasImageSource() {
        return false;
    }

    public float getPickedX() {
        return pickedX;
    }

    public float getPickedY() {
        return pickedY;
    }

    public boolean hasPickedPosition() {
        // Both coordinates must be positive. The initial -1 gives false, and so does a coordinate
        // of exactly 0.
        return pickedX > 0.0F && pickedY > 0.0F;
    }

    public void setPickedColor(int pickedColor) {
        // Changes the shared asset in place, so equals, hashCode and the thumbnail reflect the new
        // color at once.
        colorPickerAsset.setColorValue(pickedColor);
    }

    public void setPickedX(float pickedX) {
        this.pickedX = pickedX;
    }

    public void setPickedY(float pickedY) {
        this.pickedY = pickedY;
    }

    /**
     * A ColorAsset whose reported color is a mutable colorValue instead of the value given at
     * construction.
     */
    public static class ColorPickerAsset extends ColorAsset {

        private int colorValue;

        protected ColorPickerAsset(int color) {
            super(color);
        }

        @Override
        public int getColor() {
            // Returns the picked value, not the color passed to the constructor, and 0 until
            // setColorValue is called.
            return colorValue;
        }

        public void setColorValue(int colorValue) {
            this.colorValue = colorValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Requires the ColorAsset fields to match as well as the picked value.
            if (!super.equals(o)) return false;

            ColorPickerAsset that = (ColorPickerAsset) o;

            return colorValue == that.colorValue;
        }

        protected ColorPickerAsset(Parcel in) {
            // Only the ColorAsset fields are read here, so colorValue starts at 0 after
            // unparceling.
            super(in);
        }

        public static final Parcelable.Creator<ColorPickerAsset> CREATOR = new Parcelable.Creator<ColorPickerAsset>() {
            @Override
            public ColorPickerAsset createFromParcel(Parcel source) {
                return new ColorPickerAsset(source);
            }

            @Override
            public ColorPickerAsset[] newArray(int size) {
                return new ColorPickerAsset[size];
            }
        };
    }


    // _______________________________ PARCEL __________________________________

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds nothing of its own, so the picked coordinates are not written and read back as -1.
        super.writeToParcel(dest, flags);
    }

    protected ColorPipetteItem(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ColorPipetteItem> CREATOR = new Parcelable.Creator<ColorPipetteItem>() {
        @Override
        public ColorPipetteItem createFromParcel(Parcel source) {
            return new ColorPipetteItem(source);
        }

        @Override
        public ColorPipetteItem[] newArray(int size) {
            return new ColorPipetteItem[size];
        }
    };
}
