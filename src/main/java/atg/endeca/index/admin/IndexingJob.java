package atg.endeca.index.admin;

import atg.endeca.index.ExtendedIndexable;
import atg.endeca.index.Indexable;
import atg.naming.AbsoluteNameable;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.MutableRepositoryItem;
import atg.repository.search.indexing.IndexingException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.TransactionManager;

/**
 * An IndexingJob does a sequence of {@link IndexingPhase}s to update indexes with any changed data. Each phase contains a number of
 * {@link IndexingTask}s:
 * 
 * <UL>
 * <LI>Each phase is scheduled/started in the background by a thread. After all phases are finished, various cleanup is done as a final "phase".
 * <LI>Each IndexingTask for a given phase are independent and can run in parallel.
 * </UL>
 * 
 * @see IndexingTask
 */
public class IndexingJob extends LoggingFormatter {
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/IndexingJob.java#4 $$Change: 1179550 $";

    /*
     * Sorted array of indexing statuses
     */
    final static Status[] ORDERED_STATUS = new Status[] {Status.RUNNING, Status.PENDING, Status.WAITING_FOR_CLEANUP,
            Status.CLEANING, Status.CANCELING, Status.CANCELED, Status.COMPLETE};

    /**
     * Built from ORDERED_STATUS, so any Status value not listed there makes getStatus() throw.
     */
    static final Set<Status> SET_KNOWN_STATUSES = new HashSet<Status>(Arrays.asList(ORDERED_STATUS));

    /**
     * A way to hand generic parameters out to/from our implementations.
     */
    private Map<String, Object> mAttributes = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * This is a synchronized map, so single calls are thread-safe, but iterating its views
     * requires synchronizing on the map.
     */
    public Map<String, Object> getAttributes() {
        return mAttributes;
    }

    /**
     * The phases to run. Access with synchronized(mJobLock).
     * 
     * @see #mJobLock
     */
    List<IndexingPhase> mPhases = new ArrayList<IndexingPhase>();

    /**
     * Returns an immutable list of the pahses run by this job.
     * 
     * @return a list of {@link IndexingPhase}s; empty if no phases yet
     */
    public List<IndexingPhase> getPhases() {
        // This is a read-only view over mPhases, not a copy, so phases added later appear in it.
        return Collections.unmodifiableList(mPhases);
    }

    /**
     * Adds a phase to perform.
     * 
     * @param pPhase
     * @throws IllegalArgumentException
     *         if a phase is already owned by another indexing job.
     */
    public void addIndexingPhase(IndexingPhase pPhase) {
        // A phase belongs to at most one job. The back-reference is set under the lock right after
        // the phase is added.
        if (pPhase.getIndexingJob() != null) {
            throw new IllegalArgumentException("pPhase already owned");
        }
        synchronized (mJobLock) {
            mPhases.add(pPhase);
            pPhase.setIndexingJob(this);
        }
    }

    /**
     * Accessed in our performJob() and addIndexingPhase() methods using synchronized(mJobLock).
     */
    Object mJobLock = new Object();

    /**
     * If true, this job will recreate all indexes from scratch. If false, incremental updates will be performed.
     */
    boolean mBaseline;

    /**
     * If true, this job will recreate all indexes from scratch.
     * 
     * @return true for baseline updates, false for incremental
     */
    public boolean isBaseline() {
        return mBaseline;
    }

    /**
     * Constructor for use during phase definition construction.
     * 
     * @param pLogging
     *        the logging so all job elements can write to logs as they execute.
     * @param pBaseline
     *        the baseline flag. If true, this job will recreate all indexes from scratch. If false, incremental updates will be performed.
     */
    public IndexingJob(ApplicationLogging pLogging, boolean pBaseline) {
        super(pLogging);
        mBaseline = pBaseline;
    }

    /**
     * Timestamp for when this job was started.
     */
    private long mStartTime;

    /**
     * Returns the timestamp for when this job was started.
     * 
     * @param pStartTime
     */
    public void setStartTime(long pStartTime) {
        mStartTime = pStartTime;
    }

    /**
     * Returns the timestamp for when this job was started.
     * 
     * @return
     *         timestamp ({@link System#currentTimeMillis()}
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Timestamp for when this job completed normally.
     */
    private long mFinishTime;

    /**
     * Timestamp for when this job completed normally.
     * 
     * @param pFinishTime
     *        timestamp ({@link System#currentTimeMillis()}
     */
    public void setFinishTime(long pFinishTime) {
        mFinishTime = pFinishTime;
    }

    /**
     * Timestamp for when this job completed normally.
     * 
     * @return
     *         timestamp ({@link System#currentTimeMillis()}
     */
    public long getFinishTime() {
        return mFinishTime;
    }

    /**
     * Returns the status of this job.
     * 
     * @return
     *         the status
     */
    public Status getStatus() {
        // The job status is the earliest entry of ORDERED_STATUS held by any task. For example,
        // tasks {COMPLETE, RUNNING, COMPLETE} give RUNNING, and all COMPLETE gives COMPLETE.
        Set<Status> setStatus = new HashSet<Status>();

        // Find out which statuses appear in tasks.
        for (IndexingPhase phase : getPhases()) {
            for (IndexingTask task : phase.getTasks()) {
                if (!SET_KNOWN_STATUSES.contains(task.getStatus())) {
                    // A null task status also fails here, since the known set holds no null.
                    throw new RuntimeException("Unknown state " + task.getStatus() + " not in IndexingJob.ORDERED_STATUS");
                }
                setStatus.add(task.getStatus());
            }
        }

        // Return the first ordered status that appears in a task.
        for (Status statCur : ORDERED_STATUS) {
            if (setStatus.contains(statCur)) {
                return statCur;
            }
        }
        // This is reached only when no phase has any task, including a job with no phases.
        return Status.PENDING;
    }

    /**
     * Determines if all this job was able to run to completion.
     * 
     * @return
     *         true if {@link IndexingTask#getSuccess()} returns true for all tasks.
     */
    public boolean getSuccess() {
        boolean bSuccess = true;
        for (IndexingPhase phase : getPhases()) {
            for (IndexingTask task : phase.getTasks()) {
                // Success is compared by identity with Boolean.TRUE, so a null result (task not
                // finished) counts as failure. Null tasks are skipped.
                if (task != null && Boolean.TRUE != task.getSuccess()) {
                    bSuccess = false;
                    // This leaves only this phase's loop. Later phases are still scanned but
                    // cannot reset the result to true.
                    break;
                }
            }
        }
        // A job with no tasks reports success.
        return bSuccess;
    }

    /**
     * Transaction manager to designate for all transaction-requiring admin dimension updates.
     */
    private TransactionManager mTransactionManager;

    /**
     * Transaction manager to designate for all transaction-requiring admin dimension updates.
     * 
     * @param pTransactionManager
     *        Transaction manager to designate for all transaction-requiring admin dimension updates.
     */
    public void setTransactionManager(TransactionManager pTransactionManager) {
        mTransactionManager = pTransactionManager;
    }

    /**
     * Transaction manager to designate for all transaction-requiring admin dimension updates.
     * 
     * @return Transaction manager to designate for all transaction-requiring admin dimension updates.
     */
    public TransactionManager getTransactionManager() {
        return mTransactionManager;
    }

    /**
     * The nucleus in which to resolve names.
     */
    private Nucleus mNucleus;

    /**
     * The nucleus in which to resolve names.
     * 
     * @param pNucleus
     *        nucleus in which the owner may be found
     */
    public void setNucleus(Nucleus pNucleus) {
        mNucleus = pNucleus;
    }

    /**
     * The nucleus in which to resolve names.
     * 
     * @return nucleus in which the owner may be found
     */
    public Nucleus getNucleus() {
        return mNucleus;
    }

    /**
     * The logical owner of the job. Used when reporting status, or for accessing resources like connections or transaction managers.
     */
    private Object mOwner;

    /**
     * @see #getOwner()
     */
    public void setOwner(Object pOwner) {
        mOwner = pOwner;
    }

    /**
     * The logical owner of the job. Used when reporting status, or for accessing resources like connections or transaction managers.
     * 
     * @return The logical owner of the job. Optional attribute.
     */
    public Object getOwner() {
        return mOwner;
    }

    /**
     * The state persiter for this indexing job. Optional component.
     */
    private IndexingStatePersister mIndexingStatePersister;

    /**
     * The repository item associated with this job, if any.
     */
    private MutableRepositoryItem mRepositoryItem;

    /**
     * The repository item associated with this job, if any.
     * 
     * @return optional persistence item that records the existence of this job
     */
    public MutableRepositoryItem getRepositoryItem() {
        return mRepositoryItem;
    }

    /**
     * @see #getIndexingStatePersister()
     */
    public void setIndexingStatePersister(IndexingStatePersister pIndexingStatePersister) {
        mIndexingStatePersister = pIndexingStatePersister;
    }

    /**
     * The state persiter for this indexing job. Optional component.
     */
    public IndexingStatePersister getIndexingStatePersister() {
        return mIndexingStatePersister;
    }

    /**
     * If the job gets forced to run as a baseline in isForceToBaseline(), we want to keep that value in case isBaseline() is called later, otherwise the value
     * would change and we don't want that.
     */
    private boolean mForcedToBaseline = false;

    /**
     * @see #setForcedToBaseline(boolean)
     */
    public boolean isForcedToBaseline() {
        return mForcedToBaseline;
    }

    /**
     * Sets the value to be used by isForcedToBaseline().
     * 
     * @param pForcedToBaseline the value to be used by isForcedToBaseline().
     * @see #isForcedToBaseline()
     */
    public void setForcedToBaseline(boolean pForcedToBaseline) {
        mForcedToBaseline = pForcedToBaseline;
    }

    /**
     * Description of the owner, used to log messages.
     * 
     * @return the path to the owner in the nucleus, or null if no owner is set
     */
    public String getOwnerPath() {
        if (getOwner() == null) {
            return null;
        }
        // A nucleus must be set whenever an owner is set.
        return getNucleus().getAbsoluteNameOf(getOwner());
    }

    /**
     * If the owner is a GenericService, returns its name. Otherwise returns the name of the owner component in its enclosing nucleus.
     * 
     * @return name of the owner, or null if no owner is set
     */
    public String getOwnerName() {
        if (getOwner() == null) {
            return null;
        }

        // A GenericService supplies its own name, so no nucleus lookup is needed.
        if (getOwner() instanceof GenericService) {
            return ((GenericService) getOwner()).getName();
        }

        String strPath = getOwnerPath();
        if (strPath == null) {
            return null;
        }
        // Keeps the part after the last slash, so "/a/b/Indexer" gives "Indexer". A path with no
        // slash is returned whole.
        int idxLastSlash = strPath.lastIndexOf("/");
        if (idxLastSlash == -1) {
            return strPath;
        }
        return strPath.substring(idxLastSlash + 1);
    }

    /**
     * Performs all indexing phases of this job. Writes initial job information to the repository specified by the {@link #setIndexingStatePersister(IndexingStatePersister) statePersister} property if set.
     * Upon completion, writes updated information to the repository.
     * 
     * @throws IndexingException
     *         if problems occur persisting job information, but only if the job itself to this point had completed normally. If the job itself failed with an
     *         exception, persistence exceptions will be suppressed and only the original job failure re-thrown
     */
    public void performJobSerially() throws IndexingException {
        // The start time is set before persisting because the job item is created with it.
        setStartTime(System.currentTimeMillis());
        // This sits outside the try, so if it throws, no finish time is set, no tasks are canceled
        // and no ending data is written.
        persistStartingData();

        boolean bFinished = false;
        try {
            // The lock is held for the whole run, so addIndexingPhase() on another thread blocks
            // until every phase has finished or failed.
            synchronized (mJobLock) {
                for (IndexingPhase phaseCur : getPhases()) {
                    phaseCur.performPhaseTasksSerially();
                    // A failed phase stops the job, and the tasks of later phases stay pending
                    // until the finally block cancels them.
                    if (!phaseCur.isSuccessful()) {
                        // Break out *after* finishing off the phase
                        break;
                    }
                }
            }
            // This is reached only if no phase threw, including when the loop stopped early on a
            // failed phase.
            bFinished = true;
        }

        finally {
            // The finish time is set whether the run returned normally or threw.
            setFinishTime(System.currentTimeMillis());

            // Mark all pending tasks as canceled
            markPendingTasksCanceled();

            // Ending data is written after pending tasks are canceled, so the status and success
            // recorded here include those cancellations.
            try {
                persistEndingData();
            }

            // If there's a finishing exception, but we finished
            // already, then it's an exception marking unfinished tasks
            // as canceled. Otherwise, the job itself had an exception,
            // so that takes priority and any ending exception
            // should be supressed.
            catch (IndexingException e) {
                if (bFinished) {
                    throw e;
                }
            }
        }
    }

    /**
     * Performs all indexing phases of this job, allowing tasks within each phase to run in parallel. Writes initial job information to the repository specified by
     * the {@link #setIndexingStatePersister(IndexingStatePersister) statePersister} property if set. Upon completion, writes updated information to the
     * repository.
     * 
     * @throws IndexingException
     *         if problems occur persisting job information, but only if the job itself to this point had completed normally. If the job itself failed with an
     *         exception, persistence exceptions will be suppressed and only the original job failure re-thrown
     */
    public void performJobInParallel() throws IndexingException {
        setStartTime(System.currentTimeMillis());
        persistStartingData();

        boolean bFinished = false;
        try {
            synchronized (mJobLock) {
                for (IndexingPhase phaseCur : getPhases()) {
                    // Phases still run one after another in this loop, and isSuccessful() is
                    // checked only once this call returns.
                    phaseCur.performPhaseTasksInParallel();
                    if (!phaseCur.isSuccessful()) {
                        // Break out *after* finishing off the phase
                        break;
                    }
                }
            }
            bFinished = true;

        }

        finally {
            setFinishTime(System.currentTimeMillis());

            // Mark all pending tasks as canceled
            markPendingTasksCanceled();

            try {
                persistEndingData();
            }

            // If there's a finishing exception, but we finished
            // already, then it's an exception marking unfinished tasks
            // as canceled. Otherwise, the job itself had an exception,
            // so that takes priority and any ending exception
            // should be supressed.
            catch (IndexingException e) {
                if (bFinished) {
                    throw e;
                }
            }
        }
    }

    /**
     * Cancels every task of this job that is still pending.
     */
    public void markPendingTasksCanceled() {
        // Runs after every job run, so tasks of phases skipped after a failure end as canceled
        // rather than pending.
        for (IndexingTask taskCur : getAllTasks()) {
            taskCur.cancelIfPending();
        }
    }

    /**
     * Returns all the tasks found in all phases in this job.
     * 
     * @return a list that contains all tasks in this job at time of call
     * @see #mPhases
     */
    public List<IndexingTask> getAllTasks() {
        // This is a snapshot. Tasks added after the call are not in the returned list.
        List<IndexingTask> listTasks = new ArrayList<IndexingTask>();
        for (IndexingPhase phaseCur : getPhases()) {
            for (IndexingTask taskCur : phaseCur.getTasks()) {
                listTasks.add(taskCur);
            }
        }
        return listTasks;
    }

    /**
     * Cancels this job, if running.
     */
    public void cancel() {

        if (isLoggingDebug()) {
            // The debug check avoids formatting the start date when debug logging is off.
            vlogDebug("Cancelling indexing job (baseline: {0}, start time: {1})", isBaseline(), DateFormat.getDateTimeInstance().format(new Date(getStartTime())));
        }

        // Cancelled...
        for (IndexingPhase phaseCur : getPhases()) {
            // mJobLock is not taken here, so cancellation reaches the phases while a run holds the
            // lock.
            phaseCur.cancel();
        }
    }

    /**
     * If the job is incremental and any of the elements scheduled for incremental indexing says it must do a baseline, return true. Otherwise return false.
     * Normally the job is incremental and the elements handle that.
     * 
     * @return true if incremental indexing would fail and a baseline should be performed instead, false otherwise
     */
    public boolean isForceToBaseline() {
        // A baseline job is never forced, so only incremental jobs check their tasks.
        if (!isBaseline()) {
            for (IndexingPhase phase : getPhases()) {
                for (IndexingTask task : phase.getTasks()) {
                    Indexable indexable = task.getIndexable();
                    // Either check forces a baseline for the whole job. Every task must carry an
                    // indexable here.
                    if ((indexable instanceof ExtendedIndexable && ((ExtendedIndexable) indexable).isForceToBaseline(this)) || indexable.isForceToBaseline()) {
                        if (isLoggingInfo()) {
                            vlogInfo("Forcing incremental indexing job to baseline because of a task of phase: {0}", phase.getPhaseName());
                            if (indexable instanceof AbsoluteNameable) {
                                vlogInfo("The following task requires baseline indexing: {0.absoluteName}", indexable);
                            }
                        }
                        // Returns on the first task that asks for a baseline. The result is not
                        // stored in mForcedToBaseline here.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Persists job start information to the repository (if a state persister is specified). If pessistence of indexing stats is enabled, creates a new empty
     * INDEXING_JOB item and returns it.
     * 
     * @throws IndexingException only if a persistence-related exception occurs
     * @return if enabled, the newly-created repository indexing job item. Also sets the value of {@link #getRepositoryItem()}
     * @see #performJobSerially()
     * @see #performJobInParallel()
     */
    protected MutableRepositoryItem persistStartingData() throws IndexingException {
        // Without a persister, this returns the item already held, which is null unless one was
        // set earlier.
        if (getIndexingStatePersister() != null) {
            // The owner's path is resolved in the global nucleus rather than getNucleus().
            String strConfigPath = Nucleus.getGlobalNucleus().getAbsoluteNameOf(getOwner());
            mRepositoryItem = getIndexingStatePersister().createIndexingJobItemForConfig(strConfigPath, new Date(getStartTime()));
        }

        return mRepositoryItem;
    }

    /**
     * If persisting statistics and {@link #getRepositoryItem()} is not null, persist the item's job data.
     * 
     * @throws IndexingException if a persistence-related exception occurs
     * @see #performJobSerially()
     * @see #performJobInParallel()
     */
    protected void persistEndingData() throws IndexingException {
        // A non-null item means persistStartingData() found a persister earlier.
        if (getRepositoryItem() != null) {
            // Status and success are computed at this moment, from the tasks' current states.
            getIndexingStatePersister().updateJobItemAtFinish(getRepositoryItem(), new Date(getFinishTime()), getStatus(), getSuccess());
        }
    }

}
