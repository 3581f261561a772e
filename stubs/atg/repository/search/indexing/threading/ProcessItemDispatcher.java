// Stand-in for the indexing framework's item job dispatcher (the host platform is not available).
package atg.repository.search.indexing.threading;

import atg.core.util.ThreadLocalAwareQueue;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.LoaderImpl;

/** Queues item jobs and runs them, in order, on the thread that asks for it. */
public class ProcessItemDispatcher {
  /** The queue of jobs waiting to run. */
  protected ThreadLocalAwareQueue mRequestQueue = new ThreadLocalAwareQueue();

  /** @param pLoader the loader @param pConfig the config being indexed */
  public ProcessItemDispatcher(LoaderImpl pLoader, IndexingOutputConfig pConfig) {
  }

  /** Queues a job. */
  public void dispatch(ProcessItemJob pJob) {
    mRequestQueue.put(pJob);
  }

  /** Runs the queued jobs. @return the number of documents they submitted */
  public int runQueuedJobs() throws IndexingException {
    int count = 0;
    while (mRequestQueue.size() > 0) count += ((ProcessItemJob) mRequestQueue.get()).run();
    return count;
  }
}
