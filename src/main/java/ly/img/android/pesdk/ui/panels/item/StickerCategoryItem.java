package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

import stickerui.StickerViewType;

/**
 * A category of the sticker tool's list: its name, its preview image and the stickers it opens.
 */
public class StickerCategoryItem extends AbstractIdItem {
  public static final Parcelable.Creator<StickerCategoryItem> CREATOR =
      new Parcelable.Creator<StickerCategoryItem>() {
        @Override
        public StickerCategoryItem createFromParcel(Parcel source) {
          return new StickerCategoryItem(source);
        }

        @Override
        public StickerCategoryItem[] newArray(int size) {
          return new StickerCategoryItem[size];
        }
      };
  private DataSourceIdItemList<ImageStickerItem> stickerList;

  public StickerCategoryItem(String id, String name, ImageSource thumbnailSource, List<ImageStickerItem> stickerList) {
    super(id, name, thumbnailSource);
    this.stickerList = new DataSourceIdItemList<>(stickerList);
  }

  public DataSourceIdItemList<ImageStickerItem> getStickerList() {
    return stickerList;
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  /** A category shows its preview image in the same row as a sticker. */
  @Override
  public int getItemViewType() {
    return StickerViewType.imageStickerItem;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeList(stickerList);
  }

  @SuppressWarnings("unchecked")
  protected StickerCategoryItem(Parcel in) {
    super(in);
    // Read in the order writeToParcel wrote: the superclass fields, then the stickers.
    stickerList = new DataSourceIdItemList<>(
        (List<ImageStickerItem>) in.readArrayList(ImageStickerItem.class.getClassLoader()));
  }
}
