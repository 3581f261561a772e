// Stand-in for the indexing framework's repository locking service (the host platform is not available).
package atg.repository.search.indexing;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import javax.transaction.TransactionManager;

/**
 * A component that changes a repository in transactions, under a write lock shared by
 * every service that claims the same lock name.
 */
public class RepositoryLockingService extends GenericService {

  static final Map<String, ReentrantLock> sLocks = new ConcurrentHashMap<>();

  MutableRepository mRepository;
  TransactionManager mTransactionManager;

  /** @return the repository changed */
  public MutableRepository getRepository() { return mRepository; }
  /** @param pRepository the repository changed */
  public void setRepository(MutableRepository pRepository) { mRepository = pRepository; }

  /** @return the transaction manager, may be null */
  public TransactionManager getTransactionManager() { return mTransactionManager; }
  /** @param pTransactionManager the transaction manager, may be null */
  public void setTransactionManager(TransactionManager pTransactionManager) { mTransactionManager = pTransactionManager; }

  /** @return the name of the write lock; by default the component's path */
  public String getClaimedLockName() { return getAbsoluteName(); }

  /** Work run in a transaction while holding the service's write lock. */
  public abstract static class IndexingWriteLockedTransactionAction extends TransactionUtil.IndexingTransactionAction {

    final RepositoryLockingService mService;

    /** @param pService the service whose write lock is held */
    public IndexingWriteLockedTransactionAction(RepositoryLockingService pService) {
      mService = pService;
    }

    @Override
    public Object doWithTransaction(TransactionManager pTransactionManager) throws IndexingException {
      ReentrantLock lock = sLocks.computeIfAbsent(String.valueOf(mService.getClaimedLockName()), k -> new ReentrantLock());
      lock.lock();
      try {
        return super.doWithTransaction(pTransactionManager);
      } finally {
        lock.unlock();
      }
    }
  }
}
