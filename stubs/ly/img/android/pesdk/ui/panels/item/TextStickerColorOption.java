package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import layouts.LayoutIds;

/**
 * Stand-in for the TextStickerColorOption of the IMG.LY PhotoEditor SDK, which is not served: a color option of the text layer panel (foreground or background) that shows the layer's color.
 */
public class TextStickerColorOption extends TextStickerOption {
    public static final Parcelable.Creator<TextStickerColorOption> CREATOR = new Parcelable.Creator<TextStickerColorOption>() {
        @Override
        public TextStickerColorOption createFromParcel(Parcel source) {
            return new TextStickerColorOption(source);
        }

        @Override
        public TextStickerColorOption[] newArray(int size) {
            return new TextStickerColorOption[size];
        }
    };

    private int color;

    public TextStickerColorOption(int id, int color) {
        super(id);
        this.color = color;
    }

    protected TextStickerColorOption(Parcel in) {
        super(in);
        color = in.readInt();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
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
