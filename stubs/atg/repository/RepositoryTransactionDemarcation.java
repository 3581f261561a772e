// Stand-in for the repository's transaction demarcation (the host platform is not available).
package atg.repository;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * Begins a transaction if none is active (and a transaction manager is given) and
 * ends it on close: rolled back if marked so, committed otherwise.
 */
public class RepositoryTransactionDemarcation implements AutoCloseable {

  final TransactionManager mTransactionManager;
  boolean mBegun;

  /**
   * @param pTransactionManager the transaction manager, or null for no transaction
   * @throws RepositoryException if the transaction can't begin
   */
  public RepositoryTransactionDemarcation(TransactionManager pTransactionManager) throws RepositoryException {
    mTransactionManager = pTransactionManager;
    try {
      if (pTransactionManager != null && pTransactionManager.getStatus() == Status.STATUS_NO_TRANSACTION) {
        pTransactionManager.begin();
        mBegun = true;
      }
    } catch (Exception e) {
      throw new RepositoryException(e);
    }
  }

  /** Marks the transaction to be rolled back. @throws RepositoryException if it can't */
  public void setRollbackOnly() throws RepositoryException {
    try {
      if (mTransactionManager != null && mTransactionManager.getStatus() != Status.STATUS_NO_TRANSACTION) {
        mTransactionManager.setRollbackOnly();
      }
    } catch (Exception e) {
      throw new RepositoryException(e);
    }
  }

  /** Ends the transaction begun here, if any. @throws RepositoryException if it can't end */
  @Override
  public void close() throws RepositoryException {
    if (!mBegun) return;
    mBegun = false;
    try {
      if (mTransactionManager.getStatus() == Status.STATUS_MARKED_ROLLBACK) mTransactionManager.rollback();
      else mTransactionManager.commit();
    } catch (Exception e) {
      throw new RepositoryException(e);
    }
  }
}
