package file;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.s_2;

import java.io.File;

import app.cache.d_2;
import app.cache.e_2;

/**
 * Accepts every File and wraps it in a FileFetcher. Width, height and options are not used.
 */
public class FileLoader implements e_2<File, File> {

    @Override
    public boolean b(@NonNull File source, @NonNull d_2 options) {
        return true;
    }

    @Override
    public s_2<File> a(
            @NonNull File source, int width, int height, @NonNull d_2 options) {
        return new FileFetcher(source);
    }
}
