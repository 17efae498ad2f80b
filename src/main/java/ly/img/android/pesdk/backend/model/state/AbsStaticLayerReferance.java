/*
 * Refers to another settings object by its class alone, so the reference can be written to a
 * parcel and later resolved to the live instance in a settings holder. The class is written after
 * the base state and read back at the same position by the Parcel constructor, and findIn looks
 * the instance up by that class.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.layer.base.LayerHooks;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

public class AbsStaticLayerReferance extends AbsLayerSettings {
  private Class<? extends Settings> settingsClass;

  /**
   * Creates a reference to the class of the given settings.
   *
   * @param absLayerState the settings whose class is referenced
   */
  AbsStaticLayerReferance(Settings absLayerState) {
    super();
    // Only the runtime class is kept, not the instance, so a subclass passed in is referenced as
    // that subclass.
    settingsClass = absLayerState.getClass();
  }

  /**
   * Returns the title of this {@link AbsLayerSettings}.
   */
  @Override
  public String getTitle() {
    return null;
  }

  /**
   * Method to create the specific {@link LayerHooks}
   */
  @Override
  @NonNull
  protected LayerHooks createLayer() {
    return null;
  }

  @Override
  public boolean isInteractive() {
    return false;
  }

  @Override
  public float getZoom() {
    return 1;
  }

  @Override
  public boolean hasChanges() {
    return false;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Must stay after the base fields, because the Parcel constructor reads the class back only
    // after super(in).
    dest.writeSerializable(this.settingsClass);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public AbsLayerSettings findIn(SettingsHolderInterface status) {
    // The result is cast to layer settings, so a referenced class whose instance is not an
    // AbsLayerSettings makes this throw ClassCastException.
    return (AbsLayerSettings) status.getSettings(settingsClass);
  }

  protected AbsStaticLayerReferance(Parcel in) {
    super(in);
    // Unchecked cast of whatever serializable writeToParcel stored at this position.
    this.settingsClass = (Class<? extends Settings>) in.readSerializable();
  }

  public static final Parcelable.Creator<AbsStaticLayerReferance> CREATOR = new Parcelable.Creator<AbsStaticLayerReferance>() {
    @Override
    public AbsStaticLayerReferance createFromParcel(Parcel source) {
      return new AbsStaticLayerReferance(source);
    }

    @Override
    public AbsStaticLayerReferance[] newArray(int size) {
      return new AbsStaticLayerReferance[size];
    }
  };
}
