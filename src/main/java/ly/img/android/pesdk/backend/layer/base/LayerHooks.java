/*
 * Declares the callbacks a layer answers: preparing and releasing, view size and bounds changes,
 * screen and touch events, and queries on whether it is touchable, editable, resizable or changed.
 */
package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import ly.img.android.pesdk.utils.ScreenEvent;

public interface LayerHooks {
    void onPrepare();

    boolean isTouchable();

    void onScreenEvent(@NonNull ScreenEvent event);

    boolean isEditable();

    boolean isResizable();

    boolean hasChanges();

    boolean handleTouchEvent(@NonNull ScreenEvent event);

    void onRelease2();

    void setViewSize(int view_w, int view_h);

    void onBoundsChanged(@NonNull Rect rect);
}
