/*
 * Schedules download tasks so that at most maxConcurrent run at once. queueDownload puts tasks
 * into a priority-ordered pending list. A dispatcher thread started by the constructor loops in
 * run, takes the first ready pending task whenever a slot is free, marks it active and hands it to
 * the pool. The pool's hooks call startTransfer before and pauseTransfer after each task.
 * removeDownload frees a slot and wakes the dispatcher. Both lists are guarded by lock, and close
 * stops everything and clears the singleton so the next getInstance builds a fresh manager.
 */
package app.media4;

import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager implements Runnable, Closeable
{
	private              ThreadPoolExecutor executor;
	private              Thread            thread;
	private static		 DownloadManager	instance;
	private final        Object            lock              = new Object();
	private              int               maxConcurrent     = 5;
	private              ArrayList<DownloadTask> pendingDownloads = new ArrayList();
    private              ArrayList<DownloadTask> activeDownloads  = new ArrayList();

    private volatile boolean running;

    /**
     * Both hooks cast the runnable to TransferTask, so only such tasks may be submitted to this
     * pool.
     */
    private class DownloadExecutor extends ThreadPoolExecutor
	{
		DownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
		{
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t)
		{
			super.afterExecute(r, t);
			((TransferTask) r).pauseTransfer();
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r)
		{
			super.beforeExecute(t, r);
			((TransferTask) r).startTransfer();
		}
	}

	private DownloadManager()
	{
		// With no core threads, no size limit and a SynchronousQueue, each execute starts or
		// reuses a thread right away, and idle threads end after 60 seconds. The concurrency cap
		// is enforced only by the dispatcher.
		executor = new DownloadExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		executor.setThreadFactory(new DownloadThreadFactory());
		thread = new Thread(this, "DownloadManager");
	    running = true;
	    thread.start();
	}

	private void cancelAll()
	{
		synchronized (lock)
		{
			for (DownloadTask downloadTask : pendingDownloads)
			{
				downloadTask.cancel();
			}
			for (DownloadTask downloadTask : activeDownloads)
			{
				downloadTask.cancel();
			}
		}
	}

	public synchronized static DownloadManager getInstance()
	{
		if(instance == null)
		{
			instance = new DownloadManager();
		}
		return instance;
	}

	private DownloadTask takeNextDownload()
	{
		synchronized (lock)
		{
			// Returns null only once running is false; the 500 ms timed wait rechecks readiness
			// even when no notify arrives.
			while(running)
            {
				if (!pendingDownloads.isEmpty() && activeDownloads.size() < maxConcurrent)
				{
		            for(DownloadTask next : pendingDownloads)
		            {
			            if(next.isReadyToDownload())
			            {
				            // Removing inside the for-each works only because the method returns
				            // at once, before the iterator advances.
				            pendingDownloads.remove(next);
				            return next;
			            }
		            }
				}
				try
				{
					lock.wait(500);
				}
				catch (InterruptedException ignored) {}
			}
			return null;
		}
	}

	public void removeDownload(DownloadTask downloadTask)
	{
        synchronized (lock)
		{
			pendingDownloads.remove(downloadTask);
			// Only a removed active task frees a slot, so only then is the dispatcher woken.
			if(activeDownloads.remove(downloadTask))
				lock.notifyAll();
		}
	}

	public void dropDownload(DownloadTask task, boolean free)
	{
		removeDownload(task);
	}

	@Override
	public void close() throws IOException
	{
		RtLog2.debug("RP-Transfer", "closing Download Manager");
		// running is cleared before the lists are touched, so the dispatcher, once woken by
		// notifyAll below, leaves its wait loop.
		running = false;
        cancelAll();
        synchronized (lock)
        {
        	pendingDownloads.clear();
        	activeDownloads.clear();
	        lock.notifyAll();
		}
	    executor.shutdownNow();
	    executor = null;
	    try
	    {
	        thread.interrupt();
	        // The dispatcher is joined so it has exited before the thread and the singleton are
	        // cleared.
	        thread.join();
	    }
	    catch (InterruptedException e) {}
        thread = null;
        synchronized(DownloadManager.class) {
            instance = null;
        }
	}

	public void queueDownload(DownloadTask task)
	{
		RtLog2.debug("RP-Transfer", "queuing download: " + task);
		synchronized (lock)
		{
			boolean inserted = false;
			// Inserts before the first task of lower priority, so equal priorities stay first-in
			// first-out. For example, pending priorities [5, 3, 3] plus a 4 give [5, 4, 3, 3],
			// while another 3 is appended at the end.
			for(int i = 0; i < pendingDownloads.size(); i++)
			{
				TransferTask another = pendingDownloads.get(i);
				if(task.priority > another.priority)
				{
					pendingDownloads.add(i, task);
					inserted = true;
					break;
				}
			}
			if(!inserted)
				pendingDownloads.add(task);
			// State 0 is set on queueing and state 1 when run dispatches the task.
			task.setState(0);
	        lock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			DownloadTask task = takeNextDownload();
			if(task != null)
			{
				synchronized (lock)
				{
					// Rechecked under the lock because close may have begun after the task was
					// taken; in that case the task is cancelled rather than started. close clears
					// running before taking the lock and nulls the executor only after releasing
					// it, so execute below never sees a null executor.
					if(!running)
					{
						task.cancel();
						return;
					}
					task.setState(1);
					activeDownloads.add(task);
					RtLog2.debug("RP-Transfer", "active download queue size = " + activeDownloads.size());
					executor.execute(task);
				}
                RtLog2.debug("RP-Transfer", "starting download: " + task);
			} else return;
		}
	}

	private static class DownloadThreadFactory implements ThreadFactory {
		/**
		 * Shared counter naming pool threads Download-1, Download-2 and so on.
		 */
		private static int threadCount = 1;
		@NonNull
		@Override
		public Thread newThread(@NonNull Runnable r) {
			String name = "Download-"+threadCount++;
			return new Thread(r, name);
		}
	}
}
