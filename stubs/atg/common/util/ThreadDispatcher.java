// Stand-in for the platform's thread dispatcher (the host platform is not available).
package atg.common.util;

import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.LoggingFormatter;
import java.util.LinkedList;
import javax.transaction.TransactionManager;

/**
 * Runs dispatched jobs on at most mMaxThreads worker threads, each job in its own
 * transaction when a transaction manager is given, and hands back their results.
 */
public class ThreadDispatcher extends LoggingFormatter {

  /** The most worker threads that run at once. */
  protected int mMaxThreads = 1;

  final TransactionManager mTransactionManager;
  final boolean mDaemon;
  final LinkedList<ThreadDispatcherJob> mWaiting = new LinkedList<>();
  final LinkedList<ThreadDispatcherJob> mDone = new LinkedList<>();
  int mNumQueued;
  int mNumProcessed;
  int mRunning;

  /**
   * @param pLogging where to log
   * @param pTransactionManager runs each job in a transaction of it; null for none
   * @param pDaemon whether the worker threads are daemon threads
   */
  public ThreadDispatcher(ApplicationLogging pLogging, TransactionManager pTransactionManager, boolean pDaemon) {
    super(pLogging);
    mTransactionManager = pTransactionManager;
    mDaemon = pDaemon;
  }

  /** @param pJob the job to run as soon as a worker thread is free */
  public synchronized void dispatchJob(ThreadDispatcherJob pJob) {
    mNumQueued++;
    mWaiting.add(pJob);
    startThreads();
  }

  void startThreads() {
    while (mRunning < Math.max(1, mMaxThreads) && !mWaiting.isEmpty()) {
      ThreadDispatcherJob job = mWaiting.removeFirst();
      mRunning++;
      Thread thread = new Thread(() -> run(job), "ThreadDispatcher-" + mNumQueued);
      thread.setDaemon(mDaemon);
      thread.start();
    }
  }

  void run(ThreadDispatcherJob pJob) {
    try {
      if (mTransactionManager != null) mTransactionManager.begin();
      try {
        pJob.invoke();
      } catch (Throwable t) {
        if (mTransactionManager != null) mTransactionManager.setRollbackOnly();
        throw t;
      } finally {
        if (mTransactionManager != null) {
          if (mTransactionManager.getStatus() == javax.transaction.Status.STATUS_MARKED_ROLLBACK) mTransactionManager.rollback();
          else mTransactionManager.commit();
        }
      }
    } catch (Throwable t) {
      if (pJob.mThrowable == null) pJob.mThrowable = t;
    }
    synchronized (this) {
      mRunning--;
      mDone.add(pJob);
      notifyAll();
      startThreads();
    }
  }

  /**
   * Takes the results of finished jobs.
   * @param pWait whether to wait for jobs still running
   * @return the first throwable of a finished job, or null once there is none left to take
   */
  public synchronized Throwable processResults(boolean pWait) {
    boolean interrupted = false;
    try {
      while (true) {
        if (!mDone.isEmpty()) {
          mNumProcessed++;
          Throwable thrown = mDone.removeFirst().getThrowable();
          if (thrown != null) return thrown;
        } else if (!pWait || mNumProcessed == mNumQueued) {
          return null;
        } else {
          try {
            wait();
          } catch (InterruptedException e) {
            interrupted = true;
          }
        }
      }
    } finally {
      if (interrupted) Thread.currentThread().interrupt();
    }
  }

  /** @return how many jobs were dispatched */
  public synchronized int getNumQueued() { return mNumQueued; }

  /** @return how many results were taken by processResults */
  public synchronized int getNumProcessed() { return mNumProcessed; }
}
