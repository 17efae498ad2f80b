/*
 * Image sticker entry for the sticker list. It is built either from a category and an identifier
 * with a sticker image, or from a category with an image resource. fromAsset adapts an
 * ImageStickerAsset, and isSelectable always returns false, unlike most other entries here.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;

import stickerui.StickerViewType;

@SuppressWarnings("WeakerAccess")
public class ImageStickerItem extends AbstractIdItem {
  public static final Parcelable.Creator<ImageStickerItem> CREATOR =
      new Parcelable.Creator<ImageStickerItem>() {
        @Override
        public ImageStickerItem createFromParcel(Parcel source) {
          return new ImageStickerItem(source);
        }

        @Override
        public ImageStickerItem[] newArray(int size) {
          return new ImageStickerItem[size];
        }
      };

  public ImageStickerItem(String category, String identifier, ImageSource stickerSource) {
    super(category, identifier, stickerSource);
  }

  public ImageStickerItem(String category, int imageResource, ImageSource imageSource) {
    super(category, imageResource, imageSource);
  }

  /**
   * The asset id becomes the first argument and an empty string the second, paired with the
   * asset's sticker source; this calls the String overload.
   */
  public static ImageStickerItem fromAsset(ImageStickerAsset asset) {
    return new ImageStickerItem(asset.getId(), "", asset.getStickerSource());
  }

  @Override
  public int getItemViewType() {
    return StickerViewType.imageStickerItem;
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


  protected ImageStickerItem(Parcel in) {
    super(in);
  }
}
