// Stand-in for the platform's repository item type interface (the host platform is not available).
package atg.repository;

import java.beans.BeanDescriptor;

/** An item type of a repository: its name, properties, view and change listeners. */
public interface RepositoryItemDescriptor {

  /** @return the item type's name */
  public String getItemDescriptorName();

  /** @return the repository that defines this type */
  public Repository getRepository();

  /** @return a descriptor holding the type's display name */
  public BeanDescriptor getBeanDescriptor();

  /** @return the type's properties, inherited ones included */
  public RepositoryPropertyDescriptor[] getPropertyDescriptors();

  /**
   * @param pName a property name
   * @return the property, or null if the type has none of that name
   */
  public RepositoryPropertyDescriptor getPropertyDescriptor(String pName);

  /** @return the view that queries the items of this type (and of its subtypes) */
  public RepositoryView getRepositoryView();

  /** @return true if the type's ids are made of several columns (never, here) */
  public boolean hasCompositeKey();

  /** @return true if the items name the sites they belong to (see RepositoryItem#getContextMemberships) */
  public boolean isContextMembershipEnabled();

  /**
   * Registers a listener told of every item of this type or a subtype that is
   * added, updated or removed.
   * @param pListener the listener
   */
  public void addPropertiesChangedListener(PropertiesChangedListener pListener);

  /** @param pListener a listener to stop telling */
  public void removePropertiesChangedListener(PropertiesChangedListener pListener);
}
