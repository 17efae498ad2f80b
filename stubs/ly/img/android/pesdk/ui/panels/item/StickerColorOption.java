package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import layouts.LayoutIds;

/**
 * Stand-in for the StickerColorOption of the IMG.LY PhotoEditor SDK, which is not served: a color option of the sticker panel (ink or tint) that shows the sticker's color.
 */
public class StickerColorOption extends OptionItem {
    public static final Parcelable.Creator<StickerColorOption> CREATOR = new Parcelable.Creator<StickerColorOption>() {
        @Override
        public StickerColorOption createFromParcel(Parcel source) {
            return new StickerColorOption(source);
        }

        @Override
        public StickerColorOption[] newArray(int size) {
            return new StickerColorOption[size];
        }
    };

    private int color;

    private boolean dirty = false;

    public StickerColorOption(int id, int color) {
        super(id);
        this.color = color;
    }

    protected StickerColorOption(Parcel in) {
        super(in);
        color = in.readInt();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Marks the option as changed since the list showed it, so that it is drawn again. */
    public void setDirtyFlag(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public int getItemViewType() {
        return LayoutIds.optionItem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(color);
    }
}
