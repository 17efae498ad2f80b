package app.media4;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.transcoder.HelixVideoTranscoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class manages a queue of Transfers performed by a worker thread.
 */
public class TransferManager implements Runnable, NotificationHandler
{
    /**
     * The singleton and its reference count are guarded by the class monitor. instance is non-null
     * only while refCount is above zero.
     */
    private static TransferManager instance;
    private static int refCount;
    
    private int maxActiveTransfers;
    private int maxTransfersPerGroup;
    private int maxTransfersPerDevice;

    /**
     * Guards queuedTransfers and activeTransfers, and is the monitor the worker waits on. The
     * synchronized instance methods use this, which is a different monitor.
     */
    private final Object lock = new Object();
    private Thread thread;
    /**
     * running means a worker was started and has not finished. paused stops the worker from
     * picking transfers. shuttingDown means the app was suspended with work queued, so the worker
     * exits once the queue drains.
     */
    private boolean running = false;
    private boolean paused = false;
    private boolean shuttingDown = false;
    /**
     * The last state posted, so the active and inactive notifications go out once per transition.
     */
    private boolean active;

    private HashMap<String, Transfer> transfersByKey;
    private Timer shutdownTimer;
    private Context context;

    /**
     * A started transfer stays in queuedTransfers; activeTransfers is the subset counted against
     * the limits. Transfers leave the queue only through removeTransfer, stopAll or close2.
     */
    private ArrayList<Transfer> queuedTransfers;
    private ArrayList<Transfer> activeTransfers;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private boolean deferSync;
    private String defaultKey;
    private boolean backgroundTransfersEnabled;
    private boolean promptOnCellular;

    /**
     * Private constructor.
     * 
     * @param context the context.
     */
    private TransferManager(Context context)
    {
        RtLog2.debug("RP-Transfer", "starting TransferManager");
        this.context = context;
        queuedTransfers = new ArrayList<Transfer>();
        activeTransfers = new ArrayList<Transfer>();
        transfersByKey = new HashMap<String, Transfer>();
        defaultKey = "000000000000000";

        // close2 removes these four observers by the same names.
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");

        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");

        // These locks are held only while the app is suspended with transfers queued. The partial
        // wake lock keeps the CPU running, and the Wi-Fi lock keeps Wi-Fi up while the screen is
        // off.
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "TMWakeLock");
        
        wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TMWifiLock");

        // Defaults when the setting is unset: background transfers on, no prompt on cellular.
        backgroundTransfersEnabled = PreferenceStore.getBoolean2("transfer_manager_background_transfers_setting", true);
        promptOnCellular = PreferenceStore.getBoolean2("transfer_manager_prompt_on_cellular_setting", false);

        // The result is discarded; close2 closes the same singleton.
        SignalMonitor.getInstance();
    }

    /**
     * Initializes the object.
     */
    private void onOpen2()
    {
        RtLog2.debug("RP-Transfer", "onOpen()");
        // At most 5 transfers run at once, and canStart allows 1 per source device type and 1 per
        // target device type. init3 sets the same values.
        maxActiveTransfers = 5;
        maxTransfersPerGroup = 1;
        maxTransfersPerDevice = 1;

        // Started after the limits are set, since the worker reads them.
        startThread();
    }

    /**
     * Demotes transfers from background to queued (paused) state
     */
    private void demoteActiveTransfers() 
    {
        if (!activeTransfers.isEmpty()) 
        {
            // Iterates a copy so that a callee changing activeTransfers cannot break the loop with
            // ConcurrentModificationException.
            ArrayList<Transfer> copy = (ArrayList<Transfer>) activeTransfers.clone();
            for (Transfer op : copy) 
            {
                // Only priority 2 and above are paused. submit calls this after putting a
                // lower-priority transfer at the head of the queue.
                if (op.getTaskPriority() >= 2) 
                {
                    op.pauseWithFlag(false);
                }
            }
        }
    }

    /**
     * Releases the locks held by this object.
     */
    private void releaseLocks()
    {
        if (wakeLock != null)
        {
            // Each lock is released only when held, because releasing an unheld wake lock or Wi-Fi
            // lock throws.
            if (wakeLock.isHeld()) 
            {
                wakeLock.release();
            }
        }

        if (wifiLock != null) 
        {
            if (wifiLock.isHeld()) 
            {
                wifiLock.release();
            }
        }
    }

    /**
     * Sets the state of this object to active.
     */
    private void markActive()
    {
        if (!active)
        {
            active = true;
            NotificationCenter.getInstance().postNotification("transfer_manager.transfer.active", null, this);
        }
    }

    /**
     * Sets the state of this object to inactive.
     */
    private void markInactive()
    {
        if (active)
        {
            active = false;
            NotificationCenter.getInstance().postNotification("transfer_manager.transfer.inactive", null, this);
        }
    }

    /**
     * Called when the shutdown timer fires.
     */
    private void onShutdownTimer()
    {
        RtLog2.debug("RP-Transfer", "shutdown timer fired");
        // Runs on the timer thread after suspension and does nothing if app.resumed already
        // cleared shuttingDown. Clearing thread lets a later startThread create a new worker.
        if (shuttingDown)
        {
            pause();
            shutdownTimer = null;
            shuttingDown = false;
            running = false;
            thread = null;
            
            releaseLocks();
        }
    }

    /**
     * Schedules the shutdown timer.
     */
    private void scheduleShutdown()
    {
        if (shutdownTimer == null) 
        {
            // Only one timer exists at a time; 600000 ms is 10 minutes. cancelShutdownTimer nulls
            // the field so another timer can be scheduled.
            shutdownTimer = new Timer("TMShutdownTimer");
            shutdownTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    onShutdownTimer();
                }
            }, 600000);
        }
    }

    /**
     * Start the work thread if it is not running.
     */
    private void startThread()
    {
        // Does nothing while a worker reference exists. The worker clears thread in its finally
        // block, so a later call can start a new one.
        if (thread == null) 
        {
            thread = new Thread(this, "TransferManager");
            running = true;
            thread.start();
        }
    }

    /**
     * Acquires the locks held by this object.
     */
    private void acquireLocks()
    {
        if (wakeLock != null) 
        {
            wakeLock.acquire();
        }
        
        if (wifiLock != null) 
        {
            wifiLock.acquire();
        }
    }

    /**
     * Starts the transfer manager, incrementing the reference count.
     * 
     * @param context the context.
     */
    public synchronized static void acquire(Context context)
    {
        // The first caller creates the instance from the application context; later callers only
        // increment the count. Each call must be balanced by a call to release.
        if (refCount == 0)
        {
            instance = new TransferManager(context.getApplicationContext());
            instance.onOpen2();
        }
        refCount++;
    }

    /**
     * Call to defer persisting changes.
     * 
     * @param defer true for deferral, false otherwise.
     */
    private void setDeferSync(boolean defer)
    {
        deferSync = defer;
    }

    /**
     * Returns true if the specified media entities are the same.
     * 
     * @param lhs the first media entity.
     * @param rhs the second media entity.
     * 
     * @return true if they are the same, false otherwise.
     */
    private boolean isSameEntity(MediaEntity lhs, MediaEntity rhs)
    {
        if (lhs == rhs) 
        {
            return true;
        }

        if (lhs == null || rhs == null) 
        {
            return false;
        }

        long id1 = lhs.getObjectID();
        long id2 = rhs.getObjectID();

        // An object id of 0 counts as unset and never matches.
        if (id1 != 0 && id2 != 0 && id1 == id2) 
        {
            return true;
        }

        String gpid1 = lhs.getGlobalPersistentID();
        String gpid2 = rhs.getGlobalPersistentID();

        if (gpid1 != null && gpid1.equals(gpid2)) 
        {
            return true;
        }

        String pid1 = lhs.getPersistentID();
        String pid2 = rhs.getPersistentID();

        // A video story matches an entity whose GPID begins with the story's persistent id. This
        // is checked in both directions.
        if (lhs.isVideoStory() && gpid2 != null && pid1 != null) 
        {
            if (gpid2.startsWith(pid1)) 
            {
                return true;
            }
        }

        if (rhs.isVideoStory() && gpid1 != null && pid2 != null) 
        {
            if (gpid1.startsWith(pid2)) 
            {
                return true;
            }
        }
        
        // A group and an item match when the group holds an item with the same GPID, in either
        // argument order.
        if (lhs instanceof MediaItemGroup && rhs instanceof MediaItem
                && containsItem((MediaItemGroup) lhs, (MediaItem) rhs)) 
        {
            return true;
        }

        if (lhs instanceof MediaItem && rhs instanceof MediaItemGroup) 
        {
            return containsItem((MediaItemGroup) rhs, (MediaItem) lhs);
        }

        return false;
    }

    /**
     * Returns true if the specified media item group contains the specified media item.
     * 
     * @param group the media item group.
     * @param item the media item.
     * @return true if so, false otherwise.
     */
    private boolean containsItem(MediaItemGroup group, MediaItem item)
    {
        String gpid2 = item.getGlobalPersistentID();

        if (gpid2 != null) 
        {
            for (MediaItem mi : group.getItems()) 
            {
                String gpid = mi.getGlobalPersistentID();
    
                if (gpid != null && gpid.equals(gpid2)) 
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Cancel the specified Transfer if the specified flags indicate the transfer should no longer
     * be performed.
     * 
     * @param transfer the Transfer.
     * @param flags the flags.
     * 
     * @return true if the specified Transfer was canceled.
     */
    private boolean cancelIfFlagged(Transfer transfer, int flags)
    {
        // Only transfers with priority above 1 are removed, and only when flags has a bit of 0x120
        // set.
        if ((flags & 0x120) != 0 && transfer.getTaskPriority() > 1)
        {
            removeTransfer(transfer);
            return true;
        }
        return false;
    }

    /**
     * Returns the Transfer associated with the specified MediaItem.
     * 
     * @param target the target device.
     * @param item the MediaItem.
     * 
     * @return the transfer.
     */
    private Transfer findQueuedTransfer(Device target, MediaItem item)
    {
        // Searches the queued transfers, which include running ones. The target is matched by
        // device id and the item by isSameEntity.
        synchronized (lock) 
        {
            for (Transfer transfer : queuedTransfers) 
            {
                if (transfer.getTargetDeviceId().equals(target.getDeviceId())) 
                {
                    if (isSameEntity(transfer.getMediaItem(), item)) 
                    {
                        RtLog2.debug("RP-Transfer", "transfer is already queued");
                        return transfer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Cancels the shutdown timer.
     */
    private void cancelShutdownTimer()
    {
        if (shutdownTimer != null) 
        {
            shutdownTimer.cancel();
            shutdownTimer = null;
        }
    }
    
    /**
     * Releases the singleton instance.
     */
    public static void release()
    {
        TransferManager manager = null;

        synchronized (TransferManager.class) 
        {
            // Only the last release closes the manager; extra releases leave the count at 0.
            // close2 runs outside the class lock, so start6 may create a new instance while the
            // old one is closing. Exceptions from close2 are swallowed.
            if (--refCount <= 0) 
            {
                manager = instance == null ? null : instance;
                refCount = 0;
                instance = null;
            }
        }
        
        if (manager != null)
        {
        	try 
        	{
        		manager.close2();
        	} 
        	catch (Exception e)
        	{            
        	}
        }
    }
    
    /**
     * Returns true if the specified Transfer can be started.
     * 
     * @param transfer the transfer to try.
     * 
     * @return true if so, false otherwise.
     */
    private boolean canStart(Transfer transfer)
    {
        long time = SystemClock.elapsedRealtime();
        // createdAt is in the elapsedRealtime time base; a transfer with a later createdAt is held
        // back until that time.
        if (time < transfer.getCreatedAt()) 
        {
            return false;
        }
        
        int dstType = transfer.getTargetDeviceType();
        int srcType = transfer.getSourceDeviceType();

        int srcCount = 0;
        int dstCount = 0;

        ArrayList<Transfer> active;
        synchronized (lock)
        {
            active = new ArrayList<Transfer>(activeTransfers);
        }

        for (Transfer otherTransfer : active) 
        {
            // A transfer that is already active may always continue, without the limit or
            // reachability checks.
            if (transfer == otherTransfer) 
            {
                return true;
            }

            if (otherTransfer.getSourceDevice().getType() == srcType) 
            {
                int retryCount = otherTransfer.getRetryCount();
                
                // Only active transfers whose getRetryCount is 1 or 3 count against the
                // source-type limit, and only those with 2 or 3 count against the target-type
                // limit. With both limits at 1, one such transfer with value 3 blocks others that
                // share either type.
                if (retryCount == 1 || retryCount == 3) 
                {
                    srcCount++;
                }
            }

            if (otherTransfer.getTargetDevice().getType() == dstType) 
            {
                int retryCount = otherTransfer.getRetryCount();
                
                if (retryCount == 2 || retryCount == 3)
                {
                    dstCount++;
                }
            }
        }

        // Reachability is tried last, and only when both counts are under their limits.
        if (srcCount < maxTransfersPerGroup && dstCount < maxTransfersPerDevice) 
        {
            return transfer.checkDevicesReachable();
        }

        return false;
    }
    
    /**
     * Returns the singleton instance.
     * 
     * @return the singleton instance.
     */
    public synchronized static TransferManager getInstance()
    {
        return instance;
    }

    /**
     * Returns the next Transfer in the queue that is ready to be started.
     * 
     * @return the next ready transfer.
     */
    private Transfer nextTransfer()
    {
        // Blocks the worker until a queued, inactive transfer passes canStart and is still queued.
        // Returns null once the queue is empty during shutdown. The loop also ends when running
        // clears or paused is set, returning the last candidate found, or null if there was none.
        Transfer candidate = null;
        // The scan position moves past a candidate that cannot start yet, and is reset after
        // waiting or after a startable candidate has left the queue.
        int index = 0;

        while (running && !paused && thread == Thread.currentThread()) 
        {
            boolean empty = false;

            synchronized (lock) 
            {
                if (queuedTransfers.isEmpty()) 
                {
                    if (shuttingDown) 
                    {
                        return null;
                    } 
                    else 
                    {
                        empty = true;
                    }
                }

                // When maxActiveTransfers are already running, no candidate is taken and the
                // worker waits before rescanning.
                if (activeTransfers.size() < maxActiveTransfers && !queuedTransfers.isEmpty()) 
                {
                    if (activeTransfers.size() < maxActiveTransfers)
                    {
                        for (; index < queuedTransfers.size(); index++) 
                        {
                            Transfer transfer = queuedTransfers.get(index);
                            
                            // Skips transfers that are already running; they remain in the queue.
                            if (transfer != null && !transfer.isActive()) 
                            {
                                candidate = transfer;
                                
                                break;
                            }
                        }
                    }
                }
            }

            if (candidate != null) 
            {
                if (canStart(candidate)) 
                {
                    synchronized (lock) 
                    {
                        // canStart ran without the lock, so the transfer may have been removed or
                        // the manager paused in the meantime.
                        if (running && !paused && queuedTransfers.contains(candidate)) 
                        {
                            break;
                        }
                    }
                    index = 0;
                }
                else
                {
                    index++;
                }
                candidate = null;
            } 
            else 
            {
                if (empty) 
                {
                    // Reported inactive only when the queue is empty, not when queued transfers
                    // merely cannot start yet.
                    markInactive();
                }
                
                synchronized (lock) 
                {
                    try 
                    {
                        // Waits 20 s when the queue is empty and 2 s when items are waiting.
                        // submit, requeue, removeTransfer, pause and close2 wake it earlier
                        // through notifyAll.
                        long timeout = queuedTransfers.isEmpty() ? 20000 : 2000;
                        lock.wait(timeout);
                    } 
                    catch (InterruptedException ignored) 
                    {                   
                    }
                }
                index = 0;
            }
        }

        return candidate;
    }
    
    /**
     * Returns true if this object is in a state of being paused.
     * 
     * @return true if paused, false otherwise.
     */
    public synchronized boolean isPaused()
    {
        return paused;
    }

    /**
     * Returns true if this object is in a state of shutting down.
     * 
     * @return true if shutting down, false otherwise.
     */
    public synchronized boolean isShuttingDown()
    {
        return shuttingDown;
    }
    
    /**
     * Closes the transfer manager.
     */
    public void close2()
    {
        // The order matters. Observers are removed first so no notification restarts the worker;
        // the flags then end the worker loop; notifyAll and interrupt wake the worker before join.
        // Must not run on the worker thread, since it joins that thread.
        RtLog2.debug("RP-Transfer", "closing TransferManager");

        NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");

        NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didConnect");
        NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");

        releaseLocks();

        wakeLock = null;
        wifiLock = null;

        running = false;
        paused = false;
        shuttingDown = false;
        
        persistKey(defaultKey);
        
        stopAll();

        DnsResolver.shutdownResolvers();
        BackgroundExecutor.shutdownExecutor();
        TransferMonitor.shutdownExecutor();
        SignalMonitor.getInstance().close();

        synchronized (lock) 
        {
            queuedTransfers.clear();
            activeTransfers.clear();
            lock.notifyAll();
        }

        try 
        {
            Thread worker = thread;
            if (worker != null) 
            {
                worker.interrupt();
                worker.join();
            }
        } 
        catch (InterruptedException ignored) 
        {            
        }

        thread = null;
        
        try 
        {
            // Each manager is closed in its own try, so an IOException from one does not skip the
            // other.
            UploadManager uploadManager = UploadManager.getInstance();    
            uploadManager.close();
        } 
        catch (IOException ignored)
        {         
        }

        try 
        {
            DownloadManager downloadManager = DownloadManager.getInstance();            
            downloadManager.close();
        } 
        catch (IOException ignored)
        {           
        }
    }
    
    /**
     * Gracefully pauses the transfer manager.
     */
    public synchronized void pause()
    {
        // Lock order here is this, then lock. Setting paused ends the loop in nextTransfer once
        // notifyAll wakes it.
        if (!paused) 
        {
            paused = true;

            synchronized (lock) 
            {
                for (Transfer t : queuedTransfers) 
                {
                    RtLog2.debug("RP-Transfer", "pausing transfer: " + t);
                    t.pauseInternal();
                }

                lock.notifyAll();
            }
        }
    }
    
    /**
     * Stops all transfers.
     */
    public void stopAll()
    {
        synchronized (lock)
        {
            RtLog2.debug("RP-Transfer", "stopping transfers for shutdown");
            
            for (Transfer transfer : queuedTransfers)
            {
                transfer.cancel();
            }
    
            queuedTransfers.clear();
            activeTransfers.clear();
        }     
    }

    /**
     * Resumes the transfer manager.
     */
    public synchronized void resume()
    {
        // Starts a worker if the previous one exited. When leaving pause, calls setWaiting on each
        // queued transfer.
        if (!running) 
        {
            startThread();
        }

        if (paused) 
        {
            paused = false;
            
            synchronized (lock)
            {
                for (Transfer t : queuedTransfers) 
                {
                    t.setWaiting();
                }
            }
        }
    }

    /**
     * Begins deferral of the persistence of changes.
     */
    public void beginDeferral()
    {
        // While deferred, submit, requeue and removeTransfer skip persistKey; endDeferral persists
        // once.
        setDeferSync(true);
    }

    /**
     * Ends deferral of persistence of changes.
     */
    public void endDeferral()
    {
        setDeferSync(false);
        persistKey(defaultKey);
    }
 
    /**
     * Enqueues a transfer.
     * 
     * @param target the target device.
     * @param item the media item.
     * 
     * @return the enqueued transfer.
     */
    public Transfer enqueue(Device target, MediaItem item)
    {
        return createTransfer(target, item, 0, null, null);
    }

    /**
     * Creates a transfer.
     * 
     * @param target the target device.
     * @param item the media item.
     * @param flags the flags associated with the transfer.
     * @param profile the profile associated with the transfer.
     * @param groupIds the group associated with the transfer.
     * 
     * @return the transfer.
     */
    public Transfer createTransfer(Device target, MediaItem item, int flags, HelixVideoTranscoder.Profile profile, List<String> groupIds)
    {
        // A queued transfer for the same target and entity is returned as is, unless the flags
        // cancel it. A cancelled one is replaced by a new transfer.
        Transfer transfer = findQueuedTransfer(target, item);
        
        if (transfer == null || !cancelIfFlagged(transfer, flags))
        {
            transfer = findQueuedTransfer(target, item);
            
            if (transfer != null) 
            {
                return transfer;
            }
        }
        
        // When Transfer.createTransfer gives null, nothing is submitted and null is returned.
        transfer = Transfer.createTransfer(target, item, profile, flags);

        if (transfer != null)
        {
            transfer.setGroupIds(groupIds);
            submit(transfer);
        }
        
        return transfer;
    }
    
    /**
     * Returns the transfer with the specified key.
     * 
     * @param key the key for the transfer.
     * 
     * @return the transfer.
     */
    public Transfer getTransferByKey(String key)
    {
        return transfersByKey.get(key);
    }
    
    /**
     * Returns all transfers for the specified media entity.
     * 
     * @param entity the media entity.
     * 
     * @return the list of transfers.
     */
    public List<Transfer> getTransfersFor(MediaEntity entity)
    {
        ArrayList<Transfer> matches = new ArrayList<Transfer>();

        synchronized (lock) 
        {
            // Two passes, so running transfers come before waiting ones. Transfers that are not
            // online are left out.
            for (int i = 0; i < queuedTransfers.size(); i++)
            {
                Transfer transfer = queuedTransfers.get(i);
                
                if (transfer.isOnline() && transfer.isActive()) 
                {
                    MediaItem mediaItem = transfer.getMediaItem();
                    
                    if (isSameEntity(mediaItem, entity)) 
                    {
                        matches.add(transfer);
                    }
                }
            }

            for (int i = 0; i < queuedTransfers.size(); i++) 
            {
                Transfer transfer = queuedTransfers.get(i);
                
                if (transfer.isOnline() && !transfer.isActive()) 
                {
                    MediaItem mediaItem = transfer.getMediaItem();
                    
                    if (isSameEntity(mediaItem, entity)) 
                    {
                        matches.add(transfer);
                    }
                }
            }
        }

        return matches;
    }

    /**
     * Returns all transfers for the specified devices.
     * 
     * @param deviceList the list of hosting devices.
     * 
     * @return the list of transfers.
     */
    public List<Transfer> getTransfersForDevices(List<Device> deviceList)
    {
        ArrayList<Transfer> matches = new ArrayList<Transfer>();

        synchronized (lock) 
        {
            outer:
            for (int i = 0; i < queuedTransfers.size(); i++) 
            {
                Transfer transfer = queuedTransfers.get(i);
                
                if (transfer.isOnline() && transfer.isActive()) 
                {
                    for (Device device : deviceList) 
                    {
                        // Devices are compared by identity, and continue outer adds each transfer
                        // at most once.
                        if (transfer.getTargetDevice() == device) 
                        {
                            matches.add(transfer);
                            continue outer;
                        }
                    }
                }
            }

            outer:
            for (int i = 0; i < queuedTransfers.size(); i++) 
            {
                Transfer transfer = queuedTransfers.get(i);
                
                if (transfer.isOnline() && !transfer.isActive()) 
                {
                    for (Device device : deviceList) 
                    {
                        if (transfer.getTargetDevice() == device) 
                        {
                            matches.add(transfer);
                            continue outer;
                        }
                    }
                }
            }
        }

        return matches;
    }

    /**
     * Registers with the specified transfer.
     * 
     * @param transfer the transfer to register with.
     */
    public void register(Transfer transfer)
    {
        String key = TransferNotifier.transferKey(transfer);    
        // A transfer with the same key replaces the earlier entry.
        transfersByKey.put(key, transfer);
    }
    
    @Override
    public void handleNotification(String name, Object sender, Object info)
    {
        if ("app.suspending".equals(name)) 
        {
            RtLog2.debug("RP-Transfer", "preparing to suspend");
            // Acts only when work is queued. The locks keep transfers going while suspended, and
            // shuttingDown makes the worker exit and release the locks once the queue drains.
            // Without background transfers, the timer pauses everything after 10 minutes.
            if (!queuedTransfers.isEmpty())
            {
                RtLog2.debug("RP-Transfer", "TM running in background");
                acquireLocks();
                shuttingDown = true;
                if (!backgroundTransfersEnabled)
                {
                    scheduleShutdown();
                }
            }
        } 
        else if ("app.resumed".equals(name)) 
        {
            RtLog2.debug("RP-Transfer", "resuming");
            releaseLocks();
            cancelShutdownTimer();
            // Both branches clear shuttingDown. After a background run the manager always resumes;
            // otherwise it resumes only when something is queued.
            if (!shuttingDown)
            {
                shuttingDown = false;
                
                if (hasQueued()) 
                {
                    resume();
                }
            } 
            else
            {
                shuttingDown = false;
                resume();
            }
        } 
        else if ("com.altarel.nm.didConnect".equals(name))
        {
            RtLog2.debug("RP-Transfer", "Network connected: " + NetworkMonitor.getInstance().getConnectionType());
            // Restarts the worker if it has exited.
            startThread();           
        } 
        else if ("com.altarel.nm.didDisconnect".equals(name))
        {
            RtLog2.debug("RP-Transfer", "Network disconnected");
        }
    }
    
    /**
     * Requeues a transfer, resetting it first if 'reset' is true.
     * 
     * @param transfer the transfer to requeue.
     * @param reset to reset or not.
     */
    public void requeue(Transfer transfer, boolean reset)
    {
        startThread();
        
        synchronized (lock) 
        {
            // Moves the transfer back from running to waiting without adding a duplicate.
            activeTransfers.remove(transfer);
            
            if (!queuedTransfers.contains(transfer)) 
            {
                queuedTransfers.add(transfer);
            }

            if (reset)
            {
                transfer.reset();
            }

            lock.notifyAll();
        }
        
        if (!deferSync) 
        {
            persistKey(defaultKey);
        }
    }
    
    /**
     * Submits a transfer to the queue for processing.
     * 
     * @param transfer the transfer being submitted.
     */
    public void submit(Transfer transfer)
    {
        startThread();

        synchronized (lock) 
        {
            // A transfer with priority below 2 goes to the head and pauses active background
            // transfers; others go to the tail. For example, queue [A(3), B(2)] plus a new C(1)
            // gives [C, A, B].
            if (transfer.getTaskPriority() < 2) 
            {
                queuedTransfers.add(0, transfer);
                demoteActiveTransfers();
            }
            else 
            {
                queuedTransfers.add(transfer);
            }
            transfer.queueWithFlag();
            lock.notifyAll();
        }
        
        if (!deferSync) 
        {
            persistKey(defaultKey);
        }
    }

    /**
     * Persists the queue state; currently does nothing.
     * 
     * @param key the key used for persisting.
     */
    public void persistKey(String key)
    {   
    }

    @Override
    public void run()
    {
        try 
        {
            while (true)
            {
                Transfer transfer = nextTransfer();
                
                if (transfer == null) 
                {
                    break;
                }

                try 
                {
                    // The transfer also stays in queuedTransfers; adding it here counts it against
                    // the limits.
                    synchronized (lock)
                    {
                        if (!activeTransfers.contains(transfer))
                        {
                            activeTransfers.add(transfer);
                        }
                    }
                    
                    markActive();

                    RtLog2.verbose("RP-Transfer", "Bearer: " + NetworkMonitor.getInstance().getConnectionType());

                    if (transfer.isSelected()) 
                    {
                        RtLog2.debug("RP-Transfer", "restarting transfer: " + transfer);
                        transfer.resume();
                    }
                    else if (transfer.isMultiPart())
                    {
                        RtLog2.debug("RP-Transfer", "resuming transfer: " + transfer);
                        transfer.stopOrPause();
                    }
                    else
                    {
                        RtLog2.debug("RP-Transfer", "starting new transfer: " + transfer);
                        transfer.start();
                    }
                } 
                catch (Exception e)
                {
                    // A failure to start sets status 5, and the loop moves on to the next
                    // transfer.
                    RtLog2.errorWithCause("RP-Transfer", "Error starting transfer: ", e);
                    transfer.setStatus(5);
                }
            }

            // The loop ended because the queue drained in the background, so the shutdown timer
            // and the locks taken on suspend are dropped.
            if (shuttingDown) 
            {
                RtLog2.debug("RP-Transfer", "TM finished in background");
                cancelShutdownTimer();
                releaseLocks();
            }

            markInactive();
        } 
        finally 
        {
            // Cleared even after an exception, unless a newer worker has replaced this one, so
            // startThread can start a fresh worker.
            if (thread == Thread.currentThread())
            {
                running = false;
                thread = null;
            }
        }
    }     

    /**
     * Unregisters with the specified transfer.
     * 
     * @param transfer the transfer to unregister.
     */
    public void unregister(Transfer transfer)
    {
        String key = TransferNotifier.transferKey(transfer);
        transfersByKey.remove(key);
    }

    /**
     * Removes a transfer from the queue.
     * 
     * @param transfer the transfer to remove.
     */
    public void removeTransfer(Transfer transfer)
    {
        synchronized (lock)
        {
            // restoreFlags runs before the transfer leaves both lists.
            transfer.restoreFlags();

            queuedTransfers.remove(transfer);
            activeTransfers.remove(transfer);

            lock.notifyAll();
        }
        
        if (!deferSync) 
        {
            persistKey(defaultKey);
        }
    }
    
    /**
     * Initializes the transfer manager.
     */
    public void initialize()
    {
        RtLog2.debug("RP-Transfer", "init()");
        // Same limits as onOpen2.
        maxActiveTransfers = 5;
        maxTransfersPerGroup = 1;
        maxTransfersPerDevice = 1;

        startThread();
    }

    /**
     * Returns true if the manager has queued transfers.
     * 
     * @return true if so, false otherwise.
     */
    public synchronized boolean hasQueued()
    {
        // Counts running transfers too, since they stay in the queue.
        return queuedTransfers.size() > 0;
    }
}
