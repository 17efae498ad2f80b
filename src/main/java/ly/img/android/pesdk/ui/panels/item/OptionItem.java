/*
 * Base for options that carry a value and use the shared option layout. An integer value sits
 * beside the text, image or icon held by AbstractItem, and DefaultViewHolder renders the entry.
 * Subclasses read the value through getValue or the protected field to decide their behavior.
 * Parceling appends the value after the parent's fields, and the Parcel constructor reads it back
 * in that same order, so the two must change together.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import layouts.LayoutIds;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.viewholder.DefaultViewHolder;

/**
 * Holds an option value
 */
public class OptionItem extends AbstractItem {
  public static final Parcelable.Creator<OptionItem> CREATOR =
      new Parcelable.Creator<OptionItem>() {
        @Override
        public OptionItem createFromParcel(Parcel source) {
          return new OptionItem(source);
        }

        @Override
        public OptionItem[] newArray(int size) {
          return new OptionItem[size];
        }
      };
  /**
   * Protected so that subclasses such as FrameOption can test it directly in isSelectable.
   */
  protected int value;

  protected OptionItem(Parcel in) {
    super(in);
    value = in.readInt();
  }

  public OptionItem(int value) {
    this.value = value;
  }

  public OptionItem(int id, String text, ImageSource textSource) {
    super(text, textSource);
    this.value = id;
  }

  public OptionItem(int id, int text, ImageSource textSource) {
    super(text, textSource);
    this.value = id;
  }

  public OptionItem(int id, int imageId) {
    super(imageId);
    this.value = id;
  }

  public int getValue() {
    return value;
  }

  @Override
  public int getItemViewType() {
    return LayoutIds.optionItem;
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  /**
   * Compares identity only, so two options with the same value and text are still unequal, and
   * lookups must use the same instance.
   */
  @Override
  public boolean equals(Object obj) {
    return obj == this;
  }

  @NonNull
  @Override
  public Class<? extends DataSourceAdapter.ItemViewHolder> getViewHolderClass() {
    return DefaultViewHolder.class;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(value);
  }
}
