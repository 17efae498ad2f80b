package com.gallavio.util;

import android.content.Context;
import android.net.Uri;

import com.gallavio.client.source.ScaleFactor;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * The device's media files: thumbnails and resizing, MediaStore lookups, music metadata, video
 * durations and the storage and camera folders. Its implementation also serves as the
 * {@link Storage} that the media types use.
 */
public interface MediaFileManager extends Storage {

    File getCacheDirectory();

    boolean isContentUriReadable(String path);

    void refreshMediaProvider(String path);

    MediaFolder getThumbnailSize();

    FileInfo getMusicMetadata(File file);

    boolean createImageThumbnail(String filePath, int reqWidth, int reqHeight, ScaleFactor scaleFactor);

    Vector<String> getDefaultDcimDirectories();

    List<String> getCameraFolderNames();

    MediaFolder getPreviewSize();

    boolean resizeImage(String uri, int maxWidth, int maxHeight, int orientation, ScaleFactor scaleFactor,
                        Context context);

    Vector<String> getDcimSubdirectories();

    Long getVideoDurationForFile(File file);

    Long getVideoDuration(Uri uri);

    boolean createThumbnailFromUri(Uri uri, int reqWidth, int reqHeight, ScaleFactor scaleFactor);

    boolean isExistingLocalFile(String path);

    boolean createVideoThumbnail(String path, int width, int height, ScaleFactor scaleFactor);

    Uri getUriForFile(File file);

    FileInfo getMusicMetadataForUri(Uri audioUri);

    Vector<String> getExternalStoragePaths();
}
