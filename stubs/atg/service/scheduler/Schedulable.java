// Stand-in for the scheduler's target interface (the host platform is not available).
package atg.service.scheduler;

/** A component whose task a Scheduler runs. */
public interface Schedulable {
  /** Runs the task. @param pScheduler the scheduler @param pJob the job that is due */
  public void performScheduledTask(Scheduler pScheduler, ScheduledJob pJob);
}
