package atg.endeca.index.admin;

import atg.endeca.index.CurrentContext;
import atg.endeca.index.Indexable;
import atg.nucleus.Nucleus;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.LoaderResults;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base implementation of an IndexingTask.
 */
@SuppressWarnings("serial")
public class IndexingTask {
  /**
   * The class version string
   */
  @SuppressWarnings("hiding")
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/IndexingTask.java#4 $$Change: 1179550 $";
  
  /** Use this object to synchronize access to mStatus */
  protected Object mStatusLock = new Object();
  // FIXME protected/private?
  public static ThreadLocal<IndexingTask> sCurrentTaskThreadLocal = new ThreadLocal<IndexingTask>();
  
  /**
   * The indexing job this task belongs to.
   */
  private IndexingJob mIndexingJob;

  /**
   * The indexing job this task belongs to.
   */
  public void setIndexingJob(IndexingJob pIndexingJob) {
    mIndexingJob = pIndexingJob;
  }
  public IndexingJob getIndexingJob() {
    return mIndexingJob;
  }

  /**
   * The phase this task is running in
   */
  private IndexingPhase mIndexingPhase;
  /**
   * The phase this task is running in.
   */
  public void setIndexingPhase(IndexingPhase pIndexingPhase) {
    mIndexingPhase = pIndexingPhase;
  }
  public IndexingPhase getIndexingPhase() {
    return mIndexingPhase;
  }

  /**
   * The current status of this task.
   * (This is initialized to PENDING when the task is created.)
   */
  protected volatile Status mStatus = Status.PENDING;

  /**
   * {@code true} if {@link #cancelTask()} has been called on this task;
   * {@code false} otherwise.
   */
  private volatile boolean mCancelRequested;
  
  /**
   * the indexable to be used by this task.
   */
  private Indexable mIndexable;
  
  /**
   * the absolute path to the indexable associated with this task.
   */
  String mIndexablePath;

  /**
   * Whether this task was successful:
   *   {@code null} if the task has not completed yet
   *   {@code true} means this task was successful.
   *   {@code false} means this task failed (at least in some cases).
   */
  private Boolean mSuccess;

  /**
   * The results of the indexing.
   */
  private LoaderResults mLoaderResults;

  /**
   * Return the current status of this task.
   *
   * @return current status
   */
  public Status getStatus() {
    return mStatus;
  }
  /**
   * Writers take mStatusLock, but the getters read without it; the fields are volatile.
   */
  protected void internalSetStatus(Status pStatus){
    synchronized (mStatusLock) {
      mStatus = pStatus;
    }
  }

  protected void internalSetCancelRequested(boolean pCancelRequested) {
    synchronized (mStatusLock) {
      mCancelRequested = pCancelRequested;
    }
  }

  public boolean isCancelRequested() {
    return mCancelRequested;
  }
    
  /**
   * Set the indexable.
   * @param pIndexable indexable object to be indexed by this task.
   */
  public void setIndexable(Indexable pIndexable) {
    mIndexable = pIndexable;
  }
  
  /**
   * Get the indexable object for this task.
   * @return indexable object
   */
  public Indexable getIndexable() {
    return mIndexable;
  }
  
  /**
   * Get the absolute path of the indexable object for this task.
   * @return indexable object absolute path
   */
  public String getIndexablePath() {
    String indexablePath = null;
    Indexable indexable = getIndexable();
    // This returns null when there is no indexable or no Nucleus. A non-null indexable requires
    // the indexing job to be set.
    if (indexable != null) {
      Nucleus nucleus = getIndexingJob().getNucleus();
      if (nucleus != null) {
        indexablePath = nucleus.getAbsoluteNameOf(indexable);
      }
    }
    return indexablePath;
  }
  
  /**
   * Set the success status for this task.
   * @param success success status
   */
  protected void internalSetSuccess(Boolean success) {
    mSuccess = success;
  }
  

  /**
   * Whether this task was successful:
   *   {@code null} if the task has not completed yet
   *   {@code true} means this task was successful.
   *   {@code false} means this task failed (at least in some cases).
   */
  public Boolean getSuccess() {
    return mSuccess;
  }

  /**
   * Sets the loader results for this task.
   * @param pLoaderResults loader results to set
   */
  public void setLoaderResults(LoaderResults pLoaderResults) {
    mLoaderResults = pLoaderResults;
  }

  /**
   * Gets the loader results for this task.
   * @return loader results
   */
  public LoaderResults getLoaderResults() {
    return mLoaderResults;
  }

  /**
   * The number of successful records, not counting those of the
   * currently active StatusReporters.
   */
  private AtomicLong mSuccessCount = new AtomicLong();
  /**
   * The total number of successful records, including the counts of the
   * currently active StatusReporters.
   * @return the success count
   */
  public long getSuccessCount() {
    // This holds the list lock so that a reporter removed at the same moment is counted exactly
    // once, either live or already folded into mSuccessCount.
    synchronized(mActiveStatusReporters) {
      long lResult = mSuccessCount.longValue();
      for (StatusReporter reporterCur : getActiveStatusReporters()) {
        // Reporter counts are int and are widened to long in the sum.
        lResult += reporterCur.getSuccessCount();
      }
      return lResult;
    }
  }
  public void incrementSuccessCount() {
    mSuccessCount.incrementAndGet();
  }


  /**
   * The total number of failed records
   */
  private AtomicLong mFailureCount = new AtomicLong();
  public long getFailureCount() {
    synchronized(mActiveStatusReporters) {
      long lResult = mFailureCount.longValue();
      for (StatusReporter reporterCur : getActiveStatusReporters()) {
        lResult += reporterCur.getFailureCount();
      }
      return lResult;
    }
  }
  public void incrementFailureCount() {
    mFailureCount.incrementAndGet();
  }

  /**
   * A list of currently active {@link StatusReporter}s.
   */
  private List<StatusReporter> mActiveStatusReporters = new CopyOnWriteArrayList<StatusReporter>();
  /**
   * This returns a read-only view, so changes must go through add/removeActiveStatusReporter to
   * keep the counts consistent.
   */
  public List<StatusReporter> getActiveStatusReporters() {
    return Collections.unmodifiableList(mActiveStatusReporters);
  }
  
  /**
   * An arbitrary collection of attributes associated with this indexing task.
   */
  private Map<String, Object> mAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
  public Map<String, Object> getAttributes() {
    return mAttributes;
  }

  public void addActiveStatusReporter(StatusReporter pStatusReporter) {
    synchronized(mActiveStatusReporters) {
      mActiveStatusReporters.add(pStatusReporter);
    }
  }

  public void removeActiveStatusReporter(StatusReporter pStatusReporter) {
    synchronized(mActiveStatusReporters)
    {
      // Counts are folded in only when the reporter was actually in the list, so removing it twice
      // or removing an unknown reporter adds nothing.
      if(mActiveStatusReporters.remove(pStatusReporter)) {
        mFailureCount.addAndGet(pStatusReporter.getFailureCount());
        mSuccessCount.addAndGet(pStatusReporter.getSuccessCount());
      }
    }
  }
  
  public void removeAllActiveStatusReporters() {
    synchronized(mActiveStatusReporters) {
      // This iterates a copy-on-write snapshot, so removing entries while looping is allowed. The
      // nested lock is reentrant.
      for(StatusReporter reporterCur : getActiveStatusReporters()) {
        removeActiveStatusReporter(reporterCur);
      }
    }
  }

  /**
   * Constructs the main (parent) task using {@link Status#PENDING}
   * and the designated indexable.
   * @param pIndexable indexable object to be used by this task
   */
  public IndexingTask(Indexable pIndexable) {
    // The status starts as PENDING, and the job and phase must be set before performTask.
    mIndexable = pIndexable;
  }

  /**
   * Performs the work of the indexing operation.
   * Do not override this method in subclasses&mdash;use {@link #doTask()} instead.
   */
  public void performTask() throws IndexingException
  {
    IndexingTask taskRestore = null;
    Context contextRestore = null;
    boolean bComplete = false;
    // Set up & check pre-conditions
    synchronized(mStatusLock)
    {
      // Only a PENDING task may start. A task canceled before it ran returns quietly, and any
      // other status means it already ran or is running, so that throws.
      if(getStatus() != Status.PENDING) {
        if (getStatus() == Status.CANCELED) {
          // we've been aborted before processing...
          return;
        }
        throw new IndexingException("Cannot start task that is not pending.");
      }
      internalSetStatus(Status.RUNNING);
      
      // The previous thread-local task and the context returned by setCurrentContext are kept so
      // that the finally block can restore them. This matters when a task runs inside another task
      // on the same thread.
      taskRestore = sCurrentTaskThreadLocal.get();
      contextRestore = CurrentContext.INSTANCE.setCurrentContext(null);
    
      sCurrentTaskThreadLocal.set(this);
    }
    try
    {
      // Do the work
      if(getIndexingPhase().isLoggingDebug()) {
        // indexOf gives -1 if this task is not in the phase's task list.
        getIndexingPhase().vlogDebug("Starting task {0}:{1} ({2})", 
          getIndexingPhase().getPhaseName(),getIndexingPhase().getTasks().indexOf(this), this);
      }
      doTask();
      
      bComplete = true; // FIXME check when complete true and leave...
    }
    catch(IndexingException ie) {
      // Cancelling usually makes the indexable's work fail. If the status shows a cancel, the
      // exception is only logged, and otherwise it is rethrown. Either way bComplete stays false,
      // so success becomes false below.
      synchronized(mStatusLock)
      {
        if((getStatus() == Status.CANCELING) || (getStatus() == Status.CANCELED)) // FIXME does this need to be synchronized?
        {
          getIndexingJob().vlogInfo(String.format("Indexing process cancelled, Endeca says: '%s'", ie.getMessage()));
        }
        else {
          throw ie;
        }
      }
    }
    finally
    {
      synchronized(mStatusLock)
      {
        // The thread-local and context are restored first, so the thread never keeps pointing at
        // this task after it finishes.
        sCurrentTaskThreadLocal.set(taskRestore);
        CurrentContext.INSTANCE.setCurrentContext(contextRestore);
      
        if(! bComplete)
        {
          internalSetSuccess(Boolean.FALSE);
        }

        // This folds each reporter's counts into the task totals before the final status is set,
        // so readers see final counts.
        removeAllActiveStatusReporters();
        
        // Do we have any cleanup to do?
        // Some indexing processes have to perform post-processing after indexing.
        if(getStatus() == Status.RUNNING)
        {
          if(mayNeedCleanup()) {
            internalSetStatus(Status.WAITING_FOR_CLEANUP);
          }
          else {
            internalSetStatus(Status.COMPLETE);
            // Success becomes TRUE only if doTask returned and nothing had already set it, for
            // example a failed LoaderResults check.
            if(bComplete && (getSuccess() == null)) {
              internalSetSuccess(Boolean.TRUE);
            }
          }
        }
        else if(getStatus() == Status.CANCELING)
        {
          internalSetStatus(Status.CANCELED);
          internalSetSuccess(Boolean.FALSE);
        }
      }
      
      if(getIndexingPhase().isLoggingDebug()) {
        getIndexingPhase().vlogDebug("Finished task {0}:{1} ({2}) with status {3}", 
          getIndexingPhase().getPhaseName(),getIndexingPhase().getTasks().indexOf(this),this, getStatus());
      }
    }
  }

  /**
   * Whether this task will need an additional clean up call on completion.
   * This implementation delegates to the Indexable.
   * @returns {@code true} if this task may need to perform post-indexing steps
   */
  protected boolean mayNeedCleanup()
  {
    return getIndexable().mayNeedCleanup();
  }
  
  /**
   * Do the actual work for this task.
   * Subclasses should override this method to provide the implementation of the task's work.
   *
   * @throws IndexingException
   */
  protected void doTask() throws IndexingException
  {
    if (getIndexingJob().isBaseline()) {
      setLoaderResults(getIndexable().performBaselineUpdate(this));
    } else {
      setLoaderResults(getIndexable().performPartialUpdate(this));
    }
    // The indexable must return non-null LoaderResults here.
    if (!getLoaderResults().isSuccessful()) {
      internalSetSuccess(false);
    }
  }

  /**
   * Cancel this task.
   * Calls {@link #internalSetCancelRequested(boolean)} with a value of {@code true}.
   * If the given task's status is {@link IndexingTask.Status#PENDING}, this implementation
   * sets the task's success to {@code false}, and updates its status to {@link IndexingTask.Status#CANCELED}.
   * Subclasses may want to override this method in order to call cancel on all sub tasks, for instance.
   */
  protected void cancelTask()
  {
    synchronized(mStatusLock)
    {
      // A finished task ignores a cancel. Otherwise the cancel flag is set, and the step taken
      // depends on how far the task got.
      if (getStatus().isFinished()) {
        // already finished...
        return;
      }
      internalSetCancelRequested(true);
      // A pending task is never started, because performTask returns early on CANCELED.
      if(getStatus() == Status.PENDING) {
        internalSetSuccess(Boolean.FALSE);
        internalSetStatus(Status.CANCELED);
      }
      else if(getStatus() == Status.WAITING_FOR_CLEANUP)
      {
        // If success is already FALSE, the status stays WAITING_FOR_CLEANUP, and only the cancel
        // flag records the request.
        if (getSuccess() != Boolean.FALSE) { // FIXME why no else here
          internalSetSuccess(Boolean.FALSE); // TODO should this be done here or in future?
          internalSetStatus(Status.CANCELING); // TODO would we transition directly to CANCELED, or to CLEANING at first?
        }
      }
      else if(getStatus().isInProcess()) {
        // just notify the code that's doing the work
        internalSetSuccess(Boolean.FALSE);
        internalSetStatus(Status.CANCELING);
        // This is called while holding mStatusLock, and performTask's finally later turns
        // CANCELING into CANCELED.
        signalShouldCancel();
      }
    }
  }

  /**
   * Tells the Indexable in this task to cancel itself.
   */
  protected void signalShouldCancel()
  {
    IndexingTask taskRestore = sCurrentTaskThreadLocal.get();
    
    try {
      // The indexable sees this task as current on the cancelling thread, and the previous value
      // is restored afterwards.
      sCurrentTaskThreadLocal.set(this);
      doCancel();
    }
    catch (IndexingException ie) {
      // TODO ok to catch?
      if (getIndexingJob().isLoggingError()) {
        getIndexingJob().logError(ie);
      }
    }
    finally {
      sCurrentTaskThreadLocal.set(taskRestore);
    }
  }

  /**
   * Perform any cancellation tasks.  This implementation delegates to the Indexable.
   * @throws IndexingException
   */
  protected void doCancel() throws IndexingException
  {
    getIndexable().cancel(this, getIndexingJob().isBaseline());
  }
  
  public void postIndexingCleanup(boolean pSuccess) throws IndexingException
  {
    IndexingTask taskRestore;
    boolean bCompleted;
    synchronized(mStatusLock) {
      // we cannot allow cleanup unless indexing itself
      // finished or is being canceled...
      if (Status.WAITING_FOR_CLEANUP == getStatus()) {
        internalSetStatus(Status.CLEANING);
      }
      else if (Status.CANCELING == getStatus()) {
        // we're cleaning up as part of cancellation...
      }
      else {
        return;
      }
      taskRestore = sCurrentTaskThreadLocal.get();
      sCurrentTaskThreadLocal.set(this);
      bCompleted = false;
    }
    try {
      doPostIndexingCleanup(pSuccess);
      bCompleted = true;
    }
    finally {
      // Success is set to FALSE if doPostIndexingCleanup threw, and the exception still
      // propagates.
      if (!bCompleted) {
        internalSetSuccess(Boolean.FALSE);
      }
      synchronized(mStatusLock) {
        sCurrentTaskThreadLocal.set(taskRestore);
        // CLEANING ends as COMPLETE, with success TRUE unless it was already decided. CANCELING
        // ends as CANCELED.
        if (Status.CLEANING == getStatus()) {
          internalSetStatus(Status.COMPLETE);
          if (null == getSuccess()) {
            internalSetSuccess(Boolean.TRUE);
          }
        }
        else if (Status.CANCELING == getStatus()) {
          // maybe we were interrupted as part of cancellation?
          internalSetSuccess(Boolean.FALSE);
          internalSetStatus(Status.CANCELED);
        }
      }
    }
  }

  /**
   * Unlike cancelTask, this leaves success and the cancel flag untouched.
   */
  public void cancelIfPending()
  {
    synchronized(mStatusLock)
    {
      if(Status.PENDING == getStatus()) {
        internalSetStatus(Status.CANCELED);
      }
    }
  }
  
  /**
   * Gets the {@link IndexingTask} instance associated with the current thread,
   * or null if no such task exists.
   * @return the current task, or null
   */
  public static IndexingTask getCurrentIndexingTask()
  {
    return sCurrentTaskThreadLocal.get();
  }

  /**
   * Perform any post-indexing cleanup.
   * @param pSuccess
   * This implementation delegates to the {@link Indexable#postIndexingCleanup(IndexingTask, boolean, atg.repository.search.indexing.LoaderResults)}.
   * @throws IndexingException
   */
  protected void doPostIndexingCleanup(boolean pSuccess) throws IndexingException
  {
    // Cleanup is skipped when doTask never stored loader results.
    if (getLoaderResults() != null) {
      getIndexable().postIndexingCleanup(this, pSuccess, getLoaderResults());
    }
  }
  
  /**
   * Whether the {@link IndexingTask}'s {@link LoaderResults} can provide counts.
   * Delegates to the Indexable.
   *
   * @return {@code true} if counts can be provided, false otherwise.
   */
  public boolean isSupportsStatusCounts()
  {
    // This needs a non-null indexable.
    return mIndexable.isSupportsStatusCounts();
  }
  
  /**
   * Looks for all outputConfigPath entries in output configs and returns a set
   * of unique values.
   * @return the set of distinct output configuration file paths captured by this indexabale
   */
  public Set<String> getIndexingOutputConfigPaths() {
    return mIndexable.getIndexingOutputConfigPaths();
  }
  
  public interface StatusReporter
  {
    /**
     * Counts are int, and IndexingTask sums them into long totals.
     */
    int getSuccessCount();
    int getFailureCount(); // TODO rename to getErrorCount?
  }
}
