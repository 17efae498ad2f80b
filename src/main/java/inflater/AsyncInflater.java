// Stands in for the IMG.LY PhotoEditor SDK's asynchronous layout inflater (not served): inflates a layout off the main
// thread and hands the view over on the main thread.
package inflater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.pesdk.utils.ThreadUtils;

public class AsyncInflater {
    public interface OnInflateFinishedListener {
        void onInflateFinished(@NonNull View view, @LayoutRes int resId, @Nullable ViewGroup parent);
    }

    private final LayoutInflater inflater;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsyncInflater(@NonNull Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void inflate(@LayoutRes int resId, @Nullable ViewGroup parent, @NonNull OnInflateFinishedListener listener) {
        ThreadUtils.getWorker().addTask(new ThreadUtils.NamedFontThread("AsyncInflater") {
            @Override
            public void run() {
                View view;
                try {
                    view = inflater.inflate(resId, parent, false);
                } catch (RuntimeException e) {
                    // A view that needs the main thread to be made is made there.
                    mainHandler.post(() -> listener.onInflateFinished(inflater.inflate(resId, parent, false), resId, parent));
                    return;
                }
                mainHandler.post(() -> listener.onInflateFinished(view, resId, parent));
            }
        });
    }
}
