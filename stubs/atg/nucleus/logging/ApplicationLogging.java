// Stand-in for the container's logging interface (the host platform is not available).
package atg.nucleus.logging;

/**
 * The logging calls that components and helpers make. The v-forms format their
 * message with java.text.MessageFormat placeholders, where <code>{0.name}</code>
 * stands for the bean property <code>name</code> of argument 0.
 */
public interface ApplicationLogging {

  /** @return true if debug messages are logged */
  public boolean isLoggingDebug();
  /** @return true if info messages are logged */
  public boolean isLoggingInfo();
  /** @return true if warning messages are logged */
  public boolean isLoggingWarning();
  /** @return true if error messages are logged */
  public boolean isLoggingError();
  /** @param pValue whether debug messages are logged */
  public void setLoggingDebug(boolean pValue);
  /** @param pValue whether info messages are logged */
  public void setLoggingInfo(boolean pValue);
  /** @param pValue whether warning messages are logged */
  public void setLoggingWarning(boolean pValue);
  /** @param pValue whether error messages are logged */
  public void setLoggingError(boolean pValue);

  /** @param pMessage the message */
  public void logDebug(String pMessage);
  /** @param pThrowable the cause */
  public void logDebug(Throwable pThrowable);
  /** @param pMessage the message @param pThrowable the cause */
  public void logDebug(String pMessage, Throwable pThrowable);
  /** @param pMessage the message */
  public void logInfo(String pMessage);
  /** @param pThrowable the cause */
  public void logInfo(Throwable pThrowable);
  /** @param pMessage the message @param pThrowable the cause */
  public void logInfo(String pMessage, Throwable pThrowable);
  /** @param pMessage the message */
  public void logWarning(String pMessage);
  /** @param pThrowable the cause */
  public void logWarning(Throwable pThrowable);
  /** @param pMessage the message @param pThrowable the cause */
  public void logWarning(String pMessage, Throwable pThrowable);
  /** @param pMessage the message */
  public void logError(String pMessage);
  /** @param pThrowable the cause */
  public void logError(Throwable pThrowable);
  /** @param pMessage the message @param pThrowable the cause */
  public void logError(String pMessage, Throwable pThrowable);

  /** @param pPattern the pattern @param pArgs its arguments */
  public void vlogDebug(String pPattern, Object... pArgs);
  /** @param pThrowable the cause @param pPattern the pattern @param pArgs its arguments */
  public void vlogDebug(Throwable pThrowable, String pPattern, Object... pArgs);
  /** @param pPattern the pattern @param pArgs its arguments */
  public void vlogInfo(String pPattern, Object... pArgs);
  /** @param pThrowable the cause @param pPattern the pattern @param pArgs its arguments */
  public void vlogInfo(Throwable pThrowable, String pPattern, Object... pArgs);
  /** @param pPattern the pattern @param pArgs its arguments */
  public void vlogWarning(String pPattern, Object... pArgs);
  /** @param pThrowable the cause @param pPattern the pattern @param pArgs its arguments */
  public void vlogWarning(Throwable pThrowable, String pPattern, Object... pArgs);
  /** @param pPattern the pattern @param pArgs its arguments */
  public void vlogError(String pPattern, Object... pArgs);
  /** @param pThrowable the cause @param pPattern the pattern @param pArgs its arguments */
  public void vlogError(Throwable pThrowable, String pPattern, Object... pArgs);
}
