package functional;

/**
 * Supplies a value on demand (a bundle, a view model, a fallback), computed only when asked.
 */
@FunctionalInterface
public interface BundleSupplier<T> {
    T get();
}
