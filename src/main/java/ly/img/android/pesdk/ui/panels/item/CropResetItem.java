/*
 * Reset entry placed among the crop aspects, built with the fixed id "imgly_crop_reset", the
 * ItemIconRes.cropReset icon and an image from ImageResources.cropReset. Unlike its parent
 * CropAspectItem, it reports itself as not selectable, and its parceling is inherited unchanged.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import resources.ImageResources;

import cropui.ItemIconRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class CropResetItem extends CropAspectItem {
  /**
   * Has its own CREATOR so that an unparceled reset entry stays a CropResetItem and keeps
   * returning false from isSelectable.
   */
  public static final Parcelable.Creator<CropResetItem> CREATOR =
      new Parcelable.Creator<CropResetItem>() {
        @Override
        public CropResetItem createFromParcel(Parcel source) {
          return new CropResetItem(source);
        }

        @Override
        public CropResetItem[] newArray(int size) {
          return new CropResetItem[size];
        }
      };

  public CropResetItem() {
    super(
        "imgly_crop_reset",
        ItemIconRes.cropReset,
        ImageSource.create(ImageResources.cropReset)
    );
  }


  protected CropResetItem(Parcel in) {
    super(in);
  }

  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }
}
