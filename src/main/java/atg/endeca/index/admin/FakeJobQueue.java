/*
 * Supplies one shared JobQueue that takes no work: enqueueing always throws an IndexingException,
 * processing and removal do nothing, and the queued-job list comes back as null, not an empty
 * array.
 */
package atg.endeca.index.admin;

import atg.repository.search.indexing.IndexingException;

/**
 * Null Job Queue: it holds no jobs and rejects every job enqueued.
 *
 */
class FakeJobQueue 
implements JobQueue
{
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/FakeJobQueue.java#3 $$Change: 1174377 $"; //$NON-NLS-1$
  
  /**
   * The only instance; the private constructor stops any other from being made.
   */
  private static final JobQueue INSTANCE = new FakeJobQueue();
  
  public static JobQueue getInstance() 
  {
    return INSTANCE;
  }
  
  private FakeJobQueue()
  {    
  }
  
  public void enqueueJob(IndexingJob pJob, boolean pPriorityJob) throws IndexingException {
    throw new IndexingException("Indexing job already running."); //$NON-NLS-1$
  }
  
  public void processJobQueue() 
  {
  }
  
  public IndexingJob[] getQueuedJobs() {
    return null;
  }
  
  public void removeJob(IndexingJob pJob) {
  }

}
