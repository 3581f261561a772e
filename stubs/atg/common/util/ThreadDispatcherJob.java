// Stand-in for the platform's thread dispatcher job (the host platform is not available).
package atg.common.util;

/** A piece of work that a ThreadDispatcher runs on one of its worker threads. */
public abstract class ThreadDispatcherJob {

  Throwable mThrowable;

  /** Does the work; called on a worker thread. */
  public abstract void invoke();

  /** @return what invoke threw, or null */
  public Throwable getThrowable() { return mThrowable; }
}
