/*
 * Wraps an unbounded LinkedBlockingDeque and sends every insertion through removeDuplicate, so
 * offer, timed offer and put skip a task that a queued task already covers, yet still report
 * success. Peek, poll, take, the timed poll, size and iteration go straight to the deque, and both
 * drainTo variants loop on poll. For type 2 tasks a match changes the queued task's query in
 * place, so the producer's query ends up on the object a consumer later takes.
 */
package com.altarel.IMP.medialibrary.executor;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaPropertyQuery;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import app.media4.BaseTask;
import app.media4.RtLog2;

/**
* A {@link BlockingQueue} that deduplicates media library tasks. A task that is
* offered while an equivalent task for the same item is already queued is not
* inserted; for some task types the queued task takes over the new task's query
* instead.
*
* @param <T> the element type
*/
public class MediaLibrarySynchronousQueue<T> extends AbstractQueue<T> implements BlockingQueue<T>, Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Read once per instance, when the queue is created; a later change to the log level does not
     * affect it.
     */
    boolean LOG = (RtLog2.getLevel("RP-MediaLibrary") <= 3);

    /**
     * Created without a capacity, so it is bounded only by Integer.MAX_VALUE, which is why
     * remainingCapacity reports that value.
     */
    LinkedBlockingDeque<T> mQueue = new LinkedBlockingDeque<T>();
    
    /**
     * Returns true when e must not be inserted because a queued task covers it, and false when it
     * should be added. Elements that are not BaseTask instances are always inserted. The scan is
     * linear in the queue length and stops at the first match.
     */
    protected boolean removeDuplicate(T e)
    {
        if(e instanceof BaseTask)
        {
            BaseTask task = (BaseTask)e;
            
            int type = task.getType();
            
            // Tasks of type 1 are never deduplicated
            if(type == 1)
            {
                return false;
            }
            
            // The deque's iterator is weakly consistent, so consumers may take elements during
            // this scan without an exception being thrown.
            Iterator<T> iter = mQueue.iterator();
            
            while(iter.hasNext())
            {
                T obj = iter.next();
                
                if (obj instanceof BaseTask)
                {
                    BaseTask baseTask = (BaseTask) obj;
                    
                    switch (type)
                    {
                        case 2:
                        {
                            // The queued task of the same type for the same id takes over the new query
                            if (baseTask.getType() == type && baseTask.getId() == task.getId())
                            {
                                if (LOG)
                                {
                                    RtLog2.debug("RP-MediaLibrary", "Removing duplicate task ");
                                }
                                
                                // The new task is dropped and the queued one runs with the newer
                                // query, unless it was taken meanwhile; only the first queued
                                // match is updated.
                                baseTask.setQuery(task.getQuery());
                                return mQueue.contains(baseTask);
                            }
                        }
                        break;
                        // Matching compares ids only, so a queued task of any type with the same
                        // id counts if its query equals the new one; two null queries also count
                        // as equal.
                        case 3:
                        {
                            // Only a task for the same id with an equal query is a duplicate
                            if (baseTask.getId() == task.getId())
                            {
                                MediaPropertyQuery curr = baseTask.getQuery();
                                MediaPropertyQuery check = task.getQuery();
                                
                                // A non-null queued query against a null new query goes through
                                // equals, which returns false for null under the equals contract,
                                // so the new task is inserted.
                                if(curr != null)
                                {
                                    if(curr.equals(check))
                                    {
                                        if (LOG)
                                        {
                                            RtLog2.debug("RP-MediaLibrary", "Removing duplicate task ");
                                        }
                                        
                                        return true;
                                    }
                                }
                                else if (check == null)
                                {
                                    if (LOG)
                                    {
                                        RtLog2.debug("RP-MediaLibrary", "Removing duplicate task ");
                                    }
                                    
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            
        }
        
        return false;
    }
    
    /**
     * Takes elements one at a time with poll until the deque is empty, so elements added by other
     * threads during the loop may also be moved; returns how many were added.
     */
    @Override
    public int drainTo(@NonNull Collection<? super T> collection)
    {
        if (collection == null)
        {
            throw new NullPointerException();
        }
        
        // Draining into itself is rejected as the BlockingQueue contract requires; otherwise each
        // polled element would be offered back and the loop might never empty the deque.
        if (collection == this)
        {
            throw new IllegalArgumentException();
        }
        
        int n = 0;
        
        for (T e; (e = poll()) != null; )
        {
            collection.add(e);
            
            ++n;
        }
        
        return n;
    }

    @Override
    @NonNull
    public Iterator<T> iterator()
    {
        return mQueue.iterator();
    }

    @Override
    public boolean offer(@NonNull T e)
    {
        // A duplicate returns true without inserting, so callers see the dropped task as accepted
        // rather than rejected.
        boolean contains = removeDuplicate(e);
        
        if(!contains)
        {
            return mQueue.offer(e);
        }
        
        return contains;
    }
    
    
    @Override
    public T peek()
    {
        return mQueue.peek();
    }
    
    @Override
    public T poll()
    {
        return mQueue.poll();
    }
    
    @Override
    public void put(T arg0) throws InterruptedException
    {       
        // Never waits, because the deque is unbounded and the result of offer is ignored; a
        // duplicate is dropped here just as in offer.
        offer(arg0);
    }

    @Override
    public int remainingCapacity()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public int size()
    {
        return mQueue.size();
    }

    @Override
    public T take() throws InterruptedException
    {
        return mQueue.take();
    }

    @Override
    public T poll(long timeout, @NonNull TimeUnit unit) throws InterruptedException
    {
        return mQueue.poll(timeout, unit);
    }

    @Override
    public boolean offer(T e, long timeout, @NonNull TimeUnit unit) throws InterruptedException
    {
        // Deduplication runs before any wait, so a duplicate returns true at once; the timeout
        // applies only to the deque's own insertion.
        boolean contains = removeDuplicate(e);
        
        if(!contains)
        {
            return mQueue.offer(e, timeout, unit);
        }
        
        return contains;
    }

    @Override
    public int drainTo(@NonNull Collection<? super T> c, int maxElements)
    {
        if (c == null)
        {
            throw new NullPointerException();
            
        }
        
        if (c == this)
        {
            throw new IllegalArgumentException();
        }
        
        int n = 0;
        
        // A maxElements of zero or less moves nothing and returns 0, because the count test comes
        // before poll.
        for (T e; n < maxElements && (e = poll()) != null; )
        {
            c.add(e);
            ++n;
        }
        
        return n;
    }

}
