package ly.img.android.pesdk.backend.operator.preview;

import ly.img.android.pesdk.backend.filter.FilterAsset;

/**
 * GlFilterOperation represent the filter operation process of the preview.
 */
public class GlFilterOperation extends GlOperation {

  private FilterAsset filterAsset = null;

  /**
   * Behaves exactly like the base implementation; FilterOperationCalls calls it when a filter
   * event arrives.
   */
  @Override
  public void flagAsDirty() {
    super.flagAsDirty();
  }
}
