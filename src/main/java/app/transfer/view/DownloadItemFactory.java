/*
 * Turns a queued download into a PendingDownloadTask. createStep finds the item's sync source
 * through the controller's task queue and the stored record in that source's table. It gathers the
 * display name, remote URL, a target directory and an interrupt constraint from TransferEngines.
 * The directory helpers create the chosen folder on demand and yield null when it cannot be made.
 */
package app.transfer.view;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.ItemNames;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.StringUtil;

import app.download.PendingDownloadTask;
import app.download.PendingDownload;

import media.plugin.MediaTypePluginManager;

import app.plugins.SyncSource;

import app.mediametadata.MediaMetadataUtils;

import io.reactivex.rxjava3.core.Maybe;

import transfer.StepFactory;

import java.io.File;

/**
 * 功能描述：下载项工厂
 */
public class DownloadItemFactory implements StepFactory<PendingDownloadTask, PendingDownload> {

    private final Controller controller;

    public DownloadItemFactory(Controller controller) {
        this.controller = controller;
    }

    private String getDirectoryPath(File file) {
        if (file != null) {
            if (ensureDirectoryExists(file)) {
                return file.getPath();
            }
        }
        return null;
    }

    private boolean ensureDirectoryExists(File file) {
        // If it doesn't exist, create it
        if (!file.exists()) {
            // mkdirs also creates missing parents. A false result, for example after a permission
            // failure, leaves the task's path null.
            return file.mkdirs();
        }

        return true;
    }

    @Override
    public PendingDownloadTask createStep(PendingDownload item) {
        SyncSource source = controller.getTaskQueue().getSyncSource(item.getRefreshableId());
        Long itemId = item.getItemId();
        Table table = source.getTable();

        Record record = MediaMetadataUtils.findItemByKey(itemId, table);
        // An item whose record is no longer in the table yields no task at all, so callers must
        // handle a null step.
        if (record == null) {
            return null;
        }

        String name = ItemNames.getItemName(record);
        String url = record.getString(record.getColumnIndex("item_remote_url"));

        String path = null;
        // A forced directory that StringUtil.isNotBlank accepts takes precedence. Otherwise the
        // media plugin's cache dir for the record is used, and either way path may stay null.
        if (StringUtil.isNotBlank(item.getForcedDirectory())) {
            path = getDirectoryPath(new File(item.getForcedDirectory()));
        } else {
            path = getDirectoryPath(MediaTypePluginManager.getCacheDirFor(record));
        }

        String sourceName = source.getTitle();
        Maybe<Boolean> constraint = TransferEngines.createDownloadInterruptConstraint(item);

        return new PendingDownloadTask(itemId, url, name, path, sourceName, table, source, constraint);
    }
}
