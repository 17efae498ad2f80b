package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

public abstract class AbsUILayerState extends AbsLayerSettings {
  public AbsUILayerState() {
    // The class argument is ignored by that constructor, so this behaves like the no-argument one.
    super(Enum.class);
  }

  @Override
  public boolean isUILayer() {
    return true;
  }

  /**
   * Enables or disables this UI layer.
   *
   * @param active    true, if the UI state shall be active; false otherwise
   * @param pushState forward the change to the {@link LayerListSettings}
   */
  @Override
  protected void setActiveInternal(boolean active, boolean pushState) {
    if (this.active != active) {
      this.active = active;
      if (active) {
        Integer defaultShowState = getShowStateId();
        if (defaultShowState != null) {
          getStateModel(EditorShowState.class).setShowState(defaultShowState);
        }
        if (pushState) {
          // This is the only difference from the base version: the list registers this as the
          // active UI layer, not as the active layer.
          getLayerListSettings().setActiveUILayer(this);
        }
        getLayer().onPrepare();
      } else {
        if (pushState) {
          getLayerListSettings().deactivateLayer(this);
        }
        getLayer().onRelease2();
      }
    }
  }

  /**
   * Enables or disables this UI layer and forwards the change to the {@link LayerListSettings}.
   *
   * @param active true, if the UI state shall be active; false otherwise
   */
  @Override
  public void setActive(boolean active) {
    setActiveInternal(active, true);
  }

  /**
   * @param in The parcel in stream to read data from.
   */
  protected AbsUILayerState(Parcel in) {
    super(in);
  }
}
