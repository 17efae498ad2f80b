/*
 * Selectable font entry keyed by an id and a font name, bound through FontViewHolder. Selection
 * reads and writes the inherited selected field directly. Equality and hashing depend on itemId
 * alone, so two entries with the same id match each other in sets, maps and list lookups whatever
 * else they hold.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import fontui.FontViewType;

import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.FontViewHolder;

/**
 * This is the data model for a font item.
 */
@SuppressWarnings("WeakerAccess")
public class FontItem extends AbstractIdItem {
  /**
   * Has its own CREATOR so that unparceled entries are FontItem objects, which equals relies on
   * when it compares runtime classes.
   */
  public static final Parcelable.Creator<FontItem> CREATOR =
      new Parcelable.Creator<FontItem>() {
        @Override
        public FontItem createFromParcel(Parcel source) {
          return new FontItem(source);
        }

        @Override
        public FontItem[] newArray(int size) {
          return new FontItem[size];
        }
      };

  protected FontItem(Parcel in) {
    super(in);
  }

  /**
   * Create a new FontItem with an id and a font name.
   */
  public FontItem(String id, String fontName) {
    super(id, fontName);
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public int getItemViewType() {
    return FontViewType.fontItem;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return FontViewHolder.class;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  /**
   * Requires the exact same runtime class, so a FontItem never equals a FontPreviewItem, even when
   * their ids match.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    FontItem fontItem = (FontItem) other;

    return itemId != null ? itemId.equals(fontItem.itemId) : fontItem.itemId == null;
  }

  /**
   * A null id hashes to 0, which agrees with equals, where two null ids compare as equal.
   */
  @Override
  public int hashCode() {
    return itemId != null ? itemId.hashCode() : 0;
  }
}
