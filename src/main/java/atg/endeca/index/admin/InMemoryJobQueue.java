package atg.endeca.index.admin;

import atg.nucleus.GenericService;
import atg.nucleus.PostStartupAction;
import atg.nucleus.ServiceException;
import atg.repository.search.indexing.IndexingException;
import atg.service.scheduler.Schedulable;
import atg.service.scheduler.Schedule;
import atg.service.scheduler.ScheduledJob;
import atg.service.scheduler.Scheduler;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.Servlet;

/**
 * In-Memory implementation of a Job Qeueue.
 * If the Schedule property is specified, jobs in the Queue with be processed
 * at the specified schedule.
 * 
 */
public class InMemoryJobQueue extends GenericService implements JobQueue, Schedulable {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/InMemoryJobQueue.java#3 $$Change: 1174377 $"; //$NON-NLS-1$

  /**
   * A job id is the owner path plus one of these suffixes. For example, "/a/Admin,baseline" and
   * "/a/Admin,partial" are different ids, so one owner can have one baseline and one partial job
   * queued at once.
   */
  private static final String BASELINE_SUFF = ",baseline"; //$NON-NLS-1$
  private static final String PARTIAL_SUFF = ",partial"; //$NON-NLS-1$

  /**
   * List of queued jobs. Changes need to be synchronized
   */
  private final List<IndexingJob> mQueue = new LinkedList<IndexingJob>();

  /**
   * Scheduler to use for time based periodic task execution.
   *
   */
  private Scheduler mScheduler;

  /**
   * Schedule to use for time based periodic task execution.
   */
  private Schedule mSchedule;

  /**
   * Scheduled job for time based periodic task execution.
   */
  protected ScheduledJob mScheduledJob;

  /**
   * Set the Scheduler for periodic task execution.
   *
   * @param pScheduler time based scheduler.
   */
  public void setScheduler(Scheduler pScheduler) {
    mScheduler = pScheduler;
  }

  /**
   * Get the Scheduler for periodic task execution.
   *
   * @return time based scheduler.
   */
  public Scheduler getScheduler() {
    return mScheduler;
  }

  /**
   * Set the Schedule for periodic task execution.
   *
   * @param pSchedule time based schedule.
   */
  public void setSchedule(Schedule pSchedule) {
    mSchedule = pSchedule;
  }

  /**
   * Get the Schedule for periodic task execution.
   *
   * @return time based schedule.
   */
  public Schedule getSchedule()  {
    return mSchedule;
  }

  /**
   * Get the scheduled job for InMemoryJobQueue processing.
   *
   */
  public ScheduledJob getScheduledJob() {
    return mScheduledJob;
  }

  /**
   * Enqueues the job for execution to the JobQueue. 
   * 
   * <p> if pPriorityJob is true, 
   * <nl> 
   * <li>Job is put at the head of the queue
   * <li>a queued job with the same id is removed from the queue before adding this job
   * </nl>
   * 
   * @param pJob - the Indexing Job
   * @param pPriorityJob - whether it's an immediate Job
   */
  public void enqueueJob(IndexingJob pJob, boolean pPriorityJob) throws IndexingException {
    String jobId = getJobId(pJob);
    synchronized (mQueue) {
      if (pPriorityJob) {
        if (isLoggingDebug()) {
          vlogDebug(
                    "Queueing a priority job {0} ({1}). If the same job is already queued, " +
                        "it'll be removed from the queue before adding the priority job.", //$NON-NLS-1$
                    pJob, getJobId(pJob));
        }
        // A priority job replaces any queued job with the same id and goes to the head. The queue
        // therefore never holds two jobs with one id.
        removeJob(jobId);
        mQueue.add(0, pJob);
        vlogDebug("Job {0} is queued", pJob); //$NON-NLS-1$
      } else {
        // A non-priority duplicate is dropped. The job already queued keeps its place.
        if (findJobById(jobId) == null) {
          mQueue.add(pJob);
          vlogDebug("Job {0} is queued", pJob); //$NON-NLS-1$
        } else if (isLoggingDebug()) {
          vlogDebug("The queue already contains job ({0}), so skipping {1}", getJobId(pJob), pJob);//$NON-NLS-1$
        }
      }

    }
  }

  public IndexingJob[] getQueuedJobs() {
    IndexingJob[] jobs;
    synchronized (mQueue) {
      // This copies the queue under the lock, so callers can iterate the array without holding
      // mQueue and without seeing later changes.
      jobs = mQueue.toArray(new IndexingJob[mQueue.size()]);
    }
    return jobs;
  }

  public String getJobId(IndexingJob pJob) {
    return pJob.getOwnerPath() +
           (pJob.isBaseline() ? BASELINE_SUFF : PARTIAL_SUFF);
  }

  private IndexingJob findJobById(String pJobId) {
    // The monitor is reentrant, so enqueueJob and removeJob can call this while they already hold
    // mQueue.
    synchronized (mQueue) {
      for (IndexingJob job : mQueue) {
        if (pJobId.equals(getJobId(job))) {
          return job;
        }
      }

      return null;
    }
  }

  public void removeJob(IndexingJob pJob) {
    removeJob(getJobId(pJob));
  }

  public void removeJob(String pJobId) {
    synchronized (mQueue) {
      IndexingJob job = findJobById(pJobId);
      if (job != null) {
        // Only the first match is removed. The enqueue rules keep at most one job per id.
        mQueue.remove(job);
        vlogDebug("Job ({0}) is removed from the queue", pJobId); //$NON-NLS-1$
      }
    }
  }

  /**
   * Initiate processing of the job queue.
   */
  public void processJobQueue() {
    // Processing runs on a new thread so the caller returns at once. performScheduledTask is
    // synchronized, so overlapping calls run one after another.
    new Thread() {
      public void run() {
        performScheduledTask(getScheduler(), getScheduledJob());
      }
    }.start();
  }

  private boolean processJob(IndexingJob pJob) throws IndexingException {
    boolean jobState = false;
    // Only jobs owned by a SimpleIndexingAdmin are run. Any other owner, including null, is
    // reported as done without indexing.
    if (pJob.getOwner() != null && pJob.getOwner() instanceof SimpleIndexingAdmin) {
      SimpleIndexingAdmin admin = (SimpleIndexingAdmin)pJob.getOwner();
      if (isLoggingDebug()) {
        vlogDebug("Processing queued job {0} (baseline: {1}) owned by {2}.",//$NON-NLS-1$
                  pJob, pJob.isBaseline(), pJob.getOwner()); 
      }
      jobState = pJob.isBaseline() ? admin.indexBaseline(pJob, false) : admin.indexPartial(pJob, false);

    } else {
      if (isLoggingDebug()) {
        vlogDebug("Job {0} has unknown owner {1}, " +
                    "so removing the job from the queue.", pJob, pJob.getOwner()); //$NON-NLS-1$
      }
      jobState = true;
    }
    return jobState;
  }

  synchronized public void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob) {
    // This works on a snapshot, so jobs enqueued during this pass wait for the next run. An
    // IndexingException from one job is logged and does not stop the rest. A job that ran, failed
    // or has an unknown owner is then removed; one its busy admin left queued stays.
    IndexingJob[] jobs = getQueuedJobs();
    for (IndexingJob job : jobs) {
      boolean processed = true;
      try {
        processed = processJob(job);
      } catch (IndexingException e) {
        if(isLoggingError()) {
          vlogError(e, "Error during indexing of queueed job {0}; " +
                      "the job is to be removed from the queue.", job);//$NON-NLS-1$
        }
      }
      if (processed) {
        synchronized (mQueue) {
          // The job itself is removed, not a job with the same id queued while it ran.
          mQueue.remove(job);
        }
      }
    }
  }

  private synchronized void startScheduledJob() {
    if (getScheduler() == null)
      return;

    // At most one scheduled job is registered per instance. Without a Scheduler or Schedule, the
    // queue runs only through processJobQueue.
    if (getSchedule() != null && mScheduledJob == null) {
      vlogDebug("starting scheduled job: {0} ", getName());//$NON-NLS-1$
      ScheduledJob job = new ScheduledJob(getName(), null, getAbsoluteName(),
                                          getSchedule(), this, 3,
                                          false);
      mScheduledJob = job;
      getScheduler().addScheduledJob(job);
    }
  }

  protected void stopScheduledJob() {
    if ((mScheduledJob != null) && (getScheduler() != null)) {
      vlogDebug("Stopping scheduled job: {0}", mScheduledJob.getJobName());//$NON-NLS-1$
      try {
        getScheduler().removeScheduledJob(mScheduledJob.getJobId());
      } catch (ThreadDeath death) {
        throw death;
      } catch (RuntimeException re) {
        vlogError(re, "Error stopping job: {0}", mScheduledJob.getJobName());//$NON-NLS-1$ 
      }
      // A later start schedules a new job.
      mScheduledJob = null;
    }
  }

  public void doStartService() throws ServiceException {
    super.doStartService();

    // Scheduling is deferred until Nucleus startup finishes, so the job is not added to the
    // Scheduler while components are still starting.
    getNucleus().addPostStartupAction(new PostStartupAction() {
      public void performAction() {
        startScheduledJob();
      }
    });
  }

  public void doStopService() throws ServiceException {
    super.doStopService();
    stopScheduledJob();
  }

  protected Servlet createAdminServlet() {
    return new InMemoryJobQueueAdminServlet(this, getNucleus());
  }

}
