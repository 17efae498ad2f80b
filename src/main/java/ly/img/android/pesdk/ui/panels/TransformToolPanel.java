/*
 * Binds the transform controls to the shared TransformSettings. A slider sets a rotation offset
 * between -45 and 45, one button rotates left, another toggles horizontal flip, and a crop aspect
 * list applies or resets the aspect. The constructor pulls three state models from the
 * StateHandler. onAttached finds the views, makes this panel their listener and marks the settings
 * active until onBeforeDetach clears that flag. The slider value is sign-mirrored against the flip
 * state in both directions.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigAspect;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.panels.item.AssetItem;
import ly.img.android.pesdk.ui.panels.item.CropAspectItem;
import ly.img.android.pesdk.ui.widgets.AdjustSlider;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;
import ly.img.android.pesdk.utils.ViewVisibilityListener;

import transformui.Layouts;

/**
 * Tool panel for choosing the crop aspect, rotating and flipping the image.
 */
public class TransformToolPanel extends AbstractToolPanel implements
    DataSourceAdapter.ItemClickListener<AbstractIdItem>, View.OnClickListener, AdjustSlider.SliderChangeListener {
  private static final int layoutResource = Layouts.transformToolPanel;
  private AssetConfig assetConfig;
  /**
   * Created only in onAttached when the option list exists; scrollToSelectedItem relies on it and
   * on listView being set.
   */
  private DataSourceAdapter itemAdapter;
  private UiConfigAspect uiConfigAspect;
  private TransformSettings transformSettings;

  /**
   * Views may be missing from the layout, so onAttached checks each one for null;
   * updateSliderValue assumes slider was found.
   */
  private ImageSourceView startImageView;
  private ImageSourceView endImageView;
  private AdjustSlider slider;
  private HorizontalListView listView;


  /**
   * Example: with the image flipped, moving the slider to 10 sends updateOrientationOffset(-10);
   * unflipped, it sends 10. The other two arguments are ignored.
   */
  @Override
  public void onSliderValueChanged(AdjustSlider adjustSlider, float v, boolean b) {
    // A flipped image turns the other way.
    if (transformSettings.getHorizontalFlip()) {
      transformSettings.updateOrientationOffset(-v);
    } else {
      transformSettings.updateOrientationOffset(v);
    }
  }

  @Keep
  public TransformToolPanel(@NonNull StateHandler stateHandler) {
    super(stateHandler);
    assetConfig = stateHandler.getStateModel(AssetConfig.class);
    uiConfigAspect = stateHandler.getStateModel(UiConfigAspect.class);
    transformSettings = stateHandler.getStateModel(TransformSettings.class);
  }

  @NonNull
  @Override
  protected Animator createExitAnimator(
      @NonNull View toolView) {
    // Fades the tool view out while sliding it down by its own height, both at once over 300 ms.
    AnimatorSet exitAnimation = new AnimatorSet();
    exitAnimation.playTogether(
        ObjectAnimator.ofFloat(toolView, "alpha", 1, 0),
        ObjectAnimator.ofFloat(toolView, "translationY", 0, toolView.getHeight())
    );
    exitAnimation.addListener(new ViewVisibilityListener(toolView));
    exitAnimation.setDuration(300);
    return exitAnimation;
  }

  @NonNull
  @Override
  protected Animator createShowAnimator(@NonNull View toolView) {
    AnimatorSet showAnimation = new AnimatorSet();
    showAnimation.playTogether(
        ObjectAnimator.ofFloat(toolView, "alpha", 0, 1),
        ObjectAnimator.ofFloat(toolView, "translationY", toolView.getHeight(), 0)
    );
    showAnimation.addListener(new ViewVisibilityListener(toolView));
    // Shows the panel with no animation when the current panel data id is imgly_tool_transform,
    // and otherwise animates over 300 ms.
    showAnimation.setDuration("imgly_tool_transform".equals(getStateHandler().getModel(UiStateMenu.class).currentPanelData().getId()) ? 0 : 300);
    return showAnimation;
  }

  @Override
  protected Class<? extends Settings>[] getHistorySettings() {
    // The history settings reported to the base class contain only TransformSettings.
    return new Class[]{TransformSettings.class};
  }

  @Override
  protected int getLayoutResource() {
    return layoutResource;
  }

  @Override
  protected void onAttached(Context context, @NonNull View rootLayout) {
    super.onAttached(context, rootLayout);

    // Paired with setActive(false) in onBeforeDetach, so the settings stay active only while the
    // panel is attached.
    transformSettings.setActive(true);

    slider = rootLayout.findViewById(transformui.Ids.slider);
    listView = rootLayout.findViewById(panelui.Ids.optionList);
    startImageView = rootLayout.findViewById(transformui.Ids.startButton);
    endImageView = rootLayout.findViewById(transformui.Ids.endButton);

    if (startImageView != null) {
      startImageView.setImageSource(ImageSource.create(resources.Drawables.startIcon));
      startImageView.setOnClickListener(this);
    }
    if (endImageView != null) {
      endImageView.setImageSource(ImageSource.create(resources.Drawables.endIcon));
      endImageView.setOnClickListener(this);
    }
    if (slider != null) {
      slider.setMin(-45);
      slider.setMax(45);
      // The value is set before this panel becomes the change listener, so the initial sync does
      // not reach onSliderValueChanged.
      updateSliderValue();
      slider.setChangeListener(this);
    }
    if (listView != null) {
      itemAdapter = new DataSourceAdapter();
      itemAdapter.setData(uiConfigAspect.getAspectList());
      itemAdapter.setSelection(uiConfigAspect.getAspectList().findById(transformSettings.resolveAspect().getId()));
      itemAdapter.setOnItemClickListener(this);
      listView.setAdapter(itemAdapter);
    }
    if (slider != null) {
      // Report the slider's screen position so the stage can keep clear of it.
      int[] xy = new int[2];
      slider.getLocationOnScreen(xy);
      updateStageOverlapping(xy[1]);
    }
  }

  @Override
  protected void onDetached() {}

  @Override
  protected int onBeforeDetach(@NonNull View toolView, boolean onScreen) {
    // Cleared before the base class handles detaching; its return value is passed through
    // unchanged.
    transformSettings.setActive(false);
    return super.onBeforeDetach(toolView, onScreen);
  }

  @Override
  public void onClick(View view) {
    // The end button rotates and the start button flips; clicks from any other view are ignored.
    if (view.getId() == transformui.Ids.endButton) {
      transformSettings.rotateLeft();
    } else if (view.getId() == transformui.Ids.startButton) {
      transformSettings.toggleHorizontalFlip();
    }
  }

  /**
   * Inverse of onSliderValueChanged: an offset of 12 while flipped shows -12, and dragging back to
   * -12 sends updateOrientationOffset(12). Requires slider to be non-null.
   */
  protected void updateSliderValue() {
    if (transformSettings.getHorizontalFlip()) {
      slider.setValue(-transformSettings.getRotationOffset());
    } else {
      slider.setValue(transformSettings.getRotationOffset());
    }
  }

  protected void scrollToSelectedItem() {
    AbstractAsset selectedItem = transformSettings.resolveAspect();
    // If no list item matches, found is null, so the AssetItem branch is skipped and null is
    // passed to setSelection.
    CropAspectItem found = (CropAspectItem) uiConfigAspect.getAspectList().findById(selectedItem.getId());
    // Asset items first take the exact asset id of the resolved aspect and are then invalidated in
    // the adapter.
    if (found instanceof AssetItem) {
      ((AssetItem) found).setCurrentAssetId(selectedItem.getId());
      itemAdapter.invalidateItem(found);
    }
    itemAdapter.setSelection(found);
    // Scrolls to two positions before the selection, clamped at 0: selected position 5 scrolls to
    // 3, and position 1 scrolls to 0.
    listView.scrollToPosition(Math.max(itemAdapter.getSelectedPosition() - 2, 0));
  }

  @Override
  public void onItemClick(AbstractIdItem item) {
    // Resolves the clicked item against the crop aspect configs and applies any match. An
    // unmatched item resets the settings only when its id is imgly_crop_reset; otherwise the click
    // does nothing.
    CropAspectAsset asset = item.resolveAsset(assetConfig.getConfigMap(CropAspectAsset.class));
    if (asset != null) {
      transformSettings.applyAspect(asset);
    } else if ("imgly_crop_reset".equals(item.getItemId())) {
      transformSettings.resetSettings();
    }
  }

}
