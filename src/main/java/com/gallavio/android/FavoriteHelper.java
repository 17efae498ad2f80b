/*
 * Toggles an item's favorite flag in a sync source table and keeps a pair of favorite and
 * non-favorite menu items in step. setFavorite compares the requested flag with the stored one,
 * records an analytics event and hands the table update to a new background thread. That thread
 * sets the favorite column to 1 or 0, marks the row dirty, and, if the item is uploaded with a
 * path, tells the storage helper that its favorite column changed. The menu helpers choose item
 * ids by the current favorite state and flip visibility on the UI thread.
 */
package com.gallavio.android;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;

import analytics.AnalyticsManager;
import tracking.AnalyticsParams;

import app.plugins.SyncSource;

import app.dialog.PlatformLocator;

import app.mediametadata.MediaMetadataUtils;

public class FavoriteHelper {

    public static MenuItem findFavoriteItem(Menu menu, boolean isCurrentlyFavorited) {
        // When isCurrentlyFavorited is true, the fragment's mark-favorite id is used; otherwise
        // the favorites id is used.
        return isCurrentlyFavorited ? menu.findItem(R.id.menuid_fragment_mark_favorite) : menu.findItem(R.id.menuid_favorites);
    }

    public static MenuItem findNonFavoriteItem(Menu menu, boolean isCurrentlyFavorited) {
        return isCurrentlyFavorited ? menu.findItem(R.id.menuid_fragment_mark_non_favorite) : menu.findItem(R.id.menuid_non_favorites);
    }

    private static void updateItemVisibility(MenuItem firstItem, boolean secondItemStatus, MenuItem secondItem) {
        // Exactly one item is visible: firstItem when the status is true, secondItem otherwise.
        firstItem.setVisible(secondItemStatus);
        secondItem.setVisible(!secondItemStatus);
    }

    public static void setFavorite(long itemKey, SyncSource syncSource, boolean newFavoriteFlag) {
        Record favoriteItem = MediaMetadataUtils.findItemByKey(itemKey, syncSource.getTable());
        boolean isFavoritedAlready = MediaMetadataUtils.isFavorite(favoriteItem);
        // An unchanged flag returns early, so no analytics event is sent and no thread is started.
        if (newFavoriteFlag == isFavoritedAlready) {
            return;
        }
        trackFavoriteEvent(newFavoriteFlag);

        startFavoriteUpdate(itemKey, syncSource, newFavoriteFlag);
    }

    private static void trackFavoriteEvent(boolean newFavoriteFlag) {
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.ACTION, newFavoriteFlag ? ExtraValue.FAVORITE_SET : ExtraValue.FAVORITE_UNSET);
        AnalyticsManager.monitor.trackEventWithParams(Event.FAVORITE, params);
    }

    public static void updateMenuItems(Activity currentActivity, boolean isCurrentlyFavorited, MenuItem favItem, MenuItem nonFavItem) {
        // Any null argument skips the update. Visibility changes go through runOnUiThread because
        // menu items must be changed on the UI thread.
        if (currentActivity != null && favItem != null && nonFavItem != null) {
            currentActivity.runOnUiThread(() -> updateItemVisibility(favItem, isCurrentlyFavorited, nonFavItem));
        }
    }

    private static void notifySyncFavorite(Record syncItem, SyncSource syncSource) {
        // The record key is cast to Long, so it must be a Long.
        PlatformLocator.getStorageHelper().onQueryResult((Long) syncItem.getKey(), new String[]{"favorite"}, syncSource.getId());
    }

    private static void startFavoriteUpdate(long itemKey, SyncSource syncSource, boolean newFavoriteFlag) {
        Runnable runnable = () -> {
            applyFavoriteChange(syncSource, itemKey, newFavoriteFlag);
        };

        // Starts a new thread on every call, so the caller returns before the table is written.
        new Thread(runnable).start();
    }

    private static void applyFavoriteChange(SyncSource syncSource, long itemKey, boolean newFavoriteFlag) {
        Table syncSourceTable = syncSource.getTable();

        writeFavoriteFlag(itemKey, syncSourceTable, newFavoriteFlag);

        // The record is read again after the write, so the upload check sees the updated row.
        Record syncItem = MediaMetadataUtils.findItemByKey(itemKey, syncSourceTable);
        if (syncItem == null) {
            return;
        }

        // Items not uploaded with a path are only changed in the local table.
        if (!MediaMetadataUtils.isUploadedWithPath(syncItem)) {
            return;
        }

        notifySyncFavorite(syncItem, syncSource);
    }

    private static void writeFavoriteFlag(long itemKey, Table syncSourceTable, boolean newFavoriteFlag) {
        long newFavoriteValue = newFavoriteFlag ? 1L : 0L;

        Record syncItem = MediaMetadataUtils.findItemByKey(itemKey, syncSourceTable);
        // A missing record means nothing is written.
        if (syncItem == null) {
            return;
        }

        MediaMetadataUtils.updateItemColumn(syncItem, "favorite", newFavoriteValue, syncSourceTable);
        // Marks the row dirty as well as setting the favorite value.
        MediaMetadataUtils.updateItemColumn(syncItem, "dirty", 1L, syncSourceTable);
    }
}
