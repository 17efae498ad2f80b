/*
 * Adapts the file browser for choosing where to save. Root folders exclude one whose canonical
 * path contains "/extSdCard". No file is ever selectable. browseSource sets the starting folder
 * from the source's last save location, or from the plugin's media type when no location is
 * stored.
 */
package com.gallavio.android.controller;

import com.gallavio.android.fragments.AndroidFileBrowserView;
import com.gallavio.android.source.media.MediaSourceConfig;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AndroidSaveToFileBrowserViewController extends AndroidFileBrowserViewController {

    public AndroidSaveToFileBrowserViewController(AndroidFileBrowserView fileBrowserView, Controller controller) {
        super(fileBrowserView, controller);
    }

    @Override
    protected void addRootFolders(List<File> rootFolders) {
        super.addRootFolders(rootFolders);
        excludeSecondaryStorage(rootFolders);
    }

    private static String secondaryStorageErrorMessage() {
        return "Failed to check for secondary external storage";
    }

    private static String secondaryStorageMessage() {
        return "Found secondary external sd card. Excluding it from save options";
    }

    private void excludeSecondaryStorage(List<File> rootFolders) {
        // Only one root is removed; if several match, the last one found in the loop is the one
        // taken out.
        File toRemove = null;

        // Remove /extSdCard
        for (File rootFolder : rootFolders) {
            try {
                if (rootFolder.getCanonicalPath().contains("/extSdCard")) {
                    // This is the secondary sd card
                    toRemove = rootFolder;
                }
            } catch (IOException e) {
                // A root whose canonical path cannot be resolved is logged and kept in the list.
                Logger.errorWith("AndroidSaveToFileBrowserViewController", () -> AndroidSaveToFileBrowserViewController.secondaryStorageErrorMessage());
            }
        }

        if (toRemove != null) {
            Logger.debug("AndroidSaveToFileBrowserViewController", () -> AndroidSaveToFileBrowserViewController.secondaryStorageMessage());
            rootFolders.remove(toRemove);
        }
    }

    @Override
    protected boolean isSelectable(File file) {
        // Returning false for every file means no file can be picked in this browser.
        return false;
    }

    private void addDirectory(String path) {
        File f = new File(path);
        // A path that does not exist or is not a directory leaves the initial folder unchanged.
        if (f.exists() && f.isDirectory()) {
            setInitialFolder(f);
        }
    }

    /**
     * Sets the initial folder to the source's last save location, or to the
     * plugin's default directory when there is none.
     */
    public void browseSource(int sourceId) {
        // The casts require the source with this ID to be a MediaSourcePlugin whose config is a
        // MediaSourceConfig; any other type throws ClassCastException.
        MediaSourcePlugin plugin = (MediaSourcePlugin) controller.getTaskQueue().getSource(sourceId);
        MediaSourceConfig config = (MediaSourceConfig) plugin.getConfig();
        String lastSaveLocation = config.getLastSaveLocation();
        if (lastSaveLocation != null) {
            addDirectory(lastSaveLocation);
        } else {
            // The media type string itself is used as the directory path.
            String defaultDir = plugin.getMediaType();
            addDirectory(defaultDir);
        }
    }

}
