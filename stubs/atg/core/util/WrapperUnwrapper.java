// Stand-in for the platform's value wrapping interface (the host platform is not available).
package atg.core.util;

/** Turns stored values into the values shown, and back. */
public interface WrapperUnwrapper {
  /** @param pValue a stored value @return the value shown */
  public Object wrap(Object pValue);
  /** @param pValue a value shown @return the value stored */
  public Object unwrap(Object pValue);
}
