/*
 * Fills a cast controller dialog's view and keeps it in step with the dialog's cast session.
 * onCreate initializes the session, loads tinted play and pause drawables and registers a listener
 * that forwards progress to the dialog. createView inflates the layout, binds the views and wires
 * the play/pause click. onStop removes the listener and cancels artwork loading. Public show, hide
 * and post methods hand their view work to the owner activity's UI thread through runOnUiThread,
 * and artwork is downloaded in the background by an ImageArtworkTask kept in bitmapTask.
 */
package app.cast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.ColorFilters;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Drives a cast controller view for a dialog that must also be a CastDiscoveryListener. View fields
 * are null until createView and drawables until onCreate, so posted runnables rely on that order.
 */
public class CastControllerDialog<T extends Dialog & CastDiscoveryListener> {
    private final static String TAG = "CastControllerDialogHelper";

    private final T dialog;
    private ImageView playPauseView;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Package-visible so ImageArtworkTask can put the downloaded bitmap into it.
     */
    ImageView iconView;
    private View textContainer;
    private View iconContainer;

    /**
     * The artwork load in flight; setArtwork and onStop cancel it, and ImageArtworkTask clears it
     * when it finishes, if it is still the current one.
     */
    ArtworkTask bitmapTask;
    /**
     * Last requested artwork URI, compared in setArtwork to avoid downloading the same image
     * again.
     */
    private Uri artworkUri;

    private TextView emptyView;
    private ProgressBar loadingView;

    private Drawable playDrawable;
    private Drawable pauseDrawable;

    private Cast.CastListener castListener;

    public CastControllerDialog(T dialog) {
        this.dialog = dialog;
    }

    private void setupListeners() {
        playPauseView.setOnClickListener(view -> onPlayPauseClick(view));
    }

    /**
     * The icon update is posted after refresh, so it reads isPlaying at the time the runnable runs
     * on the UI thread.
     */
    private void onPlayPauseClick(View view) {
        CastSession castSession = dialog.getCastRoute();
        castSession.refresh(); 

        runOnUiThread(() -> { updatePlayPauseImage(); });
    }

    /**
     * isPlaying is mapped inversely: false shows pauseDrawable and true shows playDrawable; both
     * are null until onCreate has loaded them.
     */
    private void updatePlayPauseImage() {
        CastSession castSession = dialog.getCastRoute();
        if (!castSession.isPlaying()) {
            playPauseView.setImageDrawable(pauseDrawable);
        } else {
            playPauseView.setImageDrawable(playDrawable);
        }
    }

    /**
     * Posts the status icon for the current playback state on every call, then starts a download
     * only when the URI differs from the last one and is not null, cancelling any earlier load.
     * Example: two calls with the same URI post the icon twice but download once; a call with null
     * resets artworkUri, so a later call with the old URI downloads it again.
     */
    public void setArtwork(Uri artworkUri) {
        CastSession castSession = dialog.getCastRoute();
        int imageResource = dialog.getStatusCode(castSession.getPlaybackState());
        runOnUiThread(() -> { setIcon(imageResource); });

        if (this.artworkUri != null &&
            this.artworkUri.equals(artworkUri)) {
            // No need to reload the artwork. It has already been set.
            return;
        }

        this.artworkUri = artworkUri;

        if (this.artworkUri == null) {
            // Do nothing
            return;
        }

        if (bitmapTask != null) {
            bitmapTask.cancel(true);
        }

        bitmapTask = new ImageArtworkTask<>(this);
        bitmapTask.startLoad(this.artworkUri);
    }

    /**
     * getStatusCode returns -1 when there is no icon for the state, so the image is cleared
     * instead of being given that value as a resource id.
     */
    private void setIcon(int imageResource) {
        if (imageResource == -1) {
            iconView.setImageDrawable(null);
        } else {
            iconView.setImageResource(imageResource);
        }
    }

    public void showNoMediaInfo() {
        postEmptyState(true, Controller.getInstance().getStorage().getString("chromecast_no_media_info"));
    }

    /**
     * The text is still set when hiding, so emptyView keeps it while it is gone.
     */
    public void hideNoMediaInfo() {
        postEmptyState(false, Controller.getInstance().getStorage().getString("chromecast_no_media_info"));
    }

    public void showMediaUnavailable() {
        postEmptyState(true, Controller.getInstance().getStorage().getString("chromecast_no_media_info"));
    }

    private void postEmptyState(boolean isEmpty, String empty) {
        runOnUiThread(() -> { setEmptyState(isEmpty, empty); });
    }

    /**
     * The empty state hides the icon, its container and the text block and shows emptyView.
     * Leaving it restores those views but does not restore playPauseView, whose visibility
     * setPlaying and the hide methods control.
     */
    private void setEmptyState(boolean isEmpty, String empty) {
        iconView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        iconContainer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        textContainer.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        emptyView.setText(empty);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

        if (isEmpty) {
            playPauseView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds every view field that the posted runnables touch, so those runnables need this method
     * to have run before they execute.
     */
    public View createView() {
        View v = dialog.getLayoutInflater().inflate(R.layout.dialogmediaroute, null);
        
        iconView = (ImageView) v.findViewById(R.id.iconView);
        iconContainer = v.findViewById(R.id.iconContainer);
        textContainer = v.findViewById(R.id.textContainer);
        playPauseView = (ImageView) v.findViewById(R.id.playPauseView);
        titleView = (TextView) v.findViewById(R.id.titleView);
        subtitleView = (TextView) v.findViewById(R.id.subTitleView);
        loadingView = (ProgressBar) v.findViewById(R.id.loadingView);

        emptyView = (TextView) v.findViewById(R.id.emptyView);

        // Both look up the platform's own title views by identifier; if the dialog has none, they
        // only log.
        postHideTitle();
        postHideTitleDivider();

        // Discovery is stopped, and the dialog receives the session's current progress, so the
        // view opens in the session's present state.
        dialog.stopDiscovery();

        CastSession castSession = dialog.getCastRoute();
        final int progress = castSession.getProgress();

        dialog.setDiscoveryState(progress);

        setupListeners();

        return v;
    }

    /**
     * setMetadata runs on the UI thread and calls setArtwork from there, so the status icon and
     * the artwork load both start from that thread.
     */
    public void postMetadata(String title, String subtitle, Uri image) {
        runOnUiThread(() -> { setMetadata(title, subtitle, image); });
    }

    /**
     * The nulls clear both texts and reset artworkUri without starting a download; the status icon
     * is still posted.
     */
    public void clearMetadata() {
        postMetadata(null, null, null);
    }

    private void setMetadata(String title, String subtitle, Uri image) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        setArtwork(image);
    }

    /**
     * Shows playDrawable, and setPlaying(true) makes the button visible and hides the loading
     * spinner.
     */
    public void setPlayIconPlaying() {
        runOnUiThread(() -> { showPlayIcon(); });
        
        setPlaying(true);
    }

    private void showPlayIcon() {
        playPauseView.setImageDrawable(playDrawable);
    }
    
    public void showPauseIconPlaying() {
        runOnUiThread(() -> { showPauseIcon(); });
    }

    private void showPauseIcon() {
        playPauseView.setImageDrawable(pauseDrawable);

        setPlaying(true);
    }

    /**
     * Prepares the cast session, the drawables and the cast listener.
     */
    public void onCreate(Context context) {
        // The session is initialized before the listener is created and added, and the drawables
        // are loaded here so icon updates have something to show.
        AppLogger.debug(TAG, "onCreate");

        CastSession castSession = dialog.getCastRoute();
        castSession.initialize(context);

        loadDrawables();
        
        castListener = createCastListener(castSession);
        
        castSession.addListener(castListener);
    }

    /**
     * Tints both drawables with one filter built from the app's accent color.
     */
    private void loadDrawables() {
        ColorFilter colorFilter = ColorFilters.createColorFilter(getAccentColor());
        pauseDrawable = dialog.getContext().getResources().getDrawable(R.drawable.chromecast_ic_media_route_controller_pause);
        pauseDrawable.setColorFilter(colorFilter);

        playDrawable = dialog.getContext().getResources().getDrawable(R.drawable.chromecast_ic_media_route_controller_play);
        playDrawable.setColorFilter(colorFilter);
    }

    /**
     * Only player status and metadata updates are handled. Each forwards the session's progress to
     * the dialog, and a metadata update stops discovery first; cast results and disconnects are
     * ignored.
     */
    @NonNull
    private Cast.CastListener createCastListener(CastSession castSession) {
        return new Cast.CastListener() {
            @Override
            public void onCastResult(boolean success) {
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onRemoteMediaPlayerStatusUpdated() {
                final int progress = castSession.getProgress();
            
                dialog.setDiscoveryState(progress);
            }

            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {
                dialog.stopDiscovery();
                
                final int progress = castSession.getProgress();
            
                dialog.setDiscoveryState(progress);
            }
        };
    }

    /**
     * Works through the dialog's owner activity. When none is set, the runnable is logged and
     * dropped, so every posted UI change does nothing for a dialog without an owner.
     */
    void runOnUiThread(Runnable runnable) {
        Activity activity = dialog.getOwnerActivity();
        if (activity == null) {
            AppLogger.debug(TAG, "unable to find owner activity, not running the ui manipulation runnable");
            return;
        }
        activity.runOnUiThread(runnable);
    }

    private void setPlaying(boolean playing) {
        runOnUiThread(() -> { updatePlayPauseVisibility(playing); });
    }

    private void postLoadingVisible(boolean visible) {
        runOnUiThread(() -> { setLoadingVisible(visible); });
    }

    private void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void postHideTitleDivider() {
        runOnUiThread(() -> { hideTitleDivider(); });
    }

    private void hideTitleDivider() {
        Context ctx = dialog.getContext();
        // The divider's id belongs to the android package, so it is found by name at runtime, and
        // the lookup can fail.
        int dividerId = ctx.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            AppLogger.debug(TAG, "hiding title divider");
            divider.setVisibility(View.GONE);
        } else {
            AppLogger.debug(TAG, "title divider not found, unable to hide it");
        }
    }

    private void postHideTitle() {
        runOnUiThread(() -> { hideTitle(); });
    }

    private void hideTitle() {
        Context ctx = dialog.getContext();
        int titleId = ctx.getResources().getIdentifier("title", "id", "android");
        View title = dialog.findViewById(titleId);
        if (title != null) {
            AppLogger.debug(TAG, "hiding title ");
            title.setVisibility(View.GONE);
        } else {
            AppLogger.debug(TAG, "title not found, unable to hide it");
        }
    }

    /**
     * Playing shows the button and hides the spinner. Not playing makes the button invisible,
     * keeping its layout space, and shows the spinner.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        final int visibility = (playing) ? View.VISIBLE : View.INVISIBLE;
        playPauseView.setVisibility(visibility);

        postLoadingVisible(!playing);
    }

    /**
     * Posts setPlaying(false): the button becomes invisible and the loading spinner shows.
     */
    public void showPlayState() {
        setPlaying(false);
    }

    public void hidePlayPauseAndHideLoading() {
        runOnUiThread(() -> { hidePlayPauseView(); });
        
        postLoadingVisible(false);
    }

    private void hidePlayPauseView() {
        playPauseView.setVisibility(View.INVISIBLE);
    }

    public void hideButtonAndLoading() {
        runOnUiThread(() -> { hidePlayPauseButton(); });
        
        postLoadingVisible(false);
    }

    private void hidePlayPauseButton() {
        playPauseView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses onCreate's listener registration and cancels the artwork download. A task cancelled
     * with cancel(true) may have its thread interrupted and never reaches onPostExecute, so its
     * bitmap is never applied.
     */
    public void onStop() {
        AppLogger.debug(TAG, "onStop");

        CastSession castSession = dialog.getCastRoute();
        
        if (castSession != null) {
            castSession.removeListener(castListener);
        }
        
        if (bitmapTask != null) {
            bitmapTask.cancel(true);
            bitmapTask = null;
        }
    }

    private int getAccentColor() {
        return dialog.getContext().getResources().getColor(R.color.accent);
    }

    /**
     * An inner class, so each task belongs to one helper and reads that helper's dialog; a target
     * size of 0 by 0 turns scaling off.
     */
    abstract class ArtworkTask extends AsyncTask<Uri, Void, Bitmap> {

        private final int targetWidth;
        private final int targetHeight;

        public ArtworkTask() {
            this(0, 0);
        }

        public ArtworkTask(int width, int height) {
            targetWidth = width;
            targetHeight = height;
        }

        /**
         * When the bitmap exceeds the target in either dimension, the factor is the smaller of the
         * target/actual ratios; otherwise it is the smaller of the actual/target ratios. Adding
         * 0.5 rounds to the nearest pixel. Example: 400x200 into 100x100 gives min(100/200,
         * 100/400) = 0.25, so the result is 100x50.
         */
        private Bitmap scaleBitmap(Bitmap bitmap) {
            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();
            int widthDiff = bmWidth - targetWidth;
            int heightDiff = bmHeight - targetHeight;
            if (widthDiff != 0 || heightDiff != 0) {
                // Whether we need to scale down or up to fit in our required image size
                boolean scaleDown = widthDiff > 0 || heightDiff > 0;
                float scaleFactor;
                if (scaleDown) {
                    scaleFactor = Math.min(
                            (float) targetHeight / bmHeight, (float) targetWidth / bmWidth);
                } else {
                    scaleFactor = Math.min(
                            (float) bmHeight / targetHeight, (float) bmWidth / targetWidth);
                }
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bmWidth * scaleFactor + 0.5f),
                        (int) (bmHeight * scaleFactor + 0.5f), false);
            }

            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            // Returns null unless exactly one non-null URI is given, the playback state maps to an
            // icon, and the URI parses as a URL. A 200 response is decoded from the stream; any
            // other status, or an IOException, falls back to the status icon resource.
            if (uris.length == 1 && uris[0] != null) {
                Bitmap bmp = null;

                int defaultImageResource = dialog.getStatusCode(dialog.getCastRoute().getPlaybackState());
                if (defaultImageResource == -1) {
                    return null;
                }

                URL artworkURL;
                try {
                    artworkURL = new URL(uris[0].toString());
                } catch (MalformedURLException e) {
                    return null;
                }

                HttpURLConnection conn = null;
                try {
                    // The connection is wrapped by Firebase Performance for network monitoring and
                    // then cast back to HttpURLConnection.
                    conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(artworkURL.openConnection());
                    conn.setDoInput(true);

                    if (conn.getResponseCode() == 200) {
                        bmp = BitmapFactory.decodeStream(new BufferedInputStream(conn.getInputStream()));
                    } else {
                        bmp = BitmapFactory.decodeResource(dialog.getContext().getResources(),
                            defaultImageResource);
                    }

                    // Scaling applies only when both target dimensions are positive, so the
                    // no-argument constructor keeps the decoded size.
                    if (targetWidth > 0 && targetHeight > 0) {
                        bmp = scaleBitmap(bmp);
                    }
                } catch (IOException e) {
                    bmp = BitmapFactory.decodeResource(dialog.getContext().getResources(),
                            defaultImageResource);
                    if (targetWidth > 0 && targetHeight > 0) {
                        bmp = scaleBitmap(bmp);
                    }
                    
                } finally {
                    // Disconnecting in finally releases the connection whether decoding succeeded
                    // or threw.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return bmp;
            } else {
                return null;
            }
        }

        /**
         * Uses the thread-pool executor, so artwork tasks can run in parallel instead of queuing
         * on AsyncTask's serial default.
         */
        public void startLoad(Uri mediaUrl) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaUrl);
        }

    }
}
