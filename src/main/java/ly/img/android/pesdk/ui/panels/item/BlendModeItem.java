/*
 * Wraps one BlendMode as a selectable list item. Its id is the enum constant's name, and its title
 * comes from a string resource. Equality and hashing use only the blend mode. In the parcel form
 * the mode is stored as its enum ordinal after the base fields, with -1 standing for null.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.BlendModeViewHolder;

import overlayui.OverlayViewType;

public class BlendModeItem extends AbstractIdItem {
    protected BlendMode blendMode;

    public BlendModeItem(int blendModeNameId, BlendMode blendMode) {
        // The enum name becomes the item id, so resolveAsset looks assets up by names such as the
        // mode's constant name.
        super(blendMode.name(), blendModeNameId);
        this.blendMode = blendMode;
    }


    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public int getItemViewType() {
        return OverlayViewType.BLEND_MODE;
    }

    @NonNull
    @Override
    public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
        return BlendModeViewHolder.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlendModeItem that = (BlendModeItem) o;

        // Blend modes are enum constants, so == compares identity. Title and id are not consulted,
        // although the id is derived from the mode anyway.
        return blendMode == that.blendMode;
    }

    @Override
    public int hashCode() {
        // Gives 0 for a null mode, which keeps it consistent with equals, since two null modes
        // compare equal.
        return blendMode != null ? blendMode.hashCode() : 0;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Stores the ordinal, or -1 for null. The reader indexes BlendMode.values(), so both sides
        // must use the same enum declaration order.
        dest.writeInt(this.blendMode == null ? -1 : this.blendMode.ordinal());
    }

    protected BlendModeItem(Parcel in) {
        super(in);
        int tmpBlendMode = in.readInt();
        // Maps -1 back to null. Any other value is used directly as an index into values().
        this.blendMode = tmpBlendMode == -1 ? null : BlendMode.values()[tmpBlendMode];
    }

    public static final Parcelable.Creator<BlendModeItem> CREATOR = new Parcelable.Creator<BlendModeItem>() {
        @Override
        public BlendModeItem createFromParcel(Parcel source) {
            return new BlendModeItem(source);
        }

        @Override
        public BlendModeItem[] newArray(int size) {
            return new BlendModeItem[size];
        }
    };
}
