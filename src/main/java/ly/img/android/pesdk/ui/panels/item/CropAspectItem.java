/*
 * Models one selectable crop-aspect entry in a list adapter. It pairs an item id with an icon or
 * image, reports the CropResIds.cropAspectItem view type and binds through CropViewHolder. The
 * label is filled on demand: resolveLabel looks up the matching CropAspectAsset in a ConfigMap
 * and, when no title is set yet, builds one from the asset's width and height. Parceling is left
 * to AbstractIdItem, and CREATOR rebuilds instances through the Parcel constructor.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import cropui.CropResIds;
import cropui.ItemIconRes;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.linker.ConfigMap;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.CropViewHolder;

/**
 * Holds crop item id
 */
@SuppressWarnings("WeakerAccess")
public class CropAspectItem extends AbstractIdItem {
  /**
   * Android reads this static field to unparcel the class, so declaring it here makes unparceled
   * objects come back as CropAspectItem instead of the parent type.
   */
  public static final Parcelable.Creator<CropAspectItem> CREATOR =
      new Parcelable.Creator<CropAspectItem>() {
        @Override
        public CropAspectItem createFromParcel(Parcel source) {
          return new CropAspectItem(source);
        }

        @Override
        public CropAspectItem[] newArray(int size) {
          return new CropAspectItem[size];
        }
      };

  /**
   * Builds the free-crop entry with the fixed id "imgly_crop_free" and the ItemIconRes.cropFree
   * icon.
   */
  private CropAspectItem() {
    super(
        "imgly_crop_free",
        ItemIconRes.cropFree
    );
  }

  public CropAspectItem(String itemId) {
    super(itemId);
  }

  public CropAspectItem(String itemId, int imageResource) {
    super(itemId, imageResource);
  }

  public CropAspectItem(String itemId, int imageResource, ImageSource imageSource) {
    super(itemId, imageResource, imageSource);
  }


  protected CropAspectItem(Parcel in) {
    super(in);
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public int getItemViewType() {
    return CropResIds.cropAspectItem;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return CropViewHolder.class;
  }

  /**
   * A title is set only when getTitle2() is still null and the asset lookup returns an asset; for
   * example, width 16 and height 9 give "16 : 9". If no asset matches, nothing is set and the
   * current value is returned as is.
   */
  public String resolveLabel(ConfigMap<CropAspectAsset> assetConfigList) {
    if (getTitle2() == null) {
      CropAspectAsset aspectAsset = resolveAsset(assetConfigList);
      if (aspectAsset != null) {
        setTitle(aspectAsset.getAspectWidth() + " : " + aspectAsset.getAspectHeight());
      }
    }
    return super.getTitle2();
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
