/*
 * Lets the platform GestureDetector serve as a TouchListener; the constructor passes the context
 * and gesture listener straight to GestureDetector.
 */
package app.media4;

import android.content.Context;
import android.view.GestureDetector;

import androidx.annotation.NonNull;

public final class GestureDetectorWrapper extends GestureDetector
    implements TouchListener {

    public GestureDetectorWrapper(@NonNull Context ctx, @NonNull GestureDetector.OnGestureListener onGestureListener) {
        super(ctx, onGestureListener);
    }

}
