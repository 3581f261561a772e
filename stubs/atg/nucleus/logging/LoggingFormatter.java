// Stand-in for the container's logging helper base class (the host platform is not available).
package atg.nucleus.logging;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ApplicationLogging that either logs itself, to standard output, or hands
 * every call on to another ApplicationLogging given at construction.
 */
public class LoggingFormatter implements ApplicationLogging {

  static final Pattern BEAN_PLACEHOLDER = Pattern.compile("\\{(\\d+)\\.([A-Za-z_][\\w.]*)\\}");

  ApplicationLogging mLogging;
  boolean mLoggingDebug;
  boolean mLoggingInfo = true;
  boolean mLoggingWarning = true;
  boolean mLoggingError = true;

  /** Creates a formatter that logs itself. */
  public LoggingFormatter() {
  }

  /** @param pLogging where the calls are handed on to; null to log itself */
  public LoggingFormatter(ApplicationLogging pLogging) {
    mLogging = pLogging;
  }

  /** @return the name shown in log lines */
  protected String getLoggingIdentifier() {
    return getClass().getName();
  }

  /**
   * Formats a message: <code>{N.prop}</code> is replaced by the bean property of
   * argument N, then the pattern goes through MessageFormat. A pattern that
   * MessageFormat can't read is shown as it is, followed by its arguments.
   * @param pPattern the pattern
   * @param pArgs the arguments
   * @return the message
   */
  public static String format(String pPattern, Object... pArgs) {
    if (pPattern == null) return null;
    if (pArgs == null || pArgs.length == 0) return pPattern;
    Matcher matcher = BEAN_PLACEHOLDER.matcher(pPattern);
    StringBuffer sb = new StringBuffer();
    while (matcher.find()) {
      int index = Integer.parseInt(matcher.group(1));
      Object value = index < pArgs.length ? beanValue(pArgs[index], matcher.group(2)) : null;
      matcher.appendReplacement(sb, Matcher.quoteReplacement("'" + String.valueOf(value).replace("'", "''") + "'"));
    }
    matcher.appendTail(sb);
    try {
      return MessageFormat.format(sb.toString(), pArgs);
    } catch (IllegalArgumentException e) {
      StringBuilder out = new StringBuilder(pPattern);
      for (Object arg : pArgs) out.append(' ').append(arg);
      return out.toString();
    }
  }

  static Object beanValue(Object pBean, String pPath) {
    Object value = pBean;
    for (String name : pPath.split("\\.")) {
      if (value == null) return null;
      try {
        Method getter = null;
        for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass()).getPropertyDescriptors()) {
          if (pd.getName().equals(name)) getter = pd.getReadMethod();
        }
        if (getter == null) return null;
        getter.setAccessible(true);
        value = getter.invoke(value);
      } catch (Exception e) {
        return null;
      }
    }
    return value;
  }

  void print(String pLevel, String pMessage, Throwable pThrowable) {
    PrintStream out = System.out;
    synchronized (out) {
      out.println("**** " + pLevel + "\t" + new Date() + "\t" + getLoggingIdentifier() + "\t" + pMessage);
      if (pThrowable != null) pThrowable.printStackTrace(out);
    }
  }

  public boolean isLoggingDebug() { return mLogging != null ? mLogging.isLoggingDebug() : mLoggingDebug; }
  public boolean isLoggingInfo() { return mLogging != null ? mLogging.isLoggingInfo() : mLoggingInfo; }
  public boolean isLoggingWarning() { return mLogging != null ? mLogging.isLoggingWarning() : mLoggingWarning; }
  public boolean isLoggingError() { return mLogging != null ? mLogging.isLoggingError() : mLoggingError; }
  public void setLoggingDebug(boolean pValue) { mLoggingDebug = pValue; }
  public void setLoggingInfo(boolean pValue) { mLoggingInfo = pValue; }
  public void setLoggingWarning(boolean pValue) { mLoggingWarning = pValue; }
  public void setLoggingError(boolean pValue) { mLoggingError = pValue; }

  void log(String pLevel, boolean pOn, String pMessage, Throwable pThrowable) {
    if (mLogging != null) {
      switch (pLevel) {
        case "debug": mLogging.logDebug(pMessage, pThrowable); break;
        case "info": mLogging.logInfo(pMessage, pThrowable); break;
        case "Warning": mLogging.logWarning(pMessage, pThrowable); break;
        default: mLogging.logError(pMessage, pThrowable);
      }
    }
    else if (pOn) {
      print(pLevel, pMessage, pThrowable);
    }
  }

  public void logDebug(String pMessage) { log("debug", isLoggingDebug(), pMessage, null); }
  public void logDebug(Throwable pThrowable) { log("debug", isLoggingDebug(), String.valueOf(pThrowable), pThrowable); }
  public void logDebug(String pMessage, Throwable pThrowable) { log("debug", isLoggingDebug(), pMessage, pThrowable); }
  public void logInfo(String pMessage) { log("info", isLoggingInfo(), pMessage, null); }
  public void logInfo(Throwable pThrowable) { log("info", isLoggingInfo(), String.valueOf(pThrowable), pThrowable); }
  public void logInfo(String pMessage, Throwable pThrowable) { log("info", isLoggingInfo(), pMessage, pThrowable); }
  public void logWarning(String pMessage) { log("Warning", isLoggingWarning(), pMessage, null); }
  public void logWarning(Throwable pThrowable) { log("Warning", isLoggingWarning(), String.valueOf(pThrowable), pThrowable); }
  public void logWarning(String pMessage, Throwable pThrowable) { log("Warning", isLoggingWarning(), pMessage, pThrowable); }
  public void logError(String pMessage) { log("Error", isLoggingError(), pMessage, null); }
  public void logError(Throwable pThrowable) { log("Error", isLoggingError(), String.valueOf(pThrowable), pThrowable); }
  public void logError(String pMessage, Throwable pThrowable) { log("Error", isLoggingError(), pMessage, pThrowable); }

  public void vlogDebug(String pPattern, Object... pArgs) { if (isLoggingDebug()) logDebug(format(pPattern, pArgs)); }
  public void vlogDebug(Throwable pThrowable, String pPattern, Object... pArgs) { if (isLoggingDebug()) logDebug(format(pPattern, pArgs), pThrowable); }
  public void vlogInfo(String pPattern, Object... pArgs) { if (isLoggingInfo()) logInfo(format(pPattern, pArgs)); }
  public void vlogInfo(Throwable pThrowable, String pPattern, Object... pArgs) { if (isLoggingInfo()) logInfo(format(pPattern, pArgs), pThrowable); }
  public void vlogWarning(String pPattern, Object... pArgs) { if (isLoggingWarning()) logWarning(format(pPattern, pArgs)); }
  public void vlogWarning(Throwable pThrowable, String pPattern, Object... pArgs) { if (isLoggingWarning()) logWarning(format(pPattern, pArgs), pThrowable); }
  public void vlogError(String pPattern, Object... pArgs) { if (isLoggingError()) logError(format(pPattern, pArgs)); }
  public void vlogError(Throwable pThrowable, String pPattern, Object... pArgs) { if (isLoggingError()) logError(format(pPattern, pArgs), pThrowable); }
}
