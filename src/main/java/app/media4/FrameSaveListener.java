/*
 * Callback that receives the Bitmap once a last frame has been saved.
 */
package app.media4;

import android.graphics.Bitmap;

public interface FrameSaveListener {
    void onLastFrameSaved(Bitmap bitmap);
}
