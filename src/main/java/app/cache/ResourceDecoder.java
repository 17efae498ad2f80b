package app.cache;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

public interface ResourceDecoder<T, Z> {

    /**
     * Reports whether decode can process this source; may read it, hence IOException.
     */
    boolean handles(@NonNull T source, @NonNull Options options) throws IOException;

    /**
     *
     * @param source The input source data.
     * @param width  The requested width of the resource in pixels.
     * @param height The requested height of the resource in pixels.
     */
    Resource<Z> decode(@NonNull T source, int width, int height,
                                       @NonNull Options options) throws IOException;
}
