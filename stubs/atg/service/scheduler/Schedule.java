// Stand-in for the scheduler's schedule interface (the host platform is not available).
package atg.service.scheduler;

/** When a job runs. */
public interface Schedule {
  /** @param pLastJobTime the time of the last run (or now) @return the time of the next run, in ms */
  public long getNextJobTime(long pLastJobTime);
}
