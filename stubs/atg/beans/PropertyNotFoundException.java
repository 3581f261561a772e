// Stand-in for the platform's missing-bean-property exception (the host platform is not available).
package atg.beans;

/** Thrown when a bean has no property of the requested name. */
public class PropertyNotFoundException extends Exception {
  /** @param pMessage the reason, usually the property name */
  public PropertyNotFoundException(String pMessage) { super(pMessage); }
  /** @param pCause the cause */
  public PropertyNotFoundException(Throwable pCause) { super(pCause); }
  /** @param pMessage the reason @param pCause the cause */
  public PropertyNotFoundException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
