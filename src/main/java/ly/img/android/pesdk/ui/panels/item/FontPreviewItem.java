/*
 * Font entry shown as a preview. It keeps FontItem's id-based equality and selection handling but
 * reports the FontViewType.fontPreviewItem view type and binds through FontPreviewViewHolder.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import fontui.FontViewType;

import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.FontPreviewViewHolder;

public class FontPreviewItem extends FontItem {
  /**
   * Has its own CREATOR so that unparceled previews stay FontPreviewItem, which matters because
   * FontItem.equals compares runtime classes.
   */
  public static final Parcelable.Creator<FontPreviewItem> CREATOR =
      new Parcelable.Creator<FontPreviewItem>() {
        @Override
        public FontPreviewItem createFromParcel(Parcel source) {
          return new FontPreviewItem(source);
        }

        @Override
        public FontPreviewItem[] newArray(int size) {
          return new FontPreviewItem[size];
        }
      };

  /**
   * The name is passed on as the item id and the font as the font name, so equality and hashing
   * follow the name.
   */
  public FontPreviewItem(String name, String font) {
    super(name, font);
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public int getItemViewType() {
    return FontViewType.fontPreviewItem;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return FontPreviewViewHolder.class;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  protected FontPreviewItem(Parcel in) {
    super(in);
  }
}
