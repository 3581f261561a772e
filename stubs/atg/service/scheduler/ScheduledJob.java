// Stand-in for the scheduler's job description (the host platform is not available).
package atg.service.scheduler;

/** A task registered with a Scheduler: what runs, on which schedule. */
public class ScheduledJob {

  String mJobName;
  Schedule mSchedule;
  Schedulable mSchedulable;
  int mJobId = -1;
  volatile long mNextJobTime;

  /**
   * @param pJobName the name
   * @param pJobDescription a description, may be null
   * @param pSourceName the path of the component that added it
   * @param pSchedule when it runs
   * @param pSchedulable what runs
   * @param pThreadMethod how the host would run it (each job here has its own thread)
   * @param pTransactional whether the host would run it in a transaction (ignored here)
   */
  public ScheduledJob(String pJobName, String pJobDescription, String pSourceName, Schedule pSchedule,
      Schedulable pSchedulable, int pThreadMethod, boolean pTransactional) {
    mJobName = pJobName;
    mSchedule = pSchedule;
    mSchedulable = pSchedulable;
  }

  /** @return the name */
  public String getJobName() { return mJobName; }
  /** @return when it runs */
  public Schedule getSchedule() { return mSchedule; }
  /** @return what runs */
  public Schedulable getSchedulable() { return mSchedulable; }
  /** @return the id the scheduler gave it, -1 before it was added */
  public int getJobId() { return mJobId; }
  /** @return the time of the next run, in ms */
  public long getNextJobTime() { return mNextJobTime; }

  @Override
  public String toString() { return mJobName + " (" + mSchedule + ")"; }
}
