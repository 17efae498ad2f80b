/*
 * Maps a screen name received from the back end to a Controller screen id plus a Bundle of extras
 * for opening it. Several names share HOME_SCREEN_ID and differ only by the widget stored under
 * EXTRA_WIDGET_ID. The two account names share ACCOUNT_SETTINGS_SCREEN_ID and differ by TABID. The
 * result is returned as a Pair2 of id and extras.
 */
package app.clientaction

import android.os.Bundle
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MainScreenController
import com.gallavio.util.Pair2
import functional.BundleSupplier

class ScreenRouter {

    companion object {

        /**
         * Maps from screen name string to screen id
         */
        fun resolve(
            screenName: String,
            bundleSupplier: BundleSupplier<Bundle> = BundleSupplier { Bundle() }
        ): Pair2<Controller.ScreenID, Bundle> {
            // The default supplier creates a new Bundle on each call. A caller may pass its own
            // supplier, and the null checks below let that supplier return null; the id is then
            // still resolved, but no extras are written.
            val extras = bundleSupplier.get()
            // Stays UNDEFINED_SCREEN_ID for any name not listed, including a differently cased
            // one, and the extras then come back untouched.
            var screenId = Controller.ScreenID.UNDEFINED_SCREEN_ID
            // Names are matched exactly; for example "albums" yields HOME_SCREEN_ID with
            // EXTRA_WIDGET_ID set to ALBUM_WIDGET.
            when (screenName) {
                "folders" -> {
                    screenId = Controller.ScreenID.HOME_SCREEN_ID
                    if (extras != null) {
                        extras.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.FOLDERS_WIDGET)
                    }
                }
                "gallery" -> {
                    screenId = Controller.ScreenID.HOME_SCREEN_ID
                    if (extras != null) {
                        extras.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.GALLERY_WIDGET)
                    }
                }
                "albums" -> {
                    screenId = Controller.ScreenID.HOME_SCREEN_ID
                    if (extras != null) {
                        extras.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.ALBUM_WIDGET)
                    }
                }
                "family" -> {
                    screenId = Controller.ScreenID.FAMILY_SCREEN
                }
                "highlights" -> {
                    screenId = Controller.ScreenID.HOME_SCREEN_ID
                    if (extras != null) {
                        extras.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                    }
                }
                "sharing" -> {
                    screenId = Controller.ScreenID.HOME_SCREEN_ID
                    if (extras != null) {
                        extras.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.SHARE_WIDGET)
                    }
                }
                "plan-subscription" -> {
                    screenId = Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID
                }
                "promoted-plan" -> {
                    screenId = Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID
                }
                "myconnections" -> {
                    screenId = Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID
                }
                "tv-panel" -> {
                    // GotoScreenClientAction treats this id specially and opens the TV panel
                    // through its helper rather than the navigator.
                    screenId = Controller.ScreenID.TV_PANEL_SCREEN_ID
                }
                "freeup-space" -> {
                    screenId = Controller.ScreenID.EXPAND_PHONE_SCREEN_ID
                }
                "backup-status" -> {
                    screenId = Controller.ScreenID.CLOUD_STATUS_SCREEN
                }
                "settings-upload" -> {
                    screenId = Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID
                }
                "account-my-subscription" -> {
                    if (extras != null) {
                        // Tab 1 of the account settings screen; "account-personal-info" below
                        // selects tab 0.
                        extras.putInt("TABID", 1)
                    }
                    screenId = Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID
                }
                "account-personal-info" -> {
                    if (extras != null) {
                        extras.putInt("TABID", 0)
                    }
                    screenId = Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID
                }
                "share-app" -> {
                    screenId = Controller.ScreenID.SHARE_APP_SCREEN_ID
                }
            }
            // The extras are returned even when nothing was put in them, as for "family" or an
            // unknown name.
            return Pair2(screenId, extras)
        }
    }
}
