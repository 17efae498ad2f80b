/*
 * Schedules uploads so that at most maxConcurrent run at once. A dispatcher thread started by the
 * constructor loops in run. When a slot is free it takes the first ready entry of the pending
 * list, moves it to the active list and hands it to the pool. The pool's hooks call startTransfer
 * before and pauseTransfer after each task. removeUpload drops a task from both lists and wakes
 * the dispatcher. close cancels and clears everything, stops the pool and the dispatcher, and
 * clears the singleton. Both lists are guarded by lock.
 */
package app.media4;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadManager implements Runnable, Closeable
{
    private static UploadManager           instance;
	private final        Object            lock              = new Object();
	private              int               maxConcurrent     = 5;
	private              ThreadPoolExecutor executor;
	private              Thread            thread;
	private              ArrayList<UploadTransfer> pendingUploads = new ArrayList();
    private              ArrayList<UploadTransfer> activeUploads  = new ArrayList();

    private volatile boolean running;

	/**
	 * Both hooks cast the runnable to TransferTask, so anything submitted here must be one.
	 */
	private class UploadExecutor extends ThreadPoolExecutor
	{
		UploadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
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

	private UploadManager()
	{
		// No core threads, no size limit and a SynchronousQueue: each execute runs at once on a
		// new or idle thread, and idle threads end after 60 seconds. Only the dispatcher limits
		// concurrency.
		executor = new UploadExecutor(0, Integer.MAX_VALUE, 60L,
				TimeUnit.SECONDS, new SynchronousQueue<>());
		executor.setThreadFactory(new UploadThreadFactory());
        thread = new Thread(this, "UploadManager");
	    running = true;
        thread.start();
	}

	private void cancelAll()
	{
		synchronized (this.lock)
		{
			// Iterates over copies so a cancel() that changes the lists cannot break the loop.
			for (UploadTransfer queuedUpload : new ArrayList<>(this.pendingUploads))
			{
				queuedUpload.cancel();
			}
			for (UploadTransfer activeUpload : new ArrayList<>(this.activeUploads))
			{
				activeUpload.cancel();
			}
		}
	}

	public synchronized static UploadManager getInstance()
	{
		if (instance == null)
		{
			instance = new UploadManager();
		}
		return instance;
	}

	private UploadTransfer takeNextUpload()
	{
		synchronized (lock)
		{
			// Returns null only when running turns false; the 500 ms timed wait rechecks readiness
			// without needing a notify. Returning right after remove keeps the for-each from
			// advancing over the changed list.
			while (running)
            {
	            if (!pendingUploads.isEmpty()
                        && activeUploads.size() < maxConcurrent)
				{
		            for(UploadTransfer next : pendingUploads)
		            {
			            if(next.isReadyToUpload())
            			{
		                    pendingUploads.remove(next);
				            return next;
			            }
		            }
				}
				try
				{
					lock.wait(500);
				} catch (InterruptedException e) {}
            }
			return null;
		}
	}

	public void removeUpload(UploadTransfer task)
	{
		synchronized (lock)
		{
			pendingUploads.remove(task);
			activeUploads.remove(task);
			// Wakes the dispatcher on every removal, whether or not a slot was freed.
			lock.notifyAll();
		}
	}

	@Override
	public void close() throws IOException
	{
		RtLog2.debug("RP-Transfer", "closing Upload Manager");
		// Cleared first so the dispatcher, woken by notifyAll below or by the interrupt, leaves
		// its loop and join can return.
		running = false;
		cancelAll();
		synchronized (lock)
		{
			pendingUploads.clear();
			activeUploads.clear();
			lock.notifyAll();
		}
		executor.shutdownNow();
		executor = null;
		try
		{
			thread.interrupt();
			thread.join();
		}
		catch (InterruptedException ignored) {}
		thread = null;
		synchronized (UploadManager.class)
		{
			instance = null;
		}
	}

	@Override
	public void run()
	{
	while(true)
	{
		UploadTransfer task = takeNextUpload();
		if(task != null)
		{
			// Logs how long the task waited, as elapsedRealtime minus getLastTime().
			RtLog2.debug("RP-Transfer", "time in upload queue: "
					+(SystemClock.elapsedRealtime() - task.getLastTime()));
			synchronized (lock)
			{
				// Rechecked under the lock because close may have started after the task was
				// taken; in that case the task is not started. close nulls the executor only after
				// its own locked section, so execute below always has a pool.
				if (!running)
				{
					return;
				}
				activeUploads.add(task);
				executor.execute(task);
			}
			RtLog2.debug("RP-Transfer", "Starting new upload: " + task);
		} else return;
	}
	}

	private static class UploadThreadFactory implements ThreadFactory {
		/**
		 * Shared counter naming pool threads Upload-1, Upload-2 and so on.
		 */
		private static int threadCount = 1;
		@NonNull
		@Override
		public Thread newThread(@NonNull Runnable r) {
			String name = "Upload-"+threadCount++;
			return new Thread(r, name);
		}
	}
}
