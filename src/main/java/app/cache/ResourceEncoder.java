package app.cache;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.engine.Resource;

/**
 * Encodes decoded resources to a file; the strategy can vary with the options.
 */
public interface ResourceEncoder<T> extends DataEncoder<Resource<T>> {
    /**
     * Returns the {@link EncodeStrategy} for the given options.
     *
     * @param options The options that may control how the data is encoded.
     */
    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
