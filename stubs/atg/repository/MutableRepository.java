// Stand-in for the platform's writable repository interface (the host platform is not available).
package atg.repository;

/** A repository whose items can be created, changed and removed. */
public interface MutableRepository extends Repository {

  /**
   * @param pId the repository id
   * @param pDescriptorName the item type
   * @return the item to change (call updateItem after setting values), or null if there is none
   * @throws RepositoryException if the item type is unknown
   */
  public MutableRepositoryItem getItemForUpdate(String pId, String pDescriptorName) throws RepositoryException;

  /**
   * @param pId the id of the new item, or null to generate one
   * @param pDescriptorName the item type
   * @return a new item, not yet added (see addItem)
   * @throws RepositoryException if the item type is unknown
   */
  public MutableRepositoryItem createItem(String pId, String pDescriptorName) throws RepositoryException;

  /**
   * @param pDescriptorName the item type
   * @return a new item with a generated id, not yet added (see addItem)
   * @throws RepositoryException if the item type is unknown
   */
  public MutableRepositoryItem createItem(String pDescriptorName) throws RepositoryException;

  /**
   * Adds a created item to the repository.
   * @param pItem the item from createItem
   * @return the added item
   * @throws RepositoryException if an item of that id already exists
   */
  public RepositoryItem addItem(MutableRepositoryItem pItem) throws RepositoryException;

  /**
   * Makes the values set on an item final and tells the listeners.
   * @param pItem the item
   * @throws RepositoryException if the item is not in the repository
   */
  public void updateItem(MutableRepositoryItem pItem) throws RepositoryException;

  /**
   * @param pId the repository id
   * @param pDescriptorName the item type
   * @throws RepositoryException if the item type is unknown
   */
  public void removeItem(String pId, String pDescriptorName) throws RepositoryException;
}
