package ip;

import java.util.function.Supplier;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * Calls that may reach a class which is absent at runtime (an optional editor module): a failed call gives null or a
 * fallback instead of an error.
 */
public final class SafeSupplier {
    private SafeSupplier() {}

    /** The supplier's value, or null when it fails (e.g. with NoClassDefFoundError). */
    public static <T> T getOrNull(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (NoClassDefFoundError | RuntimeException e) {
            return null;
        }
    }

    /** The supplier's value, or the fallback when it fails or gives null. */
    public static <T> T orFallback(T fallback, Supplier<T> supplier) {
        T value = getOrNull(supplier);
        return value != null ? value : fallback;
    }

    /** Throws NoClassDefFoundError when the class is absent at runtime. */
    public static void requireClass(KClass<?> type) {
        JvmClassMappingKt.getJavaClass(type);
    }
}
