package ly.img.android.pesdk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock thread, so only one thread can be in the list at a point in time.
 *
 * @param <E> The element type
 */
public class LockedList<E> implements Iterable<E> {
  /**
   * A fair lock: waiting threads acquire it in arrival order.
   */
  private final Lock lock = new ReentrantLock(true);
  /**
   * There is a single cursor per list, so only the lock holder may iterate. The lock is reentrant,
   * so the owning thread can still call clear or remove during iteration.
   */
  private final Cursor2 cursor = new Cursor2();
  public final ArrayList<E> items;

  public LockedList() {
    items = new ArrayList<E>();
  }

  public void clear() {
    lock.lock();
    items.clear();
    lock.unlock();
  }

  public void moveToEnd(E item) {
    lock.lock();
    // Removing before adding keeps the item at most once, at the end, so repeated adds never
    // duplicate it.
    items.remove(item);
    items.add(item);
    lock.unlock();
  }

  /**
   * The lock stays held until the returned iterator's hasNext() returns false.
   */
  @Override
  public Iterator<E> iterator() {
    lock.lock();
    cursor.index = 0;
    return cursor;
  }

  public void remove(E item) {
    lock.lock();
    items.remove(item);
    lock.unlock();
  }

  private final class Cursor2 implements Iterator<E> {
    protected int index = 0;

    @Override
    public boolean hasNext() {
      if (items.size() > index) {
        return true;
      } else {
        // This is the only place the lock taken in iterator() is released.
        lock.unlock();
        return false;
      }
    }

    @Override
    public E next() {

      return items.get(index++);
    }

  }
}
