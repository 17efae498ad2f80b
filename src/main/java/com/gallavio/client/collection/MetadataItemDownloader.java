/*
 * Downloads an item's URL into a uniquely named file under the message helper's root directory. It
 * then moves that file into the media type plugin's cache directory and asks the message helper to
 * scan the result. Both paths are chosen before the transfer starts, and each directory is created
 * if it is missing. A failure in the download, the move or the scan is logged and returns null
 * instead of throwing.
 */
package com.gallavio.client.collection;

import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.source.util.Downloader;
import com.gallavio.util.BaseMediaUtils;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import media.plugin.MediaTypePlugin;
import media.plugin.MediaTypePluginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MetadataItemDownloader {

    private final Downloader source;

    public MetadataItemDownloader(Downloader source) {
        this.source = source;
    }

    private File resolveItemFile(String name, MediaTypePlugin plugin) {
        return uniqueFile(itemDirectory(plugin), name);
    }

    private File resolveCacheFile(String name) {
        return uniqueFile(cacheDirectory(), name);
    }

    private File ensureDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Only the last path segment of fileName is used. Example: if photo.jpg exists, it tries
     * photo-0.jpg, then photo-1.jpg, and so on; a name with no dot, such as notes, becomes
     * notes-0, then notes-1.
     */
    private File uniqueFile(File dir, String fileName) {
        String name = new File(fileName).getName();
        File destination = new File(dir, name);
        int index = 0;
        while (destination.exists()) {
            // The split happens at the last dot, so archive.tar.gz becomes archive.tar-0.gz.
            int dotIndex = StringUtil.lastIndexOfChar(name, '.');
            if (dotIndex != -1) {
                String base = name.substring(0, dotIndex);
                String extension = name.substring(dotIndex);
                destination = new File(dir, String.format("%s-%s%s", base, index, extension));
            } else {
                destination = new File(dir, String.format("%s-%s", name, index));
            }
            index++;
        }
        return destination;
    }

    private File itemDirectory(MediaTypePlugin plugin) {
        return ensureDirectory(plugin.getCacheDir());
    }

    private File cacheDirectory() {
        return ensureDirectory(Controller.getInstance().getMessageHelper().getRootDir());
    }

    private static String failureMessage() {
        return "Failed to download collection item";
    }

    private void registerDownloadedFile(File file) {
        Controller.getInstance().getMessageHelper().scanFile(file.getPath());
    }

    public File download(CollectionItem item) {
        return downloadItem(item.getUrl(), item.getName(), item.getMediaType());
    }

    public File downloadItem(String url, String fileName, String mediaType) {
        // The plugin lookup and both path resolutions run before the try block, so any exception
        // they throw is not caught or logged here.
        MediaTypePlugin plugin = MediaTypePluginManager.getPlugin(mediaType);
        File cacheFile = resolveCacheFile(fileName);
        File destinationFile = resolveItemFile(fileName, plugin);
        try {
            // The stream is closed by try-with-resources before the move, so the cache file is
            // complete and released when it is moved.
            try (OutputStream out = new FileOutputStream(cacheFile)) {
                source.download(url, out);
            }
            BaseMediaUtils.moveFile(cacheFile, destinationFile);
            registerDownloadedFile(destinationFile);
            return destinationFile;
        } catch (Exception e) {
            Logger.errorWithCause("MetadataItemDownloader", MetadataItemDownloader::failureMessage, e);
            return null;
        }
    }
}
