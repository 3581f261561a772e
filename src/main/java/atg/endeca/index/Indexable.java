package atg.endeca.index;

import atg.endeca.index.admin.IndexingTask;
import atg.repository.search.indexing.BulkLoaderResults;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.LoaderResults;

import java.util.Set;

/**
 * A unit of indexing driven by an indexing admin. The LoaderResults returned by either update is
 * passed back to postIndexingCleanup, so an implementation may require its own result type there.
 */
public interface Indexable {
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/Indexable.java#3 $$Change: 1174377 $";

  public BulkLoaderResults performBaselineUpdate( IndexingTask pTask )
    throws IndexingException;
  
  /**
   * 
   * @param pTask
   * @return a LoaderResults, which will be passed back as pResults to
   * postIndexingCleanup(). Note that this method may be called even if there
   * are no updates to perform, and in that case it should return non-null.
   * @throws IndexingException 
   */
  public LoaderResults performPartialUpdate( IndexingTask pTask )
    throws IndexingException;


  /**
   * True if this Indexable takes part in partial indexing.
   */
  public boolean isNeededForIncremental();
  
  /**
   * Called when the admin is ready to perform cleanup.  
   * @param pTask the task object
   * @param pSuccess true if there were no indexing errors
   * @throws IndexingException
   */
  public void postIndexingCleanup( 
    IndexingTask pTask,
    boolean pSuccess,
    LoaderResults pResults)
    throws IndexingException;

  /**
   * True if postIndexingCleanup may have work to do after indexing.
   */
  public boolean mayNeedCleanup();
  
  /**
   * Cancel some indexing
   * 
   * @param pTask
   * @param pBaseline - if true, cancel baseline, if false, cancel incremental
   * @return true if no errors occurred (but not necessarily successfully
   * cancelled), false if an error occurred 
   * @throws IndexingException 
   */
  public boolean cancel(IndexingTask pTask, boolean pBaseline)
    throws IndexingException;

  /**
   * Returns true if tracks counts in the indexing status object
   * 
   * @return boolean
   */
  public boolean isSupportsStatusCounts();

  /**
   * 
   * @return the asbolutename of the IndexingOutputConfigs that this
   *   Indexable represents.
   */
  public Set<String> getIndexingOutputConfigPaths();

  /**
   * 
   * @return return true if the Indexable always performs a baseline
   * index, even in a partial index.
   */
  public boolean isForceToBaseline();
}
