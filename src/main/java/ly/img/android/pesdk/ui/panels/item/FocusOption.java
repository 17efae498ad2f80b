/*
 * Focus-mode option whose integer id drives three parallel lookups: the label resource, the icon
 * resource and the FocusSettings.MODE value. The constructor resolves the label and icon before
 * the object exists, which is why getTextRes and getImageRes are static. getFocusMode later maps
 * the stored value back to a mode. The three switches must stay in step, because ids 0 through 4
 * are the only values accepted and any other id throws RuntimeException.
 */
package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.FocusSettings;

import layouts.LayoutIds;

import focusresources.FocusLabels;
import focusui.FocusModeImageRes;

public class FocusOption extends OptionItem {
  public static final Parcelable.Creator<FocusOption> CREATOR =
      new Parcelable.Creator<FocusOption>() {
        @Override
        public FocusOption createFromParcel(Parcel source) {
          return new FocusOption(source);
        }

        @Override
        public FocusOption[] newArray(int size) {
          return new FocusOption[size];
        }
      };

  /**
   * An id outside 0 to 4 fails inside getTextRes, before the super constructor runs.
   */
  public FocusOption(int id) {
    super(id, getTextRes(id), ImageSource.create(getImageRes(id)));
  }

  /**
   * For id 2 this returns FocusLabels.mirrored; an unmatched id falls through the empty default
   * and reaches the throw.
   */
  static int getTextRes(int id) {
    switch (id) {
      case 0:
        return FocusLabels.noFocus;
      case 1:
        return FocusLabels.radial;
      case 2:
        return FocusLabels.mirrored;
      case 3:
        return FocusLabels.linear;
      case 4:
        return FocusLabels.gaussian;
      default:
    }
    throw new RuntimeException("Unsupported focus mode.");
  }

  public static int getImageRes(int id) {
    switch (id) {
      case 0:
        return FocusModeImageRes.noFocus;
      case 1:
        return FocusModeImageRes.radial;
      case 2:
        return FocusModeImageRes.mirrored;
      case 3:
        return FocusModeImageRes.linear;
      case 4:
        return FocusModeImageRes.gaussian;
      default:
    }
    throw new RuntimeException("Unsupported focus mode.");
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public int getItemViewType() {
    return LayoutIds.optionItem;
  }

  @Override
  public boolean hasImageSource() {
    return true;
  }

  /**
   * Reads the value held by OptionItem. The Parcel constructor does not check that value, so an
   * unparceled instance with an unsupported value fails only here.
   */
  @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
  public FocusSettings.MODE getFocusMode() {
    switch (getValue()) {
      case 0:
        return FocusSettings.MODE.NO_FOCUS;
      case 1:
        return FocusSettings.MODE.RADIAL;
      case 2:
        return FocusSettings.MODE.MIRRORED;
      case 3:
        return FocusSettings.MODE.LINEAR;
      case 4:
        return FocusSettings.MODE.GAUSSIAN;
    }

    throw new RuntimeException("Unsupported focus mode.");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }


  protected FocusOption(Parcel in) {
    super(in);
  }
}
