/*
 * Keeps the state of a color pipette UI layer: pixel arrays arrive through updateFromPixels, which
 * samples the center pixel and double-buffers the pixels in two bitmaps, and blendSampledColor
 * moves the current color a fraction toward that sample. Each blend reschedules the delayed
 * dispatcher, whose event snaps the current color to the target while this is the active layer.
 * Readers must pair acquireFrontBitmap with releaseFrontBitmap on the same thread, since both use
 * one ReentrantLock.
 */
package ly.img.android.pesdk.backend.model.state;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.LayerHooks;
import ly.img.android.pesdk.backend.layer.ColorPipetteLayer;
import ly.img.android.pesdk.utils.DelayedDispatcher;

public class ColorPipetteState extends AbsUILayerState implements DelayedDispatcher.Listener<Enum<?>> {

  public static final Parcelable.Creator<ColorPipetteState> CREATOR = new Parcelable.Creator<ColorPipetteState>() {
    @Override
    public ColorPipetteState createFromParcel(Parcel source) {
      return new ColorPipetteState(source);
    }

    @Override
    public ColorPipetteState[] newArray(int size) {
      return new ColorPipetteState[size];
    }
  };

  /**
   * The amount of smooth transitions e.g. 10 => 1/10 new color 9/10 old
   */
  private static int smoothFactor = 10;
  /**
   * Starts true, so the first tryConsume succeeds; compareAndSet lets exactly one caller win until
   * resetPending.
   */
  private final AtomicBoolean pending = new AtomicBoolean(true);
  /**
   * -1 means no position yet; hasPosition tests both coordinates for being above zero.
   */
  private float positionX = -1;
  private float positionY = -1;
  private int targetColor = 0x00_00_00_00;
  private int currentColor = 0x00_00_00_00;
  private int sampledColor = 0x00_00_00_00;
  /**
   * Held for a whole updateFromPixels call, so concurrent updates run one after another.
   */
  private final Lock writeLock = new ReentrantLock();
  /**
   * Held by a reader between acquire and release of the front bitmap; the swap also takes it, so
   * it waits until that reader is done.
   */
  private final Lock readLock = new ReentrantLock();
  private Bitmap frontBitmap = null;
  private Bitmap backBitmap = null;
  private final DelayedDispatcher<Enum<?>> smoothAnimator =
      new DelayedDispatcher<Enum<?>>(null).addListener(this);


  public ColorPipetteState() {
    super();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInteractive() {
    return true;
  }

  @Override
  public Integer getShowStateId() {
    return 2;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NonNull
  protected LayerHooks createLayer() {
    return new ColorPipetteLayer(getStateHandler());
  }

  /**
   * @return the last sampled color with full opacity
   */
  public int getTargetColor() {
    return targetColor;
  }

  public float getPositionX() {
    return positionX;
  }

  public float getPositionY() {
    return positionY;
  }

  /**
   * @return the smoothed color moving towards the target color
   */
  public int getCurrentColor() {
    return currentColor;
  }

  public boolean hasPosition() {
    // setPosition clamps to zero, so a point on the left or top border also reports no position.
    return positionX > 0 && positionY > 0;
  }

  @Override
  public boolean hasChanges() {
    return false;
  }

  /**
   * Locks and returns the front bitmap; must be followed by {@link #releaseFrontBitmap()}.
   */
  public Bitmap acquireFrontBitmap() {
    readLock.lock();
    return frontBitmap;
  }

  protected void blendColor(int sampledColor) {
    // Forces full opacity. From a transparent current color, alpha goes 0 to round(25.501)=26,
    // then round(23.4+25.501)=49.
    sampledColor |= 0xff_00_00_00;
    int currentAlpha = Color.alpha(this.currentColor);
    int newAlpha = Color.alpha(sampledColor);
    int currentR = Color.red(this.currentColor);
    int newR = Color.red(sampledColor);
    int currentG = Color.green(this.currentColor);
    int newG = Color.green(sampledColor);
    int currentB = Color.blue(this.currentColor);
    int newB = Color.blue(sampledColor);
    // With smoothFactor 10 the weights are 0.1 new and 0.9 old; a red channel at 100 blended with
    // 200 becomes 110.
    float nwWeight = 1f / smoothFactor;
    float curWeight = 1 - nwWeight;
    this.currentColor = Color.argb(Math.round(currentAlpha * curWeight + newAlpha * nwWeight + 0.001f),
        Math.round(currentR * curWeight + newR * nwWeight),
        Math.round(currentG * curWeight + newG * nwWeight),
        Math.round(currentB * curWeight + newB * nwWeight));
    if (targetColor != sampledColor) {
      targetColor = sampledColor;
      notifyChanged("ColorPipetteState.COLOR");
    }
    // Rounding can stall short of the sample: a channel at 199 blending toward 200 gives
    // round(199.1)=199, so this can fire on every call; the delayed snap in onEvent settles it.
    if (sampledColor != this.currentColor) {
      notifyChanged("ColorPipetteState.SMOOTH_COLOR");
    }
    // 10 * 1000 / 60 is 166 in integer arithmetic.
    smoothAnimator.delay(smoothFactor * 1000 / 60);
  }

  public void resetPending() {
    pending.set(true);
  }

  public void setPosition(float x, float y) {
    positionX = Math.max(x, 0);
    positionY = Math.max(y, 0);
    notifyChanged("ColorPipetteState.POSITION");
  }

  /**
   * Writes the pixels into the back bitmap, takes the center pixel as sampled color and swaps front and back.
   */
  public void updateFromPixels(int[] pixel, int width, int height) {
    writeLock.lock();
    Bitmap bitmap;
    // Reuses the back bitmap only when its size matches; otherwise a new ARGB_8888 bitmap is
    // allocated.
    if (backBitmap == null || backBitmap.getWidth() != width || backBitmap.getHeight() != height) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    } else {
      bitmap = backBitmap;
    }
    // Picks the middle index, the lower one for even lengths: 9 pixels give index 4, and 10 also
    // give 4.
    sampledColor = pixel[(pixel.length - 1) / 2];

    bitmap.setPixels(pixel, 0, width, 0, 0, width, height);
    readLock.lock();
    backBitmap = frontBitmap;
    frontBitmap = bitmap;
    readLock.unlock();
    writeLock.unlock();
  }

  public void blendSampledColor() {
    // Before any update, sampledColor is 0, which blendColor turns into opaque black.
    blendColor(sampledColor);
  }

  public void releaseFrontBitmap() {
    readLock.unlock();
  }

  public void snapToTargetColor() {
    this.currentColor = targetColor;
    notifyChanged("ColorPipetteState.SMOOTH_COLOR");
  }

  /**
   * @return true only once until {@link #resetPending()} is called again
   */
  public boolean tryConsume() {
    return pending.compareAndSet(true, false);
  }

  @Override
  public void onEvent(Enum event) {
    // Only the active layer snaps; it notifies COLOR, not SMOOTH_COLOR.
    if (isCurrent()) {
      this.currentColor = targetColor;
      notifyChanged("ColorPipetteState.COLOR");
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  protected ColorPipetteState(Parcel in) {
    super(in);
  }

  /**
   * Returns the title of this {@link AbsLayerSettings}.
   */
  @Override
  public String getTitle() {
    return null;
  }
}
