// Stand-in for the platform's transaction manager (the host platform is not available).
package atg.service.transaction;

import java.util.ArrayList;
import java.util.List;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.NotSupportedException;
import javax.transaction.xa.XAResource;

/**
 * A transaction manager for one process: each thread has at most one transaction,
 * which runs its synchronizations on commit and rollback. Resources are not coordinated.
 */
public class LocalTransactionManager implements TransactionManager {

  final ThreadLocal<LocalTransaction> mCurrent = new ThreadLocal<>();

  LocalTransaction current() {
    LocalTransaction tx = mCurrent.get();
    if (tx == null) throw new IllegalStateException("No transaction on this thread");
    return tx;
  }

  @Override
  public void begin() throws NotSupportedException {
    if (mCurrent.get() != null) throw new NotSupportedException("Nested transactions are not supported");
    mCurrent.set(new LocalTransaction());
  }

  @Override
  public void commit() throws RollbackException {
    LocalTransaction tx = current();
    mCurrent.remove();
    tx.commit();
  }

  @Override
  public void rollback() {
    LocalTransaction tx = current();
    mCurrent.remove();
    tx.rollback();
  }

  @Override
  public int getStatus() {
    LocalTransaction tx = mCurrent.get();
    return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
  }

  @Override
  public Transaction getTransaction() { return mCurrent.get(); }

  /**
   * Unlike the JTA contract, which throws IllegalStateException when the thread already has a
   * transaction, this stub replaces any current transaction without a check.
   */
  @Override
  public void resume(Transaction pTransaction) { mCurrent.set((LocalTransaction) pTransaction); }

  @Override
  public void setRollbackOnly() { current().setRollbackOnly(); }

  /**
   * The timeout is ignored here, while a JTA manager applies it to transactions begun afterwards.
   */
  @Override
  public void setTransactionTimeout(int pSeconds) {
  }

  @Override
  public Transaction suspend() {
    LocalTransaction tx = mCurrent.get();
    mCurrent.remove();
    return tx;
  }

  /** A transaction of this manager. */
  static class LocalTransaction implements Transaction {
    int mStatus = Status.STATUS_ACTIVE;
    final List<Synchronization> mSynchronizations = new ArrayList<>();

    @Override
    public void commit() throws RollbackException {
      if (mStatus == Status.STATUS_MARKED_ROLLBACK) {
        rollback();
        throw new RollbackException("Transaction was marked for rollback");
      }
      for (Synchronization sync : mSynchronizations) sync.beforeCompletion();
      mStatus = Status.STATUS_COMMITTED;
      for (Synchronization sync : mSynchronizations) sync.afterCompletion(mStatus);
    }

    @Override
    public void rollback() {
      mStatus = Status.STATUS_ROLLEDBACK;
      for (Synchronization sync : mSynchronizations) sync.afterCompletion(mStatus);
    }

    @Override
    public boolean delistResource(XAResource pResource, int pFlag) { return true; }

    /**
     * Nothing is enlisted, so the resource takes no part in commit or rollback here, unlike JTA,
     * where enlisted resources complete with the transaction.
     */
    @Override
    public boolean enlistResource(XAResource pResource) { return true; }

    @Override
    public int getStatus() { return mStatus; }

    @Override
    public void registerSynchronization(Synchronization pSynchronization) { mSynchronizations.add(pSynchronization); }

    @Override
    public void setRollbackOnly() { mStatus = Status.STATUS_MARKED_ROLLBACK; }
  }
}
