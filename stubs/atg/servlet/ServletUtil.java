// Stand-in for the platform's servlet helpers (the host platform is not available).
package atg.servlet;

/** Holds the request of the current thread. */
public class ServletUtil {

  /** The name of the request parameter that holds the request locale. */
  public static final ParameterName LOCALE_PARAM = new ParameterName("locale");

  static final ThreadLocal<DynamoHttpServletRequest> sCurrentRequest = new ThreadLocal<>();

  /** @return the request of the current thread, or null */
  public static DynamoHttpServletRequest getCurrentRequest() { return sCurrentRequest.get(); }

  /** @param pRequest the request of the current thread, or null to clear it */
  public static void setCurrentRequest(DynamoHttpServletRequest pRequest) {
    if (pRequest == null) sCurrentRequest.remove();
    else sCurrentRequest.set(pRequest);
  }

  /** @return false: this container is not that application server */
  public static boolean isJBoss() { return false; }

  /** The name of a request parameter. */
  public static class ParameterName {
    final String mName;
    /** @param pName the name */
    public ParameterName(String pName) { mName = pName; }
    /** @return the name */
    public String getName() { return mName; }
  }
}
