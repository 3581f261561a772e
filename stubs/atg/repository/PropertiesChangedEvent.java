// Stand-in for the platform's repository change event (the host platform is not available).
package atg.repository;

import java.util.Map;

/** An item was added, updated or removed: its type, id, the item and the changed values. */
public class PropertiesChangedEvent {

  /** An item was added. */
  public static final int ADD = 0;
  /** An item's values were changed. */
  public static final int UPDATE = 1;
  /** An item was removed. */
  public static final int DELETE = 2;

  int mType;
  RepositoryChangedItem mItem;
  RepositoryItemDescriptor mItemDescriptor;
  Map<RepositoryPropertyDescriptor, Object> mProperties;

  /**
   * @param pType ADD, UPDATE or DELETE
   * @param pItem the item (for DELETE, the item as it was)
   * @param pItemDescriptor the item's type
   * @param pProperties the changed properties and their new values
   */
  public PropertiesChangedEvent(int pType, RepositoryChangedItem pItem,
      RepositoryItemDescriptor pItemDescriptor, Map<RepositoryPropertyDescriptor, Object> pProperties) {
    mType = pType;
    mItem = pItem;
    mItemDescriptor = pItemDescriptor;
    mProperties = pProperties;
  }

  /** @return ADD, UPDATE or DELETE */
  public int getType() { return mType; }
  /** @return the item; its getOldPropertyValue gives the values before an update */
  public RepositoryChangedItem getItem() { return mItem; }
  /** @return the item's type */
  public RepositoryItemDescriptor getItemDescriptor() { return mItemDescriptor; }
  /** @return the item's id */
  public String getRepositoryId() { return mItem.getRepositoryId(); }
  /** @return the changed properties (all set ones for ADD and DELETE) and their new values */
  public Map<RepositoryPropertyDescriptor, Object> getProperties() { return mProperties; }

  @Override
  public String toString() {
    return new String[] {"ADD", "UPDATE", "DELETE"}[mType] + " " + mItemDescriptor.getItemDescriptorName()
      + ":" + getRepositoryId() + " " + mProperties.keySet();
  }
}
