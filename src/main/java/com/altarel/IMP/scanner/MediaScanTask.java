/*
 * Scans one kind of media from the Android MediaStore into per-registration maps of MediaItems.
 * getContentUri picks the table from getMediaKind, and scanInternal walks its rows newest
 * DATE_ADDED first. For each row, importCurrentRow resolves the canonical path and finds the
 * owning MediaScanFolders through the scanner. It drops rows with no owner, a cancelled owner, a
 * missing or empty file, or an already-seen path, and passes the rest to the subclass's
 * importItem. initColumnIndexes must run on a cursor before importCurrentRow reads it.
 */
package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import app.media4.RtLog2;

abstract class MediaScanTask
{	
	public interface ScanListener
	{
		/**
		 * Called after every batchSize rows and once more for a final partial batch; an
		 * AbortedException thrown here ends the scan, and the cursor is still closed.
		 */
		void onBatchScanned(MediaScanTask task, int batchSize) throws AbortedException;
	}
	
	/**
	 * Newest DATE_ADDED among the rows processed without exception in the last scan; it is reset
	 * to 0 only when the query returns at least one row.
	 */
	private long lastScannedDate;
	
	private MediaScanner scanner;
	private int dateAddedColumn;
	private int dataColumn;
	
	public MediaScanTask(MediaScanner scanner)
    {
	    this.scanner = scanner;
    }
	
	/**
	 * Reached only for an existing, non-empty file whose canonical path (fileKey) has an
	 * uncancelled owner and is not yet in mediaItemsByPath; filePath is the raw DATA value.
	 */
	protected abstract void importItem(Cursor cursor, MediaScanFolders folders, String filePath, String fileKey, long fileSize, boolean matchOnly) throws IOException;
	public abstract int getMediaKind();
	
	protected final double getDoubleOrDefault(Cursor cursor, int columnIndex, double defaultValue)
	{
		return !cursor.isNull(columnIndex) ? cursor.getDouble(columnIndex) : defaultValue;
	}
	
	protected final int getItemType(MediaItem item)
	{
		return scanner.getRecordingState(item);
	}	
	
	protected final long getLongOrDefault(Cursor cursor, int columnIndex, long defaultValue)
	{
		return !cursor.isNull(columnIndex) ? cursor.getLong(columnIndex) : defaultValue;
	}

	protected final int getIntOrDefault(Cursor cursor, int columnIndex, int defaultValue)
	{
		return !cursor.isNull(columnIndex) ? cursor.getInt(columnIndex) : defaultValue;
	}

	protected final MediaItemGroup getMediaItemGroup(String name, boolean create, MediaScanFolders folders)
	{
		return scanner.getOrCreateAlbumGroup(name, create, folders);
	}

	protected final String getStringOrDefault(Cursor cursor, int columnIndex, String defaultValue)
	{
		// Null, empty and the literal "<unknown>" all count as missing and yield defaultValue.
		return (!cursor.isNull(columnIndex) && (cursor.getString(columnIndex).length() > 0) && !cursor.getString(columnIndex).equals("<unknown>")) ?
														cursor.getString(columnIndex) :
														defaultValue; 
	}
	
	protected final Date getDateOrDefault(Cursor cursor, int columnIndex, Date defaultValue)
	{
		// The stored number is taken as milliseconds since the epoch.
		return !cursor.isNull(columnIndex) ? new Date(cursor.getLong(columnIndex)) : defaultValue;
	}

	
	protected final Date parseDate(String filePath) 
	{
		return scanner.getFileDate(filePath);
	}	
	
	protected final void checkNotAborted() throws AbortedException
	{
		scanner.checkAborted();
	}

	/**
	 * getColumnIndex gives -1 for an absent column; overrides must call this so the DATE_ADDED and
	 * DATA indexes are set.
	 */
	protected void initColumnIndexes(Cursor cursor)
	{
		dateAddedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
		dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
	}

	protected final void importCurrentRow(Cursor cursor, boolean matchOnly)
														throws IOException
	{
		String filePath = getStringOrDefault(cursor, dataColumn, "");
		
		File file = new File(filePath);
		
		String fileKey = file.getCanonicalPath();
		
		MediaScanFolders folders = findFolderForPath(fileKey);
		
		if (folders == null)
		{
			return;
		}
		
		if (folders.cancelled)
		{
			return;
		}	
		
		// A missing file whose registration root is also gone cancels that registration, so its
		// later rows stop at the check above and its reconcile calls return early.
		if (!file.exists())
		{
			if (!new File(folders.canonicalRootPath).exists())
			{
				folders.cancelled = true;
				return;
			}
			
			return;
		}
		
		long fileSize = file.length();
		
		// don't insert zero-length files
		if (fileSize == 0)
		{
			return;
		}
		
		// file has already been scanned in
		if (folders.mediaItemsByPath.containsKey(fileKey))
		{
			return;
		}

		importItem(cursor, folders, filePath, fileKey, fileSize, matchOnly);
	}

	protected final void logError(String message, Throwable exception)
	{
		RtLog2.errorWithCause("RP-MediaScanner", message, exception);
    }
	
	public long getLastScannedDate()
	{
		return lastScannedDate;
	}
	
	protected final ContentResolver getContentResolver()
	{
		return scanner.getContentResolver();
	}

	protected final String getPersistentId(String filePath)
	{
		return scanner.getSandboxUrl(filePath);
	}

	protected void onCursorClosed(Cursor cursor)
	{
	}

	/**
	 * Returns how many rows went through importCurrentRow without throwing, which includes rows it
	 * filtered out; rows that threw are logged and not counted.
	 */
	private int scanInternal(int batchSize, int maxCount, long stopDate, 
	                         boolean matchOnly, ScanListener listener) throws AbortedException
	{
		Uri uri = getContentUri();
		logInfo("scan(" + uri + ", " + batchSize + ", " + maxCount + ", " + stopDate + ", " + matchOnly + ") [BEGIN]");

		checkNotAborted();

		Cursor cursor = getContentResolver().query(uri, null, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
		int scannedItemCount = 0;
		
		try
		{
			if (cursor.moveToFirst())
			{
				initColumnIndexes(cursor);
				lastScannedDate = 0;
				
				int newItemCount = 0;				
				
				for (;;)
				{
					// The abort check runs whenever the processed count is even, about every
					// second row.
					if (scannedItemCount % 2 == 0)
					{
						checkNotAborted();					
					}
					
					long dateAdded = getLongOrDefault(cursor, dateAddedColumn, 0);
					
					// Rows are sorted newest first, so the first older row ends the scan; with
					// stopDate 1000 and rows 1200, 1100, 900, two rows are processed. A stopDate
					// of 0 means no limit.
					if (stopDate != 0 && dateAdded < stopDate)
					{
						break;
					}
					
					try
					{					
						importCurrentRow(cursor, matchOnly);
						lastScannedDate = Math.max(lastScannedDate, dateAdded);
						scannedItemCount++;
						newItemCount++;
					}
					catch (Exception e)
					{
						logError("scan failed to import, ignoring the item", e);
					}

					// The counter resets only after a listener has been told, so with no listener
					// it just grows.
					if (newItemCount == batchSize)
					{						
						if (listener != null)
						{					
							listener.onBatchScanned(this, newItemCount);
							newItemCount = 0;
						}
					}
					
					// Yield once every 256 items
					if (scannedItemCount % 256 == 0)
					{
						// The count is also 0 while only failing rows have been seen, so the yield
						// runs then too.
						Thread.yield();
					}
					
					// With maxCount 50, the loop stops right after the 50th successfully processed
					// row.
					if (scannedItemCount >= maxCount || !cursor.moveToNext())
					{
						break;
					}				
				}
				
				// With batchSize 20 and 45 rows, the listener sees 20, 20 and then 5.
				if (newItemCount > 0)
				{
					if (listener != null)
					{
						listener.onBatchScanned(this, newItemCount);
					}
				}
			}
		}
		finally
		{
			// The hook runs before close on every exit, including aborts and exceptions.
			onCursorClosed(cursor);		
			cursor.close();
			
			logInfo("scan(" + uri + ") [END]");
		}
		
		return scannedItemCount;
	}

    public int scan2(int batchSize, int maxCount, long stopDate, ScanListener listener) throws AbortedException
	{
		return scanInternal(batchSize, maxCount, stopDate, false, listener);
	}

	public int scanBatch(int batchSize, long stopDate, boolean matchOnly)
																throws AbortedException
	{
		// With maxCount equal to batchSize and no listener, at most one batch of rows is
		// processed.
		return scanInternal(batchSize, batchSize, stopDate, matchOnly, null);
	}

	protected Uri getContentUri()
	{
		// Kinds 1, 2 and 4 are the same bits MediaStoreObserver sets for video, images and audio;
		// any other kind gives null.
		switch (getMediaKind())
		{
			case 1:
				return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			case 2:
				return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				
			case 4:
				return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		
		return null;
	}
	
	protected final MediaScanFolders findFolderForPath(String canonicalFilePath)
	{
		return scanner.findOwnerRegistration(canonicalFilePath);
	}
	
	protected final void logInfo(String message) 
	{
		RtLog2.debug("RP-MediaScanner", message);
    }	
	
	/**
	 * Imports a single file into the media library, looking it up in the media store
	 * by its path and, failing that, by its canonical path
	 */
	public boolean scanSingleFile(String filePath) throws IOException, AbortedException
	{
		Uri uri = getContentUri();
		ContentResolver cr = getContentResolver();

		File file = new File(filePath);
		
		if (!file.exists())
		{
			throw new FileNotFoundException(filePath);
		}
		
		// Existence is tested first, so a relative path to a missing file raises
		// FileNotFoundException.
		if (!file.isAbsolute())
		{
			throw new IllegalArgumentException(filePath);
		}
		
		checkNotAborted();

		Cursor cursor = null;
		
		try
		{
			// The path is matched exactly. If the given path has no row, the
			// canonical path is tried next, which covers rows stored under a symlink-free path.
			cursor = cr.query(uri, null, MediaStore.MediaColumns.DATA + " = ?", new String[] { filePath }, null);
			
			if (!cursor.moveToFirst())
			{
				cursor.close();
				cursor = cr.query(uri, null, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getCanonicalPath() }, null);
				
				if (!cursor.moveToFirst())
				{
					cursor.close();
					// False only when neither path has a row; otherwise true, even if
					// importCurrentRow then skips the file.
					return false;
				}
			}
			
			checkNotAborted();
		
			initColumnIndexes(cursor);
			importCurrentRow(cursor, false);
		}
		finally
		{
			if (cursor != null)
			{
				onCursorClosed(cursor);
				cursor.close();
			}
		}
		
		return true;
	}
}
