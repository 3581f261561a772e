// Stand-in for the platform's site context exception (the host platform is not available).
package atg.multisite;

/** Thrown when site memberships can't be resolved. */
public class SiteContextException extends Exception {
  /** @param pMessage the reason */
  public SiteContextException(String pMessage) { super(pMessage); }
}
