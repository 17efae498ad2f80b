/*
 * Selectable filter entry keyed by a filter id and a name resource, bound through
 * ImageFilterViewHolder. Its layout is chosen from the flavor string passed in, and its state and
 * parceling are left to AbstractIdItem.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import filterui.FilterViewType;

import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.ImageFilterViewHolder;

/**
 * Holds Filter item id
 */
@SuppressWarnings("WeakerAccess")
public class FilterItem extends AbstractIdItem {
  /**
   * Has its own CREATOR so that unparceled filters come back as FilterItem and keep the
   * flavor-based layout choice.
   */
  public static final Parcelable.Creator<FilterItem> CREATOR =
      new Parcelable.Creator<FilterItem>() {
        @Override
        public FilterItem createFromParcel(Parcel source) {
          return new FilterItem(source);
        }

        @Override
        public FilterItem[] newArray(int size) {
          return new FilterItem[size];
        }
      };

  public FilterItem(String filterId, int itemName) {
    super(filterId, itemName);
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public int getItemViewType() {
    return FilterViewType.filterItem;
  }

  /**
   * Only the exact flavor "FLAVOR_OPTION_LIST_FOLDER_SUBITEM" picks the folder-subitem layout, and
   * any other flavor falls back to the plain filter layout. Because equals is called on the
   * flavor, a null flavor throws instead of falling back.
   */
  @Override
  public int getLayout(String flavor) {
    if (flavor.equals("FLAVOR_OPTION_LIST_FOLDER_SUBITEM")) {
      return FilterViewType.filterFolderSubitem;
    }
    return FilterViewType.filterItem;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return ImageFilterViewHolder.class;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  protected FilterItem(Parcel in) {
    super(in);
  }
}
