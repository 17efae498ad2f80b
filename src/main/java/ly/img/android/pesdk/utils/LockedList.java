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
   * Each iteration gets its own cursor, and only the lock holder may iterate. The lock is reentrant,
   * so the owning thread can still call clear or remove during iteration.
   */
  private Cursor2 active = null;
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
    Cursor2 cursor = new Cursor2();
    cursor.outer = active;
    active = cursor;
    return cursor;
  }

  public void remove(E item) {
    lock.lock();
    int i = items.indexOf(item);
    if (i >= 0) {
      items.remove(i);
      for (Cursor2 c = active; c != null; c = c.outer) {
        if (i < c.index) {
          c.index--;
        }
      }
    }
    lock.unlock();
  }

  private final class Cursor2 implements Iterator<E> {
    protected int index = 0;
    private Cursor2 outer = null;

    @Override
    public boolean hasNext() {
      if (items.size() > index) {
        return true;
      } else {
        // This is the only place the lock taken in iterator() is released.
        active = outer;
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
