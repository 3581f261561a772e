// Stand-in for the platform's repository item interface (the host platform is not available).
package atg.repository;

import java.util.Collection;

/** An item of a repository: an id, a type and property values. */
public interface RepositoryItem {

  /** @return the item's id, unique within its root item type */
  public String getRepositoryId();

  /**
   * @return the item's type
   * @throws RepositoryException if the type can't be found
   */
  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;

  /**
   * @param pName a property name
   * @return the value (items for references, collections for multi-valued properties), or null
   */
  public Object getPropertyValue(String pName);

  /** @return the repository the item belongs to */
  public Repository getRepository();

  /** @return the ids of the sites the item belongs to (see RepositoryItemDescriptor#isContextMembershipEnabled) */
  public Collection<String> getContextMemberships();
}
