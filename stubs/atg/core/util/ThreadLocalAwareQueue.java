// Stand-in for the platform's blocking queue (the host platform is not available).
package atg.core.util;

import atg.core.exception.TimeoutException;

/** A first-in first-out queue whose get waits for an entry; it grows when full. */
public class ThreadLocalAwareQueue {
  /** The starting capacity. */
  protected int mInitialSize = 16;
  /** The ring of entries. */
  protected Object[] mQueue = new Object[mInitialSize];
  int mHead;
  int mCount;

  /** Adds an entry at the end. */
  public synchronized void put(Object pEntry) {
    if (mCount == mQueue.length) {
      Object[] bigger = new Object[Math.max(2 * mQueue.length, 1)];
      for (int i = 0; i < mCount; i++) bigger[i] = mQueue[(mHead + i) % mQueue.length];
      mQueue = bigger;
      mHead = 0;
    }
    mQueue[(mHead + mCount++) % mQueue.length] = pEntry;
    notifyAll();
  }

  /** @return the first entry, waiting until there is one */
  public synchronized Object get() {
    while (mCount == 0) {
      try { wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
    }
    return take();
  }

  /** @return the first entry, waiting at most pTimeout ms @throws TimeoutException if none came */
  public synchronized Object get(long pTimeout) throws TimeoutException {
    long end = System.currentTimeMillis() + pTimeout;
    while (mCount == 0) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) throw new TimeoutException("No entry within " + pTimeout + " ms");
      try { wait(left); } catch (InterruptedException e) { throw new TimeoutException("Interrupted"); }
    }
    return take();
  }

  Object take() {
    Object entry = mQueue[mHead];
    mQueue[mHead] = null;
    mHead = (mHead + 1) % mQueue.length;
    mCount--;
    return entry;
  }

  /** @return the number of entries */
  public synchronized int size() { return mCount; }
}
