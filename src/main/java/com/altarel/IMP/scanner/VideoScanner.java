/*
 * Turns each video row of a media cursor into a MediaItem and records it in the scan folders' path
 * map. importItem fills fields from the columns resolved by initColumnIndexes. It picks media type
 * and codec values from the folder flags, file origin and container type. For dimensions it falls
 * back to the resolution column and then to the container metadata. Dates come from the datetaken
 * column, from a timestamp in RealTimes-origin file names, or from the embedded date read by
 * extractVideoMetadata, which here also sets orientation; failing those, the parsed add date is
 * used.
 */
package com.altarel.IMP.scanner;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.media4.GpidHelper;
import app.media4.MediaFormats;

final class VideoScanner
  extends MediaScanTask
{
  /**
   * These column positions are set by initColumnIndexes. Each is -1 when the cursor lacks that
   * column.
   */
  private int idColumn;
  private int mimeTypeColumn;
  private int widthColumn;
  private int heightColumn;
  private int titleColumn;
  private int descriptionColumn;
  private int durationColumn;
  private int resolutionColumn;
  private int artistColumn;
  private int dateTakenColumn;
  private int longitudeColumn;
  private int latitudeColumn;
  
  public VideoScanner(MediaScanner scanner)
  {
    super(scanner);
  }

  private Date parseRealtimeDate(String fileName)
  {
      // Names not starting with "realtime_" give null. For a name like
      // "realtime_<yyyy>_<MM>_<dd>_5000.mp4", the last part loses its extension and becomes the
      // offset 5000. The rest is parsed as that day's midnight in the default time zone, and the
      // result is twelve hours plus 5000 ms later. Any parse failure, such as a non-numeric
      // offset, yields null.
      if (fileName.startsWith("realtime_")) {
          int lastUnderscore = fileName.lastIndexOf("_");
          String timeString = fileName.substring(lastUnderscore + 1);
          int dotIndex = timeString.indexOf(".");
          // strip the file extension
          if (dotIndex > 0)
              timeString = timeString.substring(0, dotIndex);

          fileName = fileName.substring(0, lastUnderscore);

          try {
              int offset = Integer.valueOf(timeString);
              SimpleDateFormat sdfor = new SimpleDateFormat("'realtime_'yyyy_MM_dd");
              Date date = sdfor.parse(fileName);
              date = new Date(date.getTime() + 43200000L + offset); // adding 12 hours and the offset
              return date;
          } catch (Exception e) {
              return null;
          }
      }
      return null;
  }

  /**
   * The three flags choose which values are read. The result is true when an embedded date was
   * parsed and set, and also true when no date was requested. It is false when a date was
   * requested but was missing or could not be parsed.
   */
  private boolean extractVideoMetadata(String path, MediaItem mediaItem, boolean setWidthHeightMetadata, boolean setOrientationMetadata, boolean setDatetakenMetadata)
  {
      int orientation = 1;
      String embeddedDate = null;
      MediaMetadataRetriever mediaMetadataRetriever = null;
      String rotation = null;

      // Keys 24, 5, 18 and 19 are the MediaMetadataRetriever rotation, date, width and height
      // keys. They are read in that order, so a failure while parsing width or height clears the
      // rotation but keeps an embedded date already read.
      try {
          mediaMetadataRetriever = new MediaMetadataRetriever();
          mediaMetadataRetriever.setDataSource(path);

          if (setOrientationMetadata) {
              rotation = mediaMetadataRetriever.extractMetadata(24);
          }
          if (setDatetakenMetadata) {
              embeddedDate = mediaMetadataRetriever.extractMetadata(5);
          }
          if (setWidthHeightMetadata) {
              String videoWidth = mediaMetadataRetriever.extractMetadata(18);
              String videoHeight = mediaMetadataRetriever.extractMetadata(19);
              mediaItem.setVideoWidth(Integer.parseInt(videoWidth));
              mediaItem.setVideoHeight(Integer.parseInt(videoHeight));
          }
      } catch (Exception e) {
          logError("get METADATA_KEY_VIDEO_ROTATION failed : " + path, e);
          rotation = null;
      }
      finally {
          try {
              mediaMetadataRetriever.release();
          } catch (IOException ignored){

          }

      }

      if (setOrientationMetadata)
      {
          // Angles other than 0, 90, 180 and 270 leave orientation at 1; for example, 270 becomes
          // 8.
          if (rotation == null) {
              orientation = 1;
          }
          else {
              // Map the rotation in degrees to an EXIF orientation value
              switch (Integer.parseInt(rotation)) {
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
                      break;
              }
          }

          mediaItem.setOrientation(orientation);
      }

      if ((setDatetakenMetadata) && (embeddedDate != null))
      {
          try
          {
              // The value is parsed with the pattern "yyyy MM dd" and moved to midday by adding
              // twelve hours. A parse failure falls through to the final return.
              SimpleDateFormat sdfor2 = new SimpleDateFormat("yyyy MM dd");

              Date date2 = sdfor2.parse(embeddedDate);

              long time = date2.getTime() + 43200000L;
              Date newReleaseDate = new Date(time);
              mediaItem.setReleaseDate(newReleaseDate);
              return true;
          }
          catch (Exception ignored) {}
      }
      return !setDatetakenMetadata;
  }

  
  @Override
  protected void initColumnIndexes(Cursor cursor)
  {
    // The base version runs first, so its shared column indexes are set before the video-specific
    // ones.
    super.initColumnIndexes(cursor);
    idColumn = cursor.getColumnIndex("_id");
    
    widthColumn = cursor.getColumnIndex("width");
    heightColumn = cursor.getColumnIndex("height");
    mimeTypeColumn = cursor.getColumnIndex("mime_type");
    titleColumn = cursor.getColumnIndex("title");
    resolutionColumn = cursor.getColumnIndex("resolution");
    descriptionColumn = cursor.getColumnIndex("description");
    durationColumn = cursor.getColumnIndex("duration");
    artistColumn = cursor.getColumnIndex("artist");
    dateTakenColumn = cursor.getColumnIndex("datetaken");
    
    longitudeColumn = cursor.getColumnIndex("longitude");
    latitudeColumn = cursor.getColumnIndex("latitude");
  }
  
  @Override
  protected void importItem(Cursor cursor, MediaScanFolders folders, String column_data, String filePath, long fileSize, boolean cameraOnly)
    throws IOException
  {
    int fileFlags = folders.getFolderFlags(filePath, true);

      // In camera-only mode, rows whose folder flags lack bit 0x8 are skipped before any logging
      // or work.
      if ((cameraOnly) && ((fileFlags & 0x8) == 0)) {
          return;
      }

      int mediaType;

      // Folders with bit 0x8 give media type 16384 and all others 32768. The same bit later
      // selects the camera source and codec values.
      if ((fileFlags & 0x8) != 0)
          mediaType = 16384;
      else {
          mediaType = 32768;
      }
      String message = "scanVideo(" + filePath + ")";
      logInfo(message);

      URL assetUrl = URL.fromFilePath(filePath);
      String fileName = assetUrl.getParentPath();
      int height = 0;

      int width = 0;
      Date releaseDate = null;
      Date dateAdded = parseDate(filePath);

      MediaItem mediaItem = new MediaItem();


      Date dateTaken = getDateOrDefault(cursor, dateTakenColumn, null);
      releaseDate = dateTaken;
      if (releaseDate == null) {
          releaseDate = dateAdded;
      }

      mediaItem.setDeviceID(folders.libraryName);
      mediaItem.setLocalFileLocation(fileFlags);
      int fileOrigin = folders.getFileFlags(filePath, fileFlags);
      mediaItem.setLocalFileOrigin(fileOrigin);
      mediaItem.setArtist(getStringOrDefault(cursor, artistColumn, null));
      mediaItem.setTitle(IMPUtil.filterTitle(getStringOrDefault(cursor, titleColumn, null)));
      mediaItem.setDescription(getStringOrDefault(cursor, descriptionColumn, null));
      mediaItem.setFileName(fileName);
      mediaItem.setFileSize(fileSize);
      mediaItem.setPersistentID(getPersistentId(filePath));

      String gpid = GpidHelper.createGpid(fileName, Long.valueOf(fileSize).longValue());
      // A null GPID aborts the row with an IOException, so nothing is put in the path map for it.
      if (gpid == null) {
          throw new IOException("Could not generated gpid");
      }
      mediaItem.setGlobalPersistentID(gpid);


      String mimeType = getStringOrDefault(cursor, mimeTypeColumn, "");
      int containerFileType = MediaFormats.getMediaTypeCode(mimeType);
      mediaItem.setContainerFileType(containerFileType);

      mediaItem.setMediaType(mediaType);

      // Camera items, RealTimes-origin items and other items with container type code 1 get codec
      // values of 1. All remaining items leave the codecs unset.
      if ((fileFlags & 0x8) != 0) {

          mediaItem.setPlayCount(getItemType(mediaItem));
          mediaItem.setAssetSource("android_camera");
          mediaItem.setVideoCodecs(1);
          mediaItem.setAudioCodecs(1);
      }
      else {
          // origin 256 marks files created by RealTimes
          if (fileOrigin == 256) {
              mediaItem.setAssetSource("realtimes_android");
              mediaItem.setVideoCodecs(1);
              mediaItem.setAudioCodecs(1);
          }
          else
          {
              if (containerFileType == 1) {
                  mediaItem.setVideoCodecs(1);
                  mediaItem.setAudioCodecs(1);
              }

          }

      }

      // The duration column is divided by 1000.0, so 12500 becomes 12.5.
      mediaItem.setPlaybackDuration(getLongOrDefault(cursor, durationColumn, 0L) / 1000.0D);


      if ((widthColumn != -1) && (heightColumn != -1)) {
          width = getIntOrDefault(cursor, widthColumn, 0);
          height = getIntOrDefault(cursor, heightColumn, 0);
      }

      if ((width <= 0) || (height <= 0))
      {
          // resolution is stored as "<width>x<height>"
          String resolution = getStringOrDefault(cursor, resolutionColumn, "");
          // 120 is the character code of 'x', so "1920x1080" splits into width 1920 and height
          // 1080. A value without 'x' leaves both at 0.
          int index = resolution.indexOf(120);

          if (index != -1) {
              width = Integer.parseInt(resolution.substring(0, index));
              height = Integer.parseInt(resolution.substring(index + 1));
          }
      }

      // Dimensions that are still non-positive are not set here; extractVideoMetadata reads them
      // from the container instead.
      boolean setWidthHeight = (width <= 0) || (height <= 0);

      if (!setWidthHeight) {
          mediaItem.setVideoWidth(width);
          mediaItem.setVideoHeight(height);
      }

      mediaItem.setLongitude(getDoubleOrDefault(cursor, longitudeColumn, 0.0D));
      mediaItem.setLatitude(getDoubleOrDefault(cursor, latitudeColumn, 0.0D));

      boolean setDatetakenMetadata;

      // Origin 256 items try the date in their name first and ask the container for its embedded
      // date only when that fails. All other items take the release date from datetaken or the add
      // date and read no embedded date.
      if (fileOrigin == 256)
      {
          mediaItem.setLibraryInsertionDate(dateAdded);
          mediaItem.setLastModificationDate(dateAdded);

          Date realtimeDate = parseRealtimeDate(fileName);

          if (realtimeDate == null) {
              setDatetakenMetadata = true;
          }
          else {
              mediaItem.setReleaseDate(realtimeDate);
              setDatetakenMetadata = false;
          }
      }
      else {
          mediaItem.setLibraryInsertionDate(dateAdded);
          mediaItem.setLastModificationDate(dateAdded);
          mediaItem.setReleaseDate(releaseDate);
          setDatetakenMetadata = false;
      }

      // Orientation is always requested. A false result means an embedded date was wanted but not
      // obtained, so the release date falls back to the add date.
      boolean setReleaseDateMetadata = extractVideoMetadata(filePath, mediaItem, setWidthHeight, true, setDatetakenMetadata);
      if (!setReleaseDateMetadata) {
          mediaItem.setReleaseDate(dateAdded);
      }

      mediaItem.setAssetUrl(assetUrl);
      // Artwork uses the cursor row ID with argument 1 and is left unset when the ID is missing.
      long artworkID = getLongOrDefault(cursor, idColumn, -1L);
      if (artworkID != -1L)
      {
          URL artworkURL = ImageManager.getInstance().getThumbnailUrl(artworkID, 1);
          mediaItem.setArtworkURL(artworkURL);
      }

      MediaEntity groupEntity = getMediaItemGroup(filePath, true, folders);
      // When a group entity is found, its persistent ID becomes the item's only group entry.
      if (groupEntity != null) {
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
    return 1;
  }
}
