package ly.img.android.pesdk.ui.panels.item;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import layouts.LayoutIds;

/**
 * Stand-in for the TextStickerAlignOption of the IMG.LY PhotoEditor SDK, which is not served: the alignment option of the text layer panel that shows the layer's alignment.
 */
public class TextStickerAlignOption extends TextStickerOption {
    public static final Parcelable.Creator<TextStickerAlignOption> CREATOR = new Parcelable.Creator<TextStickerAlignOption>() {
        @Override
        public TextStickerAlignOption createFromParcel(Parcel source) {
            return new TextStickerAlignOption(source);
        }

        @Override
        public TextStickerAlignOption[] newArray(int size) {
            return new TextStickerAlignOption[size];
        }
    };

    private Paint.Align align;

    public TextStickerAlignOption(int id, Paint.Align align) {
        super(id);
        this.align = align;
    }

    protected TextStickerAlignOption(Parcel in) {
        super(in);
        align = Paint.Align.valueOf(in.readString());
    }

    public Paint.Align getAlign() {
        return align;
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
    }

    @Override
    public int getItemViewType() {
        return LayoutIds.optionItem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(align.name());
    }
}
