/*
 * Builds a tinted composite bitmap from up to two image sources. The base image is drawn
 * unchanged, then the overlay is drawn on top through a color filter that applies the requested
 * color. The output size comes from the base source, or from the overlay if there is no base. Only
 * the two sources are written to a parcel; the paint and the last rendered bitmap are not.
 */
package ly.img.android.pesdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.ImageSize;

public class ColorFillSource implements Parcelable {
  public static final Creator<ColorFillSource> CREATOR = new Creator<ColorFillSource>() {
    @Override
    public ColorFillSource createFromParcel(Parcel in) {
      return new ColorFillSource(in);
    }

    @Override
    public ColorFillSource[] newArray(int size) {
      return new ColorFillSource[size];
    }
  };

  private Paint paint = new Paint();
  private ImageSource overlaySource;
  private ImageSource baseSource;

  private Bitmap bitmap;

  public ColorFillSource(ImageSource baseSource, ImageSource overlaySource) {
    this.overlaySource = overlaySource;
    this.baseSource = baseSource;
  }

  @NonNull
  public Bitmap render(int color) {
    final Bitmap overlay = overlaySource != null ? overlaySource.getBitmap() : null;
    Bitmap base = baseSource != null ? baseSource.getBitmap() : null;

    ImageSize imageSize;
    if (baseSource != null) {
      imageSize = baseSource.getSize();
    } else if (overlaySource != null) {
      imageSize = overlaySource.getSize();
    } else {
      imageSize = ImageSize.ZERO;
    }

    if (!imageSize.isZero()) {
      // A fresh pool bitmap is obtained on each call, and the field keeps only the most recent
      // result.
      bitmap = BitmapPool.getInstance().obtain(imageSize.width, imageSize.height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      if (base != null) {
        // The paint is shared across calls, so the overlay's filter and alpha from an earlier
        // render must be cleared here.
        paint.setColorFilter(null);
        paint.setAlpha(0xFF);
        canvas.drawBitmap(base, 0, 0, paint);
      }

      if (overlay != null) {
        // Multiplies each overlay channel by the color's channel divided by 255 and adds 1 to
        // blue; for example 0x80FF0000 keeps red, nearly zeroes green and blue, and draws the
        // overlay at half opacity.
        paint.setColorFilter(new LightingColorFilter(color, 1));
        paint.setAlpha(Color.alpha(color));
        canvas.drawBitmap(overlay, 0, 0, paint);
      }
    } else {
      // With no size available, the shared 1x1 placeholder is returned rather than a pool bitmap.
      bitmap = BitmapUtils.legacyPlaceholder;
    }

    return bitmap;
  }

  // region: Parcelable
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(overlaySource, flags);
    dest.writeParcelable(baseSource, flags);
  }

  protected ColorFillSource(Parcel in) {
    // Reads the sources in the same order writeToParcel wrote them, overlay first and then base.
    overlaySource = in.readParcelable(ImageSource.class.getClassLoader());
    baseSource = in.readParcelable(ImageSource.class.getClassLoader());
  }
  // endregion
}
