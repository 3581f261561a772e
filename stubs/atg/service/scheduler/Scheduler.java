// Stand-in for the container's scheduler (the host platform is not available).
package atg.service.scheduler;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs each added job on its own daemon thread: it waits until the schedule's next
 * time, calls <code>performScheduledTask</code>, and repeats until the job is removed.
 */
public class Scheduler extends GenericService {

  final Map<Integer, ScheduledJob> mJobs = new ConcurrentHashMap<>();
  int mNextId;

  /**
   * Adds a job and starts its thread.
   * @param pJob the job
   * @return the job's id
   */
  public synchronized int addScheduledJob(ScheduledJob pJob) {
    int id = ++mNextId;
    pJob.mJobId = id;
    pJob.mNextJobTime = pJob.getSchedule().getNextJobTime(System.currentTimeMillis());
    mJobs.put(id, pJob);
    Thread thread = new Thread(() -> runJob(id, pJob), "Scheduler-" + pJob.getJobName());
    thread.setDaemon(true);
    thread.start();
    vlogDebug("Added scheduled job {0} with id {1}", pJob, id);
    return id;
  }

  void runJob(int pId, ScheduledJob pJob) {
    while (true) {
      synchronized (pJob) {
        long wait;
        while (mJobs.get(pId) == pJob && (wait = pJob.mNextJobTime - System.currentTimeMillis()) > 0) {
          try {
            pJob.wait(wait);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
      if (mJobs.get(pId) != pJob) return;
      try {
        pJob.getSchedulable().performScheduledTask(this, pJob);
      } catch (RuntimeException e) {
        vlogError(e, "Scheduled job {0} failed", pJob.getJobName());
      }
      pJob.mNextJobTime = pJob.getSchedule().getNextJobTime(System.currentTimeMillis());
    }
  }

  /**
   * Removes a job; a run in progress finishes.
   * @param pJobId the job's id
   */
  public void removeScheduledJob(int pJobId) {
    ScheduledJob job = mJobs.remove(pJobId);
    if (job != null) {
      synchronized (job) { job.notifyAll(); }
    }
  }

  /** Removes every job. @throws ServiceException never */
  @Override
  public void doStopService() throws ServiceException {
    for (Integer id : mJobs.keySet()) removeScheduledJob(id);
  }
}
