// Stand-in for the indexing framework's record of a watched item type (the host platform is not available).
package atg.repository.search.indexing;

/**
 * An item type an output config watches: the top-level type (empty path) or a type reached
 * from it through a property path, e.g. "childSKUs".
 */
public class MonitorInfo {
  String mItemDescriptorName;
  String mPropertyPath;

  /**
   * @param pItemDescriptorName the watched type
   * @param pPropertyPath the path from the top-level item, "" for the top-level type
   */
  public MonitorInfo(String pItemDescriptorName, String pPropertyPath) {
    mItemDescriptorName = pItemDescriptorName;
    mPropertyPath = pPropertyPath;
  }

  /** @return the path from the top-level item, "" for the top-level type */
  public String getPropertyPath() { return mPropertyPath; }
  /** @return true for the top-level type */
  public boolean isTopLevel() { return mPropertyPath.length() == 0; }

  public String toString() { return mItemDescriptorName + "[" + mPropertyPath + "]"; }
}
