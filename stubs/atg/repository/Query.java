// Stand-in for the platform's repository query (the host platform is not available).
package atg.repository;

/** A condition on items, built with a QueryBuilder and run by a RepositoryView. */
public interface Query {
  /**
   * @param pItem an item
   * @return true if the item meets the condition
   */
  public boolean matches(RepositoryItem pItem);
}
