/*
 * Turns each photo row of a media cursor into a MediaItem and records it in the scan folders' path
 * map. initColumnIndexes resolves the photo-specific column positions once per cursor. importItem
 * then reads each row, falling back to the file itself for dimensions and to EXIF for orientation
 * and capture time. The release date comes from an edited file's name or from the datetaken
 * column, with the parsed add date as the last resort. Artwork points to a cursor thumbnail for
 * upright photos and to a resized image for rotated ones.
 */
package com.altarel.IMP.scanner;

import android.database.Cursor;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.media4.DateFormatCache;
import app.media4.GpidHelper;
import app.media4.MediaFormats;
import app.media4.ScreenshotDetector;

final class PhotoScanner
extends MediaScanTask
{
  /**
   * These column positions are set by initColumnIndexes. Each is -1 when the cursor lacks that
   * column, as Cursor.getColumnIndex returns.
   */
  private int idColumn;
  private int mimeTypeColumn;
  private int titleColumn;
  private int descriptionColumn;
  private int dateTakenColumn;
  private int longitudeColumn;
  private int latitudeColumn;
  private int widthColumn;
  private int heightColumn;
  
  public PhotoScanner(MediaScanner scanner)
  {
    super(scanner);
  }
  
  // Reads the timestamp that precedes the "_camera" or "_edited" suffix of a file name
  private Date parseDateFromFilename(String fileName)
  {
      // Trace: "IMG_12345_edited" is cut to "IMG_12345", then the part after the last underscore,
      // "12345", is read as milliseconds since the epoch; a non-numeric part yields null.
      // importItem calls this only for names containing "_edited", so the fallback branch finds
      // its suffix.
      int index = fileName.lastIndexOf("_camera");

      if (index != -1)
      {
          fileName = fileName.substring(0, index);
      }
      else
      {
          index = fileName.lastIndexOf("_edited");
          fileName = fileName.substring(0, index);
      }

      // With no underscore left, lastIndexOf gives -1 and the whole remaining string is parsed.
      fileName = fileName.substring(fileName.lastIndexOf("_") + 1);
      Date date = null;

      try
      {
          date = new Date(Long.parseLong(fileName));
      }
      catch (Exception ignored)
      {
      }

      return date;
  }

  private int getOrientationFromExif(ExifInterface exif)
          throws IOException
  {
    int i = exif.getAttributeInt("Orientation", 1);

    // Mapping 0 to the default 1 means this method never returns 0.
    if (i == 0)
    {
      i = 1;
    }
    return i;
  }
  

  private Date getDateFromExif(ExifInterface exif)
  {
    // The tag is parsed with the shared EXIF date format from DateFormatCache. A missing tag and a
    // parse failure both give null, so the caller falls back to its own date.
    String dateTime = exif.getAttribute("DateTime");
    if (dateTime == null) {
       return null;
    }
    try
    {
      DateFormat formatter = DateFormatCache.getInstance().getExifDateTimeFormat();
      return formatter.parse(dateTime);
    }
    catch (Exception ignored)
    {
      return null;
    }
  }
  

  @Override
  protected void initColumnIndexes(Cursor cursor)
  {
    // The base version runs first, so its shared column indexes are set before the photo-specific
    // ones.
    super.initColumnIndexes(cursor);
    
    idColumn = cursor.getColumnIndex("_id");
    mimeTypeColumn = cursor.getColumnIndex("mime_type");
    titleColumn = cursor.getColumnIndex("title");
    descriptionColumn = cursor.getColumnIndex("description");
    dateTakenColumn = cursor.getColumnIndex("datetaken");
    longitudeColumn = cursor.getColumnIndex("longitude");
    latitudeColumn = cursor.getColumnIndex("latitude");
    
    widthColumn = cursor.getColumnIndex("width");
    heightColumn = cursor.getColumnIndex("height");
  }
  
  @Override
  protected void importItem(Cursor cursor, MediaScanFolders folders, String column_data, String filePath, long fileSize, boolean cameraOnly)
    throws IOException
  {
    int fileFlags = folders.getFolderFlags(filePath, true);
    
    // In camera-only mode, rows whose folder flags lack bit 0x8 are skipped before any logging or
    // work.
    if ((cameraOnly) && ((fileFlags & 0x8) == 0)) {
      return;
    }
    logInfo("scanPhoto(" + filePath + ")");
    
    // The asset URL and the EXIF reader use column_data, while the flags, persistent ID, bounds
    // decode and map key use filePath.
    URL assetUrl = URL.fromFilePath(column_data);
    String fileName = assetUrl.getParentPath();
    Date releaseDate = null;
    Date dateAdded = parseDate(filePath);
    
    MediaItem mediaItem = new MediaItem();
    
    int orientation = 0;
    int width = 0;
    int height = 0;
    // Edited copies carry flag 8192 and take their release date from the timestamp in their name.
    // Other photos use the datetaken column, and either path falls back to the parsed add date
    // when it gives null.
    if (fileName.contains("_edited"))
    {
      Date dateFromFilename = parseDateFromFilename(fileName);
      releaseDate = dateFromFilename;
      mediaItem.setFlags(8192);
    }
    else
    {
      Date dateTaken = getDateOrDefault(cursor, dateTakenColumn, null);
      releaseDate = dateTaken;
    }
    if (releaseDate == null) {
      releaseDate = dateAdded;
    }
    mediaItem.setDeviceID(folders.libraryName);
    mediaItem.setLocalFileLocation(fileFlags);
    int fileOrigin = folders.getFileFlags(filePath, fileFlags);
    mediaItem.setLocalFileOrigin(fileOrigin);
    mediaItem.setTitle(IMPUtil.filterTitle(getStringOrDefault(cursor, titleColumn, null)));
    mediaItem.setDescription(getStringOrDefault(cursor, descriptionColumn, null));
    mediaItem.setFileName(fileName);
    mediaItem.setFileSize(fileSize);
    mediaItem.setPersistentID(getPersistentId(filePath));
    String gpid = GpidHelper.createGpid(fileName, Long.valueOf(fileSize).longValue());
    // A null GPID aborts the row with an IOException, so nothing is put in the path map for it.
    if (gpid == null)
    {
      throw new IOException("Could not generated gpid");
    }
    mediaItem.setGlobalPersistentID(gpid);
    
    // Cursor dimensions are read only when both columns exist. A missing column or a non-positive
    // value triggers a bounds-only decode of the file.
    if ((widthColumn != -1) && (heightColumn != -1))
    {
      width = getIntOrDefault(cursor, widthColumn, 0);
      height = getIntOrDefault(cursor, heightColumn, 0);
    }
    if ((width <= 0) || (height <= 0))
    {
      // Read only the image bounds from the file
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);
      height = options.outHeight;
      width = options.outWidth;
    }
    mediaItem.setVideoHeight(height);
    mediaItem.setVideoWidth(width);
    mediaItem.setLatitude(getDoubleOrDefault(cursor, latitudeColumn, 0.0D));
    mediaItem.setLongitude(getDoubleOrDefault(cursor, longitudeColumn, 0.0D));
    
    ExifInterface exif;
    exif = new ExifInterface(column_data);
    orientation = getOrientationFromExif(exif);
    mediaItem.setOrientation(orientation);
    
    Date exifDate = getDateFromExif(exif);
    // The date taken prefers the EXIF DateTime and otherwise uses the release date chosen above.
    mediaItem.setDateTaken(exifDate != null ? exifDate : releaseDate);
    
    mediaItem.setAssetUrl(assetUrl);
    
    URL artworkURL;
    // Upright photos reuse the thumbnail keyed by the row ID, or get no artwork if that ID is
    // missing. Rotated photos get a resized URL built from the path, dimensions and orientation.
    if (orientation == 1)
    {
        long artworkIdx = getLongOrDefault(cursor, idColumn, -1L);
        if (artworkIdx != -1L)
            artworkURL = ImageManager.getInstance().getThumbnailUrl(artworkIdx, 2);
        else
            artworkURL = null;
    }
    else
    {
        artworkURL = ImageManager.getInstance().getResizedUrl(column_data, mediaItem.getVideoWidth(), mediaItem.getVideoHeight(), orientation);
    }

    mediaItem.setArtworkURL(artworkURL);
    mediaItem.setMediaType(65536);
    
    String mimeType = getStringOrDefault(cursor, mimeTypeColumn, "");
    mediaItem.setContainerFileType(MediaFormats.getMediaTypeCode(mimeType));
    // The screenshot check runs after the other fields are filled. OR-ing in 0x100 keeps the
    // edited flag 8192 if it was set.
    if (ScreenshotDetector.isScreenshot(mediaItem)) {
      mediaItem.setFlags(mediaItem.getFlags() | 0x100);
    }
    mediaItem.setLibraryInsertionDate(dateAdded);
    mediaItem.setLastModificationDate(dateAdded);
    mediaItem.setReleaseDate(releaseDate);
    
    // When a group entity is found, its persistent ID becomes the item's only group entry.
    MediaEntity groupEntity = getMediaItemGroup(filePath, true, folders);
    if (groupEntity != null)
    {
      ArrayList<String> groupList = new ArrayList<>(1);
      groupList.add(groupEntity.getPersistentID());
      mediaItem.setGroupPersonIdList(groupList);
    }
    // Items are keyed by filePath, so a later row with the same path replaces the earlier item.
    folders.mediaItemsByPath.put(filePath, mediaItem);
  }

  @Override
  public int getMediaKind()
  {
    return 2;
  }
}
