/*
 * Shows the previewed picture on a TV with no real device or network session. Tv adds one route
 * for the configured receiver app to the media router. The shadowed client builder hands out a
 * TvSession, which connects on the main looper and runs each API call at once. The shadowed Cast
 * API launches at once, answers each media message with a status and keeps every loaded media in a
 * static list. The test picks the route in the cast button's dialog, reads that list, fetches the
 * picture from the address it holds, and taps the button again to get the controller dialog.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Show on a TV: the user shows the previewed picture on a TV. The MCC 070 build has a Chromecast receiver
 * app configured; a TV in the room (a media route for that app) is picked in the cast button's dialog and the
 * picture is loaded on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc070",
        shadows = {CastTest.ShadowApiClientBuilder.class, CastTest.ShadowCastApi.class})
public class CastTest {

    @Test
    public void thePreviewedPictureIsLoadedOnTheTvTheUserPicks() throws Exception {
        // The TV route is registered before the preview and its cast button exist.
        MediaRouter.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .addProvider(new Tv(org.robolectric.RuntimeEnvironment.getApplication()));
        // The gallery's screenshots are filled with green, which the centre-pixel check below
        // looks for.
        RecyclerView grid = Browse.galleryWithScreenshots("finn", "secret", Color.GREEN);
        FragmentActivity preview = Browse.preview(grid);

        // The user taps the cast button of the preview's toolbar and picks the TV in the dialog.
        Toolbar toolbar = preview.findViewById(R.id.toolbar);
        MediaRouteButton button = Ui.await(() -> {
            // On every poll the toolbar is measured at 1080 wide and at most 200 high, then laid
            // out. The lambda returns null until a MediaRouteButton is found in it.
            toolbar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
            toolbar.layout(0, 0, 1080, toolbar.getMeasuredHeight());
            return Browse.find(toolbar, MediaRouteButton.class);
        });
        button.performClick();
        // Only a dialog that is showing counts; null keeps the wait going.
        android.app.Dialog chooser = Ui.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        View tv = Ui.await(() -> Ui.withText(chooser.getWindow().getDecorView(), "Living room TV"));
        System.out.println("chooser: " + StartRunner.visibleTexts(preview));
        ListView routes = Browse.find(chooser.getWindow().getDecorView(), ListView.class);
        // This is the row's adapter position. getChildAt takes an index among the visible
        // children, hence the subtraction of the first visible position: position 2 with first
        // visible 0 is child 2.
        int at = routes.getPositionForView(tv);
        // An item click with the row, its position and its id, as a tap on the route would give.
        routes.performItemClick(routes.getChildAt(at - routes.getFirstVisiblePosition()), at, routes.getItemIdAtPosition(at));

        // The TV receives the picture.
        JSONObject media = Ui.await(() -> ShadowCastApi.loaded.isEmpty() ? null : ShadowCastApi.loaded.get(0));
        System.out.println("on the TV: " + media);
        assertEquals("image/jpeg", media.getString("contentType"));
        assertEquals("IMG_0001.jpg", media.getJSONObject("metadata").getString("title"));
        // What the TV fetches from the address it was given is the green picture.
        java.awt.image.BufferedImage shown;
        // The contentId is opened as a URL and decoded with ImageIO, as the TV would fetch it.
        try (java.io.InputStream in = new java.net.URL(media.getString("contentId")).openStream()) {
            shown = javax.imageio.ImageIO.read(in);
        }
        Color centre = new Color(shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 2));
        // Green above 200 with red and blue below 60 accepts a scaled or compressed green rather
        // than one exact pixel value.
        assertTrue("shown " + centre, centre.getGreen() > 200 && centre.getRed() < 60 && centre.getBlue() < 60);

        // Tapping the cast button again opens the TV's controller, which names the picture on the TV.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        // Waits for a dialog other than the chooser remembered above.
        android.app.Dialog controller = Browse.nextDialog(before);
        System.out.println("controller: " + controller.getClass().getName());
        View title = Ui.await(() -> Ui.withText(controller.getWindow().getDecorView(), "IMG_0001.jpg"));
        // With a session connected, the second tap must open this controller class.
        assertEquals(app.cast2.ChromecastDialog.class, controller.getClass());
        assertTrue(title.isShown());
    }

    /** A Chromecast in the room as the media router sees it: one route for the configured receiver app. */
    static class Tv extends MediaRouteProvider {
        /**
         * Builds the provider's only route. It carries the TV's id and name, a control filter for
         * the cast category of the receiver app's id and the device in its extras, and it is
         * enabled, disconnected and set to remote playback.
         */
        Tv(Context context) {
            super(context);
            Bundle extras = new Bundle();
            // The CastDevice goes into the route's extras, where the cast library reads the device
            // of a selected route.
            device().putInBundle(extras);
            IntentFilter cast = new IntentFilter();
            // The category is derived from the app id, so the route matches a selector for that
            // receiver app.
            cast.addCategory(CastMediaControlIntent.categoryForCast("CC1AD845"));
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(
                    new MediaRouteDescriptor.Builder("living-room-tv", "Living room TV")
                            .addControlFilter(cast)
                            .setExtras(extras)
                            .setEnabled(true)
                            .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                            .build()).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            // An empty controller whose base methods do nothing; the session with the TV goes
            // through the shadowed client.
            return new RouteController() { };
        }

        /**
         * Builds a CastDevice through SafeParcel: a header, the TV's id and name as fields 2 and
         * 4, the finished header, then a read back from the start.
         */
        static CastDevice device() {
            Parcel parcel = Parcel.obtain();
            int header = SafeParcelWriter.beginObjectHeader(parcel);
            SafeParcelWriter.writeString(parcel, 2, "living-room-tv", false);
            SafeParcelWriter.writeString(parcel, 4, "Living room TV", false);
            SafeParcelWriter.finishObjectHeader(parcel, header);
            // Rewinds to the start, since createFromParcel reads from the current position.
            parcel.setDataPosition(0);
            return CastDevice.CREATOR.createFromParcel(parcel);
        }
    }

    /** The session with the TV: connects at once and runs the calls made on it. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowApiClientBuilder {
        /**
         * The builder being shadowed, returned from the overrides so that call chains keep going.
         */
        @RealObject
        GoogleApiClient.Builder real;
        /**
         * A list per builder. build hands this same list to the session, so callbacks registered
         * later on the session land here too.
         */
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        public GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
            callbacks.add(listener);
            return real;
        }

        @Implementation
        public GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
            // Failure listeners are dropped, since TvSession never reports a failure.
            return real;
        }

        @Implementation
        public GoogleApiClient build() {
            // The real build is replaced, so every client built while the shadow is active is a
            // TvSession.
            return new TvSession(callbacks);
        }
    }

    // A client that counts as connected once its posted connect has run; until then isConnected is
    // false.
    static class TvSession extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        TvSession(List<ConnectionCallbacks> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void connect() {
            // Posting makes onConnected arrive after connect returns. The flag is set before the
            // callbacks run, so isConnected already holds inside them.
            new Handler(Looper.getMainLooper()).post(() -> {
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    // No connection hint is passed.
                    callback.onConnected(null);
                }
            });
        }

        @Override
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
            try {
                call.run(null);
            } catch (android.os.DeadObjectException e) {
                throw new IllegalStateException(e);
            }
            // The call is returned as its own pending result.
            return call;
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public ConnectionResult blockingConnect() {
            // Blocking connects report success without touching the connected flag; only connect
            // sets it.
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public void reconnect() {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            // register and unregister edit the list shared with the builder.
            callbacks.add(listener);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            // Reports any API as connected whenever the session is connected.
            return connected;
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }
    }

    /**
     * The TV's receiver app, behind the library's Cast.CastApi (in play-services-cast 21.2.0 its value is of the
     * class named below): it launches, takes the media channel's messages and answers a LOAD with the status of the
     * media it now plays, as a receiver does. It records the media loaded.
     */
    @Implements(className = "com.google.android.gms.cast.zzm")
    public static class ShadowCastApi {
        /**
         * Static, so it outlives any one client; the test reads it after the route is picked.
         */
        static final List<JSONObject> loaded = new ArrayList<>();
        /**
         * One callback per namespace; a later registration for the same namespace replaces the
         * earlier one.
         */
        private static final java.util.Map<String, Cast.MessageReceivedCallback> channels = new java.util.HashMap<>();

        @Implementation
        public PendingResult<Cast.ApplicationConnectionResult> launchApplication(GoogleApiClient client, String appId,
                boolean relaunch) {
            // Succeeds at once with a fixed session id and reports the app as launched; no
            // metadata is given.
            return PendingResults.immediatePendingResult(new Cast.ApplicationConnectionResult() {
                public ApplicationMetadata getApplicationMetadata() { return null; }
                public String getApplicationStatus() { return "Ready to cast"; }
                public String getSessionId() { return "session-1"; }
                public boolean getWasLaunched() { return true; }
                public Status getStatus() { return Status.RESULT_SUCCESS; }
            });
        }

        @Implementation
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, Cast.MessageReceivedCallback callback) {
            channels.put(namespace, callback);
        }

        @Implementation
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) {
            channels.remove(namespace);
        }

        @Implementation
        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            try {
                JSONObject request = new JSONObject(message);
                // The reply carries the request's requestId so the sender can match it to its
                // request; optLong gives 0 when the request has none.
                JSONObject status = new JSONObject().put("type", "MEDIA_STATUS").put("requestId", request.optLong("requestId"));
                org.json.JSONArray sessions = new org.json.JSONArray();
                // Only a LOAD adds a playing session with the loaded media; any other message gets
                // a status with an empty session list.
                if ("LOAD".equals(request.optString("type"))) {
                    JSONObject media = request.getJSONObject("media");
                    loaded.add(media);
                    // The session starts playing at time 0 and rate 1, with full, unmuted volume.
                    sessions.put(new JSONObject().put("mediaSessionId", 1).put("playerState", "PLAYING")
                            .put("playbackRate", 1).put("currentTime", 0).put("supportedMediaCommands", 15)
                            .put("volume", new JSONObject().put("level", 1).put("muted", false)).put("media", media));
                }
                status.put("status", sessions);
                // The reply goes only to a callback registered on the same namespace. It is posted
                // to the main looper, so it arrives after sendMessage returns; with no callback
                // registered, no reply is sent.
                Cast.MessageReceivedCallback channel = channels.get(namespace);
                if (channel != null) {
                    new Handler(Looper.getMainLooper()).post(
                            () -> channel.onMessageReceived(Tv.device(), namespace, status.toString()));
                }
            } catch (org.json.JSONException e) {
                // Malformed JSON surfaces as an unchecked exception from sendMessage.
                throw new IllegalArgumentException(e);
            }
            // The send itself succeeds whatever the message holds.
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }
}
