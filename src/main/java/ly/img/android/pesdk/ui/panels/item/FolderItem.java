/*
 * Selectable folder entry that groups child items of type T and is bound through FolderViewHolder.
 * The children are wrapped in a DataSourceIdItemList so they can be looked up by id. The expanded
 * flag is UI state that is never written to the parcel, so an unparceled folder starts collapsed.
 * writeToParcel writes the parent's fields first and the child list last, and the Parcel
 * constructor reads them back in that same order.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import layouts.LayoutIds;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;
import ly.img.android.pesdk.ui.viewholder.FolderViewHolder;

public class FolderItem<T extends AbstractIdItem> extends AbstractIdItem {
  /**
   * Uses the raw type because a static field cannot carry the type parameter T, so unparceled
   * folders come back unparameterized.
   */
  public static final Parcelable.Creator<FolderItem> CREATOR =
      new Parcelable.Creator<FolderItem>() {
        @SuppressWarnings("unchecked")
        @Override
        public FolderItem createFromParcel(Parcel source) {
          return new FolderItem(source);
        }

        @Override
        public FolderItem[] newArray(int size) {
          return new FolderItem[size];
        }
      };
  private DataSourceIdItemList<T> itemList;
  private boolean expanded = false;

  public FolderItem(String id, int titleId, ImageSource imageSource, List<T> itemList) {
    super(id, titleId, imageSource);
    this.itemList = new DataSourceIdItemList<>(itemList);
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public int getItemViewType() {
    return LayoutIds.folderItem;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return FolderViewHolder.class;
  }

  /**
   * Matches by item id only, so a different object that has the same id counts as contained.
   */
  public boolean containsItem(AbstractIdItem idItem) {
    return getItemList().findById(idItem.getItemId()) != null;
  }

  /**
   * Returns 0 when no list is held instead of failing.
   */
  public int getItemCount() {
    return itemList == null ? 0 : itemList.size();
  }

  public DataSourceIdItemList<T> getItemList() {
    return itemList;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeList(itemList);
  }

  @SuppressWarnings("unchecked")
  protected FolderItem(Parcel in) {
    super(in);
    // Passes the AbstractIdItem class loader so that parceled children, which are item subclasses,
    // can be re-created.
    itemList = DataSourceIdItemList.createTypedDataSourceIdItemList(
        in,
        AbstractIdItem.class.getClassLoader()
    );
  }
}
