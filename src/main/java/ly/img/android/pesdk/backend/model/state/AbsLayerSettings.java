package ly.img.android.pesdk.backend.model.state;

import android.graphics.Rect;
import android.os.Parcel;

import androidx.annotation.NonNull;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.LayerHooks;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateObservable;
import ly.img.android.pesdk.utils.ScreenEvent;

import org.jetbrains.annotations.NotNull;

/**
 * This is the base model for all layer settings
 */
public abstract class AbsLayerSettings extends ImglySettings {

  /**
   * Shared fallback returned by getLayer() when no layer can be created. It is not touchable,
   * editable or resizable, reports no changes, ignores events and never handles touches. It is
   * shared by every settings instance, so it must hold no state.
   */
  protected static final LayerHooks EMPTY_LAYER = new LayerHooks() {
    @Override
    public boolean isTouchable() {
      return false;
    }

    @Override
    public boolean isEditable() {
      return false;
    }

    @Override
    public void onPrepare() {
      //Empty layer will have no effects
    }

    @Override
    public boolean isResizable() {
      return false;
    }

    @Override
    public void onScreenEvent(@NonNull ScreenEvent screenEvent) {
      // Empty layer cares the screen event never
    }

    @Override
    public void setViewSize(int width, int height) {
      // The layer has no view on the screen by definition
    }

    @Override
    public boolean hasChanges() {
      return false;
    }

    @Override
    public void onBoundsChanged(@NonNull Rect renderSize) {
    }

    @Override
    public void onRelease2() {
      // EMPTY_LAYER has never anything to release
    }

    @Override
    public boolean handleTouchEvent(@NonNull ScreenEvent event) {
      return false;
    }
  };
  private LayerListSettings layerListSettings = null;
  protected volatile LayerHooks cachedLayer = null;
  /**
   * Fair lock guarding creation of cachedLayer, so concurrent getLayer() calls create at most one
   * layer per instance.
   */
  protected Lock lock = new ReentrantLock(true);


  /**
   * Legacy constructor, the class argument is ignored.
   *
   * @param ignore is ignored
   * @deprecated use {@link AbsLayerSettings#AbsLayerSettings()} instead
   */
  @Deprecated
  public AbsLayerSettings(Class<? extends Enum> ignore) {
    this();
  }

  public AbsLayerSettings() {
  }

  protected AbsLayerSettings(Parcel in) {
    super(in);
  }

  /**
   * Returns the title of this {@link AbsLayerSettings}.
   */
  public abstract String getTitle();

  /**
   * Method to create the specific {@link LayerHooks}
   */
  @NonNull
  protected abstract LayerHooks createLayer();

  /**
   * Tells if the layer of this {@link AbsLayerSettings} is interactive.
   */
  public abstract boolean isInteractive();

  /**
   * This adds the current {@link AbsLayerSettings} to the {@link LayerListSettings}.
   */
  public void attachToLayerList() {
    getSettingsModel(LayerListSettings.class).addLayer(this);
  }

  /**
   * This forces an refresh on the {@link LayerListSettings}.
   */
  public void refreshLayerList() {
    getLayerListSettings().refreshLayers();
  }

  /**
   * Extension point to decide whether this layer can be selected.
   *
   * @return if this {@link AbsLayerSettings} supports to be selected via touch or click.
   */
  public boolean isSelectable() {
    return true;
  }

  /**
   * Attaches this model to the given holder, binding it directly if the holder is a {@link StateHandler}.
   *
   * @param status an instance of the {@link SettingsHolderInterface}
   */
  protected void attachToHolder(@NonNull SettingsHolderInterface status) {
    // A StateHandler is bound directly, and any other non-null holder is bound as a settings
    // holder. Null binds nothing. A bound layer is initialised, as a holder initialises a state it
    // attaches: its values take the lock of its feature.
    if (status instanceof StateHandler) {
      super.bindStateHandler((StateHandler) status);
    } else if (status != null) {
      super.bindSettingsHolder(status);
    }
    if (status != null) onInitialized();
  }

  /**
   * Tells if this {@link AbsLayerSettings} is a UI Layer. Default is false.
   */
  public boolean isUILayer() {
    return false;
  }

  /**
   * Method to get an {@link LayerHooks} instance.
   * On the first call after each {@link AbsLayerSettings#resetCachedLayer()} a new {@link LayerHooks} instance will
   * be created and stored in it. If the layer can not be created, {@link #EMPTY_LAYER} is returned.
   *
   * @return The current {@link LayerHooks} store in this instance.
   */
  @NonNull
  public final LayerHooks getLayer() {
    // The unlocked read returns an existing layer without locking. cachedLayer is checked again
    // under the lock, so only one thread calls createLayer().
    LayerHooks layer = cachedLayer;
    if (layer == null && hasStateHandler()) {
      try {
        // Bounds are read before taking the lock, so a StateUnboundedException here reaches the
        // outer catch without the lock held.
        EditorShowState editorShowState = getStateModel(EditorShowState.class);
        Rect boundingBox = editorShowState.getStageBounds();
        Rect viewSize = editorShowState.getViewBounds();
        lock.lock();
        if (cachedLayer == null) {
          try {
            layer = createLayer();
            cachedLayer = layer;
          } catch (StateObservable.StateUnboundedException e) {
            // On failure nothing is cached, so the next getLayer() call tries createLayer() again.
            return EMPTY_LAYER;
          } catch (Exception e) {
            e.printStackTrace();
            return EMPTY_LAYER;
          } finally {
            // The lock is released before the new layer is sized, so setViewSize and
            // onBoundsChanged run outside it.
            lock.unlock();
          }
          // Sizes are only pushed once the stage is wider than 1; a stage of width 0 or 1 leaves
          // the layer unsized.
          if (boundingBox.width() > 1) {
            layer.setViewSize(viewSize.width(), viewSize.height());
            layer.onBoundsChanged(boundingBox);
          }
          return layer;
        } else {
          lock.unlock();
          return cachedLayer;
        }
      } catch (StateObservable.StateUnboundedException ignore) {
        return EMPTY_LAYER;
      }
    } else {
      // Without a state handler and without a cached layer, EMPTY_LAYER is returned and nothing is
      // created.
      return layer != null ? layer : EMPTY_LAYER;
    }
  }

  public LayerHooks getCachedLayer() {
    return cachedLayer;
  }

  /**
   * Short cut to get the {@link LayerListSettings}.
   *
   * @return the {@link LayerListSettings}
   */
  public LayerListSettings getLayerListSettings() {
    // Looked up once; later calls reuse the same instance.
    if (layerListSettings == null) {
      layerListSettings = getSettingsModel(LayerListSettings.class);
    }

    return layerListSettings;
  }

  /**
   * Enables or disables this layer and forwards the change to the {@link LayerListSettings}.
   *
   * @param active true, if the layer shall be active; false otherwise
   */
  public void setActive(boolean active) {
    setActiveInternal(active, true);
  }

  public float getZoom() {
    return 1;
  }

  /**
   * Enables or disables this layer.
   *
   * @param active    true, if the layer shall be active; false otherwise
   * @param pushState forward the change to the {@link LayerListSettings}
   */
  protected void setActiveInternal(boolean active, boolean pushState) {
    // Unchanged flags do nothing, so onPrepare and onRelease2 run once per transition.
    if (this.active != active) {
      this.active = active;
      if (active) {
        // The show state is switched before the list is told and before onPrepare, and getLayer()
        // may create the layer at that point.
        Integer defaultShowState = getShowStateId();
        if (defaultShowState != null) {
          getStateModel(EditorShowState.class).setShowState(defaultShowState);
        }
        if (pushState) {
          getLayerListSettings().setActiveLayer(this);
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
   * This variable helps us to know which {@link AbsLayerSettings} is currently active.
   */
  public boolean active = false;

  /**
   * Shortcut to determine this is the current active layer or not
   *
   * @return true does mean this layer is the current one
   */
  public final boolean isCurrent() {
    return getLayerListSettings().getActiveLayer() == this;
  }

  /**
   * This variable helps us to know which {@link AbsLayerSettings} is currently selected.
   */
  private boolean selected = false;

  /**
   * Shortcut to determine this {@link AbsLayerSettings} is the selected one or not
   *
   * @return true when the layer is the current selected one
   */
  public final boolean isSelected() {
    return selected;
  }

  /**
   * Marks this {@link AbsLayerSettings} as selected or not.
   *
   * @param selected true if this {@link AbsLayerSettings} is the selected one
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /** True while a gesture moves this layer without it being selected. */
  private boolean inTemporaryMoveMode = false;

  public boolean isInTemporaryMoveMode() {
    return inTemporaryMoveMode;
  }

  public void setInTemporaryMoveMode(boolean inTemporaryMoveMode) {
    this.inTemporaryMoveMode = inTemporaryMoveMode;
  }

  /**
   * Extension point to return the state id of the related state id.
   *
   * @return the default show state for this {@link AbsLayerSettings}
   */
  public Integer getShowStateId() {
    return null;
  }

  /**
   * Queries the layer while a state handler is bound, which also creates it if needed.
   */
  protected void onStart() {
    if (hasStateHandler()) {
      getLayer().isResizable();
    }
  }

  /**
   * Queries the layer while a state handler is bound, which also creates it if needed.
   */
  protected void onStop() {
    if (hasStateHandler()) {
      getLayer().isEditable();
    }
  }

  /**
   * The next getLayer() call creates a fresh layer. The dropped layer does not get onRelease2
   * here.
   */
  protected void resetCachedLayer() {
    cachedLayer = null;
  }

  @Override
  public void writeToParcel(@NotNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }
}
