// Stand-in for the container's component start/stop exception (the host platform is not available).
package atg.nucleus;

/** Thrown when a component can't start or stop. */
public class ServiceException extends Exception {
  /** Creates one with no message. */
  public ServiceException() { }
  /** @param pMessage the reason */
  public ServiceException(String pMessage) { super(pMessage); }
  /** @param pCause the cause */
  public ServiceException(Throwable pCause) { super(pCause); }
  /** @param pMessage the reason @param pCause the cause */
  public ServiceException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
