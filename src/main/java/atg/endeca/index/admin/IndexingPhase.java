package atg.endeca.index.admin;

import atg.common.util.ThreadDispatcher;
import atg.common.util.ThreadDispatcherJob;
import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.search.indexing.DocumentSubmitter;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.TransactionManager;

/**
 * This class represents one of the phases associated with an 
 * {@link IndexingJob}.
 * 
 * An instance of the class keeps a reference to the {@link IndexingJob} to
 * which it is associated, as well as the list of {@link IndexingTask}s that
 * are to be executed as part of the phase.  It also stores information such
 * as the start and end time for the phase once it completes, which can be
 * subsequently retrieved for reporting purposes.
 *
 */
public class IndexingPhase extends LoggingFormatter {

  /** Revision information string */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/IndexingPhase.java#4 $$Change: 1179550 $"; //$NON-NLS-1$

  /**
   * A lock object to protect against multiple updates to this phase, such 
   * as adding tasks.  See {@link #addTask(IndexingTask)}.
   */
  protected Object mPhaseLock = new Object();

  /**
   * Whether this {@link IndexingPhase} is executed as part of a baseline 
   * index update.
   */
  private boolean mBaseline;

  /**
   * @return Whether this {@link IndexingPhase} is executed as part of a 
   *         baseline index update.
   */
  public boolean isBaseline() {
    return mBaseline;
  }

  /**
   * The {@link IndexingJob} that this {@link IndexingPhase} is associated 
   * with.
   */
  private IndexingJob mIndexingJob;

  /**
   * @param pIndexingJob
   *          sets the {@link IndexingJob} that this {@link IndexingPhase} is
   *          associated with
   */
  public void setIndexingJob(IndexingJob pIndexingJob) {
    mIndexingJob = pIndexingJob;
  }

  /**
   * @return the {@link IndexingJob} that this {@link IndexingPhase} is
   *         associated with
   */
  public IndexingJob getIndexingJob() {
    return mIndexingJob;
  }

  /**
   * The list of {@link IndexingTask}s that will be executed as part of this
   * {@link IndexingPhase}.
   */
  private List<IndexingTask> mTasks = new ArrayList<IndexingTask>();

  /**
   * @return the list of {@link IndexingTask}s that will be executed as part of
   *         this {@link IndexingPhase}.
   */
  public List<IndexingTask> getTasks() {
    // The view shows later additions but rejects changes, so tasks can only be added through
    // addTask, which keeps the task-to-phase links consistent.
    return Collections.unmodifiableList(mTasks);
  }

  /**
   * This method is used to add a new {@link IndexingTask} to this 
   * {@link IndexingPhase}.
   * 
   * @param pTask
   *          the {@link IndexingTask} to add
   * @throws IllegalArgumentException
   *           if the task is already associated with an {@link IndexingPhase}
   */
  public void addTask(IndexingTask pTask) {
    // This shares mPhaseLock with performPhaseTasks. Adding a task blocks until a running phase
    // finishes, so the list never changes mid-run.
    synchronized (mPhaseLock) {
      // A task belongs to at most one phase. Adding it a second time throws, even when it is the
      // same phase.
      if (pTask.getIndexingPhase() != null) {
        throw new IllegalArgumentException(
            "pTask already owned."); //$NON-NLS-1$
      } else {
        mTasks.add(pTask);
        // The task takes the phase's current job, so setIndexingJob must be called before tasks
        // are added or they keep the earlier value.
        pTask.setIndexingJob(getIndexingJob());
        pTask.setIndexingPhase(this);
      }
    }
  }

  /**
   * The name of the phase.
   */
  private String mPhaseName;

  /**
   * @return the name of the phase.
   */
  public String getPhaseName() {
    return mPhaseName;
  }

  /**
   * The time at which this phase started.
   */
  private long mStartTime;

  /**
   * @param pStartTime
   *          sets the time at which the phase started
   */
  public void setStartTime(long pStartTime) {
    mStartTime = pStartTime;
  }

  /**
   * @return time at which this phase started (if execution hasn't started yet, 
   * the value may not be meaningful)
   */
  public long getStartTime() {
    return mStartTime;
  }

  /**
   * The time at which this phase finished or was aborted.
   */
  private long mFinishTime;

  /**
   * @param pFinishTime
   *          sets the time at which the phase finished (if execution hasn't
   *          finished yet, the value may not be meaningful)
   */
  public void setFinishTime(long pFinishTime) {
    mFinishTime = pFinishTime;
  }

  /**
   * @return the time at which this phase finished
   *         (if execution hasn't finished yet, the value may not be meaningful)
   */
  public long getFinishTime() {
    return mFinishTime;
  }

  /**
   * A collection of {@link DocumentSubmitter}s that were opened ({@link 
   * DocumentSubmitterSession} obtained) during the performing of this
   * {@link IndexingPhase}'s tasks, plus the session obtained for each. 
   * Will be automatically cleaned up when the phase finishes to make sure
   * there are no open submitter sessions.  There is one entry per submitter.
   */
  private Map<DocumentSubmitter, DocumentSubmitterSession> 
  mOpenSubmittersToSessions = Collections.synchronizedMap(
      new HashMap<DocumentSubmitter, DocumentSubmitterSession>());

  /**
   * @param pOpenSubmittersToSessions
   *          sets the collection of {@link DocumentSubmitter}s that were opened 
   *          ({@link DocumentSubmitterSession} obtained) during the performing
   *          of this {@link IndexingPhase}'s tasks, plus the session obtained
   *          for each
   */
  public void setOpenSubmittersToSessions(
      Map<DocumentSubmitter, DocumentSubmitterSession> 
      pOpenSubmittersToSessions) {
    // doPhaseCleanup locks on this map object while copying and clearing it, so any replacement
    // map must guard its own access with that same monitor.
    mOpenSubmittersToSessions = pOpenSubmittersToSessions;
  }

  /**
   * @return the collection of {@link DocumentSubmitter}s that were opened 
   * ({@link DocumentSubmitterSession} obtained) during the performing of this 
   * {@link IndexingPhase}'s tasks, plus the session obtained for each
   */
  public Map<DocumentSubmitter, DocumentSubmitterSession> 
  getOpenSubmittersToSessions() {
    return mOpenSubmittersToSessions;
  }

  /**
   * Construct a new {@link IndexingPhase}.
   * 
   * @param pLogger
   *          the logger used for logging messages
   * @param pPhaseName
   *          the name of the phase
   * @param pBaseline
   *          whether this is being executed as part of a baseline index update
   */
  public IndexingPhase(
    ApplicationLogging pLogger, 
    String pPhaseName, 
    boolean pBaseline
  ) {
    super(pLogger);
    mPhaseName = pPhaseName;
    mBaseline = pBaseline;
  }

  /**
   * Performs the {@link IndexingPhase}'s tasks sequentially.
   * 
   * @throws IndexingException
   *           if an error occurs during execution of the tasks
   */
  public void performPhaseTasksSerially() throws IndexingException {
    performPhaseTasks(false);
  }

  /**
   * Performs the {@link IndexingPhase}'s tasks in parallel, using a
   * {@link IndexingTaskDispatcher} to execute each task on a separate thread.
   * 
   * @throws IndexingException
   *           if an error occurs during execution of the tasks
   */
  public void performPhaseTasksInParallel() throws IndexingException {
    performPhaseTasks(true);
  }

  /**
   * @return true if all of the tasks completed successfully
   */
  public boolean isSuccessful() {
    for (IndexingTask taskCur : getTasks()) {
      // A null success, as for a task that never ran, counts as failure. An empty task list yields
      // true.
      if (!Boolean.TRUE.equals(taskCur.getSuccess())) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true if all of the tasks completed successfully or are waiting
   * for cleanup
   */
  public boolean isSuccessOrWaitingForCleanup() {
    for (IndexingTask taskCur : getTasks()) {
      // A task waiting for cleanup passes whatever its success value is. Any other task needs a
      // success of exactly TRUE.
      if (
          !Status.WAITING_FOR_CLEANUP.equals(taskCur.getStatus()) &&
          !Boolean.TRUE.equals(taskCur.getSuccess())
      ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Perform the tasks associated with this {@link IndexingPhase}, either 
   * serially or in parallel.
   * 
   * @param pInParallel
   *          if true, execute the tasks in parallel (each on its own thread, 
   *          using a {@link IndexingTaskDispatcher} to manage the threads)
   * @throws IndexingException
   *           if an error occurs during execution of the tasks
   */
  public void performPhaseTasks(
    boolean pInParallel
  ) throws IndexingException {
    if (isLoggingDebug()) {
      vlogDebug("Starting phase \"{0}\" ({1})", getPhaseName(), this); //$NON-NLS-1$
    }
    // This is set before mPhaseLock is taken, so the recorded duration includes any wait for a
    // concurrent run or addTask.
    setStartTime(System.currentTimeMillis());
    boolean bAllSuccessful = true;
    // Set to true once all tasks have been performed without an exception
    boolean bCompleted = false;
    try {
      // The lock is held for the whole run, cleanup included, so two runs of the same phase never
      // overlap.
      synchronized (mPhaseLock) {
        IndexingTaskDispatcher dispatcher = null;
        try {
          if (!pInParallel) {
            // Straight-forward serial execution.
            for (IndexingTask taskCur : getTasks()) {
              // The first task that throws stops the loop. Later tasks never start, and the
              // finally block cancels all of them.
              taskCur.performTask();
            }
          } 
          // Parallel task execution using the ATG thread dispatcher.
          else if (!getTasks().isEmpty()) {
            // This branch needs an associated job for its transaction manager. With no tasks the
            // branch is skipped and the job is never consulted.
            dispatcher = new IndexingTaskDispatcher(
                this, getIndexingJob().getTransactionManager());
            // One thread per task
            dispatcher.setMaxThreads(getTasks().size());
            for (IndexingTask taskCur : getTasks()) {
              dispatcher.dispatchJob(new IndexingTaskJob(taskCur));
            }
            // Get the first non-null throwable if present
            Throwable thrown = dispatcher.processResults(true);
            // Rethrow first Throwable we find
            if (thrown instanceof RuntimeException) {
              throw ((RuntimeException) thrown);
            } else if (thrown instanceof IndexingException) {
              throw ((IndexingException) thrown);
            } else if (thrown != null) {
              throw(new IndexingException(thrown));
            }
          }
          // This is reached only when no task threw. A task that returned without reporting
          // success still fails the phase here.
          bAllSuccessful = isSuccessOrWaitingForCleanup();
          bCompleted = true;
        } finally {
          // Didn't finish or didn't complete successfully
          if (!bCompleted || !bAllSuccessful) {
            // This is forced to false so that cleanup cancels open submitter sessions instead of
            // ending them.
            bAllSuccessful = false;
            // cancel all tasks
            cancel();
            // Make sure that all the running threads get cleaned up
            if (dispatcher != null) {
              // Results are collected until every queued job has been processed, so no worker
              // thread is still running a task when sessions are closed below. ThreadDeath is
              // rethrown; other failures are only logged.
              while (dispatcher.getNumProcessed() != dispatcher.getNumQueued()) {
                try {
                  dispatcher.processResults(true);
                } catch (ThreadDeath eThreadDeath) {
                  throw eThreadDeath;
                } catch (Throwable eIgnore) {
                  logError(eIgnore);
                }
              }
            }
          }
          try {
            // Cleanup runs on success and failure alike. When a task exception is already
            // propagating, a cleanup exception is dropped so the original one reaches the caller.
            doPhaseCleanup(bAllSuccessful);
          } catch (IndexingException eException) {
            // Only throw the cleanup exception if no earlier exception is
            // already propagating
            if (bCompleted) {
              throw eException;
            }
          }
        }
      }
    } finally {
      // This is recorded in the outer finally, so an aborted phase still gets a finish time.
      setFinishTime(System.currentTimeMillis());
      if (isLoggingDebug()) {
        vlogDebug("Finished phase \"{0}\" ({1})", getPhaseName(), this); //$NON-NLS-1$      
      }
    }
  }

  /**
   * Cleans up {@link IndexingTask} cached resources at the end of the
   * {@link IndexingPhase} and cleans up any leftover {@link 
   * DocumentSubmitterSession} that may have remained open as a result of not
   * being closed explicitly by individual {@link IndexingTask}s.
   * 
   * @param pAllTasksSucceeded
   *          whether all the tasks of the {@link IndexingPhase} have
   *          completed successfully
   * @throws IndexingException
   *           if an error occurs during the cleanup of the tasks or
   *           {@link DocumentSubmitterSession}s
   */
  protected void doPhaseCleanup(boolean pAllTasksSucceeded)
      throws IndexingException {
    // Close any remaining submitter sessions
    Map<DocumentSubmitter, DocumentSubmitterSession> 
        mapSubmittersToSession = getOpenSubmittersToSessions();
    // This is a local copy. Once one session fails to close, the remaining sessions are cancelled
    // and the tasks are told that cleanup follows a failure.
    boolean bAllSuccessful = pAllTasksSucceeded;
    IndexingException eDelayed = null;
    Throwable eUnwrapped = null;
    // Since we use a synch map, we need to use a synch block to
    // atomically transfer the pairs to the copy map and clear them for
    // clean-up below
    synchronized (mapSubmittersToSession) {
      // Copy and clear happen under one lock. Each session is therefore taken exactly once, and a
      // session registered after this point is left for a later cleanup.
      Map<DocumentSubmitter, DocumentSubmitterSession> mapCopy = 
          new HashMap<DocumentSubmitter, DocumentSubmitterSession>(
          mapSubmittersToSession);
      mapSubmittersToSession.clear();
      for (Map.Entry<DocumentSubmitter, DocumentSubmitterSession> 
          entryCur : mapCopy.entrySet()) {
        vlogDebug("Closing session {0}", entryCur.getValue()); //$NON-NLS-1$
        try {
          if (bAllSuccessful) {
            entryCur.getKey().endSession(entryCur.getValue());
          } else {
            entryCur.getKey().cancelSession(entryCur.getValue());
          }
        } catch (Throwable eSession) {
          // Only the first failure is kept for rethrowing. Later ones are logged so that every
          // remaining session still gets closed.
          bAllSuccessful = false;
          // If we already have a problem, just log this one and move on,
          // still cleaning up the remaining resources.
          if (eDelayed != null) {
            vlogError(eSession, "Error during session cleanup."); //$NON-NLS-1$
          } else {
            // The raw throwable is kept alongside its wrapper so that a ThreadDeath can be
            // rethrown unwrapped at the end.
            eUnwrapped = eSession;
            if (eSession instanceof IndexingException) {
              eDelayed = (IndexingException) eSession;
            } else {
              eDelayed = new IndexingException(eSession);
            }
          }
        }
      }
    }

    // Try to clean up even if failed.  If a cleanup fails, continue anyway,
    // since we want to try and clean up as much as possible
    for (IndexingTask taskCur : getTasks()) {
      try {
        // Every task is cleaned up, even after earlier failures. A failure here makes the later
        // tasks receive false.
        taskCur.postIndexingCleanup(bAllSuccessful);
      } catch (IndexingException eCleanup) {
        // If we already have a problem, just log it and move on.  If we don't
        // have a problem, remember this as the problem to throw later.
        bAllSuccessful = false;
        if (eDelayed != null) {
          vlogError(eCleanup, "Error during cleanup."); //$NON-NLS-1$
        } else if (eCleanup instanceof Throwable) {
          eUnwrapped = eCleanup;
          eDelayed = (eCleanup);
        } else {
          eDelayed = new IndexingException(eCleanup);
        }
      }
    }

    // Throw the captured exception after all cleanup has been attempted
    if (eDelayed != null) {
      // This runs only after all sessions and tasks have been handled. A ThreadDeath is rethrown
      // as itself rather than as its wrapper.
      if (eUnwrapped instanceof ThreadDeath) {
        throw ((ThreadDeath) eUnwrapped);
      } else {
        throw eDelayed;
      }
    }
  }

  /**
   * Cancels all the tasks associated with this {@link IndexingPhase}.
   */
  public void cancel() {
    // No lock is taken, so this may be called from another thread while the phase runs.
    // performPhaseTasks also calls it while holding mPhaseLock.
    if (isLoggingDebug()) {
      vlogDebug("Cancelling phase {0}", getPhaseName()); //$NON-NLS-1$
    }
    // Call cancel on all the tasks.
    for (IndexingTask taskCur : getTasks()) {
      // Every task is cancelled, including ones that have already finished.
      taskCur.cancelTask();
    }
  }

  /**
   * A {@link ThreadDispatcherJob} class that is used to wrap an 
   * {@link IndexingTask} and allow it to be executed by a 
   * {@link IndexingTaskDispatcher} on a separate thread.
   * 
   */
  public static class IndexingTaskJob extends ThreadDispatcherJob {
    IndexingTask mTask;
    Throwable mThrowable;

    public IndexingTaskJob(IndexingTask pTask) {
      mTask = pTask;
    }

    public IndexingTask getTask() {
      return mTask;
    }

    public Throwable getThrowable() {
      return mThrowable;
    }

    /** {@inheritDoc} */
    @Override
    public void invoke() {
      // Every throwable, Errors included, is caught so invoke never throws. The failure is kept in
      // mThrowable and exposed through getThrowable.
      try {
        mTask.performTask();
      } catch (Throwable eTask) {
        mThrowable = eTask;
      }
    }
  }

  /**
   * A {@link ThreadDispatcher} subclass that executes the associated tasks on
   * separate threads.
   * 
   */
  public static class IndexingTaskDispatcher extends ThreadDispatcher {
    /**
     * @param pMaxThreads
     *          sets the maximum number of threads that may be created by this
     *          dispatcher.  Set before queueing the tasks.
     */
    public void setMaxThreads(int pMaxThreads) {
      // performPhaseTasks sets this to the task count before dispatching any job, giving one
      // thread per task, e.g. 4 threads for 4 tasks.
      mMaxThreads = pMaxThreads;
    }

    /**
     * Builds a new {@link IndexingTaskDispatcher} instance.
     * 
     * @param pLogger
     *          the logger used for logging messages
     * @param pTransactionManager
     *          the transaction manager to be used by the dispatcher
     */
    public IndexingTaskDispatcher(
        ApplicationLogging pLogger, 
        TransactionManager pTransactionManager) {
      super(pLogger, pTransactionManager, true);
    }
  }
}
