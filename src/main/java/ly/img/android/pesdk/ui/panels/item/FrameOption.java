/*
 * Option entry for frames, drawn with the shared option layout and always reporting that it has an
 * image source. Whether an entry is selectable depends on its stored value, not on a fixed flag.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import layouts.LayoutIds;

import ly.img.android.pesdk.backend.decoder.ImageSource;

public class FrameOption extends OptionItem {
  public static final Parcelable.Creator<FrameOption> CREATOR =
      new Parcelable.Creator<FrameOption>() {
        @Override
        public FrameOption createFromParcel(Parcel source) {
          return new FrameOption(source);
        }

        @Override
        public FrameOption[] newArray(int size) {
          return new FrameOption[size];
        }
      };

  /**
   * The position becomes the option's value, which isSelectable checks later.
   */
  public FrameOption(int position, int icon, ImageSource textSource) {
    super(position, icon, textSource);
  }

  @Override
  public int getItemViewType() {
    return LayoutIds.optionItem;
  }

  @Override
  public boolean hasImageSource() {
    return true;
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
   * Only the values 3 and 4 are selectable; every other value returns false.
   */
  @Override
  public boolean isSelectable() {
    return value == 4
        || value == 3;

  }

  protected FrameOption(Parcel in) {
    super(in);
  }
}
