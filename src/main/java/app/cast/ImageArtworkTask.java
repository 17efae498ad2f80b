/*
 * The artwork task that CastControllerDialog uses. It posts the downloaded bitmap to the dialog's
 * icon view and then releases its slot in the dialog's bitmapTask.
 */
package app.cast;

import android.app.Dialog;
import android.graphics.Bitmap;

class ImageArtworkTask<T extends Dialog & CastDiscoveryListener> extends CastControllerDialog<T>.ArtworkTask {

    final CastControllerDialog<T> castDialog;

    ImageArtworkTask(CastControllerDialog<T> castDialog) {
        // The qualified super call supplies the enclosing instance that the inner ArtworkTask
        // requires.
        castDialog.super();
        this.castDialog = castDialog;
    }

    private void setArtwork(Bitmap bmp) {
        castDialog.iconView.setImageBitmap(bmp);
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        castDialog.runOnUiThread(() -> {
            setArtwork(bmp);
        });

        // Clears the field only if no newer task has replaced this one.
        if (this == castDialog.bitmapTask) {
            castDialog.bitmapTask = null;
        }
    }

}
