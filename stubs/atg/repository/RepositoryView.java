// Stand-in for the platform's repository view (the host platform is not available).
package atg.repository;

/** Runs queries over the items of one item type (and its subtypes). */
public interface RepositoryView {

  /** @return the builder of queries for this view */
  public QueryBuilder getQueryBuilder();

  /**
   * @param pQuery the query
   * @return the matching items in the order they were added, or null if none match
   * @throws RepositoryException if the query fails
   */
  public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException;

  /**
   * @param pQuery the query
   * @param pStartIndex index of the first matching item to return (from 0)
   * @param pEndIndex index after the last one to return; -1 for all
   * @param pSortDirectives the order, or null for the order the items were added
   * @return the matching items in that range, or null if there are none
   * @throws RepositoryException if the query fails
   */
  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex,
      SortDirectives pSortDirectives) throws RepositoryException;

  /**
   * @param pQuery the query
   * @return the number of matching items
   * @throws RepositoryException if the query fails
   */
  public int executeCountQuery(Query pQuery) throws RepositoryException;
}
