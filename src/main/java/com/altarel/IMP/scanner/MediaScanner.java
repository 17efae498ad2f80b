package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.util.URL;

import app.media4.AppConfigHolder;
import app.media4.MediaPropertyPredicate;
import app.media4.NotificationCenter;
import app.media4.PathUtils;
import app.media4.PreferenceStore;
import app.media4.RtLog2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Single background scanner. Every public request is turned into a ScanRequest and put on a
 * priority queue, and the one worker thread runs them one at a time. A newly queued request with a
 * higher type preempts the running one, which is then queued again. Scan results are also written
 * back to the MediaStore through MediaScannerConnection.
 */
public final class MediaScanner implements Runnable, MediaScannerConnection.MediaScannerConnectionClient
{
    private final static String TAG = "RP-MediaScanner";
    
    private static final String PREFKEY_MOST_RECENT_DATE_ADDED_VIDEO = "scanner_most_recent_date_added_video"; //$NON-NLS-1$
    private static final String PREFKEY_MOST_RECENT_DATE_ADDED_PHOTO = "scanner_most_recent_date_added_photo"; //$NON-NLS-1$
    private static final String PREFKEY_MOST_RECENT_DATE_ADDED_MUSIC = "scanner_most_recent_date_added_music"; //$NON-NLS-1$
    private static final String PREFKEY_SCANNED_DOWNLOADS = "didSystemScanDownloadFolder"; //$NON-NLS-1$
    private static final String PREFKEY_FIRST_FULL_SCAN = "first.full.scan"; //$NON-NLS-1$

    private static final String SCAN_TYPE = "scan.type"; //$NON-NLS-1$
    private static final String END_SCAN_VIDEO_COUNT = "end.scan.video.count"; //$NON-NLS-1$
    private static final String END_SCAN_PHOTO_COUNT = "end.scan.photo.count"; //$NON-NLS-1$
    private static final String END_SCAN_MUSIC_COUNT = "end.scan.music.count"; //$NON-NLS-1$
    private static final String SCAN_TAG = "scan.tag"; //$NON-NLS-1$
    
    // request types (higher values are executed first)
    static final int SCAN_TYPE_FULL = 0; // scan everything, always
    static final int SCAN_TYPE_FLASH = 1; // low-res scan: don't do this again if flash-scan already done
    static final int SCAN_TYPE_INCREMENTAL_2 = 2; // fast scan for newly-added photos and videos (and music)
    static final int SCAN_TYPE_FILE = 3; // scan a single file
    static final int SCAN_TYPE_PAUSE = 4;
    static final int SCAN_TYPE_RESUME = 5;
    static final int SCAN_TYPE_PATH_MIR = 6;
    static final int SCAN_TYPE_URI_MIR = 7;
    static final int SCAN_TYPE_SCAN_TYPES_2 = 8;
    static final int SCAN_TYPE_QUIT = 9;
    static final int SCAN_TYPE_INIT = 10;
    
    // scan.type values posted with the scanner notifications
    private static final int NOTIFY_SCAN_INCREMENTAL = 1;
    /**
     * None of the NOTIFY_* values equals SCAN_TYPE_FULL (0), so only full and incremental-full
     * scans set the persisted first-full-scan flag in notifyScanDidFinish.
     */
    private static final int NOTIFY_SCAN_FILE = 2;
    private static final int NOTIFY_SCAN_SCAN_TYPES = 3;
    
    // scan-type bits
    private static final int SCAN_VIDEO = 1;
    private static final int SCAN_PHOTO = 2;
    private static final int SCAN_MUSIC = 4;
    /**
     * SCAN_ALL is 7. These bits select what to scan and key the most-recent-date fields and
     * preferences. They are a different encoding from the MEDIA_TYPE_* flags below and must not be
     * mixed with them.
     */
    private static final int SCAN_ALL = SCAN_VIDEO | SCAN_PHOTO | SCAN_MUSIC;
    
    // media-type flags, as stored in the media library
    private static final int MEDIA_TYPE_VIDEO = 0xff00;
    /**
     * MEDIA_TYPE_* values are used only in library queries and in the result flags given to
     * ScanTypesCallback. For example, photos and music found gives 0x10000 | 0x1 = 0x10001.
     */
    private static final int MEDIA_TYPE_PHOTO = 0x10000;
    private static final int MEDIA_TYPE_MUSIC = 0x1;
    
    // flash-scan item counts
    private static final int FLASH_PHOTO_FIRST_SCAN_COUNT = 200;
    /**
     * Flash-scan quotas apply only while the library holds fewer items than the quota. A type
     * already at or above its quota gets 0.
     */
    private static final int FLASH_VIDEO_FIRST_SCAN_COUNT = 75;
    private static final int FLASH_MUSIC_FIRST_SCAN_COUNT = 25;
    
    /**
     * Tie-breaker for requests of equal type. It is incremented in the ScanRequest constructor,
     * and every shown constructor call runs under an instance lock.
     */
    private static int requestSequence;
    private static int instanceCount;
    private static MediaScanner instance;

    private Context context;                    // the application context (for scan providers)
    private ArrayList<MediaScanFolders> registrations; // the list of registered folders
    private ArrayList<MediaScanFolders> scanSnapshot; // for a given scan, we need to "freeze" the scan folder registrations
    private long recordingStartTime;            // the system time at which the recording started (if any)
    private long recordingStopTime;             // ... ditto for stop time
    private long mostRecentVideoDateAdded;      // the date the most-recent video was added (at media store)
    private long mostRecentPhotoDateAdded;      // the date the most-recent photo was added (at media store)
    private long mostRecentMusicDateAdded;      // the date the most-recent music item was added (at media store)
    private Semaphore scanSemaphore;     // MS connection scan synchronization
    private boolean lastScanSucceeded;          // did the last MS connection scan succeed?
    private final Object lock = new Object();   // synchronize-on object
    private PriorityBlockingQueue<ScanRequest> requestQueue; // queue of incoming scan requests
    private ScanRequest currentRequest;         // the currently-executing scan-request
    private volatile boolean busy;              // set when the current request is asked to abort
    private MediaStoreObserver videoObserver;   // observer for video MediaStore changes
    private MediaStoreObserver photoObserver;   // observer for photo MediaStore changes
    private MediaStoreObserver musicObserver;	// observer for music MediaStore changes
    private boolean observing;                  // are we observing MediaStore changes?
    private Thread scanThread;                  // the scanner's worker thread
    private volatile Object pauseLock;          // used to pause a scan request
    private volatile int suspendCount;          // suspend/resume request count
    private boolean flashScanned;               // did we do a flash-scan already?
    private boolean firstFullScanDone;          // flag to indicate that we've already scanned
   
    // constructor
    public MediaScanner(Context context)
    {
        this.context = context;
        
        // Kept sorted by root-path length, longest first. findRegistrationForPath depends on that
        // order.
        registrations = new ArrayList<MediaScanFolders>(2);
        
        recordingStartTime = -1;
        recordingStopTime = -1;
        
        requestQueue = new PriorityBlockingQueue<ScanRequest>();
        
        // The worker thread starts before INIT is queued. take() simply blocks until the request
        // arrives.
        scanThread = new Thread(this, "scanner"); //$NON-NLS-1$
        scanThread.setPriority(Thread.MIN_PRIORITY);
        scanThread.start();
        
        // INIT has the highest type (10), so it runs before any scan queued afterwards. A later
        // INIT would also preempt a running scan.
        requestInit2();
    }

    /*
     * Accessors
     */
    
    // add folders to the list of known folders
    public void registerPath(String libraryName, File itemPath) throws IOException
    {
        // Library names are unique in registrations. Any existing entry with the same name is
        // replaced, so removing the first match is enough.
        synchronized (lock)
        {
            // first, de-register anyone with the same name (if any)
            for (int i = 0; i < registrations.size(); i++)
            {
                MediaScanFolders folders = registrations.get(i);
                if (folders.libraryName.equals(libraryName))
                {
                    registrations.remove(i);
                    break;
                }
            }
            
            // add the new register-entry
            MediaScanFolders folders = new MediaScanFolders(libraryName, itemPath);
            registrations.add(folders);
            
            // sort the array by length (reversed)
            sortRegistrations();
            
            // done!
            log("registered: " + folders); //$NON-NLS-1$
        }
    }

    public void unregisterPath(String libraryName)
    {
        // Registrations changed here do not affect a scan in progress, which works on the
        // scanSnapshot copied in notifyScanWillStart.
        synchronized (lock)
        {
            // find the one-and-only instance of this folder
            for (int i = 0; i < registrations.size(); i++)
            {
                MediaScanFolders folders = registrations.get(i);
                if (folders.libraryName.equals(libraryName))
                {
                    // remove it from the list
                    registrations.remove(i);
                    
                    // report
                    log("de-registered: " + folders); //$NON-NLS-1$
              
                    // there can be only one
                    break;
                }
            }
            
            // re-sort
            sortRegistrations();
        }
    }
    
    public MediaItemGroup getMediaItemGroup(String folderPath)
    {
        // find the MSF that owns this folder
        MediaScanFolders folders;
        
        // Unowned paths are a caller error here, and IllegalArgumentException is thrown rather
        // than null returned. The group is built fresh on each call and not cached.
        if ((folders = findRegistrationForPath(folderPath)) == null)
        {
            // a bad error
            throw new IllegalArgumentException("MS: path not owned by anyone: " + folderPath); //$NON-NLS-1$
        }
        
        // create the group (uncached)
        return getOrCreateAlbumGroup(folderPath, false, folders);
    }

    // returns the types of items that are available in the indicated path (does NOT do a scan)
    public int countItemsForPath(String folderPath, boolean recursive)
    {
        // find the MSF that owns this folder
        MediaScanFolders folders;
        
        // Same ownership rule as getMediaItemGroup. A path outside every registered root throws
        // IllegalArgumentException.
        if ((folders = findRegistrationForPath(folderPath)) == null)
        {
            // a bad error
            throw new IllegalArgumentException("MS: path not owned by anyone: " + folderPath); //$NON-NLS-1$
        }
        
        // return the folder's flags
        return folders.getFolderFlags(folderPath, recursive);
    }
    
    // called to notify client that the recording (if any) has ended
    public void noteStopRecording()
    {
        synchronized (lock)
        {
            log("noteStopRecording"); //$NON-NLS-1$
         
            // grab a timestamp and save it
            recordingStopTime = System.currentTimeMillis();
        }
    }

    /*
     * Inits & Quits
     */
    
    // acquire the singleton (reference-counted)
    public static synchronized void acquire(Context context)
    {
        // The first acquire creates the instance with the application context, so the activity
        // context passed in is not retained. Later acquires only count.
        if (instanceCount == 0)
            instance = new MediaScanner(context.getApplicationContext());
        
        instanceCount++;
    }
    
    // release the singleton (opposite of acquire)
    public static synchronized void release()
    {
        // if no de-acquirers, then quit
        if ((--instanceCount <= 0))
        {
            if (instance != null)
            {
                try
                {
                    // close only queues a QUIT. The worker thread finishes the current step and
                    // stops asynchronously after release returns.
                    instance.close();
                }
                catch (IOException ex)
                {
                }
            }
            
            // Clamped to 0 so that extra release calls cannot drive the count negative and block
            // the next acquire from creating a new instance.
            instanceCount = 0;
            instance = null;
        }
    }
    
    // singleton accessor
    public static synchronized MediaScanner getInstance()
    {
        return instance;
    }

    // interface MediaScannerConnectionClient
    
    @Override
    public void onMediaScannerConnected() { }
    
    // called by the system media scanner after a file scan
    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        // remember these results
        lastScanSucceeded = uri != null;
        
        // and seal the deal
        scanSemaphore.release();
    }
    
    // the thread-reentry method
    @Override
    public void run()
    {
        // our request Q'er runs forever
        for (boolean quit = false; !quit; )
        {
            // wait for stuff to do
            ScanRequest request;
            
            try
            {
                // Blocks until a request is available, taking the highest type first and the
                // oldest within a type.
                request = requestQueue.take();
            }
            catch (InterruptedException ex)
            {
                // An interrupt while waiting is ignored and the loop waits again. Only a handled
                // QUIT ends the loop.
                continue;
            }
            
            synchronized (lock)
            {
                // mark this as the current request
                // (also init the pause-lock, if needed)
                if (request.type == MediaScanner.SCAN_TYPE_PAUSE)
                {
                    // pauseLock is created under the lock before the PAUSE becomes current.
                    // prepareRequest can then synchronize on it as soon as it sees a PAUSE as the
                    // current request, and never meets a null.
                    pauseLock = new Object();
                }
                
                currentRequest = request;
            }
        
            try
            {
                // execute the request
                handleRequest(request);
            }
            catch (Exception ex)
            {
                // AbortedException is the normal result of preemption through checkAborted and is
                // not logged. Any other exception is logged, and the loop goes on with the next
                // request.
                if (!(ex instanceof AbortedException))
                {
                    logError("run", ex);                    
                }
            }
            
            // dispose of the request, reset our "done"-ness
            synchronized (lock)
            {
                // Clearing busy here ends the abort state, so the re-queued preempted request can
                // run normally when it is taken again.
                currentRequest = null;
                pauseLock = null;
                busy = false;
            }
            
            // handle quitter scenario
            quit = (request.type == SCAN_TYPE_QUIT);
        }
    }
    
    // handle a single scan request
    private void handleRequest(ScanRequest request)
    {
        // Requests are cast to their subclass by type. A request's type must match its class, or
        // the cast throws and the exception is logged in run.
        switch (request.type)
        {
            case SCAN_TYPE_FILE:
            {
                FileScanRequest fileRequest = (FileScanRequest) request;
                
                fileScan2(fileRequest.path, request.payload);
                break;
            }
                
            case SCAN_TYPE_FULL:
            {
                // After a flash scan, a full request becomes a batched incremental-full scan.
                // Otherwise it is a plain full scan.
                if (flashScanned)
                {
                    incrementalFullScan(request.payload);
                }
                else
                {
                    fullScan(request.payload);
                }
                
                break;
            }
                
            case SCAN_TYPE_FLASH:
            {
                // fiddly-bits...
                int videoCount;
                int photoCount;
                int musicCount;
                
                // count the existing items
                videoCount = countMediaItems(MEDIA_TYPE_VIDEO);
                // Counts are summed over all registered libraries. With no registrations all three
                // are 0, so a flash scan is chosen.
                photoCount = countMediaItems(MEDIA_TYPE_PHOTO);
                musicCount = countMediaItems(MEDIA_TYPE_MUSIC);
                
                // only flash-scan if some kind of item is missing
                if ((videoCount == 0) || (photoCount == 0) || (musicCount == 0))
                {
                    flashScan(request.payload, videoCount, photoCount, musicCount);
                }
                else
                {
                    // every kind is present: an incremental scan is enough
                    incrementalScan2(SCAN_ALL, true, request.payload);
                }
                
                break;
            }
            
            case SCAN_TYPE_INCREMENTAL_2:
            {
                IncrementalScanRequest incrRequest = (IncrementalScanRequest) request;
                
                incrementalScan2(incrRequest.scanTypes, true, request.payload);
                break;
            }
            
            case SCAN_TYPE_PAUSE:
            {
                // Blocks the worker thread, so nothing else runs until a higher-type request such
                // as RESUME or QUIT is queued and prepareRequest wakes this wait.
                awaitResume();
                break;
            }
            
            case SCAN_TYPE_RESUME:
            {
                onResume();
                break;
            }
            
            case SCAN_TYPE_QUIT:
            {
                quit();
                break;
            }
                
            case SCAN_TYPE_INIT:
            {
                // take care of things
                init();
                break;
            }
            
            case SCAN_TYPE_PATH_MIR:
            {
                PathMediaItemRequest pathRequest = (PathMediaItemRequest) request;
                
                resolveMediaItemForPath(pathRequest.path, pathRequest.scanIfMissing, null);
                break;
            }
                
            case SCAN_TYPE_URI_MIR:
            {
                UriMediaItemRequest uriRequest = (UriMediaItemRequest) request;

                queryMediaItemForUri(uriRequest.uri, uriRequest.callback);
                break;
            }
                
            case SCAN_TYPE_SCAN_TYPES_2:
            {
            	final ScanTypesRequest typesRequest = (ScanTypesRequest) request;
            	
            	scanMediaItemsByTypes(typesRequest.scanTypes, typesRequest.date, typesRequest.count, typesRequest.callback);
            	break;
            }
            
            default:
            {
                log("?? msg.what == " + request.type); //$NON-NLS-1$
            }
        }
    }
    
    // Initialize ourselves
    private void init()
    {
        // read in these dates
        synchronized (lock)
        {
            // grab the previous scan's most-recent-date-added values ...
            mostRecentVideoDateAdded = PreferenceStore.getLong2(getRecentDateAddedKey(SCAN_VIDEO), 0L);
            // Each date defaults to 0 when nothing was persisted for that type.
            mostRecentPhotoDateAdded = PreferenceStore.getLong2(getRecentDateAddedKey(SCAN_PHOTO), 0L);
            mostRecentMusicDateAdded = PreferenceStore.getLong2(getRecentDateAddedKey(SCAN_MUSIC), 0L);

            log("init: most-recent-date-added-video: " + mostRecentVideoDateAdded); //$NON-NLS-1$
            log("init: most-recent-date-added-photo: " + mostRecentPhotoDateAdded); //$NON-NLS-1$
            log("init: most-recent-date-added-music: " + mostRecentMusicDateAdded); //$NON-NLS-1$
        }
        
        // register changed obs
        registerObservers();
        
        log("inited"); //$NON-NLS-1$
    }
    
    private void quit()
    {
        // Observers and registrations are dropped here. Requests still queued after the QUIT are
        // never taken, because run leaves its loop.
        log("quitting"); //$NON-NLS-1$
        
        // unregister our MediaStore observers
        unregisterObservers();
        
        // remove all registration items
        registrations.clear();
    }
    
    private void onResume() { }
    
    // resolves the Uri to a file path and returns the matching MediaItem (scanning the file if needed)
    private void queryMediaItemForUri(Uri uri, UriMediaItemCallback callback)
    {
        String path;
        
        Cursor cursor = null;
        
        try
        {
            // All columns are requested, and only the MediaStore DATA column is read from the
            // first row.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            
            // get the 1 result (or not)
            if ((cursor == null) || !cursor.moveToFirst())
            {
                path = null;
            }
            else
            {
                // read the file path
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // If DATA is absent, getColumnIndex returns -1, and any exception from reading the
                // row is caught below and treated as no path.
                path = cursor.getString(index);
            }
        }
        catch (Exception ex)
        {
            // A failed query or read falls through to the null-path callback below, so the
            // callback is still invoked exactly once.
            logError("requestMediaItemForUri - error", ex); //$NON-NLS-1$
            path = null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        
        // no path
        if (path == null)
        {
        	// The callback receives null when no path could be resolved, and again at the end when
        	// neither the existing lookup nor a file scan produced an item.
        	callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
            return;
        }
        
        // build a query for this vanilla path
        MediaPropertyQuery query = MediaPropertyQuery.forUrl(URL.fromFilePath(path));
        
        // query for an existing item
        List<?> matches = MediaLibrary.getInstance().queryEntitiesQuietly(query);
        
        // do we have a match
        if (!matches.isEmpty())
        {
        	// back to caller
        	callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, (MediaItem) matches.get(0));
            return;
        }
        
        // otherwise, scan the file and then re-query
        if (fileScan2(path, null))
        {
        	matches = MediaLibrary.getInstance().queryEntitiesQuietly(query);
            
            if (!matches.isEmpty())
            {
            	callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, (MediaItem) matches.get(0));
                return;
            }
        }
        
        // otherwise, signal failure
        callback.mediaScannerDidCompleteMediaItemForUriRequest(this, uri, null);
    }
    
    // convenience that returns the first matching MediaItem (or null), with optional attempt to auto-scan the path
    private void resolveMediaItemForPath(String path, boolean scanIfMissing, PathMediaItemCallback callback)
    {
        // query for an existing ml item
        MediaPropertyQuery query = MediaPropertyQuery.forUrl(URL.fromFilePath(path));
        
        // Distinct query, and only the first match is handed back.
        query.setDistinct(true);
        
        List<?> mlItems = MediaLibrary.getInstance().queryEntitiesQuietly(query);
        
        // duh!
        if (!mlItems.isEmpty())
        {
        	callback.mediaScannerDidCompleteMediaItemForPathRequest(this, path, (MediaItem) mlItems.get(0));
            return;
        }
        
        // otherwise, attempt a scan
        fileScan2(path, null);
        
        // try the expensive path of adding it to the MS
        if (scanFileWithSystem(path))
        {
            // A second library scan runs only after the system scanner has accepted the file, that
            // is, returned a non-null Uri.
            if (fileScan2(path, null))
            {
            	// try yet again
            	mlItems = MediaLibrary.getInstance().queryEntitiesQuietly(query);
                
                if (!mlItems.isEmpty())
                {
                	// got a hit!
                	callback.mediaScannerDidCompleteMediaItemForPathRequest(this, path, (MediaItem) mlItems.get(0));
                	return;
                }
            }
        }
        
        // attempt to create a MI directly
        if (scanIfMissing)
        {
        	// Falls back to building a MediaItem directly from the owning registration, without a
        	// library entry. This happens only when the request asked for it.
        	MediaItem item = resolveMediaItem(path);
            
            if (item != null)
            {
            	callback.mediaScannerDidCompleteMediaItemForPathRequest(this, path, item);
                return;
            }
        }
        
        // if we're here, we've failed
        callback.mediaScannerDidCompleteMediaItemForPathRequest(this, path, null);
    }
    
    /**
     * Returns null when no registered root owns the path. The warning is logged whether or not an
     * item is created.
     */
    private MediaItem resolveMediaItem(String path)
    {
        // attempt to get the folder MSF
        MediaScanFolders folders = findRegistrationForPath(path);
        
        // if we have a folder registry, create this MI
        logWarning("Can't resolve path to MI: " + path + " hasDirectoryOwner: " + (folders != null)); //$NON-NLS-1$ //$NON-NLS-2$
        
        // create a MI for this item
        return (folders != null ? MediaItemFactory.createItem(path, folders) : null);
    }

    /**
     * Runs on the worker thread while a PAUSE is current. Any wake-up of pauseLock, including an
     * interrupt, ends the pause.
     */
    private void awaitResume()
    {
        synchronized (pauseLock)
        {
            // wait for a response
            try
            {
                if (!busy)
                {
                    pauseLock.wait();
                }
            }
            catch (InterruptedException ex)
            {
            }
        }
    }
    
    // finds the registration that owns the path
    private MediaScanFolders findRegistrationForPath(String path)
    {
        // The first prefix match is the most specific owner because registrations is sorted
        // longest-root-first. For example, with roots /s/DCIM/Camera and /s/DCIM, a path under
        // /s/DCIM/Camera belongs to the first.
        synchronized (lock)
        {
            // iterate and find the first match
            for (MediaScanFolders folders : registrations)
            {
                // This is a plain string prefix test, so a root /s/DC also matches /s/DCIM/x.
                if (path.startsWith(folders.canonicalRootPath))
                    return folders;
            }
            
            // the path is not owned
            return null;
        }
    }
    
    // returns the first pending request of the indicated type (if any)
    private ScanRequest findPendingRequest(int type)
    {
        // Scans the queue without removing anything. The iteration order of PriorityBlockingQueue
        // is unspecified, so this returns any matching request, not necessarily the next one to
        // run. Callers hold the lock.
        for (ScanRequest next : requestQueue)
        {
            if (next.type == type)
            {
                return next;
            }
        }
        
        return null;
    }
    
    // returns the number of items in library
    private int countMediaItems(int mediaType)
    {
        // Holding the lock keeps registrations stable while one blocking query runs per registered
        // library.
        MediaLibrary ml = MediaLibrary.getInstance();
        
        synchronized (lock)
        {
            int total = 0;
            
            // count up the total items
            for (MediaScanFolders folders : registrations)
            {
                // Each query counts items whose device ID is the library name and whose media type
                // matches the MEDIA_TYPE_* flag.
                MediaPropertyQuery query = new MediaPropertyQuery(0);
                // restrict to this library's device and the requested media type
                query.addPredicate(new MediaPropertyPredicate(folders.libraryName, MediaEntity.PROPERTY_DEVICE_ID, 0));
                query.addPredicate(new MediaPropertyPredicate(mediaType, MediaItem.mediaType, 8));
                query.setDistinct(false);
                
                total += ml.executeBlockingQueryQuietly(query);
            }
            
            return total;
        }
    }
    
    /**
     * Queued under the lock like every other enqueue, so currentRequest is read consistently in
     * enqueue.
     */
    private void requestInit2()
    {
        synchronized (lock)
        {
            log("requestInit()"); //$NON-NLS-1$
            
            // INIT also registers the MediaStore observers, so observing only starts once the
            // worker runs this request.
            enqueue(new ScanRequest(SCAN_TYPE_INIT, null));
        }
    }
    
    /*
     * High-level impl
     */
    
    // resumes the MediaStore observers
    private void cancelObserverTasks()
    {
        if (musicObserver != null) musicObserver.resume();
        if (photoObserver != null) photoObserver.resume();
        if (videoObserver != null) videoObserver.resume();
    }
    
    // pauses the MediaStore observers
    private void flushObservers()
    {
        if (musicObserver != null) musicObserver.pause();
        if (photoObserver != null) photoObserver.pause();
        if (videoObserver != null) videoObserver.pause();
    }
    
    // starts observing MediaStore changes
    private void registerObservers()
    {
        if (!observing)
        {
            // Each observer is registered on its own. A failure leaves only that observer null,
            // and observing is still set to true.
            try
            {
                videoObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoObserver);
                log("start observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI); //$NON-NLS-1$
            }
            catch (Exception ex)
            {
                videoObserver = null;
            }
            
            try
            {
                photoObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, photoObserver);
                log("start observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI); //$NON-NLS-1$
            }
            catch (Exception ex)
            {
                photoObserver = null;
            }
            
            try
            {
                musicObserver = new MediaStoreObserver(this);
                context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, musicObserver);
                log("start observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI); //$NON-NLS-1$
            }
            catch (Exception ex)
            {
                musicObserver = null;
            }
            
            // Set even if all three registrations failed. unregisterObservers then skips the null
            // observers.
            observing = true;
        }
    }
    
    // stops observing MediaStore changes
    private void unregisterObservers()
    {
        if (observing)
        {
            // Cleared first so that a second call does nothing, even if an unregister below
            // throws.
            observing = false;
            
            // Each observer is unregistered in its own try, so one failure cannot leave the others
            // registered. The finally blocks always null the fields.
            try
            {
                if (musicObserver != null)
                {
                    context.getContentResolver().unregisterContentObserver(musicObserver);
                    log("stopped observing: " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI); //$NON-NLS-1$
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                musicObserver = null;
            }
            
            try
            {
                if (photoObserver != null)
                {
                    context.getContentResolver().unregisterContentObserver(photoObserver);
                    log("stopped observing: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI); //$NON-NLS-1$
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                photoObserver = null;
            }
            
            try
            {
                if (videoObserver != null)
                {
                    context.getContentResolver().unregisterContentObserver(videoObserver);
                    log("stopped observing: " + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI); //$NON-NLS-1$
                }
            }
            catch (Exception ex)
            {
            }
            finally
            {
                videoObserver = null;
            }
        }
    }
    
    // sorts the registrations by root-path length, longest first
    private void sortRegistrations()
    {
        Collections.sort(registrations, new Comparator<MediaScanFolders>()
        {
            @Override
            public int compare(MediaScanFolders lhs, MediaScanFolders rhs)
            {
                // Ordering is by descending length only. Equal-length roots keep an arbitrary
                // relative order, which is harmless because two different roots of equal length
                // cannot both be prefixes of one path.
                return rhs.canonicalRootPath.length() - lhs.canonicalRootPath.length();
            }
        });
    }
    
    // quits the worker thread
    public void close() throws IOException
    {
        // quit "politely"
        requestQuit2();
    }

    // asks the system media scanner to scan a single file (blocking)
    boolean scanFileWithSystem(String path)
    {
        // turn off observations
        flushObservers();
        
        // Observers are paused for the system scan and resumed in the finally block even if
        // scanFile throws. scanFile reports back through onScanCompleted on another thread.
        try
        {
            // create the sem
            scanSemaphore = new Semaphore(0);
            
            // let it rip
            MediaScannerConnection.scanFile(context, new String[] { path }, null, this);
        
            // and sleep it off
            try
            {
                // Blocks the worker until onScanCompleted releases the semaphore. Its write of
                // lastScanSucceeded happens before that release, so the result read after acquire
                // is current. An interrupt here returns the last stored result.
                scanSemaphore.acquire();
            }
            catch (InterruptedException ex)
            {
            }
            
            // clear the sem
            scanSemaphore = null;
        }
        finally
        {
            // re-enable the observers
            cancelObserverTasks();
        }
        
        // simple this-guy-succeeded
        return lastScanSucceeded;
    }

	public void suspend()
    {
        // Suspends are counted. Only the 0→1 step queues a PAUSE. For example, suspend, suspend,
        // resume leaves the count at 1 and the scanner still paused.
        synchronized (lock)
        {
            // this is a counted suspend-request
            suspendCount++;
            
            // if we're now 1, then suspend
            if (suspendCount == 1)
            {
                log("suspending");
                
                // enqueue a PAUSE request
                enqueue(new ScanRequest(SCAN_TYPE_PAUSE, null));

                // try, if ya can
                Thread.yield();
            }
        }
    }
    
    /*
     * Utilities
     */

	// resume from a suspend condition
    public void resume()
    {
        synchronized (lock)
        {
            // if we've already gotta zero suspend-lock, then we can't
            // be resumed
            if (suspendCount == 0)
            {
                // Each resume must match an earlier suspend. An unmatched resume throws
                // IllegalStateException instead of going negative.
                throw new IllegalStateException();
            }
            
            // we're officially un-suspended
            suspendCount--;
            
            // if we descended to 0, then resume
            if (suspendCount == 0)
            {
                log("resuming");
                
                // enqueue a fresh RESUME request
                enqueue(new ScanRequest(SCAN_TYPE_RESUME, null));
                
                // drop any pending suspend request
                for (Iterator<ScanRequest> iter = requestQueue.iterator(); iter.hasNext(); )
                {
                    ScanRequest next = iter.next();
                    
                    // Once the count reaches 0, any PAUSE still waiting in the queue is removed so
                    // it cannot block the worker later. A running PAUSE has already been woken by
                    // the RESUME just enqueued.
                    if (next.type == SCAN_TYPE_PAUSE)
                    {
                        iter.remove();
                    }
                }
            }
        }
    }
    
    /**
     * Reads scanSnapshot, not registrations, so it is only valid between notifyScanWillStart and
     * notifyScanDidFinish, which sets the snapshot to null. Paths under the app's own
     * downloaded-image and voice-narration directories are never owned.
     */
    MediaScanFolders findOwnerRegistration(String path)
    {
    	AppConfig appConfig = AppConfigHolder.getAppConfig();
        
    	// skip the app's own directories
        if (path.contains(appConfig.getDownloadedImageDirectoryName()))
        {
            return null;
        }

        if (path.contains(appConfig.getVoiceNarrationsDirectoryName()))
        {
            return null;
        }
        
        MediaScanFolders folders = null;
        
        // find the first prefix match from the folders list
        for (MediaScanFolders next : scanSnapshot)
        {
            // The snapshot is a copy of the sorted registrations, so the first prefix match is
            // again the longest root.
            if (path.startsWith(next.canonicalRootPath))
            {
                folders = next;
                break;
            }
        }
        
        // null if the path is not owned
        return folders;
    }
    
    ContentResolver getContentResolver()
    {
        return context.getContentResolver();
    }
    
    // when the file was most-recently modified
    Date getFileDate(String path)
    {
        // get the file modified time
        long lastMod = new File(path).lastModified();
        
        // using it, if possible
        if (lastMod > 0)
        {
            // File.lastModified returns 0 for a missing file. The fallback a week back is
            // 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int before being widened.
            return new Date(lastMod);
        }
        else
        {
            // this needs to have a valid date, so return something legit (a week ago)
            return new Date(System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000));
        }
    }
    
    public String getSandboxUrl(String path)
    {
        return "sbx:/" + path; //$NON-NLS-1$
    }
    
    // returns 1 while a recording is in progress (or ended less than 6 seconds ago), else 0
    int getRecordingState(MediaItem item)
    {
        // Returns 1 from the start time until 6000 ms after the stop time, or without end if no
        // stop was noted. For example, stopped at 10,000, now 15,999 gives 1 and now 16,000 gives
        // 0. It stays 0 while recordingStartTime is -1.
        synchronized (lock)
        {
            long now = System.currentTimeMillis();
            
            if ((recordingStartTime != -1) && (now >= recordingStartTime))
            {
                if ((recordingStopTime == -1) || (now < recordingStopTime + 6000))
                {
                    return 1;
                }
            }
            
            return 0;
        }
    }

    /**
     * The group is keyed by the parent of folderPath. With allowCache, one group per parent is
     * shared through folders.mediaItemGroupsByName. Without it, a new group is returned each time
     * and never stored.
     */
    MediaItemGroup getOrCreateAlbumGroup(String folderPath, boolean allowCache, MediaScanFolders folders)
    {
        // convenience
        String prefix = "local://"; //$NON-NLS-1$
        
        String parent = PathUtils.getParentPath(folderPath);
        MediaItemGroup mig;
        
        // try to get an existing one
        mig = (allowCache ? folders.mediaItemGroupsByName.get(parent) : null);

        if (mig == null)
        {
            // create a new group here
            mig = new AlbumGroup();
            
            // get the persistent ID
            String persistentId = prefix + folders.libraryName + "/" + parent; //$NON-NLS-1$
            
            // the human-readable album title
            String title = PathUtils.getFileName(parent);
            
            // get the default date (the folder's modification date)
            Date date = getFileDate(parent);
            
            mig.setPersistentID(persistentId);
            mig.setTitle(title);
            mig.setDeviceID(folders.libraryName);
            mig.setLibraryInsertionDate(date);
            mig.setLastModificationDate(date);
            
            // and cache (if the caller asked for it)
            if (allowCache)
            {
                folders.mediaItemGroupsByName.put(parent, mig);
            }
        }
        
        // return it
        return mig;
    }
    
    /**
     * Deduplicates only against requests still queued. A full scan already running does not stop a
     * new one being queued.
     */
    public void requestFullScan2(Object tag)
    {
        synchronized (lock)
        {
            // if we have a pending request, don't do another one
            if (findPendingRequest(SCAN_TYPE_FULL) != null)
                return;
          
            // sure
            log("requestFullScan()");
            
            // to it
            enqueue(new ScanRequest(SCAN_TYPE_FULL, tag));
        }
    }
    
    /**
     * Same queued-only deduplication as requestFullScan2.
     */
    public void requestFlashScan2(Object tag)
    {
        synchronized (lock)
        {
            // if we have a pending request, don't do another one
            if (findPendingRequest(SCAN_TYPE_FLASH) != null)
                return;
          
            // sure
            log("requestFlashScan()");
            
            // go
            enqueue(new ScanRequest(SCAN_TYPE_FLASH, tag));
        }
    }
    
    /**
     * An incremental request may be merged into a queued one instead of adding another.
     */
    public void requestIncrementalScan2(int scanTypes, Object tag)
    {
        synchronized (lock)
        {
            // if we have a pending request, don't do another one
            ScanRequest pending = findPendingRequest(SCAN_TYPE_INCREMENTAL_2);
            
            // Merged when both tags are the same object, or when the new tag is non-null and the
            // queued one is untagged. For example, queued types 1 with tag null plus new types 2
            // with tag T becomes one request with types 3 and tag T. Two different non-null tags
            // stay separate.
            if ((pending != null) && ((pending.payload == tag) || ((tag != null) && (pending.payload == null))))
            {
                // add the new scan-types to the incoming
                log("requestIncrementalScan(" + scanTypes + ") [UPGRADE]"); //$NON-NLS-1$ //$NON-NLS-2$
                
                // get the old request
                IncrementalScanRequest oldRequest = (IncrementalScanRequest) pending;
                
                // Changing scanTypes and payload of a queued request is allowed because compareTo
                // uses only type and order.
                oldRequest.scanTypes |= scanTypes;
                
                // replace the tag
                ((IncrementalScanRequest) pending).payload = tag;
                
                // enjoy
                return;
            }
            
            // initiate an incremental scan
            log("requestIncrementalScan(" + scanTypes + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // scan, and pass the attached tag
            enqueue(new IncrementalScanRequest(scanTypes, tag));
        }
    }

    public void requestMediaItemsForScanTypes2(int scanTypes, long date, int count, ScanTypesCallback callback)
    {
        // A null callback means the request is dropped silently, because the result is only
        // delivered through it.
        if (callback == null)
        {
        	return;
        }
        
        synchronized (lock)
        {
            // init the scan
            log("requestMediaItemsForScanTypes(" + date + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // enq & enjoy
            enqueue(new ScanTypesRequest(scanTypes, date, count, callback));
        }
    }
    
    public void requestMediaItemForUri2(Uri uri, UriMediaItemCallback callback)
    {
        // As above: without a callback nothing is queued.
        if (callback == null)
        	return;

        synchronized (lock)
        {
            // init the scan
            log("requestMediaItemForUri(" + uri + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            
            // enq & enjoy
            enqueue(new UriMediaItemRequest(uri, callback));
        }
    }
    
    // throws if the current request was asked to abort
    void checkAborted() throws AbortedException
    {
        // Throws AbortedException from the moment prepareRequest marks the current request busy
        // until run clears the flag after that request ends.
        synchronized (lock)
        {
            if (busy)
            {
                throw new AbortedException();
            }
        }
    }
    
    private void requestQuit2()
    {
        synchronized (lock)
        {
            // Pending requests are discarded before QUIT is queued. QUIT (9) outranks every
            // request type except INIT, so enqueue preempts the current request and does not
            // re-queue it.
            log("requestQuit()"); //$NON-NLS-1$
            
            // clear the rest of the queue
            requestQueue.clear();
            
            // enqueue a QUIT request
            enqueue(new ScanRequest(SCAN_TYPE_QUIT, null));
        }
    }

    /**
     * Takes a SCAN_* bit. Any other value, including a MEDIA_TYPE_* flag or a combination such as
     * SCAN_ALL, logs and returns 0.
     */
    long getMostRecentDateAdded(int mediaType)
    {
        synchronized (lock)
        {
            switch (mediaType)
            {
                case SCAN_VIDEO:
                {
                    return mostRecentVideoDateAdded;
                }
                
                case SCAN_PHOTO:
                {
                    return mostRecentPhotoDateAdded;
                }
                
                case SCAN_MUSIC:
                {
                    return mostRecentMusicDateAdded;
                }
                
                default:
                {
                    log("??: " + mediaType); //$NON-NLS-1$
                    return 0;
                }
            }
        }
    }
    
    /**
     * Updates the in-memory value and persists it under the same lock, so the two stay consistent
     * for readers using getMostRecentDateAdded.
     */
    void setMostRecentDateAdded(int mediaType, long date)
    {
        synchronized (lock)
        {
            switch (mediaType)
            {
                case SCAN_VIDEO:
                {
                    mostRecentVideoDateAdded = date;
                    log("set most-recent-date-added-video: " + date); //$NON-NLS-1$
                    break;
                }
                
                case SCAN_PHOTO:
                {
                    mostRecentPhotoDateAdded = date;
                    log("set most-recent-date-added-photo: " + date); //$NON-NLS-1$
                    break;
                }
                
                case SCAN_MUSIC:
                {
                    mostRecentMusicDateAdded = date;
                    log("set most-recent-date-added-music: " + date); //$NON-NLS-1$
                    break;
                }
                
                default:
                {
                    log("??: " + mediaType); //$NON-NLS-1$
                    break;
                }
            }

            // Persisted so that incremental scans resume from this date after a restart. init
            // reads it back.
            PreferenceStore.putLong(getRecentDateAddedKey(mediaType), date);
        }
    }
    
    private String getRecentDateAddedKey(int mediaType)
    {
        switch (mediaType)
        {
            case SCAN_VIDEO:
            {
                return PREFKEY_MOST_RECENT_DATE_ADDED_VIDEO;
            }
            
            case SCAN_PHOTO:
            {
                return PREFKEY_MOST_RECENT_DATE_ADDED_PHOTO;
            }
            
            case SCAN_MUSIC:
            {
                return PREFKEY_MOST_RECENT_DATE_ADDED_MUSIC;
            }
            
            default:
            {
                log("??: " + mediaType); //$NON-NLS-1$
                return null;
            }
        }
    }
    
    /**
     * Blocks until the system scanner has reported every file in the folder. An empty folder
     * returns at once without scanning.
     */
    void scanFolder(String path)
    {    
        // list all of the files
        // NOTE: each entry is assumed to be a file, not a folder
        File[] files = new File(path).listFiles();
        
        // allocate a local array
        final String[] paths = new String[files.length];
        
        // allocate a complete list
        final HashSet<String> scannedPaths = new HashSet<String>();
        
        // and do stuff
        if (files.length > 0)
        {
            // fill the paths-array
            int i = 0;
            
            // Only the direct entries of the folder are listed. Subfolders are passed to the
            // system scanner as entries too, not walked.
            for (File next : files)
            {
                paths[i++] = next.getAbsolutePath();
            }
            
            // create the result sem
            final Semaphore done = new Semaphore(0);
            
            // have the system scanner scan all of them
            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener()
            {
                // Completion is counted by distinct path, so a path reported twice counts once.
                // The semaphore is released once the set holds as many paths as were submitted.
                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    // remember that we're done
                    scannedPaths.add(path);
                    
                    // and signal when we're finished
                    if (scannedPaths.size() >= paths.length)
                    {
                        // signal everyone
                        done.release();
                    }
                }
            });
            
            // now wait
            try
            {
                // An interrupt stops the wait early, and scanning continues in the background.
                done.acquire();
            }
            catch (InterruptedException ex)
            {
            }
        }
    }
    
    // does the flash scan thing (scans photos, videos and music, each only if there are less than X items)
    private void flashScan(Object tag, int currentVideoCount, int currentPhotoCount, int currentMusicCount)
    {
    	// check for photo items being less than this count
        int currentFlashPhotoCount = (currentPhotoCount < FLASH_PHOTO_FIRST_SCAN_COUNT ? FLASH_PHOTO_FIRST_SCAN_COUNT : 0);
        
        // check for REALLY this many total videos to be considered for the "videos under X thing"
        int currentFlashVideoCount = (currentVideoCount < FLASH_VIDEO_FIRST_SCAN_COUNT ? FLASH_VIDEO_FIRST_SCAN_COUNT : 0);
        
        // check for REALLY this many total items to be considered for the "audio under X thing"
        int currentFlashAudioCount = (currentMusicCount < FLASH_MUSIC_FIRST_SCAN_COUNT ? FLASH_MUSIC_FIRST_SCAN_COUNT : 0);
        
        // legit?
        int addPhotoCount = currentFlashPhotoCount;
        // Unused photo quota goes to videos. For example, photo quota 200 with 120 found gives
        // videos 75 + 80 = 155. With photos already at 200 or more, videos get only their own
        // quota.
        int addVideoCount = currentFlashVideoCount;
        int addAudioCount = currentFlashAudioCount;
        
        // high-level log
        log("flashScan [BEGIN]"); //$NON-NLS-1$
        
        // pre-scan setup
        notifyScanWillStart(SCAN_TYPE_FLASH);
        
        // video scanner
        MediaScanTask videoScanner = new VideoScanner(this);
        
        // photo scanner
        MediaScanTask photoScanner = new PhotoScanner(this);
        
        // music scanner
        MediaScanTask musicScanner = new MusicScanTask(this);
        
        // zee goes
        int photoCount;
        int videoCount;
        int musicCount;
        
        // scan, scan, scan
        try
        {
            // photos go first -- any slack left over is given to the videos
            photoCount = photoScanner.scanBatch(addPhotoCount, 0, true);
            
            // give any-trailing slack to the videos
            addVideoCount += (addPhotoCount - photoCount);
            
            // scan goes
            videoCount = videoScanner.scanBatch(addVideoCount, 0, true);
            
            // and the music now
            musicCount = musicScanner.scanBatch(addAudioCount, 0, false);
            
            // report
            log("flashScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")"); //$NON-NLS-1$
            
            // clear the items
            for (MediaScanFolders folders : scanSnapshot)
            {
                // blow away the previously scanned items
                folders.reconcileFlash();
            }
            
            // signal that we have flash-scanned until a full-scan happens
            flashScanned = true;
        }
        catch (Exception ex)
        {
            // On failure all counts are reset to 0, so no most-recent date advances and
            // flashScanned stays false. The next flash request scans again.
            photoCount = videoCount = musicCount = 0;
        }
        
        // Dates advance only for types that actually produced items, so an empty batch cannot
        // reset a type's date.
        if (videoCount > 0)
        {
            setMostRecentDateAdded(SCAN_VIDEO, videoScanner.getLastScannedDate());
        }
        
        if (photoCount > 0)
        {
            setMostRecentDateAdded(SCAN_PHOTO, photoScanner.getLastScannedDate());
        }
        
        if (musicCount > 0)
        {
            setMostRecentDateAdded(SCAN_MUSIC, musicScanner.getLastScannedDate());
        }
        
        // post-scan cleanup and tracking
        notifyScanDidFinish(SCAN_TYPE_FLASH, photoCount, videoCount, musicCount, false, tag);
        
        // success
        log("flashScan [END]"); //$NON-NLS-1$
    }
    
    // returns whether or not the indicated file was scanned
    private boolean fileScan2(String path, Object tag)
    {
        // HIGH-level tracking
        log("fileScan(" + path + ") [BEGIN]"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // pre-scan setup
        notifyScanWillStart(NOTIFY_SCAN_FILE);
        
        // try to scan the file, photos then videos then music
        int photoCount = 0;
        int videoCount = 0;
        int musicCount = 0;
        
        // Any exception is swallowed. The counts reached so far decide the result and are still
        // reported in the finish notification.
        try
        {
            // do photo+video counts
            boolean scanned = false;
            
            // scan goes
            photoCount = (new PhotoScanner(this).scanSingleFile(path) ? 1 : 0);
            
            // if not, then do a video file
            if (photoCount == 0)
            {
                // Tried as a video only when the photo scanner did not accept the file. A file is
                // counted for at most one type.
                videoCount = (new VideoScanner(this).scanSingleFile(path) ? 1 : 0);
                scanned = (videoCount != 0);
            }
            else
            {
                scanned = (photoCount != 0);
            }
            
            // finally, scan music
            if (!scanned)
            {
                // Music is the last attempt. When a type accepts the file, the remaining scanners
                // are not asked.
                musicCount = (new MusicScanTask(this).scanSingleFile(path) ? 1 : 0);
                scanned = (musicCount != 0);
            }
            
            // blow away folder totals
            if (scanned)
            {
                // report
                log("fileScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")"); //$NON-NLS-1$
                
                // clear the items
                for (MediaScanFolders folders : scanSnapshot)
                {
                    // remove all MIs that we created (incrementally)
                    folders.reconcileIncremental();
                }
            }
        }
        catch (Exception ex)
        {
        }
        
        // post-scan cleanup and tracking
        notifyScanDidFinish(NOTIFY_SCAN_FILE, photoCount, videoCount, musicCount, false, tag);
        
        // success
        log("fileScan [END]"); //$NON-NLS-1$
        
        // good? bad?
        return ((photoCount + videoCount + musicCount) > 0);
    }
    
    private void scanMediaItemsByTypes(int scanTypes, long date, int count, final ScanTypesCallback callback)
    {
    	final ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    	
    	// date is in milliseconds, and the stored most-recent dates are compared in seconds. For
    	// example, 1,500,999 ms becomes 1,500.
    	long seconds = date / 1000;
    	
    	// A type is scanned only if its stored most-recent date is not past the requested time.
    	// With 1,500, a stored 1,500 scans and a stored 1,501 skips.
    	boolean scanVideos = getMostRecentDateAdded(SCAN_VIDEO) <= seconds;
    	boolean scanPhotos = getMostRecentDateAdded(SCAN_PHOTO) <= seconds;
    	boolean scanMusic = getMostRecentDateAdded(SCAN_MUSIC) <= seconds;
        
    	log("handleMediaItemsForScanTypesScan(" + date + ") [BEGIN]");

        // pre-scan setup
        notifyScanWillStart(NOTIFY_SCAN_SCAN_TYPES);    	

        // video scanner
    	MediaScanTask videoScanner = new VideoScanner(this);
        
        // photo scanner
        MediaScanTask photoScanner = new PhotoScanner(this);
        
        // music scanner
        MediaScanTask musicScanner = new MusicScanTask(this);

        // zee goes
        int photoCount = 0;
        int videoCount = 0;
        int musicCount = 0;

        try
        {
            // scan goes
        	if ((scanTypes & SCAN_VIDEO) != 0 && scanVideos)
        	{
        		// Scans from the requested time rather than the stored date. This path never
        		// advances the stored most-recent dates.
        		videoCount = videoScanner.scanBatch(Integer.MAX_VALUE, seconds, false);
        	}
         
            if ((scanTypes & SCAN_PHOTO) != 0 && scanPhotos)
            {
            	photoCount = photoScanner.scanBatch(Integer.MAX_VALUE, seconds, false);
            }
        	
            if ((scanTypes & SCAN_MUSIC) != 0 && scanMusic)
            {
            	musicCount = musicScanner.scanBatch(Integer.MAX_VALUE, seconds, false);
            }
            
            // report
            log("handleMediaItemsForScanTypes [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")"); //$NON-NLS-1$
            
            // clear the items
            for (MediaScanFolders folders : scanSnapshot)
            {
                // reconcile the entire set of events
                folders.reconcileIncremental();
            }
        }
        catch (Exception ex)
        {
            logError("handleMediaItemsForScanTypes - error", ex); //$NON-NLS-1$
            
            // A failure reports no types found, and the callback still runs with flags 0.
            photoCount = videoCount = musicCount = 0;
        }
        
        // prep up the result flags
        int resultFlags = 0;
        
        // Result flags use the library MEDIA_TYPE_* encoding, not the SCAN_* bits the request came
        // in with.
        if (photoCount > 0)
        {
        	resultFlags |= MEDIA_TYPE_PHOTO;
        }
 
        if (videoCount > 0)
        {
        	resultFlags |= MEDIA_TYPE_VIDEO;
        }

        if (musicCount > 0)
        {
        	resultFlags |= MEDIA_TYPE_MUSIC;
        }
        
        // post-scan cleanup and tracking
        notifyScanDidFinish(NOTIFY_SCAN_SCAN_TYPES, photoCount, videoCount, musicCount, false, null);
        
        // done
        log("handleMediaItemsForScanTypesScan(" + date + ") [END]");

    	// call back
    	callback.mediaScannerDidCompleteMediaItemsForScanTypesRequest(scanTypes, date, count, resultFlags);
    }
    
    // scans the indicated scan-types 
    private void incrementalScan2(int scanTypes, boolean allowCancel, Object tag)
    {
        // zee goes
        int photoCount = 0;
        int videoCount = 0;
        int musicCount = 0;
        
        // HIGH-level tracking
        log("incrementalScan(" + scanTypes + ", " + allowCancel + ") [BEGIN]"); //$NON-NLS-1$
        
        // pre-scan setup
        notifyScanWillStart(NOTIFY_SCAN_INCREMENTAL);
        
        // video scanner
        MediaScanTask videoScanner = new VideoScanner(this);
        
        // photo scanner
        MediaScanTask photoScanner = new PhotoScanner(this);
        
        // music scanner
        MediaScanTask musicScanner = new MusicScanTask(this);

        // scan each requested type -- ONLY incrementally!!!
        try
        {
            // scan goes
            if ((scanTypes & SCAN_VIDEO) != 0)
            {
                // Each type starts from its own stored most-recent date, so it only picks up items
                // added after the previous successful scan of that type.
                videoCount = videoScanner.scanBatch(Integer.MAX_VALUE, getMostRecentDateAdded(SCAN_VIDEO), false);
            }
            
            if ((scanTypes & SCAN_PHOTO) != 0)
            {
                photoCount = photoScanner.scanBatch(Integer.MAX_VALUE, getMostRecentDateAdded(SCAN_PHOTO), false);
            }
            
            if ((scanTypes & SCAN_MUSIC) != 0)
            {
                musicCount = musicScanner.scanBatch(Integer.MAX_VALUE, getMostRecentDateAdded(SCAN_MUSIC), false);
            }
            
            // report
            log("incrementalScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")"); //$NON-NLS-1$
            
            // clear the items
            for (MediaScanFolders folders : scanSnapshot)
            {
                // reconcile the entire set of events
                folders.reconcileIncremental();
            }
        }
        catch (Exception ex)
        {
            // Any failure, including an abort, zeroes all counts so no date moves forward. Items
            // already reconciled before the failure stay in the library.
            photoCount = videoCount = musicCount = 0;
        }
        
        // Dates advance only after the whole scan succeeded and only for types that found items.
        if (videoCount > 0)
        {
            setMostRecentDateAdded(SCAN_VIDEO, videoScanner.getLastScannedDate());
        }
        
        if (photoCount > 0)
        {
            setMostRecentDateAdded(SCAN_PHOTO, photoScanner.getLastScannedDate());
        }
        
        if (musicCount > 0)
        {
            setMostRecentDateAdded(SCAN_MUSIC, musicScanner.getLastScannedDate());
        }
        
        // success
        notifyScanDidFinish(NOTIFY_SCAN_INCREMENTAL, photoCount, videoCount, musicCount, allowCancel, tag);
        
        // success
        log("incrementalScan [END]"); //$NON-NLS-1$
    }
    
    private void incrementalFullScan(Object tag)
    {
        // zee goes
        int photoCount = 0;
        int videoCount = 0;
        int musicCount = 0;
        
    	// tracking
        log("incrementalFullScan [BEGIN]");
        
        // pre-scan setup
        notifyScanWillStart(SCAN_TYPE_FULL);

        // if required
        fixDownloadFolder();
        
        // prelim videos
        boolean cancelOccurred = false;
        // Types run in order video, photo, music. An exception in one skips the rest, and earlier
        // counts keep their values.
        final VideoScanner videoScanner = new VideoScanner(this);
        MediaScanTask photoScanner = new PhotoScanner(this);
        MediaScanTask musicScanner = new MusicScanTask(this);
        // Called after each batch. It reconciles and releases that batch's items right away, and
        // saves the date, so progress survives a later abort.
        MediaScanTask.ScanListener scanListener = new MediaScanTask.ScanListener()
	    {
	    	@Override
	       	public void onBatchScanned(MediaScanTask task, int total) throws AbortedException
	    	{
	        	// The task's kind is compared with the SCAN_* bits, so only one of the three
	        	// counts is non-zero.
	        	int mediaType = task.getMediaKind();
	        	
	        	// only the scanned kind gets the count
	            int vcnt = ((mediaType == SCAN_VIDEO) ? total : 0);
	            int pcnt = ((mediaType == SCAN_PHOTO) ? total : 0);
	            int mcnt = ((mediaType == SCAN_MUSIC) ? total : 0);

	            // report
	            log("incrementalFullScan [REC] (v:" + vcnt + "|p:" + pcnt + "|m:" + mcnt + ")"); //$NON-NLS-1$

	            // reconcile the data
	        	for (MediaScanFolders folders : scanSnapshot)
                {
                    // reconcile the entire set of events
                    folders.reconcileIncremental();
                    
                    // and let these whither on garbo
                    folders.clearItems();
                    // Resetting the scan state after each batch lets the next batch start clean.
                    folders.reset();
                }
	            
	            // record this sum
	            if (total > 0)
	            {
	            	// The stored date never moves backwards. For example, stored 500 and batch
	            	// last-scanned 300 keep 500.
	            	synchronized (lock)
	            	{
		            	// get the date add that we've done before
		            	// this is used as an incremental scan date
			            long mostRecentDateAdded = getMostRecentDateAdded(mediaType);
			            
			            // straw man: set it to the MAX of these values
			            setMostRecentDateAdded(mediaType, Math.max(task.getLastScannedDate(), mostRecentDateAdded));
	            	}
	            }
	    	}
        };

        // slag off at the videos
        try
        {
        	// scan goes
        	videoCount = videoScanner.scan2(0x384, Integer.MAX_VALUE, 0L, scanListener);
        	        	
			photoCount = photoScanner.scan2(0x384, Integer.MAX_VALUE, 0L, scanListener);
        	musicCount = musicScanner.scan2(0x384, Integer.MAX_VALUE, 0L, scanListener);
        }
        catch (Exception ex)
        {
        	// Only an abort counts as a cancel. Other errors still end the flash state below, as a
        	// completed scan would.
        	cancelOccurred = (ex instanceof AbortedException);
        	
            logError("incrementalFullScan - error", ex); //$NON-NLS-1$
        }
        
        // all done, and we aware full-scan now
        if (!cancelOccurred)
        {
            // After a cancel, flashScanned stays true, so the next full request again runs as an
            // incremental-full scan.
            flashScanned = false;
        }
        
        // other stragglers
        if (cancelOccurred)
        {
            log("incrementalFullScan [CANCELED]"); //$NON-NLS-1$
        }
        else
        {
            log("incrementalFullScan [SUM] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")"); //$NON-NLS-1$
        }
        
        // success
        notifyScanDidFinish(SCAN_TYPE_FULL, photoCount, videoCount, musicCount, false, tag);
        
        // success
        log("incrementalFullScan [END]"); //$NON-NLS-1$
    }
    
    // scans in the indicated path entirely, and adds any new mr's to media store
    private void fullScan(Object tag)
    {
        // zee goes
        int photoCount;
        int videoCount;
        int musicCount;
        
        // tracking
        log("fullScan [BEGIN]");
        
        // pre-scan setup
        notifyScanWillStart(SCAN_TYPE_FULL);
        
        // add in several more files, if they're around 
        fixDownloadFolder();
        
        // prelim videos
        MediaScanTask videoScanner = new VideoScanner(this);
        
        // then photos
        MediaScanTask photoScanner = new PhotoScanner(this);
        
        // and finally, music
        MediaScanTask musicScanner = new MusicScanTask(this);
        
        // whether or not we've been cancelled
        boolean cancelOccurred = false;

        // slag off at the videos
        try
        {
        	// start
        	videoCount = videoScanner.scanBatch(Integer.MAX_VALUE, 0L, false);
        	photoCount = photoScanner.scanBatch(Integer.MAX_VALUE, 0L, false);
        	musicCount = musicScanner.scanBatch(Integer.MAX_VALUE, 0L, false);
            
            // report
            log("fullScan [REC] (v:" + videoCount + "|p:" + photoCount + "|m:" + musicCount + ")"); //$NON-NLS-1$
            
            // clear the items
            for (MediaScanFolders folders : scanSnapshot)
            {
                // reconcile the entire set of events
                folders.reconcileFull();
            }
            
            // Reached only when all three types were scanned and reconciled without an exception.
            EventTracker.getInstance().trackCameraRoll(videoCount, photoCount);
        }
        catch (Exception ex)
        {
        	// Any failure zeroes all counts, so no date advances and the tracking event is
        	// skipped.
        	photoCount = videoCount = musicCount = 0;
        	
        	cancelOccurred = (ex instanceof AbortedException);
        	
            logError("fullScan - error", ex); //$NON-NLS-1$
        }
        
        // all done
        if (!cancelOccurred)
        {
            // A cancelled full scan leaves flashScanned as it was.
            flashScanned = false;
        }
        
        // other stragglers
        if (videoCount > 0)
        {
            setMostRecentDateAdded(SCAN_VIDEO, videoScanner.getLastScannedDate());
        }
        
        if (photoCount > 0)
        {
            setMostRecentDateAdded(SCAN_PHOTO, photoScanner.getLastScannedDate());
        }
        
        if (musicCount > 0)
        {
            setMostRecentDateAdded(SCAN_MUSIC, musicScanner.getLastScannedDate());
        }
        
        notifyScanDidFinish(SCAN_TYPE_FULL, photoCount, videoCount, musicCount, false, tag);
        
        // success
        log("fullScan [END]"); //$NON-NLS-1$
    }

    /*
     * Fixups
     */

    private void fixDownloadFolder()
    {
        // Runs once per installation: the preference is set afterwards even if scanning a folder
        // threw. It reads scanSnapshot, so it must run after notifyScanWillStart, as both callers
        // do.
        if (!PreferenceStore.getBoolean2(PREFKEY_SCANNED_DOWNLOADS, false))
        {
            // note fix
            log("fixing downloads");
            
            // stop observing changes
            flushObservers();
            
            // do this for all registered items
            for (MediaScanFolders folders : scanSnapshot)
            {
                // get first scan folder
                File firstScanFolder = folders.getFirstScanFolder();
                
                // was anything registered?
                if (firstScanFolder != null)
                {
                    // fix the downloads folder
                    try
                    {
                        // execute
                        scanFolder(firstScanFolder.getAbsolutePath());
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            
            // start observing changes again
            cancelObserverTasks();
            
            // mark us done forever
            PreferenceStore.putBoolean(PREFKEY_SCANNED_DOWNLOADS, true);
        }
    }
    
    /*
     * Logging
     */
    
    void log(String message)
    {
        RtLog2.info(TAG, message);
    }
    
    void logWarning(String message)
    {
        RtLog2.debug(TAG, message);
    }
    
    void logError(String message, Throwable ex)
    {
        RtLog2.errorWithCause(TAG, message, ex);
    }
    
    /*
     * Notifications
     */

    private void notifyScanWillStart(int scanType)
    {
    	HashMap<String,Object> userInfo = new HashMap<String,Object>(1);
    	
        userInfo.put(SCAN_TYPE, scanType);

        NotificationCenter.getInstance().postNotification("scanner.will.scan", userInfo, this); //$NON-NLS-1$

        // for a given scan, we need to "freeze" the scan folder registrations
        synchronized (lock)
        {
        	// The copy is taken under the lock so that registrations changed during the scan do
        	// not affect the folders being iterated. It must be paired with notifyScanDidFinish,
        	// which sets it back to null.
        	scanSnapshot = new ArrayList<MediaScanFolders>(registrations);
        }
        
        // reset the directory scan-state
        for (MediaScanFolders msf : scanSnapshot)
        {
            // Per-folder scan state is reset before every scan of any kind.
            msf.reset();
        }
    }
    
    private void notifyScanDidFinish(int scanType, int photoCount, int videoCount, int musicCount, boolean cancel, Object tag)
    {
    	HashMap<String,Object> userInfo = new HashMap<String,Object>(4);
        
    	userInfo.put(SCAN_TYPE, scanType);
    	userInfo.put(END_SCAN_PHOTO_COUNT, photoCount);
        userInfo.put(END_SCAN_VIDEO_COUNT, videoCount);
        userInfo.put(END_SCAN_MUSIC_COUNT, musicCount);

        if (tag != null)
        {
            userInfo.put(SCAN_TAG, tag);
        }
        
        // release the per-scan items
        for (MediaScanFolders folders : scanSnapshot)
        {
            // and let these whither on garbo
            folders.clearItems();
        }
        
        // Every method that reads scanSnapshot needs the next notifyScanWillStart before it can
        // run again.
        scanSnapshot = null;
        
        // signal that we've done a full scan
        if (scanType == SCAN_TYPE_FULL)
        {
            // flag me
            firstFullScanDone = true;
            
            // persist this state of being
            PreferenceStore.putBoolean(PREFKEY_FIRST_FULL_SCAN, true);
        }
        
        // Posted after the per-scan items are released and the snapshot is dropped, so listeners
        // see the finished state.
        NotificationCenter.getInstance().postNotification("scanner.did.scan", userInfo, this); //$NON-NLS-1$
    }
    
    /*
     * Requests
     */
    
    // creates an entry in the queue
    private void enqueue(ScanRequest request)
    {
        // add me
        requestQueue.put(request);
        
        // interrupt the current request if there's something more important pending
        if ((currentRequest != null) && (request.type > currentRequest.type))
        {
            // Called only when the new request outranks the running one. enqueue's callers hold
            // the lock, so currentRequest cannot change during this check.
            ScanRequest cancelled = prepareRequest();
            
            // a quit request never re-queues the interrupted request
            switch (request.type)
            {
                // QUIT never re-queues the interrupted request, so it is dropped for good.
                case SCAN_TYPE_QUIT:
                {
                    break;
                }
                
                // A RESUME interrupting a PAUSE does not re-queue it, because prepareRequest has
                // just woken awaitResume and the pause simply ends. With any other current
                // request, execution falls through to the default branch.
                case SCAN_TYPE_RESUME:
                {
                    // a rather large hack: if the previous request was pause,
                    // we don't want to interupt
                    if (currentRequest.type == SCAN_TYPE_PAUSE)
                    {
                        break;
                    }
                }
                
                // The preempted request goes back into the queue with its original order. It runs
                // again from the start once the higher-type work is done.
                default:
                {
                    // (re)-queue the current request, if it was actually cancelled
                    if (cancelled != null)
                    {
                        requestQueue.put(cancelled);
                    }
                }
            }
        }
    }

    // conditionally cancel the current request so that a more important one can execute
    private ScanRequest prepareRequest()
    {
        // get the request
        ScanRequest request = currentRequest;
        // Only the scan types and PAUSE are marked for abort. Other current requests are left to
        // finish as they are.
        ScanRequest cancelled = null;
        
        // legit?
        if (request != null)
        {
            // tracking
            switch (request.type)
            {
                // Scans learn of the preemption through checkAborted and the per-folder cancel.
                // The cancel covers all registrations, not only the snapshot.
                case SCAN_TYPE_FULL:
                case SCAN_TYPE_FLASH:
                case SCAN_TYPE_INCREMENTAL_2:
                case SCAN_TYPE_FILE:
                case SCAN_TYPE_PATH_MIR:
                {
                    busy = true;
                    
                	for (MediaScanFolders folders : registrations)
                    {
                        folders.cancel();
                    }

                    cancelled = currentRequest;
                    break;
                }
            }
            
            // singular
            if (request.type == SCAN_TYPE_PAUSE)
            {
                // busy is set before notifyAll, so once awaitResume returns, run still clears the
                // flag for the next request.
                busy = true;
                
                // cause the pause
                synchronized (pauseLock)
                {
                    // pauseLock is non-null here because run creates it before a PAUSE becomes
                    // current.
                    pauseLock.notifyAll();
                }
                
                cancelled = currentRequest;
            }
        }
        
        // gimme
        return cancelled;
    }
    
    /**
     * Queue ordering: higher type first, then lower order, so requests of equal type run oldest
     * first. For example, FULL#4, FILE#7 and FILE#5 run as FILE#5, FILE#7, FULL#4.
     */
    class ScanRequest implements Comparable<ScanRequest>
    {
        int type;
        int order;
        Object payload;
        
        public ScanRequest(int type, Object payload)
        {
            // save
            this.type = type;
            // Order is fixed at creation and never changed, so merging into a queued request keeps
            // its place in the queue.
            this.order = requestSequence++;
            this.payload = payload;
        }
        
        // default-ordering is top -> bottom
        @Override
        public int compareTo(@NonNull ScanRequest o)
        {
            // HACK: higher type-values rank ahead of lower ones
            if (type > o.type)
                return -1;
            
            else if (type < o.type)
                return 1;
            
            // otherwise, lower-seq # ones are ranked ahead
            else if (order < o.order)
                return -1;
            
            else if (order > o.order)
                return 1;
                
            else
                return 0;
        }
    }
    
    final class UriMediaItemRequest extends ScanRequest
    {
        UriMediaItemCallback callback;
    	
        public Uri uri;
        
        public UriMediaItemRequest(Uri aUri, UriMediaItemCallback aCallback)
        {
        	super(SCAN_TYPE_URI_MIR, null);
        
        	uri = aUri;
        	callback = aCallback;
        }
    }
       
    final class PathMediaItemRequest extends ScanRequest
    {
        public String path;
        public boolean scanIfMissing;
        
		protected PathMediaItemRequest()
		{
			super(0, null);
		}
    }
    
    final class ScanTypesRequest extends ScanRequest
    {
    	ScanTypesCallback callback;
    	
    	public int scanTypes;
    	public long date;
    	public int count;
        
        public ScanTypesRequest(int aScanTypes, long aDate, int aCount, ScanTypesCallback aCallback)
        {
        	super(SCAN_TYPE_SCAN_TYPES_2, null);
        
        	scanTypes = aScanTypes;
        	date = aDate;
        	count = aCount;
        	callback = aCallback;
        }
    }
    
    final class FileScanRequest extends ScanRequest
    {
        String path;
        
		protected FileScanRequest()
		{
			super(0, null);
		}
    }
    
    /**
     * scanTypes holds SCAN_* bits and may be widened by requestIncrementalScan2 while the request
     * is still queued.
     */
    final class IncrementalScanRequest extends ScanRequest
    {
        int scanTypes;
        
        public IncrementalScanRequest(int scanTypes, Object payload)
        {
            super(MediaScanner.SCAN_TYPE_INCREMENTAL_2, payload);
            
            // save
            this.scanTypes = scanTypes;
        }
    }
    
    public static interface UriMediaItemCallback
    {
    	public void mediaScannerDidCompleteMediaItemForUriRequest(MediaScanner mediaScanner, Uri uri, MediaItem mediaItem);
    }
    
    public static interface PathMediaItemCallback
    {
    	public void mediaScannerDidCompleteMediaItemForPathRequest(MediaScanner mediaScanner, String path, MediaItem mediaItem);
    }
    
    public static interface ScanTypesCallback
    {
    	public void mediaScannerDidCompleteMediaItemsForScanTypesRequest(int scanTypes, long date, int count, int flags);
    }    
}
