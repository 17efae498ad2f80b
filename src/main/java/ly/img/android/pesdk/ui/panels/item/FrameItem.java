/*
 * Selectable frame entry built from an id, an image resource and an ImageSource, and bound through
 * FrameViewHolder. Its one piece of logic is the view type, which singles out the no-frame entry
 * by its id so that entry gets its own layout. Parceling is inherited unchanged.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import frameui.FrameViewType;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.FrameViewHolder;

/**
 * Holds frame item id
 */
public class FrameItem extends AbstractIdItem {
  public static final Parcelable.Creator<FrameItem> CREATOR =
      new Parcelable.Creator<FrameItem>() {
        @Override
        public FrameItem createFromParcel(Parcel source) {
          return new FrameItem(source);
        }

        @Override
        public FrameItem[] newArray(int size) {
          return new FrameItem[size];
        }
      };

  public FrameItem(String itemId, int imageResource, ImageSource imageSource) {
    super(itemId, imageResource, imageSource);
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  /**
   * The literal is the receiver of equals, so a null id yields frameItem instead of throwing. The
   * id "imgly_frame_none" gives frameNoneItem, and every other id gives frameItem.
   */
  @Override
  public int getItemViewType() {
    return "imgly_frame_none".equals(getItemId())
        ? FrameViewType.frameNoneItem
        : FrameViewType.frameItem;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return FrameViewHolder.class;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  protected FrameItem(Parcel in) {
    super(in);
  }
}
