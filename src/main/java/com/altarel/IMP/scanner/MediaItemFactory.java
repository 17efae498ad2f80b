/*
 * Builds a standalone MediaItem for one file path, outside the cursor-driven scanners.
 * createItemWithGpid picks the video or photo builder from the extension type. Each builder fills
 * identity, location, size and date fields through the shared helpers sandboxId, deviceIdOf and
 * fileDate. Photo items take their dimensions from a bounds-only bitmap decode and their
 * orientation from EXIF. Video items get dimensions and rotation through applyVideoMetadata, plus
 * a JPEG thumbnail cached in the artwork folder. Both builders log any exception and return null,
 * so callers must handle a null item.
 */
package com.altarel.IMP.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import app.media4.AppConfigHolder;
import app.media4.DeviceManager;
import app.media4.GpidHelper;
import app.media4.MediaFormats;
import app.media4.RtLog2;

public class MediaItemFactory
{
  /**
   * A null gpid makes the chosen builder derive one from the getParentPath value and the file
   * size.
   */
  public static MediaItem createItem(String path, MediaScanFolders folders)
  {
    return createItemWithGpid(path, folders, null);
  }
  

  /**
   * Any exception, including from the canonical path lookup or the EXIF read, is logged and turns
   * into a null result rather than a partly filled item.
   */
  private static MediaItem createPhotoItem(String path, MediaScanFolders folders, String gpid)
  {
    try
    {
      File file = new File(path);
      
      URL assetUrl = URL.fromFilePath(path);
      
      String fileName = assetUrl.getParentPath();
      
      String fullPath = file.getCanonicalPath();
      
      long fileSize = file.length();
      // Without a folder set the location flags are 0 and no folder lookup is made.
      int locationFlags = folders != null ? folders.getFolderFlags(fullPath, false) : 0;

      Date date = fileDate(fullPath);

      MediaItem mediaItem = new MediaItem();
      
      mediaItem.setMediaType(65536);
      mediaItem.setFlags(262144);
      mediaItem.setAssetUrl(assetUrl);
      mediaItem.setArtworkURL(assetUrl);
      BitmapFactory.Options options = new BitmapFactory.Options();
      // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates no
      // pixels, so even large photos are measured cheaply.
      options.inJustDecodeBounds = true;

      BitmapFactory.decodeFile(fullPath, options);
      int videoHeight = options.outHeight;
      int videoWidth = options.outWidth;
      mediaItem.setVideoHeight(videoHeight);
      mediaItem.setVideoWidth(videoWidth);
      
      androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);
      int orientation = exif.getAttributeInt("Orientation", 1);

      // An EXIF value of 0 is folded into the default 1, the same as a missing tag.
      if (orientation == 0)
      {
        orientation = 1;
      }
      mediaItem.setOrientation(orientation);
      // The ID is keyed on the canonical path, so two spellings of the same file give one
      // persistent ID.
      mediaItem.setPersistentID(sandboxId(fullPath));
      
      // A caller-supplied gpid always wins; the Long.valueOf(...).longValue() chain just yields
      // fileSize again.
      String globalPersistentID = gpid != null ? gpid : GpidHelper.createGpid(fileName, Long.valueOf(fileSize).longValue());
      mediaItem.setGlobalPersistentID(globalPersistentID);
      
      mediaItem.setDeviceID(deviceIdOf(folders));
      mediaItem.setLocalFileLocation(locationFlags);
      
      mediaItem.setFileName(fileName);
      mediaItem.setFileSize(fileSize);
      // All three dates share the file modification time, or the fallback chosen by fileDate.
      mediaItem.setLibraryInsertionDate(date);
      mediaItem.setLastModificationDate(date);
      mediaItem.setReleaseDate(date);
      
      return mediaItem;
    }
    catch (Exception e)
    {
      logError("photoMediaItemFromPath failed!", e);
    }
    return null;
  }
  
  private static String deviceIdOf(MediaScanFolders folders)
  {
      String deviceId;
      // With folders the device ID is the library name; without them it comes from the transient
      // device held by DeviceManager.
      if (folders != null) {
            deviceId = folders.libraryName;
      }
      else {
          deviceId = DeviceManager.getInstance().getTransientDevice().getDeviceID();
      }
    return deviceId;
  }
  
  private static Date fileDate(String path)
  {
      Date date;
      long lastModified;

    File file = new File(path);
    lastModified = file.lastModified();

    // File.lastModified returns 0 for a missing or unreadable file, which then gets a date seven
    // days before now instead of the epoch.
    if (lastModified > 0L) {
      long l = lastModified;
      date = new Date(l);
    }
    else
    {
      long l = 7 * 24 * 60 * 60 * 1000L; // 7 days
      date = new Date(System.currentTimeMillis() - l);
    }

      return date;
  }

  static void logError(String message, Throwable throwable)
  {
    RtLog2.errorWithCause("RP-MediaScanner", message, throwable);
  }

  /**
   * Keys 24, 18 and 19 are the MediaMetadataRetriever rotation, width and height keys. Any failure
   * while reading clears the rotation, so orientation stays 1, but a width already applied remains
   * set.
   */
  public static boolean applyVideoMetadata(String path, MediaItem mediaItem)
  {
    MediaMetadataRetriever metadataRetriever = null;
    String rotation = null;
    int orientation = 1;

    boolean result = false;
    try
    {
      metadataRetriever = new MediaMetadataRetriever();
      metadataRetriever.setDataSource(path);
      rotation = metadataRetriever.extractMetadata(24);
      String videoWidth = metadataRetriever.extractMetadata(18);
      String videoHeight = metadataRetriever.extractMetadata(19);
      // Integer.parseInt throws on a null or non-numeric value, which lands in the catch. Width is
      // stored before height is parsed, so a bad height leaves the width applied.
      int width = Integer.parseInt(videoWidth);
      mediaItem.setVideoWidth(width);
      int height = Integer.parseInt(videoHeight);
      mediaItem.setVideoHeight(height);
    }
    catch (Exception e)
    {
        rotation = null;
    }
    finally
    {
        try {
            metadataRetriever.release();
        } catch (IOException ignored){

        }
    }

    // For example, 90 degrees becomes orientation 6. An angle outside the four listed cases keeps
    // the default 1.
    if (rotation != null)
    {
      int degrees = Integer.parseInt(rotation);

      // Map the rotation in degrees to an EXIF orientation value
      switch (degrees)
      {
        case 0:
          orientation = 1;
          break;
        case 90:
          orientation = 6;
          break;
        case 180:
          orientation = 3;
          break;
        case 270:
          orientation = 8;
      }

    }

    mediaItem.setOrientation(orientation);

    return result;
  }
  
  public static MediaItem createItemWithGpid(String path, MediaScanFolders folders, String gpid)
  {
    // Extension type 1 goes to the video builder and 2 to the photo builder. Any other type yields
    // null without touching the file.
    switch (MediaFormats.getExtensionType(path))
    {
    case 1: 
      return createVideoItem(path, folders, gpid);
    case 2: 
      return createPhotoItem(path, folders, gpid);
    }
    return null;
  }
  
  private static String sandboxId(String path)
  {
    return "sbx:/" + path;
  }
  

  /**
   * Any exception before the return is logged and yields null. A thumbnail failure is caught
   * separately, so the item is still returned, just without artwork.
   */
  private static MediaItem createVideoItem(String path, MediaScanFolders folders, String gpid)
  {

    try
    {
      // creating a file and URL
      File file = new File(path);
      URL assetUrl = URL.fromFilePath(path);
      // setting file name
      String fileName = assetUrl.getParentPath();

      String fullPath = file.getCanonicalPath();
      long fileSize = file.length();

      int localFileLocation = folders != null ? folders.getFolderFlags(fullPath, false) : 0;
      Date defaultDate = fileDate(fullPath);
        MediaItem mediaItem = new MediaItem();

      mediaItem.setMediaType(32768);
      mediaItem.setFlags(262144);
      mediaItem.setAssetUrl(assetUrl);
      mediaItem.setPersistentID(sandboxId(fullPath));
      String globalPersistentID = gpid != null ? gpid : GpidHelper.createGpid(fileName, fileSize);
      mediaItem.setGlobalPersistentID(globalPersistentID);
      mediaItem.setDeviceID(deviceIdOf(folders));
      mediaItem.setLocalFileLocation(localFileLocation);
      mediaItem.setFileName(fileName);
      mediaItem.setFileSize(fileSize);
      mediaItem.setContainerFileType(0);

      if (!applyVideoMetadata(path, mediaItem)) {
        mediaItem.setReleaseDate(defaultDate);
      }
      try
      {
        ApplicationState applicationState = ApplicationState.getInstance();
        File artworkFolder = AppConfigHolder.getAppConfig().getArtworkFolder(applicationState.getApplicationContext(), true);
        File thumbnailFile = new File(artworkFolder, fileName + ".jpg");
        // The thumbnail is generated only when no file of that name exists yet, so later scans
        // reuse the cached JPEG.
        if (!thumbnailFile.exists())
        {
          Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(path, 1);
          FileOutputStream fos = new FileOutputStream(thumbnailFile);
          // written stays false if compress or flush throws. The finally block then deletes the
          // partly written file before the exception reaches the thumbnail catch.
          boolean written = false;
          try
          {
            videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            written = true;
          }
          finally
          {
            fos.close();
            if (!written)
            {
              thumbnailFile.delete();
            }
          }
        }
        // The artwork URL is set whenever the folder lookup succeeds, whether the thumbnail was
        // just written or already present.
        URL thumbnailUrl = new URL(thumbnailFile);

        mediaItem.setArtworkURL(thumbnailUrl);
      }

      catch (Exception e)
      {
        logError("videoMediaItemFromPath extracting thumbnail failed!", e);
      }

      // These lines come after the metadata step and overwrite any release date set there, so all
      // three dates equal the value from fileDate.
      mediaItem.setLibraryInsertionDate(defaultDate);
      mediaItem.setLastModificationDate(defaultDate);
      mediaItem.setReleaseDate(defaultDate);
      
      return mediaItem;
    }
    catch (Exception e)
    {
      logError("videoMediaItemFromPath failed!", e);
    }
    return null;
  }
}
