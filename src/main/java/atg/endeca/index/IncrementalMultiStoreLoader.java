/*
 * Runs baseline and incremental indexing across a list of output configs inside one shared
 * document submitter session. The session is ended only when every config processed so far
 * succeeds and is cancelled otherwise. Each config's own result is stored in a map inside a
 * combined result object. postIndexingCleanup later walks that map so each config cleans up with
 * the result it produced. cancel is sent to every config, and the set of config paths is gathered
 * by flattening any config that is itself an Indexable.
 */
package atg.endeca.index;

import atg.endeca.index.admin.IndexingTask;
import atg.repository.search.indexing.BulkLoaderResults;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IncrementalLoaderResults;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.LoaderResults;
import atg.repository.search.indexing.MultiConfigLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IncrementalMultiStoreLoader
  extends MultiConfigLoader
  implements Indexable   
{
  /** Class version */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/IncrementalMultiStoreLoader.java#3 $$Change: 1174377 $";

  public boolean bulkLoad()
  {
    try
     {
      // The baseline runs with a null task, and its success flag is reduced to a boolean; an
      // IndexingException is logged and reported as false.
      return performBaselineUpdate( null ).isSuccessful();
    }
    catch( IndexingException e )
    {
       logError( e );
       return false;
    }
  }

  public BulkLoaderResults performBaselineUpdate( IndexingTask pTask )
    throws IndexingException
  {
    // Starts as unsuccessful so that if a config's bulkLoad throws partway through the loop, the
    // finally block sees false and cancels the session rather than ending it.
    MultiBulkLoaderResults mresults = new MultiBulkLoaderResults( false );
    // With no configs, an unsuccessful result is returned and no session is opened.
    if( getIndexingOutputConfigs() == null )
    {
      return mresults;
    }

    DocumentSubmitterSession session = null;
    boolean bError = false;
    IndexingOutputConfig[] configs = getIndexingOutputConfigs();
    try {
        if( session == null )
        {
          if( isLoggingDebug() )
            logDebug("About to start document submitter session");
          // One "Full" session is shared by all configs, so their documents are ended or cancelled
          // together.
          session = getDocumentSubmitter().beginSession( "Full" );
          if( isLoggingDebug() )
            logDebug("Started document submitter session");
        }

		 for( int i=0; i<configs.length; i++ )
		 {
		    // Loads with test index info rather than the regular index info
		    BulkLoaderResults resultCur = configs[i].bulkLoad( session, configs[i].createTestIndexInfo() );
		    // Every config must be an EndecaIndexingOutputConfig or this cast throws. The result
		    // is stored before the success check, so the failing config's result is also handed to
		    // postIndexingCleanup.
		    mresults.putResults( (EndecaIndexingOutputConfig) configs[i], resultCur );
		    
		    if( !resultCur.isSuccessful() )
		    {
		      bError = true;
		      mresults.setSuccessful( false );
		      // Later configs are skipped and get no map entry. For example, with three configs
		      // where the second fails, the map holds two entries and the session is cancelled.
		      break;
		    }
		 }
		
		 if( !bError )
		 {
		   mresults.setSuccessful( true );
		 }
    }finally{
        // The flag becomes true only after the loop finishes without a failure. An exception or a
        // break leaves it false, which selects cancelSession.
        if( mresults.isSuccessful() )
        {
          if( isLoggingDebug() )
            logDebug("Ending document submitter session");
          getDocumentSubmitter().endSession( session );
        }
        else
        {
          if( isLoggingDebug() )
            logDebug("Canceling document submitter session");
          getDocumentSubmitter().cancelSession( session );
        }
        if( isLoggingDebug() )
          logDebug("Finished document submitter session.");
    }
    return mresults;
  }

  public LoaderResults performPartialUpdate( IndexingTask pTask )
  {
    // Starts as unsuccessful for the same reason as the baseline: a break or a thrown exception
    // leaves it false, so the session is cancelled.
    MultiIncrementalLoaderResults mresults = 
      new MultiIncrementalLoaderResults( false );
    if( getIndexingOutputConfigs() == null )
    {
      return mresults;
    }
      
    DocumentSubmitterSession session = null;
    boolean bError = false;
    IndexingOutputConfig[] configs = getIndexingOutputConfigs();
    try
    {
      try
      {
         if( session == null )
         {
            vlogDebug( "About to start incremental document submitter session" );
            session = getDocumentSubmitter().beginSession( "Incremental" );
            vlogDebug( "Started incremental document submitter session" );
         }
    
         for( int i=0; i<configs.length; i++ )
         {
           EndecaIndexingOutputConfig config = 
             (EndecaIndexingOutputConfig) configs[i];
    		 LoaderResults result = 
             config.processQueuedIncrementalUpdates( null, session);
    		 mresults.putResults( config, result );
    		 
    		 if( !result.isSuccessful() )
    		 {
    		   bError = true;
    		   break;
    		 }
    	   }
    		
    	  if( !bError )
    	  {
    		 mresults.setSuccessful( true );
    	  }
      }
      finally
      {
        if( mresults.isSuccessful() )
        {
          vlogDebug( "Ending incremental document submitter session" );
           getDocumentSubmitter().endSession( session );
    		}
    		else
    		{
    		  vlogDebug("Canceling document submitter session");
    		  getDocumentSubmitter().cancelSession( session );
    		}
    		vlogDebug("Finished document submitter session.");
      }
    }
    catch( IndexingException e )
    {
      // Catches failures from beginning the session, from processing, and from ending or
      // cancelling it. The error is only logged, and the result is returned with whatever flag and
      // entries it held at that point.
      if( isLoggingError() )
      {
        logError( e );
      }
    }
    return mresults;
  }

  public boolean mayNeedCleanup()
  {
    return true;
  }
  
  public boolean isNeededForIncremental()
  {
    return true;
  }
  
  public void postIndexingCleanup( 
    IndexingTask pTask, 
    boolean pSuccess,
    LoaderResults pResults)
    throws IndexingException
  {
    // pResults must be the combined result returned by this class's baseline or partial update;
    // any other LoaderResults type fails this cast.
    MultiLoaderResults mresults = (MultiLoaderResults) pResults;

    for( Map.Entry<EndecaIndexingOutputConfig,LoaderResults> entryCur : 
           mresults.getIOCToResults().entrySet() )
    {
      // Only configs that produced a result get cleanup. Configs skipped after a failure are
      // absent from the map, and HashMap order makes the call order unspecified.
      entryCur.getKey().postIndexingCleanup(pTask, pSuccess, entryCur.getValue());
    }
  }  
 
  /**
   * 
   * @param pTask
   * @param pBaseline
   * @return true if no errors occurred (but not necessarily success), false 
   * if an error occurred
   * @throws IndexingException
   */
  public boolean cancel(
    IndexingTask pTask, 
    boolean pBaseline)
    throws IndexingException
  {
    // Combined with AND across configs, so one false answer makes the overall result false.
    boolean bResult = true;
    IndexingException eFirst = null;
    
    for( IndexingOutputConfig configCur : getIndexingOutputConfigs() )
    {
      try
      {
        // The cancel call is the left operand, so it still runs for every config after bResult has
        // become false; reversing the operands would short-circuit the remaining cancels.
        bResult = ((EndecaIndexingOutputConfig)configCur).cancel(pTask, pBaseline) &&
          bResult;
      }
      catch( IndexingException e )
      {
        // The loop keeps going after an exception so every config is still asked to cancel. The
        // first exception is rethrown at the end and later ones are only logged.
        if( eFirst == null )
        {
          eFirst = e;
        }
        else
        {
          logError(e);
        }
      }
    }
    
    if( eFirst != null )
    {
      throw eFirst;
    }
    
    return bResult;
  }

  /**
   * Returns true if tracks counts in the indexing status object
   * 
   * @return boolean
   */
  public boolean isSupportsStatusCounts()
  {
    return true;
  }
  
  /**
   * Lets postIndexingCleanup read the per-config map without knowing whether a bulk or an
   * incremental run produced it.
   */
  public interface MultiLoaderResults
  {
    public Map<EndecaIndexingOutputConfig,LoaderResults> getIOCToResults();  
  }
  
  public static class MultiBulkLoaderResults
    extends BulkLoaderResults
    implements MultiLoaderResults
  {
    /**
     * The success state is kept in this field, which isSuccessful and setSuccessful read and
     * write.
     */
    boolean mSuccessful;

    @Override
    public Map<EndecaIndexingOutputConfig,LoaderResults> getIOCToResults()
    {
      return mIOCToResults;
    }

    Map<EndecaIndexingOutputConfig,LoaderResults> mIOCToResults = 
      new HashMap<EndecaIndexingOutputConfig,LoaderResults>();

    public MultiBulkLoaderResults( boolean pSuccessful )
    {
      super();
      mSuccessful = pSuccessful;
    }

    /**
     * Generation numbers are not tracked for the combined result; calling this throws
     * UnsupportedOperationException.
     */
    public int getGeneration()
    {
      throw new UnsupportedOperationException();
    }

    /**
     * @return the successful
     */
    public boolean isSuccessful()
    {
      return mSuccessful;
    }

    /**
     * @param pSuccessful the successful to set
     */
    public void setSuccessful( boolean pSuccessful )
    {
      mSuccessful = pSuccessful;
    }

    public void putResults( 
      EndecaIndexingOutputConfig pIOC,
      LoaderResults pResults )
    {
      mIOCToResults.put( pIOC, pResults );
    }
    
  }
  
  public static class MultiIncrementalLoaderResults
    extends IncrementalLoaderResults
    implements MultiLoaderResults
  {
    boolean mSuccessful;

    public Map<EndecaIndexingOutputConfig,LoaderResults> getIOCToResults()
    {
      return mIOCToResults;
    }
    
    Map<EndecaIndexingOutputConfig,LoaderResults> mIOCToResults = 
      new HashMap<EndecaIndexingOutputConfig,LoaderResults>();
    
    public MultiIncrementalLoaderResults( boolean pSuccessful )
    {
      // The superclass also receives the flag, but isSuccessful reads mSuccessful, so
      // setSuccessful affects only this field.
      super(pSuccessful, null);
      mSuccessful = pSuccessful;
    }

    /**
     * @return the successful
     */
    public boolean isSuccessful()
    {
      return mSuccessful;
    }

    /**
     * @param pSuccessful the successful to set
     */
    public void setSuccessful( boolean pSuccessful )
    {
      mSuccessful = pSuccessful;
    }

    /**
     * Throws UnsupportedOperationException; generations are not tracked for the combined result.
     */
    public Set<Integer> getGenerations()
    {
      throw new UnsupportedOperationException();
    }

    public void putResults( EndecaIndexingOutputConfig pIOC,
                            LoaderResults pResults )
    {
      mIOCToResults.put( pIOC, pResults );
    }
    
  }
  
  /**
   * 
   * @return paths of IndexingOutputConfigs that this Indexable builds
   */
  public Set<String> getIndexingOutputConfigPaths()
  {
    // A HashSet removes duplicate paths when nested Indexables report the same config.
    Set<String> setPaths = new HashSet<String>();
    IndexingOutputConfig[] configs = getIndexingOutputConfigs();
    if (configs != null)
    {
      for (IndexingOutputConfig configCur : configs)
      {
        if (configCur instanceof Indexable)
        {
          // A config that is itself an Indexable contributes its own paths rather than its Nucleus
          // name.
          setPaths.addAll(((Indexable)configCur).getIndexingOutputConfigPaths());
        }
        else
        {
          setPaths.add(getNucleus().getAbsoluteNameOf(configCur)); 
        }
      }
    }
    return setPaths;
  }
  
  /**
   * Always false, so a partial index request is never forced into a baseline here.
   */
  public boolean isForceToBaseline()
  {
    return false;
  }
}
