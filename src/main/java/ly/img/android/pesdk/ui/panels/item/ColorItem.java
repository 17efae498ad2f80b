/*
 * Wraps a ColorAsset as a selectable list item. Identity and thumbnails come from the asset rather
 * than from an image source. The thumbnail is a one-pixel bitmap in the asset's color, whatever
 * size is asked for. hasImageSource always reports false. In the parcel form the color asset
 * follows the base title and image source.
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

public class ColorItem extends AbstractItem {
    private ColorAsset colorAsset;

    public ColorItem(int name, ColorAsset colorAsset) {
        super(name);
        this.colorAsset = colorAsset;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public int getItemViewType() {
        return LayoutIds.COLOR;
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
        // Any null or non-ColorItem argument gives false. Otherwise only the color assets are
        // compared, and titles are ignored.
        if (!(o instanceof ColorItem)) {
            return false;
        }

        return colorAsset.equals(((ColorItem) o).colorAsset);
    }

    @Override
    public Bitmap getThumbnailOfSize(int resize) {
        int color = colorAsset.getColor();
        // Width 1 and height 1 make a single-pixel bitmap taken from the first array entry, the
        // asset's color.
        return Bitmap.createBitmap(new int[]{color, color}, 1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public int hashCode() {
        return colorAsset.hashCode();
    }

    @Override
    public boolean hasImageSource() {
        return false;
    }

    public ColorAsset getColorAsset() {
        return colorAsset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Goes through getColorAsset, so a subclass that overrides it decides which asset is
        // written.
        dest.writeParcelable(this.getColorAsset(), flags);
    }

    protected ColorItem(Parcel in) {
        super(in);
        this.colorAsset = in.readParcelable(ColorAsset.class.getClassLoader());
    }

    public static final Parcelable.Creator<ColorItem> CREATOR = new Parcelable.Creator<ColorItem>() {
        @Override
        public ColorItem createFromParcel(Parcel source) {
            return new ColorItem(source);
        }

        @Override
        public ColorItem[] newArray(int size) {
            return new ColorItem[size];
        }
    };
}
