/*
 * Media route controller dialog that hands its view and all display changes to a
 * CastControllerDialog presenter, reading player state from the ChromecastController singleton.
 * The presenter is set up in the constructor and stopped before the dialog itself.
 * setDiscoveryState() maps numeric states to presenter calls, and stopDiscovery() pushes the
 * receiver's current metadata.
 */
package app.cast2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import app.cast.CastControllerDialog;
import app.cast.CastDiscoveryListener;

import com.ethiotelecom.androidsync.R;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;

public class ChromecastDialog extends MediaRouteControllerDialog implements CastDiscoveryListener {

    private final CastControllerDialog presenter = new CastControllerDialog<>(this);

    private RemoteMediaPlayer remotePlayer;

    public ChromecastDialog(Context context) {
        super(context, R.style.chromecast_casting_dialog);
        presenter.onCreate(context);
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        return presenter.createView();
    }

    @Override
    public ChromecastController getCastRoute() {
        return ChromecastController.getInstance();
    }

    @Override
    public void setDiscoveryState(int state) {
        // Unknown states hide both the button and the loading indicator.
        switch (state) {
            case 1:
                presenter.hidePlayPauseAndHideLoading();
                remotePlayer = getCastRoute().getRemoteMediaPlayer();
                if (remotePlayer != null) {
                    // In state 1 the no-media message appears only when the receiver is idle
                    // because its media finished.
                    if (remotePlayer.getMediaStatus() != null && getCastRoute().getProgress() == MediaStatus.PLAYER_STATE_IDLE) {
                        if (remotePlayer.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                            presenter.showNoMediaInfo();
                        }
                    }
                }
                break;
            case 2:
                presenter.showPauseIconPlaying();
                break;
            case 3:
                presenter.setPlayIconPlaying();
                break;
            case 4:
                presenter.showPlayState();
                break;
            default:
                presenter.hideButtonAndLoading();
                break;
        }
    }

    @Override
    public void stopDiscovery() {
        MediaInfo currentMediaInfo = getCastRoute().getCurrentMediaInfo();

        // With no media info the shown metadata is cleared; metadata is posted only when the media
        // info carries some.
        if (currentMediaInfo == null) {
            presenter.clearMetadata();
            return;
        }

        presenter.hideNoMediaInfo();

        if (currentMediaInfo.getMetadata() != null) {
            MediaMetadata mediaMetadata = currentMediaInfo.getMetadata();
            String title = mediaMetadata.getString(MediaMetadata.KEY_TITLE);
            String songName = mediaMetadata.getString(MediaMetadata.KEY_SUBTITLE);

            Uri imageUrl = null;
            // Only the first image is used, and the image stays null when there is none.
            if (mediaMetadata.hasImages()) {
                imageUrl = mediaMetadata.getImages().get(0).getUrl();
            }

            presenter.postMetadata(title, songName, imageUrl);
        }
    }

    @Override
    public int getStatusCode(int state) {
        // State 1 maps to a drawable, 4 to 0, and any other state to -1.
        switch (state) {
            case 1:
                return R.drawable.zzz_power_gray;
            case 4:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    protected void onStop() {
        // The presenter stops before the dialog's own teardown.
        presenter.onStop();
        super.onStop();
    }
}
