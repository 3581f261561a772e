// Stand-in for the platform's repository property descriptor (the host platform is not available).
package atg.repository;

import atg.beans.DynamicPropertyDescriptor;

/**
 * A property of a repository item type. References to items have the property
 * type RepositoryItem and a property item descriptor; lists and sets of items
 * have a component item descriptor.
 */
public class RepositoryPropertyDescriptor extends DynamicPropertyDescriptor {

  protected RepositoryItemDescriptor mItemDescriptor;
  RepositoryItemDescriptor mPropertyItemDescriptor;
  RepositoryItemDescriptor mComponentItemDescriptor;
  boolean mIdProperty;

  /** @param pName the property name */
  public RepositoryPropertyDescriptor(String pName) {
    super(pName);
  }

  /** @return the item type this property belongs to */
  public RepositoryItemDescriptor getItemDescriptor() { return mItemDescriptor; }
  /** @param pItemDescriptor the item type this property belongs to */
  public void setItemDescriptor(RepositoryItemDescriptor pItemDescriptor) { mItemDescriptor = pItemDescriptor; }

  /** @return the type of the item referenced by a single-item property, or null */
  public RepositoryItemDescriptor getPropertyItemDescriptor() { return mPropertyItemDescriptor; }
  /** @param pDesc the type of the item referenced */
  public void setPropertyItemDescriptor(RepositoryItemDescriptor pDesc) { mPropertyItemDescriptor = pDesc; }

  /** @return the type of the items in a list or set of items, or null */
  public RepositoryItemDescriptor getComponentItemDescriptor() { return mComponentItemDescriptor; }
  /** @param pDesc the type of the items in a list or set */
  public void setComponentItemDescriptor(RepositoryItemDescriptor pDesc) { mComponentItemDescriptor = pDesc; }

  /** @return true if this property holds the item's repository id */
  public boolean isIdProperty() { return mIdProperty; }
  /** @param pIdProperty whether this property holds the item's repository id */
  public void setIdProperty(boolean pIdProperty) { mIdProperty = pIdProperty; }
}
