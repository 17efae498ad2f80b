package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.altarel.IMP.featuredtracks.FeaturedTracksActivity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.util.URL;
import com.ethiotelecom.androidsync.R;

import java.util.ArrayList;
import java.util.List;

import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.resources.ResourceIds2;

/**
 * Lets the user pick the story's music: a track on the device (the system audio picker), a
 * featured track (FeaturedTracksActivity) or one of the bundled tracks already in use. The
 * activity posts the pickers' results, which are turned into media items for the listener.
 */
public class StoryAudioOptionsController implements NotificationHandler {

    public static final int MUSIC_PICKER_REQUEST_CODE = 101;

    private static final String[] NOTIFICATIONS = {
            StoryEditorActivity.NOTIFICATION_MUSIC_PICKER_DID_FINISH,
            StoryEditorActivity.NOTIFICATION_MUSIC_PICKER_CANCELED,
            StoryEditorActivity.NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH,
            StoryEditorActivity.NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED,
            StoryEditorActivity.NOTIFICATION_EXTERNAL_MUSIC_PICKER_DID_FINISH,
            StoryEditorActivity.NOTIFICATION_EXTERNAL_MUSIC_PICKER_CANCELED
    };

    public interface onOptionSelectedListener {
        void onAmazonTrackSelected(List<MediaItem> tracks);

        void onBundledTrackSelected(MediaItem track);

        void onCanceled();

        void onExternalTrackSelected(MediaItem track);

        void onFeaturedTrackDownloadCanceled();

        void onFeaturedTrackSelected(MediaItem track);

        void onLocalTrackSelected(MediaItem track);

        void onVideoTrackSelected(MediaItem track);

        void onVoiceNarrationSelected();
    }

    private final RealTimesGroup group;
    private final Activity activity;
    private final onOptionSelectedListener listener;
    private List<MediaItem> selectedLocalTracks = new ArrayList<>();
    private List<MediaItem> selectedBundledTracks = new ArrayList<>();

    public StoryAudioOptionsController(RealTimesGroup group, Activity activity, onOptionSelectedListener listener) {
        this.group = group;
        this.activity = activity;
        this.listener = listener;
    }

    public void setSelectedLocalTracks(List<MediaItem> tracks) {
        selectedLocalTracks = tracks;
    }

    public void setSelectedBundledTracks(List<MediaItem> tracks) {
        selectedBundledTracks = tracks;
    }

    public void showOptions() {
        final List<String> labels = new ArrayList<>();
        labels.add(activity.getString(R.string.imp_device_music));
        labels.add(activity.getString(ResourceIds2.featuredTracksTitle));
        for (MediaItem track : selectedBundledTracks) {
            labels.add(track.getTitle() != null ? track.getTitle() : track.getGlobalPersistentID());
        }
        for (MediaItem track : selectedLocalTracks) {
            labels.add(track.getTitle() != null ? track.getTitle() : track.getGlobalPersistentID());
        }
        labels.add(activity.getString(ResourceIds2.narrationTitle));
        new AlertDialog.Builder(activity)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> onOptionChosen(which))
                .setOnCancelListener(dialog -> listener.onCanceled())
                .show();
    }

    private void onOptionChosen(int which) {
        int bundled = selectedBundledTracks.size();
        if (which == 0) {
            startPicker(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), MUSIC_PICKER_REQUEST_CODE);
        } else if (which == 1) {
            startPicker(new Intent(activity, FeaturedTracksActivity.class), StoryEditorActivity.FEATURED_TRACKS_ACTIVITY_RESULT);
        } else if (which < 2 + bundled) {
            listener.onBundledTrackSelected(selectedBundledTracks.get(which - 2));
        } else if (which < 2 + bundled + selectedLocalTracks.size()) {
            listener.onLocalTrackSelected(selectedLocalTracks.get(which - 2 - bundled));
        } else {
            listener.onVoiceNarrationSelected();
        }
    }

    private void startPicker(Intent intent, int requestCode) {
        for (String notification : NOTIFICATIONS) {
            NotificationCenter.getInstance().addObserver(this, notification);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void handleNotification(String notification, Object result, Object poster) {
        for (String name : NOTIFICATIONS) {
            NotificationCenter.getInstance().removeObserver(this, name);
        }
        if (StoryEditorActivity.NOTIFICATION_MUSIC_PICKER_DID_FINISH.equals(notification)) {
            Intent data = (Intent) result;
            if (data != null && data.getData() != null) {
                String uri = data.getData().toString();
                MediaItem item = new MediaItem();
                item.setGlobalPersistentID(uri);
                item.setAssetUrl(new URL(uri));
                listener.onLocalTrackSelected(item);
            } else {
                listener.onCanceled();
            }
        } else if (StoryEditorActivity.NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH.equals(notification)) {
            Intent data = (Intent) result;
            String gpid = data == null ? null : data.getStringExtra(FeaturedTracksActivity.MEDIA_ITEM_GPID);
            if (gpid != null) {
                listener.onFeaturedTrackSelected(RealTimesMediaItems.resolveMediaItem(gpid, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK));
            } else {
                listener.onFeaturedTrackDownloadCanceled();
            }
        } else if (StoryEditorActivity.NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED.equals(notification)) {
            listener.onFeaturedTrackDownloadCanceled();
        } else if (StoryEditorActivity.NOTIFICATION_EXTERNAL_MUSIC_PICKER_DID_FINISH.equals(notification)) {
            listener.onExternalTrackSelected((MediaItem) result);
        } else {
            listener.onCanceled();
        }
    }
}
