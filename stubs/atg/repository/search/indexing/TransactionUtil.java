// Stand-in for the indexing framework's transaction helpers (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryException;
import atg.repository.RepositoryTransactionDemarcation;
import javax.transaction.TransactionManager;

/** Helpers to run indexing work in a transaction. */
public class TransactionUtil {

  /** Work run by doWithTransaction inside a transaction, rolled back if it throws. */
  public abstract static class IndexingTransactionAction {

    /**
     * The work.
     * @return its result
     * @throws IndexingException if it fails
     * @throws RepositoryException if the repository fails
     */
    protected abstract Object doInTransaction() throws IndexingException, RepositoryException;

    /**
     * Runs doInTransaction in the current transaction, or in a new one if none is active.
     * @param pTransactionManager the transaction manager, or null for no transaction
     * @return the result of doInTransaction
     * @throws IndexingException if the work or the transaction fails
     */
    public Object doWithTransaction(TransactionManager pTransactionManager) throws IndexingException {
      try (RepositoryTransactionDemarcation td = new RepositoryTransactionDemarcation(pTransactionManager)) {
        try {
          return doInTransaction();
        } catch (IndexingException | RepositoryException | RuntimeException | Error e) {
          td.setRollbackOnly();
          throw e;
        }
      } catch (RepositoryException e) {
        throw new IndexingException(e);
      }
    }
  }
}
