/*
 * Returns a new LoggingExecutor under the caller's name on each call, passing one,
 * Integer.MAX_VALUE, 60 seconds and a fresh MediaLibrarySynchronousQueue to its constructor.
 */
package app.media4;

import com.altarel.IMP.medialibrary.executor.MediaLibrarySynchronousQueue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory
{
    public static ExecutorService createExecutor(String name)
    {
        return new LoggingExecutor(name, 1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                                   new MediaLibrarySynchronousQueue<>());
    }
}
