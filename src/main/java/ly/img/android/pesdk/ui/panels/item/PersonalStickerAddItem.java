/*
 * Non-selectable entry in the sticker list that reports the StickerViewType.personalStickerAddItem
 * view type and is rendered by DefaultViewHolder. Its only constructor takes a Parcel, and its
 * parceling is inherited from AbstractIdItem.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder;

import stickerui.StickerViewType;

public class PersonalStickerAddItem extends AbstractIdItem {
  /**
   * Has its own CREATOR so that the Parcel constructor, the class's only one, can be reached when
   * unparceling.
   */
  public static final Parcelable.Creator<PersonalStickerAddItem> CREATOR =
      new Parcelable.Creator<PersonalStickerAddItem>() {
        @Override
        public PersonalStickerAddItem createFromParcel(Parcel source) {
          return new PersonalStickerAddItem(source);
        }

        @Override
        public PersonalStickerAddItem[] newArray(int size) {
          return new PersonalStickerAddItem[size];
        }
      };

  protected PersonalStickerAddItem(Parcel in) {
    super(in);
  }

  @Override
  public boolean isSelectable() {
    return false;
  }

  @Override
  public int getItemViewType() {
    return StickerViewType.personalStickerAddItem;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return DefaultViewHolder.class;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

}
