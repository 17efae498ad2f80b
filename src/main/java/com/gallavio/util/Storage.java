package com.gallavio.util;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.source.ScaleFactor;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Utility class to deal with platform-specific media APIs
 */
public interface Storage {
    /**
     * Returns a list containing file names.
     */
    List<String> listFiles();

    /**
     * Resizes an already existing image on the image gallery
     *
     * @param fileName example: /Picture/12.thumb.jpg
     * @param thumbWidth Width for the thumb
     * @param thumbHeight Height for the thumb
     *
     * @return boolean Whether or not the save was successful.
     */
    boolean createThumbnail(String fileName, int thumbWidth, int thumbHeight, ScaleFactor factor);

    /**
     * Resize an image on the storage to meet the requested new dimensions
     * and then resave to replace the original file.
     *
     * @param path String representing the absolute file path to locate the current file.
     * @param maxWidth New width for the image.
     * @param maxHeight New height for the image.
     *
     * @return boolean Whether or not the resize was successful.
     */
    boolean resizeImage(String path, int maxWidth, int maxHeight, ScaleFactor factor);

    /**
     * Resizes an already existing image on the image gallery
     *
     * @param localUri uri for the image
     * @param maxWidth New width for the image.
     * @param maxHeight New height for the image.
     *
     * @return boolean Whether or not the resize was successful.
     */
    boolean resizeImageUri(Uri localUri, int maxWidth, int maxHeight, ScaleFactor factor);

    /**
     * Delete the specified file. This should also remove the file
     * from any "Media Store" like database.
     *
     * @param path The path of the file to remove.
     */
    boolean deleteFile(String path);

    /**
     * Decides by the original file name alone; no file is opened here.
     */
    boolean isMediaFile(String originalName);

    /**
     * Plain mutable holder. Any field may be left null by the implementation that fills it.
     */
    class FileInfo {
        public String path;
        public String mimeType;
        public String title;
        public String album;
        public String artist;
        public String checksum;
    }

    /**
     * Two entry points fill the same FileInfo, one from a filesystem File and one from a content
     * Uri.
     */
    FileInfo describeFile(File src);
    FileInfo describeUri(Uri uri);

    File getRootDir();

    /**
     * Return an object describing the folder.
     */
    MediaFolder getFolders();

    /**
     * Asks the media system (likely a media scanner) to discover an file.
     * The effects are system dependent.
     * @param fileName
     */
    void scanFile(String fileName);

    /**
     * Returns the platform-specific default media folder.
     */
    MediaFolder getDefaultFolder();

    /**
     * Returns a list of absolute paths for the selected media.
     */
    Vector<String> getSelectedPaths();

    /**
     * Returns a list of absolutePaths for all the available media
     */
    Vector<String> getAllPaths();

    @Deprecated
    Vector<String> getLegacyPaths();

    MediaFolder getThumbnailSize();

    MediaFolder getPreviewSize();

    /**
     * These map between files, content Uris and media ids. The Long results are boxed so that a
     * lookup can return null.
     */
    Uri getContentUri(File file);

    Long getMediaIdForUri(Uri uri);

    Long getMediaIdForFile(File file);

    /**
     * BaseMediaUtils answers this with the Controller's selected ids: true if any given id is
     * among them.
     */
    boolean containsAnyId(Vector<Long> mediaIds);

    /**
     * A Context is passed because saving to the media store goes through Android platform APIs.
     */
    boolean saveToMediaStore(
        String path, int width, int height,
        int type, ScaleFactor factor, Context context);
}
