package app.cast2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.cast.chromecast.ChromecastRouteControllerDialogFragment;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.PhotoBookFilter;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import com.gallavio.util.UploadScheduler;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import app.display.BaseScreen;
import app.display.ScreenNavigator;

import app.localization.MessageResolver;
import app.plugins.SyncSource;
import app.cast.CastSession;
import media.plugin.MediaTypePluginManager;
import analytics.AnalyticsManager;
import tracking.AnalyticsParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that drives a Google Cast device: route discovery through MediaRouter, a
 * GoogleApiClient session, receiver app launch and a RemoteMediaPlayer for the item being cast.
 */
public class ChromecastController extends Cast implements CastSession {

    /**
     * Created on the first getInstance call; nothing here clears it afterwards.
     */
    private static ChromecastController instance;

    private Context appContext;

    private static final String TAG = "ChromecastController";

    private String castAppId;

    private boolean appLaunched = false;

    /**
     * Stays empty until an app launch succeeds.
     */
    private String sessionId = "";

    private ScreenNavigator connectionProvider;

    private MessageResolver stringProvider;

    // objects related to the chromecast connection
    private CastDevice castDevice;
    private com.google.android.gms.cast.Cast.Listener castListener;
    private GoogleApiClient apiClient;
    private MediaRouter mediaRouter;
    private MediaRouteSelector routeSelector;
    private MediaRouter.Callback routerCallback;
    /**
     * Reset on each launch and disconnect; the first successful load after that runs resetState
     * once.
     */
    private boolean channelInitialized = false;

    // objects related to the remote playback
    private RemoteMediaPlayer mediaPlayer;
    private ChromecastDialogFactory dialogFactory;

    // information about the media last loaded on the cast device
    private MediaInfo mediaInfo;

    // information about the item currently being cast
    private PhotoBookFilter pendingCastRequest = null;

    // information about an item to cast once the connection is established
    private boolean castPending = false;
    private SyncSource pendingItem;
    private Record pendingItemData;

    public static ChromecastController getInstance(){
        if (null == instance) {
            instance = new ChromecastController();
        }
        return instance;
    }

    /**
     * Starting states for session, player, media, cast and connection, before any context or route
     * exists.
     */
    private ChromecastController() {
        setSessionState(1);
        setPlayerState(4);
        setMediaState(1);
        setCastState(3);
        setConnectedState(2);
    }

    /**
     * A device counts as connected as soon as a route is selected, before the API client connects
     * or the app launches.
     */
    @Override
    public boolean isConnected() {
        return castDevice != null;
    }

    /**
     * Starts the playback of the loaded media
     */
    @Override
    public void connect() {
        // Needs a device, a player and a client; an IllegalStateException from the player is
        // logged, not rethrown.
        if (isConnected() && mediaPlayer != null && apiClient != null) {
            try {
                mediaPlayer.play(apiClient);
            } catch (IllegalStateException e) {
                Logger.errorWithCause(TAG, () -> playErrorMessage(), e);
            }
        }
    }

    private static String playErrorMessage() {
        return "Error playing the video";
    }

    /**
     * False when there is no player, no media on it, or no media built here yet.
     */
    public boolean isCurrentMediaLoaded() {
        if (mediaPlayer != null) {
            MediaInfo other = mediaPlayer.getMediaInfo();
            if (other != null && mediaInfo != null && other.getContentId().equals(mediaInfo.getContentId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Remembers an item to cast once the connection is established
     * @param item
     * @param itemData
     */
    @Override
    public void playItem(SyncSource item, Record itemData) {
        // Only queues the request; it is loaded after the next successful app launch. A second
        // call replaces the first.
        castPending = true;
        pendingItem = item;
        pendingItemData = itemData;
    }

    /**
     * Starts discovering the cast routes
     */
    @Override
    public void pause() {
        // Without a cast app id casting is off and discovery never starts.
        if (!isPlaying2()) {
            return;
        }
        // Router and selector are built once, from castAppId, and reused.
        if (mediaRouter == null) {
            mediaRouter = MediaRouter.getInstance(appContext);

            routeSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(castAppId))
                    .build();
        }

        // add route callback
        routerCallback = new RouteCallback();
        // A new callback is registered on each call; stop removes only the latest one.
        mediaRouter.addCallback(routeSelector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    public void resume() {
        // Acts only while the client's k() check passes and the player holds the media built here.
        if (mediaPlayer != null &&
                apiClient != null &&
                apiClient.isConnected() &&
                isCurrentMediaLoaded()) {
            mediaPlayer.stop(apiClient);
        }
    }

    @Override
    public void stop() {
        if (!isPlaying2()) {
            return;
        }
        // Drops the context too, so initialize must run again before a new client can be built.
        if (mediaRouter != null) {
            mediaRouter.removeCallback(routerCallback);
        }
        appContext = null;
    }

    /**
     * Pauses the playback
     */
    @Override
    public void release() {
        // Same preconditions and error handling as connect.
        if (isConnected() && mediaPlayer != null && apiClient != null) {
            try {
                mediaPlayer.pause(apiClient);
            } catch (IllegalStateException e) {
                Logger.errorWithCause(TAG, () -> pauseErrorMessage(), e);
            }
        }
    }

    private static String pauseErrorMessage() {
        return "Error pausing the video";
    }

    /**
     * Disconnects from the cast device
     */
    @Override
    public void prepare() {
        // Order matters: resume runs while client and player still exist, the app and media
        // channel are removed while connected, listeners are told before the client is closed,
        // then all connection state is dropped.
        if (!isPlaying2()) {
            return;
        }
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.ACTION, ExtraValue.CAST_CONNECTION_DISCONNECT);
        AnalyticsManager.monitor.track(Event.CAST_CONNECTION, params);
        resume();
        if (apiClient != null) {
            if (appLaunched) {
                if (apiClient.isConnected()) {
                    try {
                        // An IOException here skips the channel removal but still notifies and
                        // closes the client.
                        com.google.android.gms.cast.Cast.CastApi.stopApplication(apiClient);

                        if (mediaPlayer != null) {
                            com.google.android.gms.cast.Cast.CastApi.removeMessageReceivedCallbacks(apiClient,
                                    mediaPlayer.getNamespace());
                            // Cleared only once the channel removal returned.
                            mediaPlayer = null;
                        }
                    } catch (IOException e) {
                        Logger.errorWith(TAG, () -> removeAppErrorMessage(e));
                    }
                    notifyDisconnect();
                    apiClient.disconnect();
                }
                // Cleared even when the client was no longer connected.
                appLaunched = false;
            }
            apiClient = null;
        }
        if (mediaRouter != null) {
            // MediaRouter must be used on the main thread, and prepare is reached from API and
            // route callbacks.
            new Handler(Looper.getMainLooper()).post(() -> selectDefaultRoute());
        }
        castDevice = null;
        castListener = null;
        channelInitialized = false;

        // Base class hook, run last after all state is cleared.
        onStop();
    }

    private static String removeAppErrorMessage(IOException e) {
        return "Exception while removing application " + e;
    }

    private void selectDefaultRoute() {
        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
    }

    @Override
    public String getDeviceName() {
        return "chromecast";
    }

    @Override
    public boolean isPlaying() {
        // Needs a player with a status; buffering counts as playing.
        int playerStatus = mediaPlayer.getMediaStatus().getPlayerState();
        return (playerStatus == MediaStatus.PLAYER_STATE_BUFFERING ||
                playerStatus == MediaStatus.PLAYER_STATE_PLAYING);
    }

    @Override
    public boolean canPlay(Record itemData, SyncSource item) {
        // The record id must be a Long, or the cast throws ClassCastException.
        return canPlayById((Long)itemData.getId(), item);
    }

    @Override
    public boolean canPlayById(Long id, SyncSource source) {
        // True only for the pending request's item: same node id and same source id. A null id or
        // no pending request gives false.
        return pendingCastRequest != null &&
                id != null &&
                id.equals(pendingCastRequest.getNode().getId()) &&
                source.getId() == pendingCastRequest.getSource().getId();
    }

    @Override
    public boolean isPlaying2() {
        // Casting is enabled only when initialize loaded a non-blank app id.
        return !StringUtil.isBlank(castAppId);
    }

    /**
     * Each call replaces the stored factory.
     */
    public ChromecastDialogFactory createDialogFactory() {
        dialogFactory = new ChromecastDialogFactory();
        return dialogFactory;
    }

    /**
     * Raises the volume of the cast device
     */
    @Override
    public void updateMetadata() {
        // Steps by 0.03 and clamps at 1.0: 0.99 becomes 1.0, and nothing is sent once the volume
        // is 1.0. Any failure is logged.
        if (isConnected()) {
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
            if (currentVolume < 1.0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(apiClient,
                            Math.min(currentVolume + 0.03, 1.0));
                } catch (Exception e) {
                    Logger.errorWithCause(TAG, () -> volumeUpFailureMessage(), e);
                }
            }
        } else {
            Logger.errorWith(TAG, () -> volumeUpKeyMessage());
        }
    }

    private static String volumeUpFailureMessage() {
        return "unable to set volume";
    }

    private static String volumeUpKeyMessage() {
        return "dispatchKeyEvent - volume up";
    }

    /**
     * Lowers the volume of the cast device
     */
    @Override
    public void updateStatus() {
        // 0.02 becomes 0.0 rather than negative; nothing is sent at 0.0.
        if (isConnected()) {
            double currentVolume = com.google.android.gms.cast.Cast.CastApi.getVolume(apiClient);
            if (currentVolume > 0.0) {
                try {
                    com.google.android.gms.cast.Cast.CastApi.setVolume(apiClient,
                            Math.max(currentVolume - 0.03, 0.0));
                } catch (Exception e) {
                    Logger.errorWithCause(TAG, () -> volumeDownFailureMessage(), e);
                }
            }
        } else {
            Logger.errorWith(TAG, () -> volumeDownKeyMessage());
        }
    }

    private static String volumeDownFailureMessage() {
        return "unable to set volume";
    }

    private static String volumeDownKeyMessage() {
        return "dispatchKeyEvent - volume down";
    }

    @Override
    public void initialize(Context context) {
        // A null context leaves earlier settings in place. The application context is kept because
        // the singleton outlives callers.
        if (context != null) {
            this.appContext = context.getApplicationContext();
            castAppId = Controller.getInstance().getCustomization().getChromecastCastApiId();
            connectionProvider = Controller.getInstance().getConnectionProvider();
            stringProvider = Controller.getInstance().getStorage();
        }
    }

    @Override
    public void loadItem(SyncSource source, Record node) {
        // Every early return reports a failed cast so listeners are not left waiting.
        if (!isConnected()) {
            notifyCastResult(false);
            return;
        }

        // supported only for items that have been already uploaded to the server
        if (!needsUpload(node)) {

            if (appContext instanceof BaseScreen) {
                connectionProvider.showError(
                        (BaseScreen)appContext,
                        stringProvider.getStringForSuffix("chromecast_cannot_cast_while_uploading", source.getLabel()));
            }

            fallbackUpload(node, source);
            notifyCastResult(false);

            return;
        }

        if (!source.isReadOnly()) {
            notifyCastResult(false);
            return;
        }

        // Recorded before casting; every later failure path clears it through clearPendingCast.
        pendingCastRequest = new PhotoBookFilter(node , source, Controller.getInstance());

        if (apiClient == null) {
            clearPendingCast();
            return;
        }

        // Runs on a new thread because startCasting can wait up to 15 seconds.
        new Thread(() -> startCasting(source, node)).start();
    }

    private void startCasting(SyncSource source, Record node) {
        // Gives up 15000 ms after start: started at t, the loop ends by t + 15000 at the latest.
        long maxWaitingTimeMs = 15000;
        long timeoutTime = System.currentTimeMillis() + maxWaitingTimeMs;
        long currTime = System.currentTimeMillis();
        if (apiClient == null) {
            clearPendingCast();
            return;
        }
        // A disconnect that nulls apiClient also ends the wait; that case is handled next.
        while (apiClient != null && apiClient.isConnecting() && currTime < timeoutTime) {
            currTime = System.currentTimeMillis();
        }

        if (apiClient == null) {
            // give up in case the connection has been closed meanwhile
            clearPendingCast();
            return;
        }

        if (currTime >= timeoutTime) {
            // give up in case the connection has not been established in time
            clearPendingCast();
            return;
        }

        // cast the file with a Metadata object in order to show its name
        String url = pendingCastRequest.getThumbnailPath();
        if (url != null && !url.isEmpty()) {
            HashMap<String, String> mediaESignatureInfo =
                    new HashMap<String, String>();
            // The title comes from the record's name field and may be null.
            String songName = (String)node.getValue(node.getField("name"));
            mediaESignatureInfo.put(MediaMetadata.KEY_TITLE, songName);
            String contentType = pendingCastRequest.getMimeType();
            // Without a mime type nothing is loaded.
            if (contentType == null) {
                clearPendingCast();
                return;
            }

            int mediaType = MediaTypePluginManager.findPluginFor(node).getMetadataType();
            MediaMetadata mediaMetadata = new MediaMetadata(mediaType);

            if (MediaTypePluginManager.findPluginFor(node).hasImage()) {
                String posterUrl = pendingCastRequest.getPath();
                if (posterUrl != null) {
                    mediaMetadata.addImage(new WebImage(Uri.parse(posterUrl)));
                }
            }

            for (Map.Entry<String, String> entry : mediaESignatureInfo.entrySet()) {
                mediaMetadata.putString(entry.getKey(), entry.getValue());
            }
            // Stored before loading so isCurrentMediaLoaded can compare against it.
            mediaInfo = new MediaInfo.Builder(url)
                    .setContentType(contentType)
                    .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                    .setMetadata(mediaMetadata)
                    .build();
            try {
                // The outcome arrives in handleMediaChannelResult; only exceptions from the call
                // itself are caught here.
                mediaPlayer.load(apiClient, mediaInfo, true)
                        .setResultCallback((result) -> handleMediaChannelResult(result));
            } catch (Exception e) {
                Logger.errorWith(TAG, () -> castErrorMessage(e));
                clearPendingCast();
            }
        } else {
            // An item without a URL is reported on screen only when the context is a screen, then
            // failed.
            if (appContext instanceof BaseScreen) {
                connectionProvider.showError(
                        (BaseScreen)appContext,
                        stringProvider.getStringForSuffix("chromecast_cannot_cast", source.getLabel()));
            }
            clearPendingCast();
            return;
        }
    }

    private void handleMediaChannelResult(RemoteMediaPlayer.MediaChannelResult result) {
        // Success runs resetState only for the first load after a launch. J0 or M0 clears the
        // request; any other status leaves it. The analytics event is sent whenever a request is
        // still pending.
        Status status = result.getStatus();
        if (status.isSuccess()) {
            if (!channelInitialized) {
                resetState();
                channelInitialized = true;
            }
            notifyCastResult(true);
        } else if (status.isCanceled() || status.isInterrupted()) {
            clearPendingCast();
        }
        if (pendingCastRequest != null) {
            AnalyticsParams params = new AnalyticsParams();
            params.put(ExtraKey.ITEM, MediaTypePluginManager.findPluginFor(pendingCastRequest.getNode()).getAnalyticsName());
            AnalyticsManager.monitor.track(Event.CAST_ITEM, params);
        }
    }

    private static String castErrorMessage(Exception e) {
        return "Error casting: " + e;
    }


    @Override
    public int getPlayerPosition() {
        // Unlike getProgress, this expects a player to exist.
        MediaStatus status = getRemoteMediaPlayer().getMediaStatus();
        if (status == null) {
            return -1;
        }
        return status.getIdleReason();
    }

    @Override
    public int getProgress() {
        // -1 means no player or no status yet.
        if (getRemoteMediaPlayer() == null) {
            return -1;
        }
        MediaStatus status = getRemoteMediaPlayer().getMediaStatus();
        if (status == null) {
            return -1;
        }
        return status.getPlayerState();
    }

    @Override
    public int getPlaybackState() {
        // -1 when nothing is pending.
        if (pendingCastRequest != null) {
            return MediaTypePluginManager.findPluginFor(pendingCastRequest.getNode()).getMetadataType();
        }
        return -1;
    }

    private void fallbackUpload(Record node, SyncSource source) {
        // The record id must be a Long; a one-item list is scheduled on the given source.
        long id = (Long)node.getId();
        List<Long> itemsToUpload = new ArrayList<Long>();
        itemsToUpload.add(id);
        new UploadScheduler(Controller.getInstance()).scheduleUploads(itemsToUpload, source);
    }

    @Override
    public void refresh() {
        // A playing player gets release; otherwise connect runs unless the player is idle with
        // IDLE_REASON_FINISHED, so finished media is not restarted.
        if (isPlaying()) {
            release();
        } else {
            int status = mediaPlayer.getMediaStatus().getPlayerState();
            int reason = mediaPlayer.getMediaStatus().getIdleReason();
            if (status != MediaStatus.PLAYER_STATE_IDLE || reason != MediaStatus.IDLE_REASON_FINISHED) {
                connect();
            }
        }
    }

    /**
     * Any connection failure tears the session down.
     */
    private class ConnectionFailureListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            prepare();
        }
    }

    public MediaRouteSelector getRouteSelector() {
        return routeSelector;
    }

    /**
     * Google Cast features integration
     *
     */
    private class RouteCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router,
                                      MediaRouter.RouteInfo info) {
            createCastListener();
            createMediaPlayer();
            castDevice = CastDevice.getFromBundle(info.getExtras());
            createApiClient();
        }

        @Override
        public void onRouteUnselected(MediaRouter router,
                                        MediaRouter.RouteInfo info) {
            prepare();
        }
    }

    /**
     * Whatever code reaches b, the session is torn down.
     */
    private void createCastListener() {
        castListener = new com.google.android.gms.cast.Cast.Listener() {
            @Override
            public void onApplicationDisconnected(int statusCode) {
                prepare();
            }
        };
    }

    /**
     * A new player per selected route; its updates go to every registered listener, skipping null
     * entries.
     */
    private void createMediaPlayer() {
        mediaPlayer = new RemoteMediaPlayer();
        mediaPlayer.setOnMetadataUpdatedListener(() -> notifyMetadataUpdated());
        mediaPlayer.setOnStatusUpdatedListener(() -> notifyStatusUpdated());
    }

    private void notifyMetadataUpdated() {
        for (Cast.RemotePlayerListener listener : getRemotePlayerListeners()) {
            if (listener != null) {
                listener.onRemoteMediaPlayerMetadataUpdated();
            }
        }
    }

    private void notifyStatusUpdated() {
        for (Cast.RemotePlayerListener listener : getRemotePlayerListeners()) {
            if (listener != null) {
                listener.onRemoteMediaPlayerStatusUpdated();
            }
        }
    }

    /**
     * Built from appContext, so initialize must have run and stop must not have cleared it since.
     */
    private void createApiClient() {
        com.google.android.gms.cast.Cast.CastOptions.Builder apiOptionsBuilder =
                com.google.android.gms.cast.Cast.CastOptions.builder(castDevice, castListener)
                        .setVerboseLoggingEnabled(true);
        // connect to the API client
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new SessionConnectionCallbacks();
        ConnectionFailureListener connectionFailureListener = new ConnectionFailureListener();
        apiClient = new GoogleApiClient.Builder(appContext)
                .addApi(com.google.android.gms.cast.Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailureListener)
                .build();

        // connect
        apiClient.connect();
    }

    /**
     * class to handle the initial connection and to disconnect
     *
     */
    private class SessionConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle bundle) {
            // Relaunch is off. A throw from the call is swallowed, so nothing further happens.
            try {
                com.google.android.gms.cast.Cast.CastApi.launchApplication(apiClient, castAppId, false)
                        .setResultCallback((result) -> onApplicationConnectionResult(result));
            } catch (Exception e) {
                // a failed launch is ignored
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // Only a service disconnect tears down; other causes are ignored.
            if (i == CAUSE_SERVICE_DISCONNECTED) {
                prepare();
            }
        }

        private void onApplicationConnectionResult(com.google.android.gms.cast.Cast.ApplicationConnectionResult result) {
            // On success the media channel is registered before the queued item loads. The connect
            // event is sent whether or not the launch succeeded.
            if (result.getStatus().isSuccess()) {
                sessionId = mediaRouter.getSelectedRoute().getId();
                // Makes the next successful load run resetState.
                channelInitialized = false;
                appLaunched = true;
                launchMediaChannel(null);
                if (apiClient != null) {
                    mediaPlayer.requestStatus(apiClient);
                }
                // The queue is loaded and cleared only on a successful launch.
                if (castPending) {
                    loadItem(pendingItem, pendingItemData);
                }
                castPending = false;
                pendingItem = null;
                pendingItemData = null;
            }
            AnalyticsParams params = new AnalyticsParams();
            params.put(ExtraKey.ACTION, ExtraValue.CAST_CONNECTION_CONNECT);
            AnalyticsManager.monitor.track(Event.CAST_CONNECTION, params);
        }
    }

    private void launchMediaChannel(Bundle resumeInfo) {
        // Null always registers the channel; a bundle saying the app no longer runs disconnects
        // instead.
        if (resumeInfo != null &&
                resumeInfo.getBoolean(com.google.android.gms.cast.Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
            prepare();
        } else {
            try {
                com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(apiClient,
                                mediaPlayer.getNamespace(), mediaPlayer);
            } catch (IOException e) {
                Logger.errorWithCause(TAG, () -> createChannelErrorMessage(), e);
            } catch (Exception e) {
                Logger.errorWith(TAG, () -> reconnectChannelsErrorMessage());
            }
        }
    }

    private static String reconnectChannelsErrorMessage() {
        return "Something wasn't reinitialized for reconnectChannels";
    }

    private static String createChannelErrorMessage() {
        return "Exception while creating media channel ";
    }

    public class ChromecastDialogFactory extends MediaRouteDialogFactory {

        private ChromecastRouteControllerDialogFragment dialogFragment;

        /**
         * Each request gets a new fragment; only the last is kept.
         */
        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            dialogFragment = new ChromecastRouteControllerDialogFragment();
            return dialogFragment;
        }
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return mediaPlayer;
    }

    public MediaInfo getCurrentMediaInfo() {
        // Null when no player exists.
        if (mediaPlayer != null) {
            return mediaPlayer.getMediaInfo();
        }
        return null;
    }

    /**
     * The request is cleared before listeners are notified, so they see nothing pending.
     */
    private void clearPendingCast() {
        pendingCastRequest = null;
        notifyCastResult(false);
    }
}
