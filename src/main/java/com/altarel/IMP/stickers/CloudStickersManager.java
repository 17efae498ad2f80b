/*
 * Reference-counted shared holder that fills StickerCatalog with sticker groups and reports a
 * PREPARING, READY or ERROR state to registered listeners. The first acquire creates the instance,
 * which either asks StickersProvider for external groups or goes through loadStickers.
 * loadStickers reuses categories cached in PreferenceStore while they are fresh or the device is
 * offline, and otherwise starts StickersDownloadTask. Downloaded or cached categories go to
 * StickerLoader, whose onStickersLoaded callback publishes the groups and the final state. release
 * decrements the count and, at zero, cancels running tasks, clears listeners and drops the
 * instance.
 */
package com.altarel.IMP.stickers;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import app.media4.PreferenceStore;
import app.media4.RtLog2;
import app.media4.StickerCatalog;
import app.media4.StickerLoader;
import app.media4.StickersDownloadTask;

import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.IMP.stickers.util.StickersProvider;
import com.altarel.realtimes.StickerGroup;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class CloudStickersManager implements StickersDownloadTask.StickersDownloadListener, StickerLoader.StickerListener
{
    /**
     * PREPARING holds until a load path reports; onStickersLoaded sets READY only after
     * StickerCatalog.setGroups, and ERROR when building failed or produced no groups.
     */
    public enum State
    {
        PREPARING,
        READY, ERROR
    }

    public interface StateListener
    {
        void onStateChanged(CloudStickersManager.State state);
    }

    /**
     * instance exists only while refCount is above zero; both are changed only inside the static
     * synchronized methods, so they share the class lock.
     */
    private static CloudStickersManager instance;
    private static int refCount;

    /**
     * stateLock guards writes to state; the listeners list is not guarded by it and is iterated
     * outside it.
     */
    private final Object stateLock = new Object();
    private final ArrayList<CloudStickersManager.StateListener> listeners = new ArrayList<CloudStickersManager.StateListener>();
    /**
     * volatile so registerListener can read the latest state without taking stateLock.
     */
    private volatile CloudStickersManager.State state = CloudStickersManager.State.PREPARING;

    /**
     * Each task is held only while it runs, so shutdown can cancel it; the completion callbacks
     * set these back to null.
     */
    private StickersDownloadTask categoryTask;
    private StickerLoader groupTask;

    private CloudStickersManager(Context context, @NonNull LifecycleOwner lifecycleOwner)
    {
        this.start(context, lifecycleOwner);
    }

    private void start(Context context, @NonNull LifecycleOwner lifecycleOwner)
    {
        if (StickersProvider.isAvailable())
        {
            RtLog2.debug("RT-STICKERS", "Refresh external stickers");
            // The provider's callback supplies both the groups and the state, and the
            // cache-and-download path in loadStickers is not used then.
            StickersProvider.refreshStickers(lifecycleOwner, (groups, state) -> this.onExternalStickers(groups, state));
        }
        else
        {
            this.loadStickers(context);
        }
    }

    private Unit onExternalStickers(List stickerGroups, CloudStickersManager.State state)
    {
        // Copies the list before handing it to the catalog; null is returned as the Kotlin
        // callback's Unit result.
        StickerCatalog.setGroups(new ArrayList<>(stickerGroups));
        this.setState(state);
        return null;
    }

    private void loadStickers(Context context)
    {
        this.log("refreshCloudStickers");
        // Cache keys hold the categories, an expiry time in epoch milliseconds, and a flag that
        // onFinished sets to true only after a completed download has been stored.
        ArrayList<StickerCategory> cachedCategories
                = (ArrayList<StickerCategory>) PreferenceStore.getObject("CloudStickersManager.prefs.cashedCategories", new ArrayList<>());
        long expireDate = PreferenceStore.getLong2("CloudStickersManager.prefs.expDate", 0L);
        // A missing expiry defaults to 0, so it always counts as expired.
        boolean isExpired = expireDate < System.currentTimeMillis();
        // A non-empty list counts only when the validity flag is set, so a download that cleared
        // the flag and never finished forces a new fetch.
        boolean hasCache = !cachedCategories.isEmpty()  &&  PreferenceStore.getBoolean2("CloudStickersManager.prefs.isStructValid", false);
        // A fresh cache skips the network: for example, an expiry one hour ahead with the flag set
        // goes straight to buildGroups.
        if (hasCache  &&  !isExpired)
        {
            this.buildGroups(cachedCategories);
        }
        else if (!isNetworkAvailable(context))
        {
            // Offline, a stale cache is still used; with no cache the state goes straight to
            // ERROR.
            if (hasCache)
            {
                this.buildGroups(cachedCategories);
            }
            else
            {
                this.setState(CloudStickersManager.State.ERROR);
            }
        }
        else
        {
            // The flag is cleared before downloading, so an unfinished download leaves the cache
            // marked invalid; the old categories are passed as the task's argument.
            PreferenceStore.putBoolean("CloudStickersManager.prefs.isStructValid", false);
            this.categoryTask = new StickersDownloadTask(this);
            this.categoryTask.execute(cachedCategories);
        }
    }

    private void buildGroups(ArrayList<StickerCategory> categories)
    {
        this.log("buildStickerGroups");
        // A null or empty list skips the loader and reports through onStickersLoaded(null, false),
        // which ends in ERROR without clearing the cache.
        if (categories != null  &&  !categories.isEmpty())
        {
            this.groupTask = new StickerLoader(this);
            this.groupTask.execute(categories);
        }
        else
        {
            this.onStickersLoaded(null, false);
        }
    }

    private void setState(CloudStickersManager.State state)
    {
        synchronized (this.stateLock)
        {
            // Only the assignment is locked; listeners are called after the lock is released, with
            // the value passed in rather than re-read.
            this.log("Update state - " + state.name());
            this.state = state;
        }

        //iterate listeners
        for (CloudStickersManager.StateListener l : this.listeners)
        {
            l.onStateChanged(state);
        }
    }

    private void registerListener(CloudStickersManager.StateListener listener)
    {
        // A listener added after loading finished still learns READY or ERROR right away.
        this.listeners.add(listener);
        // notify the listener of the current state immediately
        listener.onStateChanged(this.state);
    }

    private void unregisterListener(CloudStickersManager.StateListener listener)
    {
        this.listeners.remove(listener);
    }


    /**
     * Does nothing before the first acquire or after the final release, so the listener gets no
     * state callback then.
     */
    public static synchronized void addListener(CloudStickersManager.StateListener listener)
    {
        if (null == instance)
        {
            return;
        }

        instance.registerListener(listener);
    }

    public static synchronized void removeListener(CloudStickersManager.StateListener listener)
    {
        if (null == instance)
        {
            return;
        }

        instance.unregisterListener(listener);
    }

    private void shutdown()
    {
        // Cancels both tasks with interruption and drops the references; groups already placed in
        // StickerCatalog are left as they are.
        this.listeners.clear();
        if (null != this.categoryTask)
        {
            this.categoryTask.cancel(true);
            this.categoryTask = null;
        }
        if (null != this.groupTask)
        {
            this.groupTask.cancel(true);
            this.groupTask = null;
        }
    }

    /**
     * Acquires a reference to the shared CloudStickersManager, creating it for the first holder.
     */
    private static synchronized void acquire(@NonNull Context context, @NonNull LifecycleOwner lifecycleOwner)
    {
        // Only the first holder creates the instance; later holders share it, and their context
        // and lifecycle owner are not used.
        if (0 == CloudStickersManager.refCount)
        {
            CloudStickersManager.instance = new CloudStickersManager(context, lifecycleOwner);
        }
        ++CloudStickersManager.refCount;
    }

    /**
     * Acquires the CloudStickersManager for an activity.
     */
    public static synchronized void acquireForActivity(@NonNull ComponentActivity activity)
    {
        CloudStickersManager.acquire(activity, activity);
    }

    public static synchronized void acquireForFragment(@NonNull Fragment fragment)
    {
        // getViewLifecycleOwner throws while the fragment has no view, so call this only after its
        // view has been created.
        CloudStickersManager.acquire(fragment.requireContext(), fragment.getViewLifecycleOwner());
    }

    /**
     * Releases the CloudStickersManager
     */
    public static synchronized void release()
    {
        // Extra release calls drive the count below zero, and it is reset to 0 so the next acquire
        // builds a new instance. For example, two acquires and then three releases give 1, then 0
        // (shutdown), then -1, which is reset to 0.
        if (--CloudStickersManager.refCount <= 0)
        {
            if (null != CloudStickersManager.instance)
            {
                // Shutdown errors are only logged, and the instance is dropped anyway.
                try
                {
                    CloudStickersManager.instance.shutdown();
                }
                catch (Exception ex)
                {
                    RtLog2.errorWithCause("RP-RealTimes", "Error closing stickers manager ", ex);
                }
            }
            CloudStickersManager.refCount = 0;
            CloudStickersManager.instance = null;
        }
    }

    @Override
    public void onStart()
    {
        try
        {
            PreferenceStore.putObject("CloudStickersManager.prefs.cashedCategories", null);
            PreferenceStore.putBoolean("CloudStickersManager.prefs.isStructValid", false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // StickersDownloadTask.StickersDownloadListener
    @Override
    public void onFinished(ArrayList<StickerCategory> categories, long expiredDate)
    {
        this.log("Completed download - " + (categories != null));
        // On success the expiry, categories and flag are stored before building, so a later
        // loadStickers can reuse them without the network.
        if (categories != null)
        {
            PreferenceStore.putLong("CloudStickersManager.prefs.expDate", expiredDate);
            PreferenceStore.putObject("CloudStickersManager.prefs.cashedCategories", categories);
            PreferenceStore.putBoolean("CloudStickersManager.prefs.isStructValid", true);
            this.buildGroups(categories);
        }
        else
        {
            // On failure the expiry is reset to 0 so the next start tries again, and groups are
            // built from whatever categories are still stored; an empty store ends in ERROR.
            PreferenceStore.putLong("CloudStickersManager.prefs.expDate", 0L);
            ArrayList<StickerCategory> cache
                    = (ArrayList<StickerCategory>) PreferenceStore.getObject("CloudStickersManager.prefs.cashedCategories", new ArrayList<>());
            this.buildGroups(cache);
        }
        this.categoryTask = null;
    }

    // StickerLoader.StickerListener
    @Override
    public void onStickersLoaded(ArrayList<StickerGroup> groups, boolean hasError)
    {
        this.log("Completed building - " + (groups != null ? groups.size() : "0"));
        // hasError also clears the cache so the next start downloads again; a null group list on
        // its own gives ERROR but keeps the cache.
        if (hasError  ||  groups == null)
        {
            if (hasError)
            {
                PreferenceStore.putObject("CloudStickersManager.prefs.cashedCategories", null);
                PreferenceStore.putBoolean("CloudStickersManager.prefs.isStructValid", false);
            }
            this.setState(CloudStickersManager.State.ERROR);
        }
        else
        {
            // Publishing the groups and setting READY share one hold of stateLock, which is
            // re-entered inside setState; here the listeners are also called while the lock is
            // held.
            synchronized (this.stateLock)
            {
                StickerCatalog.setGroups(groups);
                this.setState(CloudStickersManager.State.READY);
            }
        }
        this.groupTask = null;
    }

    // Diagnostic logging is disabled.
    private void log(String text)
    {
    }

    /** True when there is an active, connected network. */
    private static boolean isNetworkAvailable(android.content.Context context)
    {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network counts as offline.
        android.net.NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
