/*
 * Wraps one inflated transfer card and gives binders setters and click streams for its widgets,
 * each widget looked up by id on every call. The thumbnail slot is rebuilt, through the plugin for
 * the media type, only when that type changes. Its path is pushed only when the uri changes.
 * thumbnailKey and thumbnailUri remember what is installed, so repeated binds of the same state
 * don't reload it.
 */
package app.transfer.view;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.view.clicks.ViewClicksKt;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.mediatype.audio.MusicTrackThumbnailView;
import com.gallavio.android.mediatype.file.FileOperationLabelCoverView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.DownloadProgress;
import com.gallavio.util.StringUtil;

import app.display.BaseScreen;

import io.reactivex.rxjava3.core.Observable;

import kotlin.Unit;

import media.plugin.MediaTypePluginManager;

public class TransferViewHolder {

    private final BaseScreen controller;
    private final View view;
    /**
     * Media type of the thumbnail view now in the container; null until the first non-null media
     * type arrives.
     */
    private String thumbnailKey;
    /**
     * Last uri given to the current thumbnail view. It is reset to null whenever a new view is
     * created, so the next setThumbnailUri loads into that view.
     */
    private String thumbnailUri;

    public TransferViewHolder(BaseScreen controller, View view) {
        this.controller = controller;
        this.view = view;
    }

    /**
     * Only the file-cover thumbnail shows a name, and a blank name leaves the previous one in
     * place.
     */
    private void setThumbnailFileName(ThumbnailView thumbnailView, String fileName) {
        if (thumbnailView instanceof FileOperationLabelCoverView
                && StringUtil.isNotBlank(fileName)) {
            ((FileOperationLabelCoverView) thumbnailView).setFileName(fileName);
        }
    }

    /**
     * Only music thumbnails take their colour from the size; a null size leaves the colour
     * unchanged.
     */
    private void setThumbnailColor(ThumbnailView thumbnailView, Long fileSize) {
        if (thumbnailView instanceof MusicTrackThumbnailView
                && fileSize != null) {
            ((MusicTrackThumbnailView) thumbnailView).setColorFromSize(fileSize);
        }
    }

    /**
     * A null view, meaning no media type yet, does nothing. A null uri clears the path every time,
     * even if it is already clear. A uri equal to the one already shown is skipped to avoid
     * reloading.
     */
    private void setThumbnailUri(ThumbnailView thumbnailView, String uri) {
        if (thumbnailView == null) {
            return;
        }

        if (uri == null) {
            thumbnailView.setThumbnailPath(null, null);
            thumbnailUri = null;
            return;
        }

        if (uri.equals(thumbnailUri)) {
            return;
        }

        thumbnailView.setThumbnailPath(uri, null);
        thumbnailUri = uri;
    }

    /**
     * A null media type returns null without touching the container, so the previous thumbnail
     * stays on screen but gets no updates. A repeated media type reuses the container's first
     * child. Otherwise the plugin builds a new small view, it replaces the container contents, and
     * thumbnailUri is reset.
     */
    private ThumbnailView loadThumbnail(String mediaType) {
        ViewGroup container = view.findViewById(R.id.transferview_thumbnail);

        if (mediaType == null) {
            return null;
        }

        if (mediaType.equals(thumbnailKey)) {
            return (ThumbnailView) container.getChildAt(0);
        }

        ThumbnailView thumbnailView =
                MediaTypePluginManager.getPlugin(mediaType).createThumbnailViews(controller).getSmallView();

        View thumbnailButton = (View) thumbnailView.getThumbnailView();
        container.removeAllViews();
        container.addView(thumbnailButton);

        thumbnailKey = mediaType;
        thumbnailUri = null;
        return thumbnailView;
    }

    /**
     * Each call wraps the card in a new click stream, and binders subscribe to it on every bind.
     */
    public Observable<Unit> cardClicks() {
        return ViewClicksKt.clicks((CardView) view.findViewById(R.id.transferview_card));
    }

    public Observable<Unit> pauseClicks() {
        return ViewClicksKt.clicks((ImageButton) view.findViewById(R.id.transferview_control_button_pause));
    }

    public Observable<Unit> resumeClicks() {
        return ViewClicksKt.clicks((ImageButton) view.findViewById(R.id.transferview_control_button_resume));
    }

    public Observable<Unit> retryClicks() {
        return ViewClicksKt.clicks((ImageButton) view.findViewById(R.id.transferview_control_button_retry));
    }

    public View getView() {
        return view;
    }

    /**
     * Hides all three buttons with GONE so they free their space, unlike the INVISIBLE used for
     * the bar, overlay and error image.
     */
    public void showNoControls() {
        view.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        view.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        view.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void setDetails(String details) {
        ((TextView) view.findViewById(R.id.transferview_details)).setText(details);
    }

    public void setErrorImage(int imageRes) {
        ((ImageView) view.findViewById(R.id.transferview_errorimage)).setImageResource(imageRes);
    }

    public void setErrorVisible(boolean visible) {
        ((ImageView) view.findViewById(R.id.transferview_errorimage))
                .setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null progress makes the bar indeterminate and sets it to 0. Otherwise the bar shows
     * getPercent(); for example, 42 sets progress 42. From API 24 (N) the change is animated.
     */
    public void setProgress(DownloadProgress progress) {
        ProgressBar progressBar = view.findViewById(R.id.transferview_progress);
        progressBar.setIndeterminate(progress == null);

        int percent = 0;
        if (progress != null) {
            percent = progress.getPercent();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(percent, true);
        } else {
            progressBar.setProgress(percent);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        ((ProgressBar) view.findViewById(R.id.transferview_progress))
                .setIndeterminate(indeterminate);
    }

    public void setProgressVisible(boolean visible) {
        ((ProgressBar) view.findViewById(R.id.transferview_progress))
                .setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSubtitle(String subtitle) {
        ((TextView) view.findViewById(R.id.transferview_subtitle)).setText(subtitle);
    }

    /**
     * Order matters: loadThumbnail may replace the view and clear thumbnailUri before the uri is
     * applied, so a new view always receives its path.
     */
    public void setThumbnail(String mediaType, String fileName, String uri, Long fileSize) {
        ThumbnailView thumbnail = loadThumbnail(mediaType);
        setThumbnailUri(thumbnail, uri);
        setThumbnailFileName(thumbnail, fileName);
        setThumbnailColor(thumbnail, fileSize);
    }

    public void setOverlayVisible(boolean visible) {
        view.findViewById(R.id.transferview_overlay).setVisibility(
                visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTitle(String title) {
        ((TextView) view.findViewById(R.id.transferview_title)).setText(title);
    }

    /**
     * INVISIBLE keeps the card's layout space.
     */
    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each show*Control method leaves exactly one of the three buttons visible and sets the other
     * two to GONE.
     */
    public void showPauseControl() {
        view.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        view.findViewById(R.id.transferview_control_button_pause).setVisibility(View.VISIBLE);
        view.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void showResumeControl() {
        view.findViewById(R.id.transferview_control_button_resume).setVisibility(View.VISIBLE);
        view.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        view.findViewById(R.id.transferview_control_button_retry).setVisibility(View.GONE);
    }

    public void showRetryControl() {
        view.findViewById(R.id.transferview_control_button_resume).setVisibility(View.GONE);
        view.findViewById(R.id.transferview_control_button_pause).setVisibility(View.GONE);
        view.findViewById(R.id.transferview_control_button_retry).setVisibility(View.VISIBLE);
    }
}
