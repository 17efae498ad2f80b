package com.gallavio.android;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.dal.PremiumFeatureHookStatus;

import app.factory.ServiceProvider;
import ui.TitleStyler;

/**
 * Helper class for adding share menus for different media management screens.
 */
public class ShareMenuHelper {
    /**
     * Adds the share via and get link items to the given menu item. If the server supports
     * secure links, adds an item for creating a secure link either as an active feature
     * or with the premium marker.
     */
    public static void addShareItems(MenuItem menuItem,
            PremiumFeatureHookStatus secureLinksFeatureHookStatus, Context context) {
        // menuItem must have a submenu; getSubMenu() returns null otherwise and this call throws.
        menuItem.getSubMenu().add(Menu.NONE, R.id.menuid_share_via, Menu.NONE,
                Controller.getInstance().getStorage().getString("share_via"));
        menuItem.getSubMenu().add(Menu.NONE, R.id.menuid_get_link, Menu.NONE,
                Controller.getInstance().getStorage().getString("share_get_link"));
        addSecureLinkItem(menuItem, secureLinksFeatureHookStatus, context);
    }

    /**
     * Adds the secure link item to the given menu item. The secure link item is added as an active
     * feature or with the premium marker depending upon the feature hook status.
     */
    private static void addSecureLinkItem(MenuItem menuItem,
            PremiumFeatureHookStatus secureLinksFeatureHookStatus, Context context) {
        boolean serverCapabilityAvailable = false;
        // An unknown SAPI version counts as the capability being absent, so no secure link item is
        // added.
        try {
            serverCapabilityAvailable = ServiceProvider.getServerCapabilities()
                    .isSupported(ServerCaps.Feature.SECURE_LINKS_FOR_ITEMS_AND_LABELS);
        } catch (UnknownSapiVersionException e) {
            // ignored, the server capability is not available
        }
        if (!serverCapabilityAvailable) {
            return;
        }
        String itemName = Controller.getInstance().getStorage()
                .getString("common_share_link_securily");
        // Both cases use the same menu id, so click handling cannot tell the premium-marked item
        // from the active one. Any other status adds nothing.
        switch (secureLinksFeatureHookStatus) {
        case FeatureActive:
            menuItem.getSubMenu().add(Menu.NONE, R.id.menuid_share_with_permissions, Menu.NONE,
                    itemName);
            break;
        case FeatureActivatableByPromotedPlan:
            CharSequence labelWithPremiumMarker = TitleStyler.style(itemName, context);
            menuItem.getSubMenu().add(Menu.NONE, R.id.menuid_share_with_permissions, Menu.NONE,
                    labelWithPremiumMarker);
            break;
        default:
            break;
        }
    }
}
