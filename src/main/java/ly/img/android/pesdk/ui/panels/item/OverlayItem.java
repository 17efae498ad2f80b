/*
 * Selectable overlay entry built from a name, a drawable resource and an ImageSource, and bound
 * through OverlayViewHolder. Its view type depends on both the item id and a static flag on
 * OverlayViewHolder, which lets the no-overlay entry use a preview layout only when that flag is
 * on. Parceling is inherited unchanged.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.OverlayViewHolder;

import overlayui.OverlayViewType;

public class OverlayItem extends AbstractIdItem {
  public static final Parcelable.Creator<OverlayItem> CREATOR =
      new Parcelable.Creator<OverlayItem>() {
        @Override
        public OverlayItem createFromParcel(Parcel source) {
          return new OverlayItem(source);
        }

        @Override
        public OverlayItem[] newArray(int size) {
          return new OverlayItem[size];
        }
      };

  public OverlayItem(String name, int drawable, ImageSource imageSource) {
    super(name, drawable, imageSource);
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public int getItemViewType() {
    // Both conditions must hold, so "imgly_overlay_none" with the flag off still gets overlayItem,
    // as does any other id. The id is dereferenced first, so a null itemId throws here.
    if (itemId.equals("imgly_overlay_none")
        && ly.img.android.pesdk.ui.viewholder.OverlayViewHolder.SHOW_PREVIEW_IMAGE_ON_NONE_OVERLAY_ITEM) {
      return OverlayViewType.overlayNonePreviewItem;
    } else {
      return OverlayViewType.overlayItem;
    }
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return OverlayViewHolder.class;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  protected OverlayItem(Parcel in) {
    super(in);
  }
}
