package ly.img.android.pesdk.backend.operator.preview;

import androidx.annotation.NonNull;

import ly.img.android.opengl.canvas.GlObject;

/**
 * Base class for all image manipulation in the preview.
 */
public abstract class GlOperation extends GlObject {

  /**
   * Both flags start true, so a new operation already counts as dirty before any event arrives.
   */
  private volatile boolean pendingDirty = true;

  private volatile boolean dirty = true;
  private volatile boolean initialized = true;


  protected boolean released = true;

  private int handle = -1;
  private long lastUpdateTime = -1;


  protected GlOperation() {
  }


  /**
   * Marks the operation as needing to be rendered again.
   */
  public void flagAsDirty() {
    // The OR keeps dirty true once it is set; nothing in this method clears it.
    this.dirty |= this.pendingDirty;
    this.pendingDirty = true;
  }


  @Override
  public void onRelease() {
    this.released = true;
  }

  @Override
  @NonNull
  public String toString() {
    return "GlOperation{id=" + this.getClass().getName() + '}';
  }

}
