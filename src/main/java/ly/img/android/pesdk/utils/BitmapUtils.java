package ly.img.android.pesdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.MemoryFile;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import ly.img.android.AppContext;
import ly.img.android.AppContext;
import ly.img.android.DefaultImageSources;
import ly.img.android.pesdk.ui.utils.MemoryUtils;

/**
 * This util provides some Bitmap specific functions.
 */
public class BitmapUtils {

  /**
   * @deprecated Use {@link #legacyPlaceholder}
   */
  @Deprecated
  public static final Bitmap placeholder;

  public static final Bitmap legacyPlaceholder;

  public static SparseArray<MemoryFile> memoryFiles = new SparseArray<>();

  static {
    Bitmap tmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    // Both fields hold the same immutable 1x1 copy.
    placeholder = legacyPlaceholder = tmp.copy(Bitmap.Config.ARGB_8888, false);
  }

  /**
   * @param resId The resource id to check if it ends with '.gif'
   * @return true if the resource ends with '.gif'
   */
  public static boolean isGif(int resId) {
    return hasExtension(resId, "gif");
  }

  /**
   * @param resId The resource id to check if it ends with '.xml'
   * @return true if the resource ends with '.xml'
   */
  public static boolean isXml(int resId) {
    return hasExtension(resId, "xml");
  }

  /**
   * Return true if the path of the provided resource ends with one of the provided extensions.
   *
   * @param resId      The resource id to check
   * @param extensions The extensions to check for
   * @return true if the resource ends with one of the provided extensions
   */
  public static boolean hasExtension(int resId, String... extensions) {
    try {
      Resources res = AppContext.getAppResources();
      TypedValue value = new TypedValue();
      res.getValue(resId, value, true);

      String path = value.string.toString();
      path = path.toLowerCase();

      for (String suffix : extensions) {
        // The dot is added here, so extensions are passed without it, e.g. "gif". The path is
        // lowercased, so only lowercase extensions can match.
        suffix = "." + suffix;
        if (path.endsWith(suffix)) {
          return true;
        }
      }
    } catch (Resources.NotFoundException ignore) {
    }
    return false;
  }

  /**
   * Tries to decode the bitmap trough a internal cache.
   *
   * @param res The {@link Resources} that are used to decode
   * @param id  The resource if to decode
   * @return The decoded {@link Bitmap}
   */
  public static Bitmap decodeBitmap(Resources res, int id) {

    final BitmapFactory.Options options = new BitmapFactory.Options();

    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // The first pass decodes only the bounds, giving the full unsampled width and height.
    options.inJustDecodeBounds = true;

    BitmapFactory.decodeResource(res, id, options);

    // This may raise inSampleSize, but the memory-file path below ignores it and always uses the
    // full size.
    ensureSampleSize(options);
    options.inJustDecodeBounds = false;

    // A cached memory file holds raw ARGB_8888 pixels, 4 bytes each. For example, 100x50 needs
    // 20,000 bytes. If reading it throws an IOException, the normal resource decode runs instead.
    MemoryFile memFile = memoryFiles.get(id);
    if (memFile != null) {
      FoldersViewState state = new FoldersViewState();
      state.start("Load from Memory");
      try (InputStream inputStream = memFile.getInputStream()) {
        Bitmap bitmap = Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);

        byte[] buffer = new byte[4096];
        int bytesRead;
        ByteBuffer byteBuffer = ByteBuffer.allocate(options.outWidth * options.outHeight * 4);
        while ((bytesRead = inputStream.read(buffer)) != -1) {
          byteBuffer.put(buffer, 0, bytesRead);
        }
        byteBuffer.rewind();
        bitmap.copyPixelsFromBuffer(byteBuffer);

        return bitmap;
      } catch (IOException e) {
        //ignore
      } finally {
        state.stop();
      }
    }

    // Decodes with the sample size chosen by ensureSampleSize.
    return BitmapFactory.decodeResource(res, id, options);
  }

  @NonNull
  public static int[] getResourceSize(Resources res, int drawableId) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    BitmapFactory.decodeResource(res, drawableId, options);
    // Bounds only, so no pixel memory is allocated.
    return new int[]{options.outWidth, options.outHeight};
  }

  @NonNull
  public static int[] getStreamSize(InputStream stream) {
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    // This reads from the stream, so the caller needs a fresh or reset stream to decode
    // afterwards.
    BitmapFactory.decodeStream(stream, null, options);
    return new int[]{options.outWidth, options.outHeight};
  }

  private static long getFreeMemory() {
    return MemoryUtils.getFreeMemory();
  }

  public static int getStreamInfo(InputStream stream) {
    return FolderEntryMenuCallback.getStreamInfo(stream);
  }

  public static String getResourceName(int resId) {
    try {
      Resources res = AppContext.getAppResources();
      TypedValue value = new TypedValue();
      res.getValue(resId, value, true);

      String path = value.coerceToString().toString();
      // Keeps only the part after the last '/'. Returns null if the resource does not exist.
      return path.substring(path.lastIndexOf("/") + 1);
    } catch (Resources.NotFoundException e) {
      return null;
    }
  }

  /**
   * This call tries to ensure that there are enough memory to open the resource.
   *
   * @param options A Bitmap options object
   */
  private static void ensureSampleSize(@NonNull BitmapFactory.Options options) {
    // Zero or negative means "unset", so it is treated as 1 before the division below.
    if (options.inSampleSize < 1) {
      options.inSampleSize = 1;
    }

    // The estimate is 4 bytes per pixel divided by sample size squared. For example, 1000x1000 at
    // sample 2 is 1,000,000 bytes. Collection is requested if free memory is under 1.5 times that.
    if (getFreeMemory() < (options.outWidth * options.outHeight * 4) / (options.inSampleSize * options.inSampleSize) * 1.5f) {
      System.gc();
      System.gc();
    }

    // Increases the sample size until free memory is at least twice the sampled estimate.
    while (getFreeMemory() < (options.outWidth * options.outHeight * 4) / (options.inSampleSize * options.inSampleSize) * 2.0f) {
      options.inSampleSize++;
    }
  }

  /**
   * Tries to decode the fallback image resource.
   * Will falls back on {@link BitmapUtils#legacyPlaceholder}.
   *
   * @return a Bitmap
   */
  public static Bitmap loadFallbackBitmap() {
    final Resources res = AppContext.getAppResources();
    Bitmap bitmap = BitmapFactory.decodeResource(res, DefaultImageSources.fallbackImage);
    if (bitmap == null) {
      // Returns a copy, so callers never hold the shared placeholder itself.
      bitmap = legacyPlaceholder.copy(Bitmap.Config.ARGB_8888, false);
    }
    return bitmap;
  }
}
