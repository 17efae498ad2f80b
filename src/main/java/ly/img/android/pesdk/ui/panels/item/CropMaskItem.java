/*
 * Crop-aspect entry that differs from CropAspectItem only in how it is shown. It reports the
 * CropResIds.cropMaskItem view type and binds through CropMaskViewHolder, while keeping the
 * parent's label lookup, selectability and parceling.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import cropui.CropResIds;

import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.CropMaskViewHolder;

public class CropMaskItem extends CropAspectItem {
  /**
   * Has its own CREATOR so that unparceled mask entries keep their subclass type instead of
   * becoming CropAspectItem.
   */
  public static final Parcelable.Creator<CropMaskItem> CREATOR =
      new Parcelable.Creator<CropMaskItem>() {
        @Override
        public CropMaskItem createFromParcel(Parcel source) {
          return new CropMaskItem(source);
        }

        @Override
        public CropMaskItem[] newArray(int size) {
          return new CropMaskItem[size];
        }
      };

  protected CropMaskItem(Parcel in) {
    super(in);
  }

  @Override
  public int getItemViewType() {
    return CropResIds.cropMaskItem;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return CropMaskViewHolder.class;
  }
}
