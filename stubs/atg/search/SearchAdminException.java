// Stand-in for the search admin's exception (the host platform is not available).
package atg.search;

/** Thrown when a search admin request fails. */
public class SearchAdminException extends Exception {
  /** @param pMessage the reason */
  public SearchAdminException(String pMessage) { super(pMessage); }
}
