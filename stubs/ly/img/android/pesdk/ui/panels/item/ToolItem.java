package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import layouts.LayoutIds;
import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * Stand-in for the ToolItem of the IMG.LY PhotoEditor SDK, which is not served: an entry of the main tool menu;
 * its id is the id of the tool panel that a click opens.
 */
public class ToolItem extends AbstractIdItem {
    public static final Parcelable.Creator<ToolItem> CREATOR = new Parcelable.Creator<ToolItem>() {
        @Override
        public ToolItem createFromParcel(Parcel source) {
            return new ToolItem(source);
        }

        @Override
        public ToolItem[] newArray(int size) {
            return new ToolItem[size];
        }
    };

    public ToolItem(String toolId, int name, ImageSource icon) {
        super(toolId, name, icon);
    }

    protected ToolItem(Parcel in) {
        super(in);
    }

    /** The tool's id. */
    public String getId() {
        return getItemId();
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
