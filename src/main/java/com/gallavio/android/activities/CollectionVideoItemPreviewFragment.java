/*
 * Shows a video item's preview with a play overlay and zooming turned off. Tapping play starts a
 * metadata load task. The loaded item then passes through the bandwidth saver before an external
 * viewer is launched with ACTION_VIEW. The current load task is the only shared state; each new
 * tap and onDestroy cancel it, so at most one load is active per fragment. Playback uses the
 * transcoded URL and type when PlaybackInfo reports transcoding, otherwise the item's own URL with
 * a MIME type derived from that URL.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.collection.CollectionItem;
import com.gallavio.client.collection.VideoItem;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ErrorNotifier;
import com.gallavio.client.controller.PlaybackInfo;
import com.gallavio.util.StringUtil;

import app.dialog.FileNameParser;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;

/**
 * Fragment to show the preview of a video.
 */
public class CollectionVideoItemPreviewFragment
        extends CollectionItemPreviewFragment {

    /**
     * Stays null when the inflated overlay has no play button view; then no click listener is
     * attached and playback cannot be started from this fragment.
     */
    private ImageView playButton;
    /**
     * Latest metadata load, replaced on each play tap and cancelled when the fragment is
     * destroyed.
     */
    private MetadataLoadTask loadTask;

    @Override
    public boolean getIsZoomable() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Show the playButton overlay
        ViewStub stub = (ViewStub) view.findViewById(R.id.stub_videoicon);
        // ViewStub.inflate swaps the stub out of the hierarchy, so it can only be inflated once
        // per created view; doing it here ties the overlay to each new view.
        View importedPlayIcon = stub.inflate();
        importedPlayIcon.setVisibility(View.VISIBLE);

        // Show the play button
        playButton = (ImageView) importedPlayIcon.findViewById(R.id.openitem_btnplay);
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(this::onPlayClicked);
        }
        return view;
    }

    private void onPlayClicked(View view) {
        startLoading();
    }

    private void startLoading() {
        // Cancel the previous task
        if (loadTask != null) {
            // Cancelling the earlier load first keeps repeated taps from each reaching the player
            // when their loads finish one after another.
            loadTask.cancel(true);
        }

        // The task is given the fragment's progress bar and hands the loaded item to
        // checkBandwidthThenPlay.
        loadTask = new MetadataLoadTask(this::checkBandwidthThenPlay, getProgressBar());
        loadTask.execute();
    }

    private void checkBandwidthThenPlay(CollectionItem item) {
        BandwidthSaverController bandwidthSaver = Controller.getInstance().getBandwidthSaver();
        // allowBytes accepts any byte count, and setResult plays the item whatever result it
        // receives, so the bandwidth step only decides when playback starts, not whether it does.
        BandwidthSaverController.TransferCallback callback = new BandwidthSaverController.TransferCallback() {
            @Override
            public boolean allowBytes(long b) {
                return true;
            }

            @Override
            public void setResult(boolean result) {
                onItemLoaded(CollectionVideoItemPreviewFragment.this, item);
            }
        };
        bandwidthSaver.runTransferDefault((BaseScreen) getContainerUiScreen(), callback, true, false, false);
    }

    private static void onItemLoaded(CollectionVideoItemPreviewFragment fragment, CollectionItem item) {
        fragment.playItem(item);
    }

    private void playItem(CollectionItem item) {
        // Items that are not a VideoItem are dropped without any feedback to the user.
        if (item instanceof VideoItem) {
            VideoItem videoItem = (VideoItem) item;
            String originalUrl = videoItem.getUrl();
            String transcodingUrl = videoItem.getPlaybackUrl();
            String transcodingMime = videoItem.getPlaybackContentType();
            String transcodingStatus = videoItem.getTranscodingStatus();
            PlaybackInfo info = new PlaybackInfo(transcodingUrl, transcodingMime, transcodingStatus);
            // PlaybackInfo is built from the playback URL, content type and status; when it
            // reports transcoding, the viewer gets that playback URL and type, otherwise the
            // original URL with a derived MIME type.
            if (info.isTranscoding()) {
                launchViewIntent(transcodingUrl, transcodingMime);
            } else {
                String mimeType = getVideoMimeType(videoItem);
                launchViewIntent(originalUrl, mimeType);
            }
        }
    }

    private void launchViewIntent(String url, String mimeType) {
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With a blank type only the data is set, leaving the system to resolve the type from the
        // URI itself.
        if (StringUtil.isNotBlank(mimeType)) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }
        // Grants the receiving app read access to the URI it is handed.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Catching Throwable turns any launch failure, such as no installed activity handling
            // the intent, into the play error message instead of a crash.
            getContext().startActivity(intent);
        } catch (Throwable t) {
            showPlayError();
        }
    }

    private void showPlayError() {
        // The message is looked up by key rather than passed as text.
        ErrorNotifier.showErrorKey("collection_video_play_error");
    }

    private String getVideoMimeType(VideoItem newItem) {
        // Guess the MIME type from the item's URL, falling back to MP4.
        FileNameParser nameParser = PlatformLocator.getNameParser();
        String fileName = nameParser.getNameFromUrl(newItem.getUrl());
        String mimeType = nameParser.stripExtension(fileName);
        if (mimeType == null) {
            mimeType = "video/mp4";
        }
        return mimeType;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop metadata loading
        if (loadTask != null) {
            // The running load is asked to stop so it does not keep working for a fragment that is
            // gone.
            loadTask.cancel(true);
        }
    }
}
