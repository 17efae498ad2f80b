package com.gallavio.android.services;

import analytics.AnalyticsManager;

import tracking.AnalyticsParams;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidOpenTrackScreen;
import com.gallavio.android.source.media.AudioBecomingNoisyReceiver;
import com.gallavio.client.controller.AndroidQueryResultProvider;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.BaseQueryResultProvider;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.controller.PlaybackEligibility;
import com.gallavio.client.controller.PlaybackListener;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.storage.Record;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.util.Logger;
import com.gallavio.util.SecureRandomUtils;
import com.gallavio.util.StringUtil;

import app.analytics.EventExtras;

import app.dialog.PlatformLocator;

import app.music.EmbeddedMediaPlayer;

import app.mediametadata.MediaMetadataUtils;

import app.android.AndroidMediaUtils;

import app.plugins.SyncSource;

public class BackgroundMusicPlayerService extends Service implements MediaPlayer.OnCompletionListener, PlaybackListener {

    private static final String TAG_LOG = "BackgroundMusicPlayerService";

    /**
     * Static, so one player outlives each service instance and is shared by them all. It is
     * released only by an explicit stop(), or through stopPlayer().
     */
    private static EmbeddedMediaPlayer player;

    private BaseQueryResultProvider queryResultProvider;
    /**
     * Guards stopRequested, so the flag and the stopService() call are seen together by
     * onDestroy().
     */
    private static final Object lock = new Object();
    /**
     * Set only by stop() just before stopService(). This lets onDestroy() tell a requested stop
     * from a system teardown. onDestroy() clears it again after releasing the player.
     */
    private static boolean stopRequested = false;

    private final int instanceId;

    // Binder given to clients.
    private final LocalBinder binder;

    private AudioBecomingNoisyReceiver headsetReceiver;
    private AudioManager audioManager;

    // Used to monitor phone calls state and apply some related logic to keep consistency of the playback status.
    private PhoneStateListener phoneStateListener;
    // Hold latest call state.
    private int callState;
    // True when the player was paused by an audio focus loss or a phone call.
    private boolean pausedByFocusLoss;
    // Headset connection state at the last call state change.
    private boolean lastReceiverState;

    private MediaSessionCompat mediaSession;

    public class LocalBinder extends Binder {
        public BackgroundMusicPlayerService getService() {
            // Return this instance of BackgroundMusicPlayerService so clients can call public methods
            return BackgroundMusicPlayerService.this;
        }
    }

    public BackgroundMusicPlayerService() {
        // Random per instance. It is the request code of the track PendingIntent, so each service
        // instance gets its own pending intent instead of updating another's.
        instanceId = SecureRandomUtils.nextRandomInt();
        binder = new LocalBinder();

        callState = TelephonyManager.CALL_STATE_IDLE;
        pausedByFocusLoss = false;
        lastReceiverState = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.traceWith(TAG_LOG, () -> "onBind");
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Runs on each completed track. startPlayback() asks for audio focus again and may show
        // the ad question again.
        Logger.traceWith(TAG_LOG, () -> "onCompletion");
        Logger.debugWith(TAG_LOG, () -> "Embedded player status before moving to next track = "+player.getStatus());
        player.skipToNext();
        Logger.debugWith(TAG_LOG, () -> "Embedded player status after moving to next track = "+player.getStatus());

        startPlayback();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.traceWith(TAG_LOG, () -> "onCreate");

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        headsetReceiver = new AudioBecomingNoisyReceiver();

        // Make sure the noisy-audio(pull out headset, turn off bluetooth) and plug in-out headset (with volume button
        // or embedded remote controller) will toggle the playing music.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Tiramisu the receivers are registered not exported, so other apps cannot send
            // these actions to them.
            registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

        // Listen to the phone call state to pause and resume the playback around calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            registerPhoneListener();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.traceWith(TAG_LOG, () -> "onDestroy");

        // One receiver was registered for both filters in onCreate(), so this single call removes
        // both.
        unregisterReceiver(headsetReceiver);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            unregisterPhoneListener();
        }
        // Let other apps enjoy audio resources.
        abandonAudioFocus();

        // If a stop was requested, release all resources.
        synchronized (lock) {
            // Without a requested stop the static player is kept, so a later service instance can
            // carry on with the same queue.
            if(stopRequested) {
                if(player != null) {
                    // Close all the handles and release all resources as we
                    // to stop all the things here for good.
                    player.stopForGood();
                    player = null;
                }
                // Release service foreground.
                stopForeground(true);

                // Remove the notification.
                stopForegroundNotification();

                // Now reset the flag
                stopRequested = false;
            }
        }

        // The notification's media session belongs to this instance, so release it here.
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent){
        Logger.traceWith(TAG_LOG, () -> "onUnbind");
        return super.onUnbind(intent);
    }

    public static void stop(Context activity) {
        Logger.traceWith(TAG_LOG, () -> "stop");
        synchronized (lock) {
            stopRequested = true;
            activity.stopService(new Intent(activity, BackgroundMusicPlayerService.class));
        }
    }

    /*
     * Show the playback notification.
     */
    public void startForegroundPlayback() {
        startForegroundNotification(false);
    }

    public void startForegroundNotification(boolean isAdPlayback) {
        Logger.debugWith(TAG_LOG, () -> "Show the notification");
        // Assumes player and its current state are set. If the record is not found in the metadata
        // table, no notification is posted and the service stays in the background.
        Long id = player.getCurrentState().getId();
        BaseSource source = (BaseSource)player.getCurrentState().getItemSource();
        Record record = MediaMetadataUtils.findItemByKey(id, source.getMetadataTable());
        if(record != null) {
            // Get the notification
            Notification notification = buildForegroundNotification(id, source, record, isAdPlayback);

            try {
                // A fixed notification id, so each call replaces the same notification.
                // stopForeground(true) removes it.
                startForeground(6987552, notification);
            } catch (Exception e) {
                // The system may refuse to start a foreground service,
                // e.g. when the app is in background.
                Logger.errorWithCause(TAG_LOG, () -> "Unable to start foreground service", e);
            }
        }
    }

    /*
     * Hide the playback notification.
     */
    public void stopForegroundNotification() {
        Logger.debugWith(TAG_LOG, () -> "Hide the notification");
        stopForeground(true);

        // After the playback stop, we make sure the audio session is released.
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    public void setPlayback(Playback playback) {
        if(player != null) {
            player.setPlayback(playback);
        }
    }

    public void setQueryResultProvider(BaseQueryResultProvider queryResultProvider) {
        this.queryResultProvider = queryResultProvider;
    }

    public ItemPlayer getItemPlayer() {
        return player;
    }

    /**
     * Starts the player without asking for audio focus. startPlayback() is the path that asks for
     * it.
     */
    public void prepareToPlay(Controller controller, SyncSource tracksSource, Playback playback) {
        Logger.traceWith(TAG_LOG, () -> "prepareToPlayMusic");
        initPlayer(controller, tracksSource, playback);

        player.startPlaying();
    }

    public void initPlayer(Controller controller, SyncSource source, Playback playback) {
        Logger.traceWith(TAG_LOG, () -> "setUp");
        if(player == null) {
            player = new EmbeddedMediaPlayer(controller, source, this);
        }
        setPlayback(playback);
    }

    public boolean startPlayback() {
        Logger.traceWith(TAG_LOG, () -> "playMusic");

        final Context context = getApplicationContext();

        // Ask for audio focus to avoid conflicts with other audio sources.
        int audioResult = audioManager.requestAudioFocus(audioFocusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus, letting others duck.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        // Playback the tracks only when audio focus being granted.
        if (audioResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.debugWith(TAG_LOG, () -> "Audiofocus granted, start playback");

            //
            // Check there is something to play
            //
            if(player == null || player.getCurrentState() == null
               || player.getCurrentState() == ItemLocation.EMPTY) {
                Logger.errorWith(TAG_LOG, () -> "No current item location within embedded player's playback");
                return false;
            }

            // Record the track playback event.
            reportPlayEvent();

            //
            // Warn about the ads
            //
            Controller controller = AppInitializer.getInstance().getController();

            // If the ad question must be asked, the player is started and paused at once. The mode
            // is set to PENDING and this service waits in onPlayback() for the answer. It returns
            // false because nothing plays yet.
            if(isPlaybackAvailable()) {
                player.startPlaying();

                // Keep music player in idle when play ad question.
                pausePlayback();

                // Start the playback question
                player.getPlayback().setMode(Playback.PlaybackMode.PENDING);
                // Removed again in onPlayback() once the question is answered with
                // LOCAL_AND_REMOTE or LOCAL_ONLY.
                player.getPlayback().setModeListener(BackgroundMusicPlayerService.this);
                if(player.getScreenManager().isOnline()) {
                    // Warn through a screen
                    player.getScreenManager().registerScreenListener(Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID,
                            controller.getTaskQueue().getSyncSourceById(512));
                }
                else {
                    // Warn through an active popout
                    startForegroundNotification(true);
                }
                return false;
            }
            else {
                //
                // Prepare the screen
                //
                Runnable onDone = () -> {};
                if(isItemPlayable()) {
                    startForegroundPlayback();
                }
                else {
                    // Reset popout
                    stopForegroundNotification();
                }

                //
                // Get the music and try to start the playback
                //
                if(player.getCurrentState().getLocation().hasRemoteSource()) {
                    // Refresh the item locations from the server first
                    Logger.traceWith(TAG_LOG, () -> "current item is remote, need to refresh locations from server");
                    // The urls are refreshed on a separate thread because refreshUrls() contacts
                    // the server. True is returned before playback starts, so here it only means
                    // the start was attempted.
                    new Thread() {
                        @Override
                        public void run() {
                            player.getCurrentState().refreshUrls();
                            player.playItem(context, onDone);
                        }
                    }.start();
                    return true;
                }
                else {
                    // Local items play at once, and the player's own result is returned.
                    return player.playItem(context, onDone);
                }
            }
        } else {
            Logger.debugWith(TAG_LOG, () -> "Audiofocus not granted, deny playback");
            return false;
        }
    }

    public boolean isItemPlayable() {
        Logger.debugWith(TAG_LOG, () -> "Checking if the item is available to play.The critical aspect is the working network for remote items playback");

        if (player != null) {
            // Remote items count as playable only while the network is up. Local items always
            // count as playable.
            if (player.getCurrentState().getLocation().hasRemoteSource()) {
                // Remote items can be played only with a working network.
                boolean free = PlatformLocator.getFeatures().isCloudEnabled();
                if(free) {
                    Logger.debugWith(TAG_LOG, () -> "Playable from remote");
                }
                else {
                    Logger.debugWith(TAG_LOG, () -> "Not playable from remote");
                }
                return free;
            } else {
                Logger.debugWith(TAG_LOG, () -> "Playable from local");
                return true;
            }
        } else {
            Logger.debugWith(TAG_LOG, () -> "Not Playable at all");
            return false;
        }
    }

    public int getPlayerState() {
        // Returns -2 when no player exists yet, otherwise the embedded player's status. The phone
        // listener reads 2 as playing.
        return player == null? -2: player.getStatus();
    }

    public void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public boolean pausePlayback() {
        Logger.traceWith(TAG_LOG, () -> "pauseMusic");

        // Cancel popout
        stopForegroundNotification();

        //
        // Pause music
        //
        if (player != null) {
            return player.pause();
        } else {
            return false;
        }
    }

    /**
     * A null position pauses without seeking. Otherwise the player seeks to the start (offset 0)
     * of the new position and plays only if it is still active.
     */
    public void switchPlayback(Playback.Position loc) {
        if(player != null) {
            if(loc != null) {
                player.seekTo(loc, 0);
            }
            // If still active, keep playing
            if(loc != null && player.isActive()) {
                startPlayback();
            }
            else {
                pausePlayback();
            }
        }
    }

    public void abandonAudioFocus() {
        Logger.traceWith(TAG_LOG, () -> "Abandon audio focus");
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    protected Notification buildNotification(Record record, int smallIcon, Bitmap iconImage,
                                             PendingIntent intent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ChannelIdProvider.create(this, new AndroidLocalization(this)).findChannelId(ChannelIdProvider.Channel.MUSIC_PLAYER_NOTIFICATION_CHANNEL));

        String title = getTrackTitle(record);
        String subtitle = buildSubtitle(record);

        builder.setSmallIcon(smallIcon);

        if (title != null) {
            builder.setContentTitle(title).setContentText(subtitle);
        } else {
            builder.setContentTitle(subtitle);
        }

        if (iconImage != null) {
            builder.setLargeIcon(iconImage);
        }

        builder.setOngoing(true);

        // Discard all the legacy Media Session and use a new one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (mediaSession != null) {
                mediaSession.release();
            }

            // The media style notification needs a media session
            mediaSession = buildMediaSession(record);
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()));
        }

        //
        // Add the intent
        //
        builder.setContentIntent(intent);

        builder.setTicker(title);

        return builder.build();
    }

    /**
     * Falls back to the "name" field, and to an empty string when both fields are missing.
     */
    protected String getTrackTitle(Record record) {
        String title = record.getString(record.getField("trackTitle"));
        if(StringUtil.isNullOrEmpty(title)) {
            title = StringUtil.emptyIfNull(record.getString(record.getField("name")));
        }
        return title;
    }

    protected Notification buildForegroundNotification(Long id, SyncSource source, Record record, boolean isAdPlayback) {

        // Create the back stack navigation for launching the track details
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

        // Add the main activity to the stack
        Intent mainActivityIntent = new Intent(getApplicationContext(), AndroidMainScreen.class);
        // Add the track details
        Intent trackDetailsActivityIntent = new Intent(getApplicationContext(), AndroidOpenTrackScreen.class);
        trackDetailsActivityIntent.putExtra("id", id);
        trackDetailsActivityIntent.putExtra("REFRESHABLE_PLUGIN_ID_PARAM", source.getId());
        // The provider is narrowed to this item and stored back, so later notifications start from
        // the narrowed provider. The cast needs an AndroidQueryResultProvider, or a
        // ClassCastException is thrown.
        if(queryResultProvider != null) {
            queryResultProvider = queryResultProvider.withSortKey(id);
            trackDetailsActivityIntent.putExtra("OPEN_ITEM_QUERY_RESULT_PROVIDER_PARAM", (AndroidQueryResultProvider) queryResultProvider);
        }
        // Reuses an open track screen and drops the activities above it, instead of stacking a new
        // copy.
        trackDetailsActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        stackBuilder.addNextIntent(mainActivityIntent);
        stackBuilder.addNextIntent(trackDetailsActivityIntent);
        // Pending intent opening the track details
        PendingIntent openTrack = PendingIntent.getActivity(getApplicationContext(), instanceId, trackDetailsActivityIntent, 201326592/* PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT*/);

        int smallIcon;
        if(isAdPlayback){
            smallIcon = R.drawable.popout_ad;
        }
        else {
            smallIcon = R.drawable.play_retrieved;
        }
        AndroidMediaUtils f = (AndroidMediaUtils) PlatformLocator.getFormatter();
        return buildNotification(record, smallIcon, f.getAlbumCoverBitmap(player.getCurrentState().getLocation().getLocalPath()), openTrack);

    }

    /**
     * Runs a small call state machine in callState, pausedByFocusLoss and lastReceiverState.
     * pausedByFocusLoss is shared with the audio focus listener, so a pause from either source can
     * be resumed by the other.
     */
    private void registerPhoneListener() {
        phoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Logger.traceWith(TAG_LOG, () -> "onCallStateChanged: ");
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Resume playing if player been paused by some cases and the call or ring stopped.
                        Logger.traceWith(TAG_LOG, () -> "isIdle");
                        // Avoid double playback same time with headset plug/unplug event and the end of phone call.
                        if (callState == TelephonyManager.CALL_STATE_OFFHOOK &&
                                lastReceiverState == headsetReceiver.isHeadsetConnected() &&
                                pausedByFocusLoss) {
                            startPlayback();
                        }
                        // A ringing call that ended without being answered resumes whatever the
                        // ringing paused.
                        if (callState == TelephonyManager.CALL_STATE_RINGING && pausedByFocusLoss) {
                            startPlayback();
                        }

                        lastReceiverState = headsetReceiver.isHeadsetConnected();
                        callState = state;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Handle dialing, answered and ongoing calls.
                        Logger.traceWith(TAG_LOG, () -> "isOffhook");
                        // Pause if it is playing (state 2).
                        if (getPlayerState() == 2) {
                            pausePlayback();
                            pausedByFocusLoss = true;
                        } else if (callState != TelephonyManager.CALL_STATE_RINGING) {
                            // Reset the paused state to avoid unexpected playback.
                            pausedByFocusLoss = false;
                        }
                        // Avoid immediate playback with headset plug/unplug event and the end of phone call.
                        lastReceiverState = headsetReceiver.isHeadsetConnected();
                        callState = state;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Pause if the music player is playing (state 2).
                        Logger.traceWith(TAG_LOG, () -> "isRinging");
                        // Ringing while not playing clears the flag, so the end of the call will
                        // not start playback.
                        if (getPlayerState() == 2) {
                            pausePlayback();
                            pausedByFocusLoss = true;
                        } else {
                            // Reset the paused state to avoid unexpected playback.
                            pausedByFocusLoss = false;
                        }
                        // Avoid immediate playback with headset plug/unplug event and the end of phone call.
                        lastReceiverState = headsetReceiver.isHeadsetConnected();
                        callState = state;
                        break;
                }

                // Every branch above updates callState last. The checks in the idle branch compare
                // against the state from before this change.
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // Acquire the system telephony manager and register the phone listener.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            Logger.traceWith(TAG_LOG, () -> ("Audio focus change: " + focusChange));
            // A duckable loss is handled like a transient one. Playback pauses instead of getting
            // quieter.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Don't duck, just pause it.
                pausePlayback();
                pausedByFocusLoss = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pausePlayback();
                pausedByFocusLoss = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Focus lost for good: give up the focus and pause.
                audioManager.abandonAudioFocus(audioFocusListener);
                pausePlayback();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume the playback paused by a transient focus loss.
                if (pausedByFocusLoss && Build.VERSION.SDK_INT < 31) {
                    startPlayback();
                    pausedByFocusLoss = false;
                }
            }
        }
    };

    private String getTrackArtist(Record record) {
        String artist = record.getString(record.getField("trackArtist"));
        if(artist == null) {
            artist = "";
        }
        return artist;
    }

    private String getTrackAlbum(Record record) {
        String album = record.getString(record.getField("trackAlbum"));
        if(album == null) {
            album = "";
        }
        return album;
    }

    /**
     * Returns -1 when the record has no duration field. The value is still put into the session
     * metadata.
     */
    private long getTrackDuration(Record record) {
        if(record.hasField("trackDuration")){
            return record.getLong(record.getField("trackDuration"));
        }
        // Unknown duration
        return -1L;
    }

    /**
     * For example, artist "A" with album "B" gives "A (B)", only album "B" gives "(B)", only
     * artist "A" gives "A" (the trailing space is trimmed), and neither gives "".
     */
    private String buildSubtitle(Record record) {

        String artist = getTrackArtist(record);
        String album = getTrackAlbum(record);

        if(album.trim().length() > 0) {
            album = "(" + album + ")";
        }

        String subtitle;
        if(artist.trim().length() > 0) {
            subtitle = (artist.trim() + " " + album.trim()).trim();
        }
        else {
            subtitle = album.trim();
        }
        return subtitle;
    }

    /**
     *   Report listening track event.
     */
    private void reportPlayEvent() {
        // Analytics errors are logged and swallowed so they never stop playback.
        try {
            ItemLocation itemLocation = player.getCurrentState();
            if(itemLocation == null) {
                return;
            }
            Record item = itemLocation.getMetadata();
            if (item == null) {
                return;
            }
            // Analytics logic
            String cloud = MediaMetadataUtils.getOrigin(item);

            AnalyticsParams analyticsParams = new AnalyticsParams();
            analyticsParams.put(ExtraKey.ITEM, "music");
            analyticsParams.put(ExtraKey.CLOUD, EventExtras.helper.normalizeCloud(cloud));
            AnalyticsManager.monitor.track(Event.PLAY, analyticsParams);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, () -> "error trying to report to monitor", e);
        }
    }

    /**
     * True when the ad question has to be asked before playing the current item.
     */
    private boolean isPlaybackAvailable() {
        return PlaybackEligibility.isEligibleForAdPrompt(
                player.getPlayback(),
                player.getCurrentState()
        );
    }

    @Override
    public void onPlayback(Playback playback) {
        Logger.traceWith(TAG_LOG, () -> "onPlaybackModeChange start");
        if(playback.getMode() == Playback.PlaybackMode.LOCAL_AND_REMOTE ||
                playback.getMode() == Playback.PlaybackMode.LOCAL_ONLY) {
            Logger.traceWith(TAG_LOG, () -> "onPlaybackModeChange changed with a valid answer, stopping listening to it");
            player.getPlayback().setModeListener(null);

            // If the question has been answered successfully, start playing
            if(!player.isPlayable()) {
                Logger.traceWith(TAG_LOG, () -> "onPlaybackModeChange we have something in the playback that we can play");
                // If currently we have an unplayable track for sure,
                // we skip to the next now
                if(player.canPlay(player.getCurrentState())) {
                    Logger.traceWith(TAG_LOG, () -> "onPlaybackModeChange we need to skip current item, calling next");
                    player.skipToNext();
                }
                Logger.traceWith(TAG_LOG, () -> "onPlaybackModeChange playing music");
                startPlayback();
            }
        }
        // If the question has been answered with skip, pause the playback
        else
        if(playback.getMode() == Playback.PlaybackMode.UNDEFINED) {
            pausePlayback();
        }
    }

    private MediaSessionCompat buildMediaSession(Record metadata) {
        // The session always reports playing at position 0 and normal speed, whatever the player's
        // real state is.
        MediaSessionCompat mediaSession = new MediaSessionCompat(this, "tag");

        // Update metadata for display.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTrackTitle(metadata))
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getTrackDuration(metadata))
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getTrackAlbum(metadata))
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getTrackArtist(metadata))
                .build());

        // Update the playback state shown in the system notification.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                .build());

        return mediaSession;
    }
}
