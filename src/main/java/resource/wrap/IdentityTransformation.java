package resource.wrap;

import android.content.Context;

import androidx.annotation.NonNull;

import app.cache.Transformation;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

/**
 * A Transformation that returns the given resource unchanged.
 *
 * @param <T> The type of the resource.
 */
public final class IdentityTransformation<T> implements Transformation<T> {

  private static final Transformation<?> INSTANCE = new IdentityTransformation<>();

  private IdentityTransformation() {
  }

  // Intentionally unchecked: the single instance serves every type.
  @SuppressWarnings("unchecked")
  @NonNull
  public static <T> IdentityTransformation<T> getInstance() {
    // The cast goes through the wildcard type, so the one stateless instance can serve any T.
    return (IdentityTransformation<T>) (IdentityTransformation<?>) INSTANCE;
  }

  @NonNull
  @Override
  public Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth,
      int outHeight) {
    // Returns the same resource object; the requested width and height are not used.
    return resource;
  }

  /**
   * Adds no bytes to the digest.
   */
  @Override
  public void updateDigest(@NonNull MessageDigest messageDigest) {
    // Do nothing.
  }

}
