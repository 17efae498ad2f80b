package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import layouts.LayoutIds;

/**
 * Stand-in for the TextStickerOption of the IMG.LY PhotoEditor SDK, which is not served: an option of the text layer panel (font, colors, alignment...); its value is the option's id.
 */
public class TextStickerOption extends OptionItem {
    public static final Parcelable.Creator<TextStickerOption> CREATOR = new Parcelable.Creator<TextStickerOption>() {
        @Override
        public TextStickerOption createFromParcel(Parcel source) {
            return new TextStickerOption(source);
        }

        @Override
        public TextStickerOption[] newArray(int size) {
            return new TextStickerOption[size];
        }
    };

    public TextStickerOption(int id) {
        super(id);
    }

    protected TextStickerOption(Parcel in) {
        super(in);
    }

    @Override
    public int getItemViewType() {
        return LayoutIds.optionItem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
