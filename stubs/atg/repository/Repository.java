// Stand-in for the platform's repository interface (the host platform is not available).
package atg.repository;

/** A named store of typed items. */
public interface Repository {

  /** @return the repository's name */
  public String getRepositoryName();

  /** @return the names of all item descriptors (item types) */
  public String[] getItemDescriptorNames();

  /**
   * @param pName an item descriptor name
   * @return the item descriptor
   * @throws RepositoryException if there is no such item descriptor
   */
  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException;

  /**
   * @param pId the repository id
   * @param pDescriptorName the item type; items of its subtypes are found too
   * @return the item, or null if there is none
   * @throws RepositoryException if the item type is unknown
   */
  public RepositoryItem getItem(String pId, String pDescriptorName) throws RepositoryException;
}
