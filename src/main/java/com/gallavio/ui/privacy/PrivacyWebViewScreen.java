/*
 * Shows a privacy page in a WebView and exposes a JavaScript bridge, named androidApp, through
 * which the page talks to the app. When the page calls readyForPermissions, the app gathers the
 * permission group statuses on the UI thread and maps them to web keys through PermissionMapper.
 * It then sorts them by uiIndex, builds JSON, Base64-encodes it and calls Privacy.showPermissions
 * in the page. Through goToNativeView the page can open account settings, general settings or the
 * system app details screen. mailto links are handed to a mail app, and onResume reloads the page
 * each time the screen returns, for example after system settings.
 */
package com.gallavio.ui.privacy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.android.runtime.permissions.Permissions.PermissionGroup;
import org.json.JSONException;
import com.gallavio.ui.webview.WebViewScreen;
import com.gallavio.util.Logger;
import com.gallavio.util.Pair2;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import analytics.AnalyticsManager;
import app.codec.Base642;
import app.factory.ServiceProvider;

import json.JsonArray;
import json.JsonObject;

public class PrivacyWebViewScreen extends WebViewScreen {

    /**
     * The name under which page scripts reach the JsBridge methods.
     */
    public static final String JAVASCRIPT_OBJECT_NAME = "androidApp";

    private final String logTag = "PrivacyWebViewScreen";

    public static IntentBuilder getIntentBuilder() {
        return IntentBuilder.forScreen(PrivacyWebViewScreen.class);
    }

    /**
     * Groups with no entry in the mapper come back as empty Maybes and are dropped. The rest are
     * sorted by ascending uiIndex, so, for example, device_storage with 0 comes before
     * camera_android with 1, and equal indexes keep their input order because Collections.sort is
     * stable. The Observable is built from a list, so blockingGet returns without waiting on
     * another thread.
     */
    private List<Pair2<PermissionWebKey, Boolean>> loadPermissionEntries() {
        PermissionMapper permissionMapper = new PermissionMapper();

        List<Pair2<PermissionWebKey, Boolean>> customEntries = Observable
                .fromIterable(Permissions.getGroupStatuses(getApplicationContext()))
                .flatMapMaybe(permissionMapper::mapPermissionGroup)
                .toList()
                .blockingGet();

        // sorting the list by ui index
        Collections.sort(customEntries, (p1, p2) -> p1.getLeft().uiIndex - p2.getLeft().uiIndex);

        return customEntries;
    }

    /**
     * An entry whose put throws is skipped silently. If building the outer object fails, the error
     * is logged and the object is returned without its data field.
     */
    @NonNull
    private JsonObject buildPermissionsJson() {
        // must look like:
        // {"data":{"permissions":[
        //         {"call_log":false},
        //         {"camera_android":true},
        //         {"device_storage":true},
        //         {"contacts":true},
        //         {"sms":true}
        //     ]}}

        JsonObject json = new JsonObject();
        JsonArray permissionList = new JsonArray();
        List<Pair2<PermissionWebKey, Boolean>> entries = loadPermissionEntries();

        for (Pair2<PermissionWebKey, Boolean> entry : entries) {
            String name = entry.getLeft().name;
            Boolean enabled = entry.getRight();
            try {
                JsonObject permissionEntry = new JsonObject();
                permissionEntry.put(name, enabled);
                permissionList.add(permissionEntry);
            } catch (Exception ignored) {}
        }

        JsonObject data = new JsonObject();
        try {
            data.put("permissions", permissionList);
            json.put("data", data);
        } catch (JSONException e) {
            Logger.errorWithCause(logTag, PrivacyWebViewScreen::jsonErrorMessage, e);
        }

        return json;

    }

    private static String jsonErrorMessage() {
        return "error creating json permission object";
    }

    @NonNull
    private Intent buildAppSettingsIntent() {
        Intent intent = new Intent();

        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        return intent;
    }

    private static void evaluateScript(String scriptData, WebView webView) {
        webView.evaluateJavascript(scriptData, null);
    }

    /**
     * The JSON is Base64-encoded so that quotes inside it cannot end the single-quoted JavaScript
     * string literal. If no WebView is held, nothing is sent.
     */
    private void pushPermissionsToPage() {
        JsonObject jsonData = buildPermissionsJson();
        String rawData = Base642.encodeToString(jsonData.toString().getBytes(), false);
        String callbackString = "Privacy.showPermissions('" + rawData + "');";

        getWebViewHolder()
                .ifPresent(webView -> evaluateScript(callbackString, webView));
    }

    @Override
    protected void configureWebView(WebView webView) {
        super.configureWebView(webView);

        // The bridge is added after the base configuration, under the name page scripts use.
        webView.addJavascriptInterface(new JsBridge(), JAVASCRIPT_OBJECT_NAME);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The scheme check ignores case. Returning true stops the WebView from loading
                // mailto links, even when no app can take them; any other URL returns false, so
                // the WebView loads it itself.
                if (url.toLowerCase().startsWith("mailto:")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        // No app on the device handles mail links, so the link does nothing.
                    }
                    return true;
                }

                return false;
            }

        };
    }

    @Override
    protected void trackScreenView(){
        AnalyticsManager.monitor.track(Event.PRIVACY_WEB_VIEW_SCREEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button behaves exactly like the back key.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWebViewHolder().ifPresent(WebView::reload);
    }

    /**
     * name is the key sent to the page and uiIndex its sort position. STORAGE shares 0 with
     * PICTURES_AND_VIDEOS and PHONE shares 3 with CALL_LOG; buildPermissionMap maps only one key
     * from each pair, depending on SDK level.
     */
    protected enum PermissionWebKey {
        PICTURES_AND_VIDEOS("pictures_and_videos", 0),
        CAMERA("camera_android", 1),
        MUSIC("music_android", 2),
        CALL_LOG("call_log", 3),
        SMS("sms", 4),
        NOTIFICATIONS("notifications", 5),
        CONTACTS("contacts", 6),
        STORAGE("device_storage", 0),
        PHONE("phone", 3);

        final int uiIndex;
        final String name;

        PermissionWebKey(String name, int uiIndex) {
            this.name = name;
            this.uiIndex = uiIndex;
        }
    }

    protected static class PermissionMapper {
        /**
         * Built once per mapper, and loadPermissionEntries creates a new mapper on each call, so
         * the map matches the running SDK.
         */
        private final Map<PermissionGroup, PermissionWebKey> permissionMap = buildPermissionMap();

        /**
         * An unmapped group yields an empty Maybe, which flatMapMaybe drops from the list.
         */
        public Maybe<Pair2<PermissionWebKey, Boolean>> mapPermissionGroup(
                Pair2<PermissionGroup, Boolean> permission) {

            PermissionGroup group = permission.getLeft();
            if (!hasPermissionToMap(group)) { return Maybe.empty(); }

            return Maybe.just(new Pair2<>(permissionMap.get(group), permission.getRight()));
        }

        private boolean hasPermissionToMap(PermissionGroup key) {
            return permissionMap.containsKey(key);
        }


        /**
         * Below SDK 33 the map has 5 entries: pictures map to STORAGE and there is no MUSIC or
         * NOTIFICATIONS. At 33 and above it has 7. On SDK 30, for example, CALL_LOG maps to
         * CALL_LOG because 30 is at least P.
         */
        private Map<PermissionGroup, PermissionWebKey> buildPermissionMap() {
            Map<PermissionGroup, PermissionWebKey> map = new HashMap<>();
            final int sdk = Build.VERSION.SDK_INT;

            // On SDK 33+ granular media permissions are available. Previous to that storage is used
            if( sdk >= Build.VERSION_CODES.TIRAMISU) {
                map.put(PermissionGroup.PICTURES_AND_VIDEOS, PermissionWebKey.PICTURES_AND_VIDEOS);
            } else {
                map.put(PermissionGroup.PICTURES_AND_VIDEOS, PermissionWebKey.STORAGE);
            }

            map.put(PermissionGroup.CAMERA, PermissionWebKey.CAMERA);

            // full music permission is only available on SDK 33+
            if (sdk >= Build.VERSION_CODES.TIRAMISU) { map.put(PermissionGroup.MUSIC, PermissionWebKey.MUSIC); }

            // Below P the call log group is reported to the page under the phone key.
            if(sdk >= Build.VERSION_CODES.P) {
                map.put(PermissionGroup.CALL_LOG, PermissionWebKey.CALL_LOG);
            } else {
                map.put(PermissionGroup.CALL_LOG, PermissionWebKey.PHONE);
            }

            map.put(PermissionGroup.SMS, PermissionWebKey.SMS);

            // notification permission is only available on SDK 33+
            if (sdk >= 33) { map.put(PermissionGroup.NOTIFICATIONS, PermissionWebKey.NOTIFICATIONS); }

            map.put(PermissionGroup.CONTACTS, PermissionWebKey.CONTACTS);

            return Collections.unmodifiableMap(map);
        }
    }

    public class JsBridge {
        @JavascriptInterface
        public void goToNativeView(String screenName) {
            Optional<Intent> intent = Optional.empty();
            PrivacyWebViewScreen webView = PrivacyWebViewScreen.this;

            // personalInfo opens account settings on tab 0 and storage on tab 1; analytics and
            // troubleshooting both open the general settings screen. Any other name leaves the
            // Optional empty, and nothing is started.
            switch (screenName){
                case "personalInfo":
                    intent = Optional.of(AndroidAccountSettingsScreen.getIntentBuilder().tabId(0).build(webView));
                    break;
                case "analytics":
                case "troubleshooting":
                    intent = Optional.of(AndroidSettingsScreen.getIntentBuilder().build(webView));
                    break;
                case "storage":
                    intent = Optional.of(AndroidAccountSettingsScreen.getIntentBuilder().tabId(1).build(webView));
                    break;
                case "deviceSettings":
                    intent = Optional.of(PrivacyWebViewScreen.this.buildAppSettingsIntent());
                    break;
            }

            intent.ifPresent(i -> startIntent(webView, i));
        }
        @JavascriptInterface
        public void readyForPermissions() {
            PrivacyWebViewScreen webView = PrivacyWebViewScreen.this;
            // Moved to the UI thread because evaluateJavascript has to be called there.
            webView.runOnUiThread(() -> webView.pushPermissionsToPage());
        }

        private static void startIntent(PrivacyWebViewScreen webView, @NonNull Intent intent) {
            ServiceProvider.createActivityTracker().start(webView, intent);
        }
    }

    /**
     * Adds the title and URL extras under PARAM_TITLE and PARAM_URL; each setter returns the
     * builder so calls can be chained.
     */
    public static class IntentBuilder extends app.navigation.IntentBuilder {

        protected IntentBuilder(Class<?> cls) {
            super(cls);
        }

        public static IntentBuilder forScreen(Class<?> cls) {
            return new IntentBuilder(cls);
        }

        public IntentBuilder withTitle(String title){
            extras.putString("PARAM_TITLE", title);
            return this;
        }

        public IntentBuilder withUrl(String url){
            extras.putString("PARAM_URL", url);
            return this;
        }
    }

}
