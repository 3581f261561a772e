// Stand-in for the indexing framework's queued item change (the host platform is not available).
package atg.repository.search.indexing;

/** One top-level item of an output config to add, update or remove in a partial load. */
public class ConfigRepositoryItemChanged {
  /** The item was added. */
  public static final int ADDED = 0;
  /** The item was changed. */
  public static final int UPDATED = 1;
  /** The item was removed. */
  public static final int REMOVED = 2;

  String mItemDescriptorName;
  String mRepositoryId;
  int mChangeType;

  /**
   * @param pItemDescriptorName the item's type @param pRepositoryId the item's id
   * @param pChangeType ADDED, UPDATED or REMOVED @param pMonitorInfo the watched type it came from
   */
  public ConfigRepositoryItemChanged(String pItemDescriptorName, String pRepositoryId,
                                     int pChangeType, MonitorInfo pMonitorInfo) {
    mItemDescriptorName = pItemDescriptorName;
    mRepositoryId = pRepositoryId;
    mChangeType = pChangeType;
  }

  /** @return the item's type */
  public String getItemDescriptorName() { return mItemDescriptorName; }
  /** @return the item's id */
  public String getRepositoryId() { return mRepositoryId; }
  /** @return ADDED, UPDATED or REMOVED */
  public int getChangeType() { return mChangeType; }
  /** @param pChangeType ADDED, UPDATED or REMOVED */
  public void setChangeType(int pChangeType) { mChangeType = pChangeType; }

  public String toString() {
    return new String[] {"added", "updated", "removed"}[mChangeType] + " " + mItemDescriptorName + ":" + mRepositoryId;
  }
}
