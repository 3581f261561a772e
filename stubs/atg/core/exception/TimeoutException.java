// Stand-in for the platform's timeout exception (the host platform is not available).
package atg.core.exception;

/** Thrown when a wait runs out of time. */
public class TimeoutException extends Exception {
  /** @param pMessage the reason */
  public TimeoutException(String pMessage) { super(pMessage); }
}
