package atg.endeca.index.admin;

import atg.endeca.index.Indexable;
import atg.endeca.index.IndexableSetIndexables;
import atg.endeca.index.LocalSynchronizationInvokerService;
import atg.endeca.index.events.IndexingMessage;
import atg.endeca.index.events.IndexingMessageSource;
import atg.nucleus.GenericService;
import atg.nucleus.PostStartupAction;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryTransactionDemarcation;
import atg.repository.search.indexing.IndexingException;
import atg.service.scheduler.Schedulable;
import atg.service.scheduler.Schedule;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Servlet;
import javax.transaction.TransactionManager;

/**
 * An indexing admin using the baseline/partial scheduled job approach for
 * repeated indexing.
 *
 * <p>
 *
 * Note that this class has no "enabled" flag indicating whether indexing jobs should
 * actually run. Other components are required to shutdown or remove SimpleIndexingAdmin
 * from the context as required.
 *
 * <p>
 *
 * <h2>Job Queue</h2>
 *
 * Jobs that cannot run immediately are put on the configured JobQueue. If no JobQueue
 * is configured, a FakeJobQueue is used.
 *
 * <p>
 *
 * An example configuration follows:
 *
 * <p>
 *
 * <pre>
 * mySimpleIndexingAdmin.jobQueue=myQueue
 * </pre>
 *
 * <h2>IndexingMessages</h2>
 *
 * An IndexingMessageSource may be specified as follows:
 *
 * <p>
 *
 * <pre>
 * mySimpleIndexingAdmin.indexingMessageSource=myQueue
 * </pre>
 *
 * In this scenario, a message will be sent upon completion of an indexing job.
 *
 * <h2>Job States</h2>
 *
 * No more than one job runs at a time; jobs requested while another job is running
 * are put on the queue.
 *
 * <p>
 *
 * A job can be in one of three states. It can be queued (awaiting execution), active (current)
 * or historical (already executed).
 */
public class SimpleIndexingAdmin
  extends GenericService
  implements Schedulable
{


  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/SimpleIndexingAdmin.java#4 $$Change: 1179550 $";
  //-------------------------------------

  protected Object JOB_CONTROL_LOCK = new Object();

  /**
   * This lock must always be acquired after JOB_CONTROL_LOCK, as needed,
   * to avoid deadlocking.
   */
  protected Object SCHEDULE_LOCK = new Object();

  /**
   * Shutdown hook added to the runtime environment to cancel the current job.
   */
  private IndexingJobShutdownHook mIndexingJobShutdownHook = new IndexingJobShutdownHook();

  /**
   * True once the shutdown hook has been registered with the runtime.
   */
  private Boolean mShutDownHookAdded = false;

  //-------------------------------------
  // property: indexingStatePersister
  /** Used to guide some actions by persisting IndexingTaskStates. */
  private IndexingStatePersister mIndexingStatePersister;

  /** Setter for property: indexingStatePersister */
  public void setIndexingStatePersister(IndexingStatePersister pIndexingStatePersister)
  {
    mIndexingStatePersister = pIndexingStatePersister;
  }

  /** Getter for property: indexingStatePersister */
  public IndexingStatePersister getIndexingStatePersister()
  {
    return mIndexingStatePersister;
  }

  //-------------------------------------
  // property: indexables
  /**
   * The Indexables which will be used to create IndexingTasks, as found when
   * validating the indexingJobDefinition.
   */
  private Indexable[] mIndexables;

  /** Setter for indexables */
  protected void setIndexables(Indexable[] pIndexables)
  {
    // Every IndexableSetIndexables receives the whole array, itself included. pIndexables must not
    // be null, because the loop iterates it.
    mIndexables = pIndexables;

    // Update IndexableSetIndexables with all of the indexables.
    for (Indexable indexable : pIndexables) {
      if (indexable instanceof IndexableSetIndexables) {
        ((IndexableSetIndexables) indexable).setIndexables(pIndexables);
      }
    }
  }

  /** Getter for indexables */
  public Indexable[] getIndexables()
  {
    return mIndexables;
  }

  //-------------------------------------
  // property: indexingJobDefinition
  /**
   * property: indexingJobDefinition<br>
   * Defines how to construct indexing jobs from the available Indexables.
   */
  private IndexingJobDefinition mIndexingJobDefinition;

  /** Setter for indexingJobDefinition */
  public void setIndexingJobDefinition(IndexingJobDefinition pIndexingJobDefinition)
  {
    mIndexingJobDefinition = pIndexingJobDefinition;
  }

  /** Getter for indexingJobDefinition */
  public IndexingJobDefinition getIndexingJobDefinition()
  {
    return mIndexingJobDefinition;
  }

  //-------------------------------------
  // property: activeIndexingThread
  /**
   * property: activeIndexingThread<br>
   * The thread currently running indexing work, only non-null while a job is
   * being executed. For public control over this variable
   * consult the other methods
   * {@link SimpleIndexingAdmin#queueIndexingJob(boolean)},
   * {@link SimpleIndexingAdmin#startIndexingJobInBackground(boolean)} and
   * {@link SimpleIndexingAdmin#executeOrQueueIndexingJob(boolean)}, in
   * particular.
   */
  private volatile Thread mActiveIndexingThread;

  /** Setter for activeIndexingThread */
  public void setActiveIndexingThread(Thread pActiveIndexingThread)
  {
    // This prevents set/get from competing while threads are diverging.
    synchronized (JOB_CONTROL_LOCK) {
      mActiveIndexingThread = pActiveIndexingThread;
    }
  }

  /** Getter for activeIndexingThread */
  public Thread getActiveIndexingThread()
  {
    // The field is volatile, but reads also take JOB_CONTROL_LOCK so that a read cannot interleave
    // with a caller's check-and-claim sequence.
    synchronized (JOB_CONTROL_LOCK) {
      return mActiveIndexingThread;
    }
  }

  /**
   * @return True if and only if the active indexing thread has a live instance.
   * @see #getActiveIndexingThread()
   */
  public boolean isActivelyIndexing()
  {
    final Thread threadActive = getActiveIndexingThread();
    // A thread that has ended but was never cleared counts as not indexing here.
    // getActiveIndexingThread() would still report it as non-null.
    return threadActive != null && threadActive.isAlive();
  }

  //-------------------------------------
  // property: phaseToPrioritiesAndTasks

  /**
   * property: phaseToPrioritiesAndTasks
   *
   * <p>
   *
   * An example configuration follows:
   *
   * <pre>
   * simpleIndexingAdmin.phaseToPrioritiesAndTasks=EXPORT:HIGH,EXPORT:LOW,INDEX:HIGH,INDEX:LOW
   * </pre>
   *
   * This property is required; the service fails to start if it is unspecified.
   */
  private String[] mPhaseToPrioritiesAndTasks;

  /** Setter for mPhaseToPrioritiesAndTasks */
  public void setPhaseToPrioritiesAndTasks(String[] pPhaseToPrioritiesAndTasks)
  {
    mPhaseToPrioritiesAndTasks = pPhaseToPrioritiesAndTasks;
  }

  /** Getter for mPhaseToPrioritiesAndTasks */
  public String[] getPhaseToPrioritiesAndTasks()
  {
    return mPhaseToPrioritiesAndTasks;
  }

  //-------------------------------------
  // property: indexingJob
  /**
   * property: indexingJob<br>
   * The current or most recently started indexing job.
   */
  private IndexingJob mIndexingJob;

  /** Setter for indexingJob */
  public void setIndexingJob(IndexingJob pIndexingJob)
  {
    mIndexingJob = pIndexingJob;
  }

  /** Getter for indexingJob */
  public IndexingJob getIndexingJob()
  {
    return mIndexingJob;
  }

  //-------------------------------------
  // property: transactionManager
  /** Transaction manager given to partial and queued jobs and used for status queries. */
  private TransactionManager mTransactionManager;

  /** Setter for transactionManager */
  public void setTransactionManager(TransactionManager pTransactionManager)
  {
    mTransactionManager = pTransactionManager;
  }

  /** Getter for transactionManager */
  public TransactionManager getTransactionManager()
  {
    return mTransactionManager;
  }

  //-------------------------------------
  // property: runTasksWithinPhaseInParallel
  /**
   * If true, baseline jobs run the tasks within a phase in parallel.
   * Partial jobs always run serially.
   *
   * <p>
   *
   * By default this property is set to false.
   */
  private boolean mRunTasksWithinPhaseInParallel;

  /** Setter for mRunTasksWithinPhaseInParallel */
  public void setRunTasksWithinPhaseInParallel(boolean pRunTasksWithinPhaseInParallel)
  {
    mRunTasksWithinPhaseInParallel = pRunTasksWithinPhaseInParallel;
  }

  /** Getter for mRunTasksWithinPhaseInParallel */
  public boolean isRunTasksWithinPhaseInParallel()
  {
    return mRunTasksWithinPhaseInParallel;
  }

  //-------------------------------------
  // property: adminAutoRefreshSeconds
  /**
   * This is the period in seconds between page views from automatic refreshes.
   * Default value is 5 seconds.
   */
  private int mAdminAutoRefreshSeconds = 5;

  /** Setter for mAdminAutoRefreshSeconds */
  public void setAdminAutoRefreshSeconds(int pAdminAutoRefreshSeconds)
  {
    mAdminAutoRefreshSeconds = pAdminAutoRefreshSeconds;
  }

  /** Getter for mAdminAutoRefreshSeconds */
  public int getAdminAutoRefreshSeconds()
  {
    return mAdminAutoRefreshSeconds;
  }

  //-------------------------------------
  // property: localSynchronizationInvokerPath
  /**
   * Path to the LocalSynchronizationInvoker service this admin registers with
   * after startup.  If left null, then the resolve is not done.
   */
  private String mLocalSynchronizationInvokerPath = "/atg/endeca/index/LocalSynchronizationInvoker";

  /** Setter for mLocalSynchronizationInvokerPath */
  public void setLocalSynchronizationInvokerPath(String pLocalSynchronizationInvokerPath)
  {
    mLocalSynchronizationInvokerPath = pLocalSynchronizationInvokerPath;
  }

  /** Getter for mLocalSynchronizationInvokerPath */
  public String getLocalSynchronizationInvokerPath()
  {
    return mLocalSynchronizationInvokerPath;
  }

  //-------------------------------------
  // property: indexingOutputConfigPaths
  /** This is a set of paths that point to IOCs used by the tasks of this admin's jobs. */
  private Set<String> mIndexingOutputConfigPaths = Collections.synchronizedSet(new HashSet<String>());

  /** Returns the paths to IndexingOutputConfig components used by this admin. */
  public Set<String> getIndexingOutputConfigPaths()
  {
    return mIndexingOutputConfigPaths;
  }

  //-------------------------------------
  // property: onCADeploymentChangesIndexInBackground
  /**
   * Whether indexing should be done in the background when CA deployments change
   * IOCs used by this admin.  The default value is true.
   */
  private boolean mOnCADeploymentChangesIndexInBackground = true;

  /** Setter for property: onCADeploymentChangesIndexInBackground. */
  public void setOnCADeploymentChangesIndexInBackground(boolean pOnCADeploymentChangesIndexInBackground)
  {
    mOnCADeploymentChangesIndexInBackground = pOnCADeploymentChangesIndexInBackground;
  }

  /** Getter for property: onCADeploymentChangesIndexInBackground. */
  public boolean isOnCADeploymentChangesIndexInBackground()
  {
    return mOnCADeploymentChangesIndexInBackground;
  }

  //-------------------------------------
  // property: scheduler
  /**
   * property: scheduler<br>
   * The scheduler used for the baseline and partial scheduled jobs, which
   * may be null.
   */
  private Scheduler mScheduler;

  /** Setter for property: scheduler */
  public void setScheduler(Scheduler pScheduler)
  {
    mScheduler = pScheduler;
  }

  /** Getter for property: scheduler */
  public Scheduler getScheduler()
  {
    return mScheduler;
  }

  //-------------------------------------
  // property: scheduleThreadMethod
  /**
   * property: scheduleThreadMethod<br>
   * The thread method passed to the scheduled jobs. Default is 3.
   */
  private int mScheduleThreadMethod = 3;

  /** Setter for property: scheduleThreadMethod */
  public void setScheduleThreadMethod(int pScheduleThreadMethod)
  {
    mScheduleThreadMethod = pScheduleThreadMethod;
  }

  /** Getter for property: scheduleThreadMethod */
  public int getScheduleThreadMethod()
  {
    return mScheduleThreadMethod;
  }

  //-------------------------------------
  // property: baselineSchedule
  /**
   * property: baselineSchedule<br>
   * The schedule to run the baseline indexing job. This property may be null,
   * and if so the job is never run automatically.
   */
  private Schedule mBaselineSchedule;

  /** Setter for property: baselineSchedule */
  public void setBaselineSchedule(Schedule pBaselineSchedule)
  {
    mBaselineSchedule = pBaselineSchedule;

    // Before the service runs, the schedule is only stored. While it runs, both jobs are removed
    // and re-added so the new schedule takes effect.
    if (isRunning()) {
      stopScheduledJobs();
      startScheduledJobs();
    }
  }

  /** Getter for property: baselineSchedule */
  public Schedule getBaselineSchedule()
  {
    return mBaselineSchedule;
  }

  //-------------------------------------
  // property: baselineScheduledJobName
  /**
   * property: baselineScheduledJobName<br>
   * The job name assigned to the scheduled baseline index, if any.
   */
  private String mBaselineScheduledJobName;

  /** Setter for property: baselineScheduledJobName */
  public void setBaselineScheduledJobName(String pBaselineScheduledJobName)
  {
    mBaselineScheduledJobName = pBaselineScheduledJobName;
  }

  /** Getter for property: baselineScheduledJobName */
  public String getBaselineScheduledJobName()
  {
    return mBaselineScheduledJobName;
  }

  //-------------------------------------
  // property: baselineScheduledJob
  /**
   * property: baselineScheduledJob<br>
   * If non-null, this has been scheduled with the Scheduler using the
   * baselineSchedule and the baselineScheduledJobName.
   */
  protected ScheduledJob mBaselineScheduledJob;

  /** Getter for property: baselineScheduledJob */
  public ScheduledJob getBaselineScheduledJob()
  {
    return mBaselineScheduledJob;
  }

  //-------------------------------------
  // property: partialSchedule
  /**
   * property: partialSchedule<br>
   * The schedule for the partial indexing job. This may be null, and if so no
   * job runs automatically.
   */
  private Schedule mPartialSchedule;

  /** Setter for property: partialSchedule */
  public void setPartialSchedule(Schedule pPartialSchedule)
  {
    mPartialSchedule = pPartialSchedule;

    // Same restart as for the baseline schedule. Both scheduled jobs are rebuilt, not just the
    // partial one.
    if (isRunning()) {
      stopScheduledJobs();
      startScheduledJobs();
    }
  }

  /** Getter for property: partialSchedule */
  public Schedule getPartialSchedule()
  {
    return mPartialSchedule;
  }

  //-------------------------------------
  // property: partialScheduledJobName
  /**
   * property: partialScheduledJobName<br>
   * A name assigned to the scheduled partial index job, if any.
   */
  private String mPartialScheduledJobName;

  /** Setter for property: partialScheduledJobName */
  public void setPartialScheduledJobName(String pPartialScheduledJobName)
  {
    mPartialScheduledJobName = pPartialScheduledJobName;
  }

  /** Getter for property: partialScheduledJobName */
  public String getPartialScheduledJobName()
  {
    return mPartialScheduledJobName;
  }

  //-------------------------------------
  // property: partialScheduledJob
  /**
   * property: partialScheduledJob<br>
   * If non-null, this iss the registered ScheduledJob for partial indexing jobs.
   */
  protected ScheduledJob mPartialScheduledJob;

  /** Getter for property: partialScheduledJob */
  public ScheduledJob getPartialScheduledJob()
  {
    return mPartialScheduledJob;
  }

  //-------------------------------------
  // property: enableScheduledIndexing
  /**
   * property: enableScheduledIndexing<br>
   * Boolean flag which controls whether the scheduled jobs will actually be executed.
   * <p>
   * This property is the master control for {@link #startScheduledJobs()} to schedule
   * the regular indexing job.
   * <p>
   * Default value: false.
   * </p>
   */
  private boolean mEnableScheduledIndexing;

  /** Setter for property: enableScheduledIndexing */
  public void setEnableScheduledIndexing(boolean pEnableScheduledIndexing)
  {
    mEnableScheduledIndexing = pEnableScheduledIndexing;
  }

  /** Getter for property: enableScheduledIndexing */
  public boolean isEnableScheduledIndexing()
  {
    return mEnableScheduledIndexing;
  }

  //-------------------------------------
  // property: retryInMs
  /**
   * This property sets the number of milliseconds which will elapse before a failed
   * scheduled indexing job is retried once. The retry is skipped if there is too
   * little time left before the next scheduled run. If this property is set to 0
   * or less, no retries will be attempted. The default value is -1.
   */
  protected long mRetryInMs = -1L;

  /** Getter for property: mRetryInMs */
  public long getRetryInMs()
  {
    return mRetryInMs;
  }

  /** Setter for property: mRetryInMs */
  public void setRetryInMs(long pRetryInMs)
  {
    mRetryInMs = pRetryInMs;
  }

  //-------------------------------------
  // property: jobQueue
  /**
   * property: jobQueue<br>
   * This is the queue to use for backlogs of scheduled jobs. If it is
   * unspecified, then a default FakeJobQueue will be returned from getter.
   */
  private JobQueue mJobQueue = null;

  /** Setter for property: jobQueue */
  public void setJobQueue(JobQueue pJobQueue)
  {
    mJobQueue = pJobQueue;
  }

  /** Getter for property: jobQueue */
  public JobQueue getJobQueue()
  {
    return (mJobQueue == null) ? FakeJobQueue.getInstance() : mJobQueue;
  }

  //-------------------------------------
  // property: indexingMessageSource
  /**
   * property: indexingMessageSource<br>
   * This message source is used to send messages upon completion of an indexing job.
   * The message will only be sent if the source is not-null. It is null by default.
   */
  private IndexingMessageSource mIndexingMessageSource = null;

  /** Setter for property: indexingMessageSource */
  public void setIndexingMessageSource(IndexingMessageSource pIndexingMessageSource)
  {
    mIndexingMessageSource = pIndexingMessageSource;
  }

  /** Getter for property: indexingMessageSource */
  public IndexingMessageSource getIndexingMessageSource()
  {
    return mIndexingMessageSource;
  }

  //-------------------------------------
  // property: deferRunningJobsOnCADeploymentStarts
  /**
   * If this flag is enabled, when a CA deployment starts affecting this admin, the
   * running indexing job is cancelled and a job of the same kind is put back on the
   * queue.
   * <p>
   * Defaults to true.
   */
  private boolean mDeferRunningJobsOnCADeploymentStarts = true;

  /** Setter for property: deferRunningJobsOnCADeploymentStarts */
  public void setDeferRunningJobsOnCADeploymentStarts(boolean pDeferRunningJobsOnCADeploymentStarts)
  {
    mDeferRunningJobsOnCADeploymentStarts = pDeferRunningJobsOnCADeploymentStarts;
  }

  /** Getter for property: deferRunningJobsOnCADeploymentStarts */
  public boolean isDeferRunningJobsOnCADeploymentStarts()
  {
    return mDeferRunningJobsOnCADeploymentStarts;
  }

  //-------------------------------------
  // property: affectedByCADeployment

  /**
   * True while a CA deployment affects IndexingOutputConfig paths used by this admin.
   * While set, new jobs are queued instead of run.
   */
  private boolean mAffectedByCADeployment = false;

  /**
   * Private setter for the isAffectedByCADeployment property, since it should only be
   * set using {@link #onCADeploymentChanges(Set)}.
   */
  private void setAffectedByCADeployment(boolean pAffectedByCADeployment)
  {
    // If we're setting the flag, and there is a job running,
    // cancel it and enqueue a job of the same kind.
    if (mAffectedByCADeployment != pAffectedByCADeployment) {

      // Change the flag to the new setting.
      this.mAffectedByCADeployment = pAffectedByCADeployment;

      // If a deployment is starting, we should cancel the current job.
      if (pAffectedByCADeployment && isDeferRunningJobsOnCADeploymentStarts()) {

        // JOB_CONTROL_LOCK is held so the running job cannot clear the active thread between the
        // check and the cancel. Its finally block needs this lock to reset the thread, so it
        // cannot run until the replacement job is on the queue.
        synchronized (JOB_CONTROL_LOCK) {

          // Only do something if there is a job running.
          if (getActiveIndexingThread() != null) {

            IndexingJob job = getIndexingJob();

            try {

              // The replacement is queued before the cancel, so the job of the same kind is
              // already waiting when the cancelled run unwinds. An exception while building the
              // replacement skips the cancel, and the job keeps running.
              if (job != null) {

                // Sets the job in queue.
                queueIndexingJob(job.isBaseline());

                // Cancel the running job.
                job.cancel();
              }

            } catch (IndexingException e) {
              logError(e);
            }
          }
        }
      } // end if changing flag and only if deferring running jobs
    }
  }

  //-------------------------------------
  // property: jobHistoryPageSize
  /**
   * This property determines the number of job history records to return on the
   * admin page. Default value is 50.
   */
  private int mJobHistoryPageSize = 50;

  /** Setter for property: mJobHistoryPageSize */
  public void setJobHistoryPageSize(int pJobHistoryPageSize)
  {
    mJobHistoryPageSize = pJobHistoryPageSize;
  }

  /** Getter for property: mJobHistoryPageSize */
  public int getJobHistoryPageSize()
  {
    return this.mJobHistoryPageSize;
  }

  //-------------------------------------
  /**
   * True while a CA deployment affects IndexingOutputConfig paths used by this admin.
   */
  public boolean isAffectedByCADeployment()
  {
    return this.mAffectedByCADeployment;
  }

  //-------------------------------------
  /**
   * Clears the flag set by {@link #onCADeploymentChanges(Set)}.
   */
  public void clearAffectedByCADeploymentFlag()
  {
    setAffectedByCADeployment(false);
  }

  //-------------------------------------
  /**
   * Marks this admin as affected by a CA deployment if any of the supplied paths
   * is used by this admin (see {@link #doesIndexIndexingOutputConfigPath(String)}),
   * or clears the mark otherwise.
   *
   * <p>
   *
   * If the admin becomes affected and {@link #isDeferRunningJobsOnCADeploymentStarts()}
   * is true, the running job is cancelled and a new job is added to the queue.
   *
   * @param pAffectedIOCPaths The IOC paths affected by the deployment.
   * @see #setDeferRunningJobsOnCADeploymentStarts(boolean)
   */
  public void onCADeploymentChanges(Set<String> pAffectedIOCPaths)
  {
    vlogDebug("onCADeploymentChanges({0})", pAffectedIOCPaths);

    // Check to see if any IOC is active.
    boolean bStartIndex = false;
    // pAffectedIOCPaths must not be null. An empty set, or one with no path used by this admin,
    // clears the flag.
    for (String strPath : pAffectedIOCPaths) {
      // Check to see if the intersection is non-empty.
      if (doesIndexIndexingOutputConfigPath(strPath)) {
        // The loop will exit early.
        bStartIndex = true;
        break;
      }
    }

    // Set the affected flag and if running deferred is right,
    // then do what is required.
    setAffectedByCADeployment(bStartIndex);
  }

  /**
   * Runs a baseline indexing job in the calling thread, or queues it if another
   * job is active or a CA deployment affects this admin.
   *
   * @return true if and only if an indexing job was immediately constructed and run.
   * @see #executeOrQueueIndexingJob(boolean)
   * @see #indexPartial()
   *
   * @throws IndexingException
   *   If there was an exception trying to synchronously run an indexing job.
   */
  public boolean indexBaseline()
    throws IndexingException
  {
    // If there are no indexables, then nothing is run and we return.
    if (getIndexables() == null || getIndexables().length == 0)
    {
      return false;
    }

    IndexingJob job = constructIndexingJob(true);

    return indexBaseline(job, true);
  }

  /**
   * This method allows control over the indexing job to execute synchronously and
   * whether or not it should use the job queue. This method is protected so that
   * clients must use the public API to perform jobs.
   *
   * @param pJob The job to run.
   * @param pUseJobQueue A flag that indicates whether the job queue is processed
   * after the job finishes.
   *
   * @return True if and only if the job was run immediately/synchronously, or
   * <code>false</code> if it was enqueued for a later run.
   *
   * @throws IndexingException if there is an error enqueueing, or an error is thrown from
   * performing the job either due to initialization or the performJob method.
   */
  protected boolean indexBaseline(IndexingJob pJob, boolean pUseJobQueue)
    throws IndexingException
  {
    // Since only one indexing job at a time is supported,
    // queue this job if another one is running.
    synchronized (JOB_CONTROL_LOCK) {
      // One job at a time. While a CA deployment affects this admin, every job goes to the queue
      // even if nothing is running. The active thread is claimed under the same lock as the check,
      // so two callers cannot both pass it.
      if (getActiveIndexingThread() != null || isAffectedByCADeployment()) {
        getJobQueue().enqueueJob(pJob, false);
        return false;
      } else {
        setIndexingJob(pJob);
        setActiveIndexingThread(Thread.currentThread());
      }
    }
    // Remove this admin's jobs from the queue before running the baseline.
    clearQueue();

    // This admin's queued jobs were removed just above because this baseline supersedes them. Jobs
    // queued by other admins sharing the queue stay. Anything this admin enqueues after that point
    // survives.
    try {
      if (isRunTasksWithinPhaseInParallel()) {
        pJob.performJobInParallel();
      } else {
        pJob.performJobSerially();
      }
    } finally {
      // Always release the active thread, even if the job failed.
      synchronized (JOB_CONTROL_LOCK) {
        // The active thread is cleared before the queue is processed, so the admin is free again
        // when queued work is taken up. This happens whether the job finished or threw.
        setActiveIndexingThread(null);
      }

      if (pUseJobQueue) {
        getJobQueue().processJobQueue();
      }

      // The message is sent on failure as well. Any exception from the job is still thrown after
      // this block.
      sendIndexingMessage(pJob);
    }

    return true;
  }

  //-------------------------------------
  /**
   * Runs a partial indexing job in the calling thread, or queues it if another
   * job is active or a CA deployment affects this admin.
   *<p>
   * If there is no history of a previous index, this method will
   * return the result of {@link #indexBaseline()}.
   *
   * @return true if and only if the indexing job was immediately constructed and run.
   *         false will be returned either if there are no indexables or this job is queued.
   * @see #executeOrQueueIndexingJob(boolean)
   * @see #indexBaseline()
   * @throws IndexingException
   *  If there was an exception trying to synchronously run an indexing job.
   */
  public boolean indexPartial()
    throws IndexingException
  {
    // If there are no indexables, then nothing is run and we return.
    if (getIndexables() == null || getIndexables().length == 0)
    {
      return false;
    }

    // If there has never been an indexing run, then we do BASELINE here.
    if (getIndexingJobHistoryCount() == 0) {
      // The history count comes from the persister for this admin's absolute name, so a fresh
      // configuration always starts with a baseline.
      vlogInfo("No history of a previous index, so doing a baseline index instead of the partial " +
               "index requested.");
      return indexBaseline();
    }

    IndexingJob job = constructIndexingJob(false);

    // A partial job gets the transaction manager here. The baseline path in indexBaseline() does
    // not set it.
    job.setTransactionManager(getTransactionManager());

    return indexPartial(job, true);
  }

  /**
   * This method allows control over the indexing job to execute synchronously and
   * whether or not it should use the job queue. This method is protected so that
   * clients must use the public API to perform jobs.
   *
   * @param pJob The job to run.
   * @param pUseJobQueue A flag that indicates whether the job queue is processed
   * after the job finishes.
   *
   * @return True if and only if the job was run immediately/synchronously, or
   * <code>false</code> if it was enqueued for a later run.
   *
   * @throws IndexingException if there is an error enqueueing, or an error is thrown from
   * performing the job either due to initialization or the performJob method.
   */
  protected boolean indexPartial(IndexingJob pJob, boolean pUseJobQueue)
    throws IndexingException
  {
    // Since only one indexing job at a time is supported,
    // queue this job if another one is running.
    synchronized (JOB_CONTROL_LOCK) {
      // Same admission rule as the baseline path: queue when a job is active or a CA deployment is
      // in effect.
      if (getActiveIndexingThread() != null || isAffectedByCADeployment()) {
        getJobQueue().enqueueJob(pJob, false);
        return false;
      } else {
        setIndexingJob(pJob);
        setActiveIndexingThread(Thread.currentThread());
      }
    }

    // First remove the job we are about to perform from the queue,
    // so that it doesn't get run twice.
    getJobQueue().removeJob(pJob);

    // Also check to see if there's anything else on the queue for this admin.
    // This will help decide if we need to process the job queue.
    boolean queueIsNotEmpty = isQueueNotEmpty();
    // The requested job was taken off the queue above so it cannot run a second time.
    // queueIsNotEmpty is measured after that removal, so it counts only other jobs of this admin.
    IndexingJob job = pJob;
    try {

      // A job may ask for a baseline itself. A job with no prior history is also turned into a
      // baseline here, because a job taken from the queue can reach this point without passing the
      // history check in indexPartial().
      boolean bDoBaseline = pJob.isForceToBaseline();

      if (!bDoBaseline && 0 == getIndexingJobHistoryCount()) {

        // Inform the caller that we're not doing the job they asked for.
        vlogInfo("No history of a previous index, so doing a baseline index instead of the partial " +
                 "index requested.");

        bDoBaseline = true;
      }

      // The substitute baseline is built only if no other job of this admin is waiting. Otherwise
      // the requested job runs unchanged, even when a baseline was wanted.
      if (bDoBaseline && !queueIsNotEmpty) {

        // Run a baseline job in place of the partial job, but only if nothing
        // else of this admin is waiting in the queue.
        job = constructIndexingJob(true);
        // The substitute carries the requested job's attributes and is marked as forced, so it can
        // be told apart from a requested baseline.
        job.setForcedToBaseline(true);

        // Carry over the attributes of the requested job.
        job.getAttributes().putAll(pJob.getAttributes());

        // The status page and the shutdown hook read the indexing job, so it is switched under the
        // lock to the job that actually runs.
        synchronized (JOB_CONTROL_LOCK) {
          setIndexingJob(job);
        }
      }

      // Always perform the job serially for partial.
      job.performJobSerially();

    } finally {

      synchronized (JOB_CONTROL_LOCK) {
        setActiveIndexingThread(null);
      }

      // Process the queue if requested, or if this admin
      // still has jobs waiting in it.
      if (pUseJobQueue || queueIsNotEmpty) {
        getJobQueue().processJobQueue();
      }

      // The message is built from the job that ran: a substitute baseline where one ran in
      // place of the requested job.
      sendIndexingMessage(job);
    }

    return true;
  }

  /**
   * Creates a new IndexingMessage from the IndexingJob.
   * <p>
   * This method could be overridden to add to the IndexingMessage, which is an open bean.
   *
   * @param pIndexingJob The job that has finished the indexing run
   * @return An IndexingMessage holding data from pIndexingJob
   */
  protected IndexingMessage createIndexingMessage(IndexingJob pIndexingJob) {
    IndexingMessage message = new IndexingMessage();

    message.setStartTime(pIndexingJob.getStartTime());
    message.setFinishTime(pIndexingJob.getFinishTime());
    message.setStatus(pIndexingJob.getStatus().name());
    message.setOwnerName(pIndexingJob.getOwnerName());
    message.setOwnerPath(pIndexingJob.getOwnerPath());

    return message;
  }

  /**
   * Sends an {@link atg.endeca.index.events.IndexingMessage} on the IndexingMessageSource
   * if it is not null.
   *
   * @param pJob The job to use in creating the message
   */
  protected void sendIndexingMessage(IndexingJob pJob)
  {
    if( null != getIndexingMessageSource() )
    {
      IndexingMessage message = createIndexingMessage(pJob);
      if (isLoggingDebug())
      {
        logDebug("Indexing complete. Firing indexing complete message: " +message);
      }
      getIndexingMessageSource().sendIndexingMessage(message);
    } else if (isLoggingDebug())
    {
      logDebug("No IndexingMessageSource configured. Not sending completion message.");
    }
  }

  /**
   * This method removes all jobs in the queue which are owned by this admin.
   */
  protected void clearQueue() {

    // The queue is read as a snapshot array, and each match is removed from the live queue one by
    // one.
    IndexingJob[] jobs = getJobQueue().getQueuedJobs();

    // Do nothing if there aren't any.
    if (null == jobs || jobs.length == 0) {
      return;
    }

    // Remove our own jobs that match by owner paths.
    String pathToThisComponent = getNucleus().getAbsoluteNameOf(this);
    // Ownership is decided by comparing owner paths with this component's absolute Nucleus name.
    for (IndexingJob job : jobs) {

      // Remove the job ONLY if it was enqueued by this admin.
      if (job.getOwnerPath().equals(pathToThisComponent)) {
        getJobQueue().removeJob(job);
      }

    }
  }

  /**
   * @return True if and only if there is at least one queued job owned by this admin.
   */
  protected boolean isQueueNotEmpty() {

    IndexingJob[] jobs = getJobQueue().getQueuedJobs();

    // Do nothing if there aren't any.
    if (null == jobs || jobs.length == 0) {
      return false;
    }

    // Look for our own jobs that match by owner paths.
    String pathToThisComponent = getNucleus().getAbsoluteNameOf(this);
    for (IndexingJob job : jobs) {

      if (job.getOwnerPath().equals(pathToThisComponent)) {
        return true;
      }

    }

    return false;
  }

  /**
   * Constructs a job by delegating to the job definition, passing the Nucleus,
   * this admin and the name context.
   *
   * @param pBaseline True only if baseline is to be forced.
   * @return an indexing job object that can be immediately executed or queued.
   * @throws IndexingException if there is an exception creating the job.
   */
  protected IndexingJob constructIndexingJob(boolean pBaseline)
    throws IndexingException
  {
    // This relies on the job definition built in doStartService(). Before the service starts, the
    // definition is only what a setter may have supplied.
    return getIndexingJobDefinition().createIndexingJob(
        getNucleus(), this, getNameContext(), this, pBaseline);
  }

  //-------------------------------------
  /**
   * Creates, labels and schedules each of the baseline/partial jobs. This
   * method is synchronized.
   */
  protected synchronized void startScheduledJobs()
  {
    // With the flag off or no scheduler, nothing is added. Jobs already registered are left in
    // place here.
    if (getScheduler() != null && isEnableScheduledIndexing()) {

      synchronized (SCHEDULE_LOCK) {

        // A job is added only if its field is still null, so calls from both doStartService() and
        // the post-startup action register each job once.
        if (getBaselineSchedule() != null &&  mBaselineScheduledJob == null) {

          // If there is no name set, this sets the job name to something
          // that will be at least helpful to operators.
          if (getBaselineScheduledJobName() == null) {
            // For a component named "Admin" this gives "Admin - Baseline". The generated name is
            // kept for later restarts.
            setBaselineScheduledJobName(getName() + " - Baseline");
          }

          vlogDebug("starting scheduled job: {0} ", getBaselineScheduledJobName());

          mBaselineScheduledJob =
            new ScheduledJob(getBaselineScheduledJobName(),
                             null,
                             getAbsoluteName(),
                             getBaselineSchedule(),
                             this,
                             getScheduleThreadMethod(),
                             false);

          // The field is assigned before registration, so performScheduledTask() can match the job
          // by identity as soon as the scheduler fires it.
          getScheduler().addScheduledJob(mBaselineScheduledJob);
        }

        if (getPartialSchedule() != null && mPartialScheduledJob == null) {

          // If there is no name set, this sets the job name to something
          // that will be at least helpful to operators.
          if (getPartialScheduledJobName() == null) {
            setPartialScheduledJobName(getName() + " - Partial");
          }

          vlogDebug("starting scheduled job: {0} ", getPartialScheduledJobName());

          mPartialScheduledJob =
            new ScheduledJob(getPartialScheduledJobName(),
                             null,
                             getAbsoluteName(),
                             getPartialSchedule(),
                             this,
                             getScheduleThreadMethod(),
                             false);

          getScheduler().addScheduledJob(mPartialScheduledJob);
        }

      } // end synchronized(SCHEDULE_LOCK)
    }
  }

  //-------------------------------------
  /**
   * This method stops one individual job from running.
   */
  protected void stopScheduledJob(ScheduledJob pJob)
  {
    if (pJob != null && getScheduler() != null) {

      vlogDebug("Stopping scheduled job: {0}",
                pJob.getJobName());

      try {

        // This lock prevents us from interfering with job start.
        synchronized (SCHEDULE_LOCK) {
          // Removal goes by job id under SCHEDULE_LOCK. Callers already holding JOB_CONTROL_LOCK
          // must take it only after that lock.
          getScheduler().removeScheduledJob(pJob.getJobId());
        }

      } catch (ThreadDeath e) {

        // Never swallow ThreadDeath.
        throw e;

      } catch (RuntimeException e) {

        // Log and continue.
        vlogError(e, "Error stopping job: {0}", pJob.getJobName());
      }
    }
  }

  //-------------------------------------
  /**
   * Stops the baseline and partial index job using
   * {@link #stopScheduledJob(ScheduledJob)} in a synchronized manner.
   */
  protected synchronized void stopScheduledJobs()
  {
    if (getScheduler() != null) {

      // This lock makes sure that we don't conflict with other stop calls
      // or overlap with the start methods.
      synchronized (SCHEDULE_LOCK) {

        if (mBaselineScheduledJob != null) {
          stopScheduledJob(mBaselineScheduledJob);
          // The field is cleared even if removal was only logged as a failure, so the next start
          // registers a fresh job.
          mBaselineScheduledJob = null;
        }

        if (mPartialScheduledJob != null) {
          stopScheduledJob(mPartialScheduledJob);
          mPartialScheduledJob = null;
        }

      } // end synchronized (SCHEDULE_LOCK)

    }
  }

  //-------------------------------------
  /**
   * This method determines whether the indexing job corresponds to
   * <code>baselineScheduledJob</code> or <code>partialScheduledJob</code>
   * and calls <em>indexBaseline</em> or <em>indexPartial</em>, as
   * appropriate.
   */
  public void performScheduledTask(Scheduler pScheduler, ScheduledJob pScheduledJob)
  {
    //calculate how much time will elapse between starting the job
    //and the next scheduled run
    
    long time = System.currentTimeMillis();
    // The next run time is taken before the job starts, so the retry check measures against the
    // schedule as it stood when this run began.
    long nextTime = pScheduledJob.getSchedule().getNextJobTime(time);
    
    try {

      // Jobs are matched by identity. A ScheduledJob left over from before a schedule change no
      // longer matches either field and only logs an error.
      if (pScheduledJob == mBaselineScheduledJob) {
        indexBaseline();
      } else if (pScheduledJob == mPartialScheduledJob) {
        indexPartial();
      } else {
        vlogError("Failed to find indexing job corresponding to {0}",
                  pScheduledJob);
      }

    } catch (IndexingException e) {
      vlogError(e, "Error while executing scheduled job {0}", 
        pScheduledJob.getJobName());
        
      //Determine if it takes too much time to restart the job.
      //It is assumed that a retry needs twice the time the failed run took.
      long curTime = System.currentTimeMillis();
      // A retry is allowed only if the time left before the next run, less the retry delay,
      // exceeds twice the time the failed run took. For example, a start at 0 ms, a failure at
      // 60,000 ms, a next run at 3,600,000 ms and a 300,000 ms delay give 3,240,000 > 120,000, so
      // the job is retried. With the next run at 400,000 ms the left side is 40,000 and the retry
      // is skipped.
      boolean enoughTime = (nextTime - curTime - mRetryInMs) > 2*(curTime - time);

      //This part of the method will retry the job once if mRetryInMs is set
      //and there is enough time to redo it
      if((mRetryInMs > 0)&&(enoughTime))
      {
        // Only one retry is made. A failure of the retry is logged and not retried again. When
        // mRetryInMs is 0 or less, neither branch runs and nothing is logged about retrying.
        try {
          Thread.sleep(mRetryInMs);
          vlogInfo(e, "Retrying scheduled job {0} after a failure",
                   pScheduledJob.getJobName());
          if (pScheduledJob == mBaselineScheduledJob) {
            indexBaseline();
          } else if (pScheduledJob == mPartialScheduledJob) {
            indexPartial();
          }
        } catch (IndexingException ee) {
            vlogError(ee, "Error while retrying scheduled job {0}",
                pScheduledJob.getJobName());
        } catch (InterruptedException te) {
            vlogError(te, "InterruptedException while while retrying scheduled job {0}",
                pScheduledJob.getJobName());
            Thread.currentThread().interrupt();
        }//end of try/catch for job retry
      }
      else if ((mRetryInMs > 0) && (!enoughTime)) {
        // Logged only when retries are enabled but the time check above fails.
        vlogInfo(e, "Not retrying scheduled job {0} - too little time till the " + 
          "next scheduled run", pScheduledJob.getJobName());
      }
    }//end of catch (IndexingException e){
    
  }//end of performScheduledTask

  //-------------------------------------
  @Override
  public void doStartService()
    throws ServiceException
  {
    super.doStartService();
    
    // The flag prevents a second registration across restarts, since Runtime.addShutdownHook
    // rejects a hook that is already registered.
    if (!mShutDownHookAdded) {
      addShutdownHook(mIndexingJobShutdownHook);
      mShutDownHookAdded = true;
    }

    // A new definition replaces any earlier one on every start, so the job strings are parsed
    // again from scratch.
    mIndexingJobDefinition = new IndexingJobDefinition();
    mIndexingJobDefinition.setIndexingStatePersister(getIndexingStatePersister());

    // Parse the phase-to-prioritiesAndTasks values, which are required.
    if (mPhaseToPrioritiesAndTasks == null) {

      throw new ServiceException("phaseToPrioritiesAndTasks is required.");

    } else {

      boolean bError = false;

      for (String strJobString : mPhaseToPrioritiesAndTasks) {

        try {

          // Parsing stops at the first invalid string, and the service does not start.
          mIndexingJobDefinition.updateFromJobString(strJobString);

        } catch (IndexingException e) {
          bError = true;

          if (isLoggingError()) {
            logError("Error processing phaseToPrioritiesAndTasks string: " + strJobString, e);
          }

          // Stop at the first invalid string.
          break;
        }
      } // end loop over strings

      if (bError) {
        throw new ServiceException("Invalid phaseToPrioritiesAndTasks string; see the error above.");
      }
    }

    // Make sure the admin state item exists for this configuration.
    if (getIndexingStatePersister() != null) {
      try {
        // A failure here is only logged, so the service starts without the state item.
        getIndexingStatePersister().getAdminStateItemForConfig(getAbsoluteName(), true);
      } catch (IndexingException e) {
        // Only log the error and continue -- do not prevent startup!
        logError(e);
      }
    }

    // If schedule/run status allows, then start the job(s).
    if (isRunning()) {
      // Scheduling here can happen before indexables are known. Jobs fired before the post-startup
      // action return false because of the empty-indexables check.
      if( mEnableScheduledIndexing ) {
        startScheduledJobs();
      }
      else {
        stopScheduledJobs();
      }
    }

    // Post-startup validation phase.
    getNucleus().addPostStartupAction(new PostStartupAction() {
      @Override
      public void performAction() {

        // Validate the job definition and collect the indexables it uses.
        try {
          // Validation fills this list with the Indexables the definition refers to. These become
          // the only indexables jobs will use.
          List<Indexable> indexablesFound = new ArrayList<Indexable>();
          mIndexingJobDefinition.validateJobDefinition(getNucleus(), getNameContext(),
                                                       indexablesFound);
          // Until this point the indexables are null, and indexBaseline() and indexPartial()
          // return false without running anything.
          setIndexables(indexablesFound.toArray(new Indexable[] {}));

          // Also construct a baseline job up front.
          try {
            // Building a baseline job up front records the IOC paths used by its tasks. CA
            // deployment checks match nothing until this has run. The job also becomes the
            // indexing job shown in status.
            IndexingJob job = constructIndexingJob(true);
            setIndexingJob(job);

            // Update the set of IndexingOutputConfig objects used in this instance's
            // configuration.
            updateIndexingOutputConfigPaths(job);
          } catch (IndexingException e) {
            logError(e);
          }

        } catch (IndexingException e) {

          if (isLoggingError()) {
            logError(e);
          }
        }

        // Register this admin with the local synchronization invoker.
        if (getLocalSynchronizationInvokerPath() != null) {
          LocalSynchronizationInvokerService localInvoker =
            (LocalSynchronizationInvokerService) resolveName(getLocalSynchronizationInvokerPath());

          if (localInvoker == null) {
            vlogDebug("Failed to resolve invoker.");
          } else {
            // Registration is skipped, with only a debug message, when the path does not resolve.
            localInvoker.addSimpleIndexingAdmin( SimpleIndexingAdmin.this );
          }
        }

        // We have to wait to schedule the job until after the job validation and initialization
        // is completed.
        startScheduledJobs();
      }
    });
  }

  //-------------------------------------
  @Override
  public void doStopService()
    throws ServiceException
  {
    // Scheduled jobs are removed so the scheduler stops calling this admin. A job already running
    // is not cancelled here.
    super.doStopService();

    // Stop the jobs.
    stopScheduledJobs();

    if (getLocalSynchronizationInvokerPath() != null) {
      LocalSynchronizationInvokerService localInvoker =
        (LocalSynchronizationInvokerService) resolveName(getLocalSynchronizationInvokerPath());

      if (localInvoker != null) {
        localInvoker.removeSimpleIndexingAdmin( SimpleIndexingAdmin.this );
      }
    }
    
    //Remove previously added ShutDownHook
    if (mShutDownHookAdded) {
      // The hook is removed on stop so that a later start can register it again without error.
      removeShutdownHook(mIndexingJobShutdownHook);
      mShutDownHookAdded = false;
    }
  }

  //-------------------------------------
  /**
   * This method loops over the tasks for all phases and updates this instance
   * with the set of all paths used by the identified job tasks.
   *
   * @param pIndexingJob An indexing job with tasks for components of this indexing admin.
   */
  protected void updateIndexingOutputConfigPaths(IndexingJob pIndexingJob)
  {
    Set<String> setPaths = new HashSet<String>();

    // Iterate over all tasks
    for (IndexingTask task : pIndexingJob.getAllTasks()) {
      // Tasks with no Indexable contribute no paths.
      final Indexable indexable = task.getIndexable();
      if (indexable != null) {
        setPaths.addAll(task.getIndexingOutputConfigPaths());
      }
    }

    // Keep synchronized, since it's shared and it guards a collection.
    synchronized (mIndexingOutputConfigPaths) {
      // Collections.synchronizedSet locks on the set itself, so holding it here makes the clear
      // and refill a single step for contains() callers.
      mIndexingOutputConfigPaths.clear();
      mIndexingOutputConfigPaths.addAll(setPaths);
    }
  }

  //-------------------------------------
  /**
   * This method checks to see if the supplied path is included in this
   * instance's configuration by querying the set populated by
   * {@link #updateIndexingOutputConfigPaths(IndexingJob)}.
   *
   * @param pPath The path to the IOC component.
   *
   * @return True if and only if there is a task in the indexing job
   * which uses the supplied path.
   * @see #updateIndexingOutputConfigPaths(IndexingJob)
   */
  public boolean doesIndexIndexingOutputConfigPath(String pPath)
  {
    // This is empty until the post-startup action has built a baseline job, so no deployment
    // affects this admin before then.
    return getIndexingOutputConfigPaths().contains(pPath);
  }

  //-------------------------------------
  /**
   * This method starts a job in a background thread, unless a job is already
   * running.
   *
   * @return The started thread, or null if a job is already running.
   */
  public Thread startIndexingJobInBackground(final boolean pBaseline)
  {
    synchronized (JOB_CONTROL_LOCK) {

      // Only a thread that has already claimed the admin in indexBaseline() or indexPartial() is
      // seen here. A started thread that finds the admin busy queues its job instead.
      if (getActiveIndexingThread() != null) {
        return null;
      }

      Thread threadStarted = new Thread( new Runnable() {
        @Override
        public void run()
        {
          try {
            if (pBaseline) {
              indexBaseline();
            } else {
              indexPartial();
            }
          } catch (IndexingException e) {
            if (isLoggingError()) {
              logError(e);
            }
          }
        }
      });

      // Make the thread easily identifiable in the debugger/logs
      // and start the background thread.
      threadStarted.setName("index-" + getAbsoluteName());
      // The thread is named after this component's absolute name, for example "index-/my/Admin".
      threadStarted.start();

      return threadStarted;
    } // end JOB_CONTROL_LOCK lock
  }

  //-------------------------------------
  /**
   * This method starts an indexing job in the background only if there is no job
   * currently running, otherwise it enqueues a new job to be run later.
   *
   * @param pBaseline True if doing a full, baseline job.
   * @return True if and only if the job was started in the background, or
   * <code>false</code> if it was enqueued for a later run.
   *
   * @throws IndexingException if there is a problem starting/queuing the job.
   * @see #queueIndexingJob(boolean)
   * @see #startIndexingJobInBackground(boolean)
   */
  public boolean executeOrQueueIndexingJob(boolean pBaseline)
    throws IndexingException
  {
    synchronized (JOB_CONTROL_LOCK) {

      if (getActiveIndexingThread() == null) {

        // JOB_CONTROL_LOCK is reentrant, so the nested lock in startIndexingJobInBackground() does
        // not block. Its returned thread is not used.
        startIndexingJobInBackground(pBaseline);

        // Invoked in another thread, but the caller can't tell the difference.
        return true;

      } else {

        queueIndexingJob(pBaseline);

        return false;
      }

    } // end JOB_CONTROL_LOCK lock
  }

  //-------------------------------------
  /**
   * This method adds a job object to the configured jobQueue without checking
   * if a job is currently in progress.
   *
   * @throws IndexingException if there was an exception constructing the job.
   * @see #executeOrQueueIndexingJob(boolean)
   * @see #startIndexingJobInBackground(boolean)
   */
  public void queueIndexingJob(boolean pBaseline)
    throws IndexingException
  {
    IndexingJob jobToEnqueue = constructIndexingJob(pBaseline);
    // The transaction manager is set for baseline jobs too, unlike the direct indexBaseline()
    // path.
    jobToEnqueue.setTransactionManager(getTransactionManager());
    getJobQueue().enqueueJob(jobToEnqueue, true);
  }

  //-------------------------------------
  /**
   * Registers the hook with the JVM runtime.
   */
  protected void addShutdownHook(Thread hook)
  {
    Runtime.getRuntime().addShutdownHook(hook);
  }

  //-------------------------------------
  /**
   * Unregisters the hook from the JVM runtime.
   */
  protected void removeShutdownHook(Thread hook)
  {
    Runtime.getRuntime().removeShutdownHook(hook);
  }

  //-------------------------------------
  /**
   * Return a subset of job history items for this associated configuration,
   * inclusively between pStartingIndex and pEndingIndex.
   */
  public RepositoryItem[] getIndexingJobHistory(
      int pStartingIndex,
      int pEndingIndex)
    throws IndexingException
  {
    return getIndexingStatePersister().getIndexingJobHistory(
      getAbsoluteName(), pStartingIndex, pEndingIndex);
  }

  //-------------------------------------
  /**
   * Returns the number of job history items for this associated configuration.
   */
  public int getIndexingJobHistoryCount()
    throws IndexingException
  {
    // The persister must be configured. Every history call goes through it keyed by this admin's
    // absolute name.
    return getIndexingStatePersister().getIndexingJobHistoryCount(getAbsoluteName());
  }

  //-------------------------------------
  /**
   * Removes all job history items for this associated configuration.
   */
  public void cleanAllHistoryItems()
    throws IndexingException
  {
    getIndexingStatePersister().cleanAllHistoryItems(getAbsoluteName());
  }

  //-------------------------------------
  /**
   * Creates the admin servlet for this component.
   */
  @Override
  protected Servlet createAdminServlet()
  {
    return new SimpleIndexingAdminAdminServlet(this, getNucleus());
  }

  //*************************************************************************
  // Status objects
  //*************************************************************************

  //-------------------------------------
  /**
   * Returns the information from the job, the queue, and the history items.
   */
  public IndexingStatusInfo getIndexingStatusInfo()
    throws IndexingException
  {
    return getIndexingStatusInfo(0, getJobHistoryPageSize(), null);
  }

  //-------------------------------------
  /**
   * Returns status info objects, with a reference to the job, the queue, and the history.
   *
   * @param pStartingIndex The history record index to start at inclusive.
   * @param pEndingIndex The history record index to end at, inclusive.
   *
   * @throws IndexingException if an exception is thrown fetching the
   * results of the history items.
   */
  public IndexingStatusInfo getIndexingStatusInfo(int pStartingIndex, int pEndingIndex, Locale pLocale)
    throws IndexingException {
    IndexingStatusInfo statusInfo = createIndexingStatusInfo();

    try {
      // All four reads share one transaction demarcation, so the history items and their count
      // come from the same transaction. A RepositoryException is rethrown as an IndexingException.
      try (RepositoryTransactionDemarcation rtd = new RepositoryTransactionDemarcation(getTransactionManager())) {
        statusInfo.setIndexingJob(getIndexingJob());
        statusInfo.setIndexingJobQueue(getJobQueue().getQueuedJobs());
        statusInfo.setHistoryItems(getIndexingJobHistory(pStartingIndex, pEndingIndex));
        statusInfo.setHistoryItemCount(getIndexingJobHistoryCount());
      }

    } catch (RepositoryException e) {
      throw new IndexingException(e);
    }

    return statusInfo;
  }

  ///////////////////////////////////////////////////////////////////////////
  /**
   * This creates the status info object.  Subclasses may override this method
   * to return a subtype.
   * 
   * @return An IndexingStatusInfo
   */
  protected IndexingStatusInfo createIndexingStatusInfo() {
    return new IndexingStatusInfo();
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Status Objects
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Status objects to showcase as part of an admin page or other GUI.
   */
  public static class IndexingStatusInfo {

    // Property: indexingJob
    private IndexingJob mIndexingJob;
    public void setIndexingJob(IndexingJob pIndexingJob) {
      this.mIndexingJob = pIndexingJob;
    }
    public IndexingJob getIndexingJob() {
      return this.mIndexingJob;
    }

    // Property: indexingJobQueue
    private IndexingJob[] mIndexingJobQueue;
    public void setIndexingJobQueue(IndexingJob[] pIndexingJobQueue) {
      this.mIndexingJobQueue = pIndexingJobQueue;
    }
    public IndexingJob[] getIndexingJobQueue() {
      return this.mIndexingJobQueue;
    }

    //-------------------------------------
    // Property: historyItems
    private RepositoryItem[] mHistoryItems;
    public void setHistoryItems(RepositoryItem[] pHistoryItems) {
      this.mHistoryItems = pHistoryItems;
    }
    public RepositoryItem[] getHistoryItems() {
      return this.mHistoryItems;
    }

    /**
     * Holds the total number of history items for the job.
     */
    // Property: historyItemCount
    private int mHistoryItemCount;
    public void setHistoryItemCount(int pHistoryItemCount) {
      this.mHistoryItemCount = pHistoryItemCount;
    }
    public int getHistoryItemCount() {
      return this.mHistoryItemCount;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Inner Classes
  ///////////////////////////////////////////////////////////////////////////

  /**
   * This Thread cancels the current indexing job upon JVM shutdown.
   */
  protected class IndexingJobShutdownHook extends Thread {
    @Override
    public void run() {

      // This cancels the current or most recently started job, which may already have finished.
      // The hook does not wait for the indexing thread to exit.
      IndexingJob job = getIndexingJob();

      if (null != job) {
        job.cancel();
      }
    }
  }

}
