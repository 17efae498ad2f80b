package com.altarel.IMP.scanner;

import android.util.SparseArray;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.media4.PathUtils;
import app.media4.PreferenceStore;
import app.media4.RtLog2;
import app.media4.StorageLocator;

/**
 * Information on relevant folders for single registration within a media library
 */
public final class MediaScanFolders
{
	/**
	 * The media library subset (device id) associated with this registration
	 */
	public String libraryName;
	
	/**
	 * The root folder within the device's folder hierarchy covered by this registration
	 */
	public File rootFolder;
	
	/**
	 * Canonical path of the root folder
	 */
	public String canonicalRootPath;
	
	/**
	 * List of relevant scan folders, by folder type
	 */
	public SparseArray<ArrayList<File>> scanFoldersByType;
	
	/**
	 * List of relevant scan folders, irrespective of type
	 */
	public ArrayList<File> allScanFolders;
	
	/**
	 * Folders within the scan root whose contents are flagged as excluded
	 */
	public ArrayList<File> excludedFolders;
	
	/**
	 * Folders within the scan root whose contents are flagged as no-media
	 */
	public ArrayList<File> noMediaFolders;
	
	/**
	 * Set when the scan of this registration should stop
	 */
	public boolean cancelled;
	
	/**
	 * Media items found during the scan. These will be matched with
	 * existing assets from the media library
	 */
	public Map<String, MediaItem> mediaItemsByPath;

	/**
	 * Media containers found during the scan. These will be matched with
	 * existing containers from the media library
	 */
	public Map<String, MediaItemGroup> mediaItemGroupsByName;

	/**
	 * Set of properties reconciled with existing assets
	 */
	private HashSet<MediaProperty> propertiesToReconcile;

	/**
	 * The batch of the reconciliation in progress, guarded by this, so that cancel() from another
	 * thread can abort it.
	 */
	private MediaLibrary.NotificationBatch activeReconciliation;

	public MediaScanFolders(String _libraryName, File _rootFolder) throws IOException
	{
		libraryName = _libraryName;
		rootFolder = _rootFolder;
		canonicalRootPath = _rootFolder.getCanonicalPath();
		// loadScanFolders reads rootFolder, so rootFolder must be assigned first.
		loadScanFolders();
		
		propertiesToReconcile = new HashSet<MediaProperty>();
		propertiesToReconcile.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);	
		propertiesToReconcile.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
		propertiesToReconcile.add(MediaItem.playCount);
		propertiesToReconcile.add(MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID);
		propertiesToReconcile.add(MediaEntity.PROPERTY_TITLE);
		propertiesToReconcile.add(MediaEntity.PROPERTY_TITLE_NORMALIZED);
		propertiesToReconcile.add(MediaItem.assetSource);
		propertiesToReconcile.add(MediaItem.localFileOrigin);
		propertiesToReconcile.add(MediaEntity.PROPERTY_LOCATION_NAME);
		propertiesToReconcile.add(MediaEntity.PROPERTY_RELEASE_DATE);
	}

	/**
	 * Converts files to canonical file instances, skipping those that fail to convert.
	 */
	private ArrayList<File> toCanonicalFiles(Collection<File> files)
	{
		ArrayList<File> result = new ArrayList<File>(files.size());
		for (File file : files)
		{
			try
			{
				// Canonical form lets PathUtils.isInDirectory compare these folders against the
				// canonical file keys built during scanning. A folder whose canonical path can't
				// be resolved is dropped without notice.
				result.add(file.getCanonicalFile());
			}
			catch (Exception e)
			{				
			}
		}
		return result;
	}

	/**
	 * Populates internal lists with scan folders according to the current storage info.
	 */
	private void loadScanFolders()
	{	
		StorageLocator storageLocator = StorageLocator.getInstance();	
		scanFoldersByType = new SparseArray<ArrayList<File>>();
		allScanFolders = new ArrayList<File>();
		// The excluded and no-media lists are never null, only possibly empty.
		excludedFolders = toCanonicalFiles(storageLocator.findMediaFolders(rootFolder, 7));
		noMediaFolders = toCanonicalFiles(storageLocator.findMediaFolders(rootFolder, 5));
	
		{
			Collection<File> flashFolders = storageLocator.findMediaFolders(rootFolder, 0);
			
			if (!flashFolders.isEmpty())
			{
				ArrayList<File> list = toCanonicalFiles(flashFolders);
				// Type 0 folders are kept by type only. allScanFolders gets types 2, 1, 4 and 3,
				// in that order.
				scanFoldersByType.put(0, list);
			}
		}
		
		{
			Collection<File> extTuringFolders = storageLocator.findMediaFolders(rootFolder, 2);
			
			if (!extTuringFolders.isEmpty())
			{
				ArrayList<File> list = toCanonicalFiles(extTuringFolders);
				scanFoldersByType.put(2, list);
				allScanFolders.addAll(list);
			}
		}
		
		{
			Collection<File> extUserFolders = storageLocator.findMediaFolders(rootFolder, 1);
			
			if (!extUserFolders.isEmpty())
			{
				ArrayList<File> list = toCanonicalFiles(extUserFolders);
				scanFoldersByType.put(1, list);
				allScanFolders.addAll(list);
			}
		}
		
		{
			Collection<File> stick1Folders = storageLocator.findMediaFolders(rootFolder, 4);
			
			if (!stick1Folders.isEmpty())
			{
				ArrayList<File> list = toCanonicalFiles(stick1Folders);
				scanFoldersByType.put(4, list);
				allScanFolders.addAll(list);
			}
		}
		
		{
			Collection<File> stick2Folders = storageLocator.findMediaFolders(rootFolder, 3);
			
			if (!stick2Folders.isEmpty())
			{
				ArrayList<File> list = toCanonicalFiles(stick2Folders);
				scanFoldersByType.put(3, list);
				allScanFolders.addAll(list);
			}
		}
	}
	
	/**
	 * Returns the flags for a file, given the flags of the folder it lies in
	 */
	public int getFileFlags(String filePath, int deviceFlags)
	{
		// Only the first matching rule applies, in this order: "_camera" name gives 16, realtime
		// name gives 256, inside an excluded folder gives 256, device flag bit 8 gives 16, and
		// anything else gives 1.
		String fileName = PathUtils.getFileName(filePath);
		
		// Don't ever import files with _camera in their name
		if (fileName.contains("_camera"))
		{
			return 16;
		}
		
		if (isRealtimeFolderName(fileName))
		{
			return 256;
		}
		
		// Check if flag is inherited from parent folders
		for (File excludedFolder : excludedFolders)
		{
			if (PathUtils.isInDirectory(filePath, excludedFolder))
			{
				return 256;
			}
		}
		
		// Check if flag is inherited from the folder flags
		if ((deviceFlags & 8) == 8)
		{
			return 16;
		}
		
		return 1;
	}
	
	/**
	 * Returns the flags for a folder, according to the scan folders it lies in
	 */
	public int getFolderFlags(String folderPath, boolean isDefaultInternalMediaGroup)
	{
		int excludeFromMediaGroups = 0;
		
		int flags = 0;
		
		String fileName = PathUtils.getFileName(folderPath);
		
		// Don't ever import files with _camera in their name
		if (fileName.contains("_camera"))
		{
			// Returns 8 alone, without the 1 or 4 bit added below.
			flags |= 8;
			return flags;
		}
		
		// Check if flag is inherited from parent folders
		for (File noMediaFolder : noMediaFolders)
		{
			if (PathUtils.isInDirectory(folderPath, noMediaFolder))
			{
				flags |= 8;
			}
		}
		
		// Each later check runs only while flags is still 0, so the first category that matches
		// wins: no-media 8, type 0 folder 2, type 3 folder 16, excluded 129.
		if (flags == 0)
		{
			ArrayList<File> localScanFolders = scanFoldersByType.get(0);
			
			if (localScanFolders != null)
			{
				for (File localScanFolder : localScanFolders)
				{
					if (PathUtils.isInDirectory(folderPath, localScanFolder))
					{
						flags |= 2;
					}
				}			
			}
		}

		if (flags == 0)
		{
			ArrayList<File> removable2ScanFolders = scanFoldersByType.get(3);
			
			if (removable2ScanFolders != null)
			{
				for (File removable2ScanFolder : removable2ScanFolders)
				{
					if (PathUtils.isInDirectory(folderPath, removable2ScanFolder))
					{
						flags |= 16;
					}
				}			
			}
		}

		if (flags == 0)
		{
			for (File excludedFolder : excludedFolders)
			{
				if (PathUtils.isInDirectory(folderPath, excludedFolder))
				{
					excludeFromMediaGroups = 1;
					flags |= 129;
				}
			}
		}
		
		// Adds 4 for the default internal group unless the folder is excluded, otherwise 1. For
		// example, a type 0 folder with isDefaultInternalMediaGroup set gives 2|4 = 6, and an
		// excluded folder gives 129|1 = 129.
		if (isDefaultInternalMediaGroup && excludeFromMediaGroups == 0)
		{
			flags |= 4;
		}
		else
		{
			flags |= 1;
		}
		
		return flags;
	}

	public void reset() 
    {
	    // The maps must be recreated here before a scan; clearItems() leaves them null, and
	    // importing, hashing and reconciling all dereference them.
	    mediaItemsByPath = new HashMap<String, MediaItem>();
	    mediaItemGroupsByName = new HashMap<String, MediaItemGroup>();
		cancelled = false;
    }

	public void cancel() 
	{
		// Aborts only the batch in flight; this does not set cancelled.
		synchronized (this)
		{
			if (activeReconciliation != null)
			{
				activeReconciliation.abort();
			}
		}
    }

	public void clearItems() 
	{
		mediaItemsByPath = null;
		mediaItemGroupsByName = null;
    }
	
	public File getFirstScanFolder()
	{
		ArrayList<File> folders = scanFoldersByType.get(0);
		// Null when there are no type 0 folders.
		return (folders == null || folders.isEmpty()) ? null : folders.get(0);
	}

	public void reconcileFlash() throws AbortedException 
	{
		if (cancelled)
		{
			return;
		}

		MediaLibrary.NotificationBatch nb;
		MediaLibrary ml = MediaLibrary.getInstance();
		
		nb = ml.createBatch();
		
		// The batch is published before the try block so that cancel() can reach it, and the
		// finally block clears it even when AbortedException propagates.
		synchronized (this)
		{
			activeReconciliation = nb;
		}
		
		int resultFlags;
		
		try
		{
			logProgress("reconciling-flash");
			resultFlags = ml.reconcileChangesForDevice(libraryName, 
			                                         null, 
			                                         new ArrayList<MediaItem>(mediaItemsByPath.values()), 
			                                         null,
			                                         new ArrayList<MediaItemGroup>(mediaItemGroupsByName.values()), 
			                                         propertiesToReconcile, 
	                                                 4,
			                                         nb);
		}
		finally
		{
			synchronized (this)
			{
				activeReconciliation = null;
			}
		}
		
		// The library is marked refreshed only when the result has bit 4 set.
		if ((resultFlags & 4) != 0)
		{
			ml.markRefreshed();
		}
	}

	public void reconcileFull() throws AbortedException 
	{
		if (cancelled)
		{
			return;
		}
		
		MediaLibrary.NotificationBatch nb;

		long genHash = computeGenHash();
		long oldGenHash = loadGenHash();
		
		logProgress("new gen-hash: " + genHash + ", old gen-hash: " + oldGenHash);
		
		// Skips the whole reconciliation when no modification date has changed in total. If
		// nothing was ever stored, loadGenHash gives 0, so empty maps or all-null dates are also
		// skipped.
		if (genHash == oldGenHash)
		{
			return;
		}
		
		MediaLibrary ml = MediaLibrary.getInstance();
		nb = ml.createBatch();

		synchronized (this)
		{
			activeReconciliation = nb;
		}
		
		int resultFlags;
		
		try
		{
			logProgress("reconciling-full");
			resultFlags = ml.reconcileDevice(libraryName, 
			                               mediaItemsByPath.values(), 
			                               mediaItemGroupsByName.values(), 
			                               propertiesToReconcile,
	                                       4,
					                       nb);
		}
		finally
		{
			synchronized (this)
			{
				activeReconciliation = null;
			} 
		}
		
		// The hash is stored only once reconciling has completed, so a full pass over the same
		// items after an abort or failure reconciles them again.
		PreferenceStore.putLong(libraryName + "_gen_hash", genHash);
		
		if ((resultFlags & 4) != 0)
		{
			ml.markRefreshed();
		}
	}


	public void reconcileIncremental() throws AbortedException 
	{
		if (cancelled)
		{
			return;
		}

		MediaLibrary.NotificationBatch nb;
		MediaLibrary ml = MediaLibrary.getInstance();
		
		nb = ml.createBatch();
		
		synchronized (this)
		{
			activeReconciliation = nb;
		}
		
		int resultFlags;
		
		try
		{
			logProgress("reconciling-incremental");
			resultFlags = ml.reconcileChangesForDevice(libraryName, 
			                                         null, 
			                                         new ArrayList<MediaItem>(mediaItemsByPath.values()), 
			                                         null,
			                                         new ArrayList<MediaItemGroup>(mediaItemGroupsByName.values()), 
			                                         propertiesToReconcile, 
	                                                 4,
			                                         nb);
		}
		finally
		{
			synchronized (this)
			{
				activeReconciliation = null;
			} 
		}
		
		if ((resultFlags & 4) != 0)
		{
			ml.markRefreshed();
		}
	}

	private boolean isRealtimeFolderName(String fileName)
	{
		if (fileName.startsWith("realtime_"))
		{
			return true;
		}

		if (fileName.startsWith("realtimes_"))
		{
			return true;
		}
		
		if (fileName.startsWith("rt_")) 
		{
			// "rt_" counts only when followed by four digits at index 3 to 6. For example,
			// "rt_2014x" matches, while "rt_12" (too short) and "rt_12a4" do not. Characters after
			// index 6 are not checked.
			if (fileName.length() >= 7)
			{
				for (int i = 3; i < 7; i++)
				{
					if (!Character.isDigit(fileName.charAt(i)))
					{
						return false;
					}
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	private void logProgress(String message) 
	{
		RtLog2.debug("RP-MediaScanner", message + "    [" + libraryName + "]");
    }


	private long computeGenHash()
	{
		// Sums the modification times in milliseconds, and null dates add 0. The result does not
		// depend on order, so different sets with equal sums collide; for example, 1000 + 2000 and
		// 3000 both give 3000.
		long hash = 0;
		
		for (MediaItem mi : mediaItemsByPath.values())
		{
			Date t = mi.getLastModificationDate();
			
			hash += (t != null) ? t.getTime() : 0;
		}
		
		for (MediaItemGroup mi : mediaItemGroupsByName.values())
		{
			Date t = mi.getLastModificationDate();
			
			hash += (t != null) ? t.getTime() : 0;
		}
		
		return hash;
	}
	
	private long loadGenHash()
	{
		return PreferenceStore.getLong2(libraryName + "_gen_hash", 0);
	}
	
	@Override
	public String toString()
	{
		return canonicalRootPath;
	}
}
