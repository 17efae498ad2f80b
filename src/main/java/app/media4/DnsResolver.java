/*
 * Resolves a host name within a time limit. resolveHost runs a DnsResolver task on a shared,
 * lazily created cached pool and waits up to the timeout in milliseconds. The task's run does the
 * blocking InetAddress lookup and stores the result through synchronized accessors.
 * shutdownResolvers stops the pool, and the next resolveHost builds a new one.
 */
package app.media4;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class DnsResolver implements Runnable
{
	private static ExecutorService executor;
	private String                 hostName;
	private InetAddress            resolvedAddress;
	private long                   startTime;

	public DnsResolver(String hostName)
	{
		this.hostName = hostName;
	}

	public static boolean resolveHost(String hostName, int timeout)
	{
		RtLog2.debug("RP-Transfer", "Resolving " + hostName);
		boolean isResolved = false;
		ExecutorService pool;
		// The pool is read under the same class lock that shutdownResolvers holds, and kept in a
		// local so a concurrent shutdown cannot null it between creation and submit.
		synchronized (DnsResolver.class)
		{
			if (executor == null)
			{
				executor = Executors.newCachedThreadPool(new ResolverThreadFactory());
			}
			pool = executor;
		}
		try
		{
			DnsResolver task = new DnsResolver(hostName);
			Future<?> future = pool.submit(task);
			// Timeout, interruption or a failure inside run surfaces here as an exception, is
			// logged, and leaves the result false.
			future.get(timeout, TimeUnit.MILLISECONDS);
			InetAddress address = task.getAddress();
			if (address != null)
			{
				isResolved = true;
			}
		}
		catch (Exception e)
		{
			RtLog2.error("RP-Transfer", "DNS Failure: " + e.getMessage());
		}
		return isResolved;
	}

	public static synchronized void shutdownResolvers()
	{
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
	}

	public synchronized InetAddress getAddress()
	{
		return resolvedAddress;
	}

	/**
	 * Synchronized so an address set on the pool thread is visible to the caller thread that reads
	 * it after the future completes.
	 */
	public synchronized void setAddress(InetAddress address)
	{
		this.resolvedAddress = address;
	}

	@Override
	public void run()
	{
		try
		{
			startTime = SystemClock.elapsedRealtime();
			// An unknown host only logs and leaves the address null, which resolveHost reports as
			// false.
			InetAddress address = InetAddress.getByName(hostName);
			RtLog2.debug("RP-Transfer",
			             "DNS resolve succeeded; elapsed time = "
			             + (SystemClock.elapsedRealtime() - startTime));
			setAddress(address);
		}
		catch (UnknownHostException e)
		{
			RtLog2.debug("RP-Transfer",
			             "DNS resolve failed; elapsed time = "
			             + (SystemClock.elapsedRealtime() - startTime));
		}
	}

	private static class ResolverThreadFactory implements ThreadFactory {
		/**
		 * Shared by every factory instance, so pool threads are named Resolver-1, Resolver-2 and
		 * so on.
		 */
		private static int threadCount = 1;
		@NonNull
		@Override
		public Thread newThread(@NonNull Runnable r) {
			String name = "Resolver-"+threadCount++;
			return new Thread(r, name);
		}
	}
}
