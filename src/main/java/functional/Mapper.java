package functional;

/**
 * Maps one value to another (a plan to its description, a plan to its purchase).
 */
@FunctionalInterface
public interface Mapper<T, R> {
    R apply(T value);
}
