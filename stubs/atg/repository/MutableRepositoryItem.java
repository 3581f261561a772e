// Stand-in for the platform's writable repository item interface (the host platform is not available).
package atg.repository;

/** A repository item whose property values can be set. */
public interface MutableRepositoryItem extends RepositoryItem {
  /**
   * @param pName a property name
   * @param pValue the value; strings are converted to the property's type
   */
  public void setPropertyValue(String pName, Object pValue);
}
