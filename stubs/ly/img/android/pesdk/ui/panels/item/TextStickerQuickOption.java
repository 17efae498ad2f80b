package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import layouts.LayoutIds;

/**
 * Stand-in for the TextStickerQuickOption of the IMG.LY PhotoEditor SDK, which is not served: a quick option of the text layer panel (add, delete, bring to front...); its value is the option's id.
 */
public class TextStickerQuickOption extends OptionItem {
    public static final Parcelable.Creator<TextStickerQuickOption> CREATOR = new Parcelable.Creator<TextStickerQuickOption>() {
        @Override
        public TextStickerQuickOption createFromParcel(Parcel source) {
            return new TextStickerQuickOption(source);
        }

        @Override
        public TextStickerQuickOption[] newArray(int size) {
            return new TextStickerQuickOption[size];
        }
    };

    public TextStickerQuickOption(int id) {
        super(id);
    }

    protected TextStickerQuickOption(Parcel in) {
        super(in);
    }

    @Override
    public int getItemViewType() {
        return LayoutIds.quickOptionItem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
