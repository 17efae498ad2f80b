package app.cache;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Writes data of type T to a file; the boolean result reports success.
 */
public interface DataEncoder<T> {
    /**
     * Encodes the given data into the given file.
     *
     * @param data    The data to write.
     * @param file    The File to write the data to.
     * @param options The options that may control how the data is encoded.
     */
    boolean encode(@NonNull T data, @NonNull File file, @NonNull Options options);
}
