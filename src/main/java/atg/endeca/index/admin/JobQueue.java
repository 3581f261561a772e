/*
 * Declares a queue contract for indexing jobs: add a job with a priority flag, process the queue,
 * list queued jobs, or remove one.
 */
package atg.endeca.index.admin;

import atg.repository.search.indexing.IndexingException;

public interface JobQueue
{
  /**
   * The class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/JobQueue.java#3 $$Change: 1174377 $";

  /**
   * Enqueueing may throw IndexingException, so callers must handle a failed add.
   */
  void enqueueJob(IndexingJob pJob, boolean pPriority) throws IndexingException;
  
  void processJobQueue();
  
  IndexingJob[] getQueuedJobs();
  
  void removeJob(IndexingJob pJob);
}
