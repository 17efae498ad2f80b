/*
 * Converts audio MediaStore rows into MediaItems for the owning registration. It fills artist,
 * title, size, dates, flags, artwork and global id from the cursor and the file. Every item is
 * linked to one per-registration group stored under the key "__MUSIC", which is created on first
 * use.
 */
package com.altarel.IMP.scanner;

import android.database.Cursor;
import android.provider.MediaStore;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import app.media4.GpidHelper;
import app.media4.MediaFormats;

final class MusicScanTask extends MediaScanTask
{
	private int mimeTypeColumn;
	private int titleColumn;
	private int yearColumn;
	private int isMusicColumn;
	private int isPodcastColumn;
	private int artistColumn;
	private int albumIdColumn; // artwork
	
	public MusicScanTask(MediaScanner scanner)
	{
		super(scanner);
	}
	
	private MediaItemGroup getOrCreateMusicGroup(MediaScanFolders folders)
	{
		String key = "__MUSIC";
	
		MediaItemGroup mg = folders.mediaItemGroupsByName.get(key);
		
		if (mg == null)
		{
			Date now = new Date();
			
			mg = new AlbumGroup();
			mg.setPersistentID("local://" + folders.libraryName + "/" + key);
			mg.setTitle("__MUSIC");
			mg.setDeviceID(folders.libraryName);
			mg.setLibraryInsertionDate(now);
			mg.setLastModificationDate(now);
		
			folders.mediaItemGroupsByName.put(key, mg);
		}
		
		return mg;
	}
	
	@Override
	protected void initColumnIndexes(Cursor cursor)
	{
		super.initColumnIndexes(cursor);
		
		mimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
		titleColumn = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
		yearColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);
		isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_MUSIC);
		isPodcastColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_PODCAST);
		artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
		albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
	}
	
	@Override
	protected void importItem(Cursor cursor, MediaScanFolders folders, String filePath, String fileKey, long fileSize, boolean matchOnly)
																		throws IOException
	{
		int isMusic = getIntOrDefault(cursor, isMusicColumn, 0);
		int isPodcast = getIntOrDefault(cursor, isPodcastColumn, 0);
		
		// 1 = music, 2 = podcast, 0 = other
		int mediaType = 0;
		
		// When both flags are set, music takes precedence over podcast.
		if (isMusic > 0)
		{
			mediaType = 1;
		}
		else if (isPodcast > 0)
		{
			mediaType = 2;
		}
		
		logInfo("scanMusic(" + fileKey + ")");
		
		URL url = URL.fromFilePath(fileKey);
		
		String fileName = url.getParentPath();
		MediaItem item = new MediaItem();
		
		int year = getIntOrDefault(cursor, yearColumn, -1);
		
		// A YEAR of Y gives Date(Y - 1900, 0, 1), midnight local time on 1 January of Y; with no
		// year, the release date is the same file date used below.
		Date releaseDate = (year == -1) ? parseDate(fileKey) : new Date(year - 1900, 0, 1);
		Date fileDate = parseDate(fileKey);
		
		item.setDeviceID(folders.libraryName);
		// Folder flags must come first, since getFileFlags derives the file's flags from them.
		int deviceFlags = folders.getFolderFlags(fileKey, true);
		item.setLocalFileLocation(deviceFlags);
		int flags = folders.getFileFlags(fileKey, deviceFlags);
		item.setLocalFileOrigin(flags);		
		
		item.setArtist(getStringOrDefault(cursor, artistColumn, null));
		item.setTitle(getStringOrDefault(cursor, titleColumn, null));
		item.setFileName(fileName);
		item.setFileSize(fileSize);
		item.setPersistentID(getPersistentId(fileKey));
		
		String global_pid = GpidHelper.createGpid(fileName, fileSize);
		// A null gpid throws, and scanInternal then logs the row and leaves it uncounted.
		if (global_pid != null)
			item.setGlobalPersistentID(global_pid);
		else
			throw new IOException("Could not generated gpid");
		
		item.setAssetUrl(url);
		
		long albumId = getLongOrDefault(cursor, albumIdColumn, -1);
		// An album id of -1 means no row value, so no artwork URL is set.
		item.setArtworkURL((albumId != -1) ? ImageManager.getInstance().getThumbnailUrl(albumId, 0) : null);
		
		item.setMediaType(mediaType);
		item.setContainerFileType(MediaFormats.getMediaTypeCode(getStringOrDefault(cursor, mimeTypeColumn, "")));
		
		item.setLibraryInsertionDate(fileDate);
		item.setLastModificationDate(fileDate);
		item.setReleaseDate(releaseDate);
		
		MediaItemGroup mg = getOrCreateMusicGroup(folders);

		if (mg != null)
		{
			ArrayList<String> list = new ArrayList<String>(1);
			list.add(mg.getPersistentID());
			item.setGroupPersonIdList(list);
		}
		
		// Storing under the canonical key makes importCurrentRow skip later rows for the same
		// file.
		folders.mediaItemsByPath.put(fileKey, item);
	}

	@Override
	public int getMediaKind()
	{
		return 4;
	}
}
