package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import layouts.LayoutIds;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.text_design.layout.TextDesign;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * Stand-in for the TextDesignItem of the IMG.LY PhotoEditor SDK, which is not served: an entry of the text design
 * list; its id is the id of the text design it applies.
 */
public class TextDesignItem extends AbstractIdItem {
    public static final Parcelable.Creator<TextDesignItem> CREATOR = new Parcelable.Creator<TextDesignItem>() {
        @Override
        public TextDesignItem createFromParcel(Parcel source) {
            return new TextDesignItem(source);
        }

        @Override
        public TextDesignItem[] newArray(int size) {
            return new TextDesignItem[size];
        }
    };

    public TextDesignItem(String textDesignId, int name, ImageSource icon) {
        super(textDesignId, name, icon);
    }

    protected TextDesignItem(Parcel in) {
        super(in);
    }

    /** The text design of this item, or null when the map does not hold it. */
    @Nullable
    public TextDesign toTextDesign(ConfigMap<TextDesign> textDesignMap) {
        return textDesignMap.getById(getItemId());
    }

    @Override
    public int getItemViewType() {
        return LayoutIds.optionItem;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
