// Stand-in for the platform's atomic double (the host platform is not available).
package atg.core.util.concurrent;

import java.util.concurrent.atomic.AtomicLong;

/** A double that threads can read, set and compare-and-set atomically. */
public class AtomicDouble {

  final AtomicLong mBits;

  /** @param pValue the starting value */
  public AtomicDouble(double pValue) { mBits = new AtomicLong(Double.doubleToRawLongBits(pValue)); }

  /** @return the value */
  public double get() { return Double.longBitsToDouble(mBits.get()); }

  /** @param pValue the new value */
  public void set(double pValue) { mBits.set(Double.doubleToRawLongBits(pValue)); }

  /**
   * @param pExpect the value expected
   * @param pUpdate the new value
   * @return true if the value was pExpect and is now pUpdate
   */
  public boolean compareAndSet(double pExpect, double pUpdate) {
    return mBits.compareAndSet(Double.doubleToRawLongBits(pExpect), Double.doubleToRawLongBits(pUpdate));
  }

  @Override
  public String toString() { return String.valueOf(get()); }
}
