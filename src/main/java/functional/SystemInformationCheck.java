package functional;

/**
 * A check of the server's system information, such as a minimum SAPI version. It may throw, for
 * instance when the version is not known.
 */
public interface SystemInformationCheck<T> {

    boolean test(T information) throws Exception;
}
