/*
 * Accepts every File and decodes it by wrapping the same File in a FileFetcher without reading it;
 * the requested width, height and options do not change the result.
 */
package file;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import app.cache.Options;
import app.cache.ResourceDecoder;

public class FileLoader implements ResourceDecoder<File, File> {

    @Override
    public boolean handles(@NonNull File source, @NonNull Options options) {
        return true;
    }

    @Override
    public Resource<File> decode(
            @NonNull File source, int width, int height, @NonNull Options options) {
        return new FileFetcher(source);
    }
}
