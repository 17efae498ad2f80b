package resource.wrap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * A base class for {@link Resource}s that simply wraps a given value.
 *
 * @param <T> The type of data contained in this {@link Resource}.
 */
public class SimpleResource<T> implements Resource<T> {
  /**
   * Never null, because the constructor rejects null, so the methods below use it without checks.
   */
  protected final T value;

  public SimpleResource(@NonNull T value) {
    this.value = Preconditions.checkNotNull(value);
  }

  /**
   * {@inheritDoc}
   */
  @NonNull
  @Override
  @SuppressWarnings("unchecked")
  public Class<T> getResourceClass() {
    // This is the runtime class of the wrapped value, which can be a subclass of T.
    return (Class<T>) value.getClass();
  }

  /**
   * {@inheritDoc}
   */
  @NonNull
  @Override
  public final T get() {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final int getSize() {
    // This is fixed at 1 whatever the wrapped value holds.
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recycle() {
    // Do nothing.
  }

}
