/*
 * Tracks the ID of every record output during an indexing session and, on incremental runs,
 * deletes records whose IDs were saved by an earlier run but were not seen this time.
 * afterSessionStart creates a shared ID set and stores it in both the context and the current
 * IndexingTask. afterDocument adds each record's ID to that set. beforeSessionEnd issues the
 * deletes and then saves the new set to a per-config file. If the output config may need cleanup,
 * saving waits for cleanup, which writes the set only on success.
 */
package atg.endeca.index;

import atg.core.util.StringUtils;
import atg.endeca.index.admin.IndexingTask;
import atg.nucleus.GenericService;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.OutputDocumentContent;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This synchronization takes the approach during indexing of keeping 
 * track of ID values of records processed and if an old ID is not in the
 * new set of IDs, then the record is deleted.
 * 
 */
public class DeleteMissingIndexingSynchronization extends GenericService
  implements PerDocumentIndexingSynchronization
{
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/" +
    "Endeca/Index/src/java/classes/atg/endeca/index/" +
    "DeleteMissingIndexingSynchronization.java#3 $$Change: 1174377 $"; 
  
  //------------------------------------
  
  public static final String ATTR_IDS = "atg.endeca.index." +      
    "DeleteMissingIndexSynchronization.ids";
  /**
   * Key under which the resolved persistence file is cached in the task's attributes.
   */
  public static final String ATTR_FILE = "atg.endeca.index." +      
    "DeleteMissingIndexSynchronization.file";

  //------------------------------------

  private File mPersistIdsDir;

  /**
  * Dir to serialize IDs into
  */
  public void setPersistIdsDir(File pPersistIdsDir) {
    mPersistIdsDir = pPersistIdsDir;
  }
  public File getPersistIdsDir() {
    return mPersistIdsDir;
  }

  //------------------------------------

  public void afterSessionStart(Context pContext) 
    throws IndexingException 
  {
    // The same synchronized instance is placed in the context and the task, so cleanup, which
    // receives only the task, sees IDs gathered through the context.
    Set<String> setIds = Collections.synchronizedSet(new HashSet<String>());
    pContext.setGlobalAttribute(ATTR_IDS, setIds);
    IndexingTask task = getIndexingTask(pContext);
    
    if (task != null) {
      task.getAttributes().put(ATTR_IDS, setIds);
    }
    
    // Ensure file is fetched and placed into IndexingTask
    getPersistIdsFile(pContext, null);
  }

  /**
   * Returns the file cached in the task if there is one; otherwise builds dir/configName.ser,
   * creating the directory if needed, and caches the result in the task. For a config named
   * "Products" this is Products.ser under the persist directory. Returns null when the directory
   * or the output config is unset.
   */
  protected File getPersistIdsFile(Context pContext, 
                        IndexingTask pTask) 
  {
    IndexingTask task = pTask;
    
    if (task == null) {
      task = getIndexingTask(pContext);
    }

    File fileResult = null;
    if (task != null) {
      fileResult = (File) task.
        getAttributes().get(ATTR_FILE);

      if (fileResult != null) {
        return fileResult;
      }
    }
    
    if (getPersistIdsDir() == null || 
        pContext.getIndexingOutputConfig() == null)
    {
      return null;
    }
    
    if (!getPersistIdsDir().exists()) {
      getPersistIdsDir().mkdirs();
    }
    
    fileResult = new File( getPersistIdsDir(),
                   pContext.getIndexingOutputConfig().getName() +
                   ".ser");

    if (task != null) {
      task.getAttributes().put(ATTR_FILE, fileResult);
    }
    
    return fileResult;
  }

  protected PersistUtils createPersistUtils() {
    return new PersistUtils(this);
  }

  /**
   * Reads the set saved by the last persisted run, or returns null after logging an error when no
   * file exists yet, for example on the first run.
   */
  public Set<String> getPreviouslyPersistedIds(Context pContext) 
    throws IndexingException 
  {
    File fileIds = getPersistIdsFile(pContext, null);
    
    if (fileIds == null || !fileIds.exists()) {
      vlogError("File {0} does not exist, so cannot get " +
        "persisted IDs.", fileIds);
      return null;
    }
    
    return (Set<String>) createPersistUtils().readObjectFromFile(fileIds);
  }

  public void beforeSessionEnd(Context pContext) 
    throws IndexingException 
  {
    IndexingTask task = getIndexingTask(pContext);
    
    if (task == null) {
      vlogError("Failed to find indexing task while " +
        "indexing " + pContext.getIndexingOutputConfig().
        getAbsoluteName());
        return;
    }
    
    Set<String> setCurrentIds = (Set<String>) pContext.
      getGlobalAttribute(ATTR_IDS);
    DocumentSubmitterSession session = pContext.
      getDocumentSubmitterSession();
    
    // Deletes happen only for non-baseline jobs. Example: previous {a,b,c} and current {a,c,d}
    // delete only b.
    if (!task.getIndexingJob().isBaseline()) {
      Set<String> setPreviousIds = getPreviouslyPersistedIds(pContext);
      Locale localeRestore = pContext.getCurrentDocumentLocale();
      
      try {
        // Deletes run with no current document locale, and the finally block restores the caller's
        // locale even if a delete throws.
        pContext.setCurrentDocumentLocale(null);

        if (setPreviousIds != null) {
          for (String strID : setPreviousIds) {
            if (!setCurrentIds.contains(strID)) {
              vlogDebug("Deleting document for ID {0}", strID);
              session.deleteDocument(strID, null);
            }
          }
        }
      }
      finally {
        pContext.setCurrentDocumentLocale(localeRestore);
      }
    }

    // When the config may need cleanup, the set is not saved here; cleanup saves it only if the
    // task succeeded.
    boolean bPersistNow = 
      !((EndecaIndexingOutputConfig) pContext.getIndexingOutputConfig()).
        mayNeedCleanup();

    if (bPersistNow) {
      persistIds(pContext, task, setCurrentIds);
    }
  }
  
  /**
   * Prefers the task bound to the current thread and falls back to the one stored in the context.
   * When neither is found, it logs a warning, or logs an exception carrying a stack trace if debug
   * logging is on, and returns null.
   */
  protected IndexingTask getIndexingTask(Context pContext) {
    IndexingTask task = IndexingTask.getCurrentIndexingTask();
    
    if (task == null && pContext != null) {
      task = (IndexingTask)pContext.getGlobalAttribute(
        EndecaContext.ATTR_INDEXING_TASK);
    }

    if (task == null) {
      String strMessage = "Failed to find indexing task. Enable " +
        "loggingDebug for stack trace.";
      
      if (isLoggingDebug()) {
        logDebug(new IndexingException(strMessage));
      }
      else {
        vlogWarning(strMessage);
      }
    }
    
    return task;
  }
  
  /**
   * Silently skips saving when no file can be resolved.
   */
  protected void persistIds(Context pContext, 
                            IndexingTask pTask,
                            Set<String> pSetIds) 
      throws IndexingException 
  {
    File fileToSave = getPersistIdsFile(pContext, pTask);
    
    if (fileToSave != null) {
      createPersistUtils().saveObjectToFile(pSetIds, fileToSave);
      vlogDebug("Saved {0} to file {1}.", pSetIds, fileToSave);
    }     
  }

  @Override
  public void afterDocument(Context pContext) 
    throws IndexingException 
  {
  
    vlogDebug("Calling afterDocument for {0}", pContext.getCurrentURL());
    Set<String> setIds = (Set<String>)pContext.
      getGlobalAttribute(ATTR_IDS);

    // Creates and registers the set lazily if afterSessionStart did not run for this context.
    if (setIds == null) {
      setIds = Collections.synchronizedSet(new HashSet<String>());
      pContext.setGlobalAttribute(ATTR_IDS, setIds);
      IndexingTask task = getIndexingTask(pContext);

      if (task == null) {
        vlogWarning("Failed to find enclosing IndexingTask.");
      }
      else {
        task.getAttributes().put(ATTR_IDS, setIds);
      }   
    }

    OutputDocumentContent content = pContext.getOutputDocumentContent();
    
    if (!(content instanceof RecordStoreOutputDocumentContent)) {
      vlogWarning("Record {0} OutputDocumentContent not a " +
        "RecordStoreOutputDocumentContent. Presumably " +
        "because not using EndecaIndexingOutputConfig.", 
        pContext.getCurrentURL());
    }
    else {
      RecordStoreOutputDocumentContent rsContent = (RecordStoreOutputDocumentContent) content;
      String strId = null;
      String strIdPropertyName = null;
      
      // For any other output config type, strId stays null and the warning below is logged.
      if (pContext.getIndexingOutputConfig() 
        instanceof EndecaIndexingOutputConfig)
      {
        strIdPropertyName = ((EndecaIndexingOutputConfig) pContext.
          getIndexingOutputConfig()).getIdOutputPropertyName();
        
        if (!StringUtils.isEmpty(strIdPropertyName)) {
          // The property name is trimmed so surrounding spaces in the configured value do not
          // break the lookup.
          strIdPropertyName = strIdPropertyName.trim();
          strId = rsContent.getRecord().
            getOnlyValueForPropertyName(strIdPropertyName);
        }
        else {
          vlogWarning("Unable to retrieve id because there is no id " +
            "output property name set.");
        }
      }
      
      if (strId != null) {
        setIds.add(strId);
      }
      else {
        vlogWarning("Failed to find value output property \"{0}\" " +
          "on record \"{1}\"", strIdPropertyName, pContext.getCurrentURL());
      }      
    }
  }

  /**
   * Runs after the task ends and saves the task's ID set only on success, so a failed run leaves
   * the earlier saved IDs as the baseline for the next comparison.
   */
  @Override
  public void cleanup(IndexingTask pTask, boolean pSuccess) 
    throws IndexingException 
  {
    if (pSuccess) {
      Set<String> setIds = (Set<String>) pTask.
        getAttributes().get(ATTR_IDS);
      
      if (setIds == null) {
        vlogWarning("Failed to find set of IDs to persist.");
        return;
      }
      
      persistIds(null, pTask, setIds);
    }
  }
}
