/*
 * Cache key that also transforms a resource into one of the same type, given a context and an
 * output width and height.
 */
package app.cache;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

public interface Transformation<T> extends Key2 {
    @NonNull
    Resource<T> transform(@NonNull Context context,
                                          @NonNull Resource<T> resource, int outWidth, int outHeight);
}
