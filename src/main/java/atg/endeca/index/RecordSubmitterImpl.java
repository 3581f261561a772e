package atg.endeca.index;

import atg.endeca.index.admin.IndexingTask;
import atg.nucleus.GenericService;
import atg.repository.search.indexing.DocumentSubmitter;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * See RecordSubmitter.java for documentation.
 */
public abstract class RecordSubmitterImpl extends GenericService
  implements RecordSubmitter
{
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/RecordSubmitterImpl.java#3 $$Change: 1174377 $";


  private Locale mDefaultLocale;

  private File mPersistKeysDir;

  private File mPersistKeyToRecordStoreName;

  
  /**
   * The locale defaults to the JVM default at construction, so getDefaultLocale() is non-null
   * unless a caller sets null.
   */
  public RecordSubmitterImpl() {
    mDefaultLocale = Locale.getDefault();
  }  


  /**
   * Sets the defaultLocale property.
   */
  public void setDefaultLocale(Locale pDefaultLocale)
  {
    mDefaultLocale = pDefaultLocale;
  }

   /**
   * Returns the defaultLocale property.
   */
  public Locale getDefaultLocale()
  {
    return mDefaultLocale;
  }

  /**
   * Set the persist keys dir property. This sets the directory into which we
   * will persist the mapping from incoming record keys to Endeca record
   * keys. See
   * {@link atg.repository.search.indexing.RecordKeyGenerator RecordKeyGenerator
   * }.
   * for details.
   * 
   * @param pPersistKeysDir A directory in which to store persisted keys.
   */
  public void setPersistKeysDir(File pPersistKeysDir)
  {
    mPersistKeysDir = pPersistKeysDir;
  }
  
  /**
   * Returns the persist keys dir property.
   * 
   * @see #setPersistKeysDir
   */
  public File getPersistKeysDir()
  {
    return mPersistKeysDir;
  }

  /**
   * Set the persist record store name property. This sets the file into which we
   * will persist a map of information associated with the RecordStoreDocumentSubmitter.
   * 
   * @param pPersistKeyToRecordStoreName A file in which to store the map.
   * 
   * @see RecordStoreOutputDocumentContent
   */
  public void setPersistKeyToRecordStoreName(File pPersistKeyToRecordStoreName)
  {
    mPersistKeyToRecordStoreName = pPersistKeyToRecordStoreName;
  }
  
  /**
   * Returns the persist record store name file property.
   * 
   * @see #setPersistKeyToRecordStoreName
   */
  public File getPersistKeyToRecordStoreName()
  {
    return mPersistKeyToRecordStoreName;
  }
  /**
   * The default language for record stores, or null if none is set.
   * */
  private String mDefaultLanguageForRecordStores = null;
  public void setDefaultLanguageForRecordStores(String pDefaultLanguage) {
    mDefaultLanguageForRecordStores = pDefaultLanguage;
  }
  public String getDefaultLanguageForRecordStores() {
    return mDefaultLanguageForRecordStores;
  }

  /**
   * Starts a new session.
   * 
   * @return session object 
   * @throws IndexingException error during session begin
   */
  public DocumentSubmitterSession beginSession(String pIndexingMode) throws IndexingException {
    Map<DocumentSubmitter, DocumentSubmitterSession> mapSubmittersToSession = null;
    Object objSynchronize = null;
     // With a current indexing task, the phase's open-submitter map is both the session cache and
     // the lock, so repeated calls in one phase share one session. Without a task, each call locks
     // a fresh object and always gets a new, unshared session.
     IndexingTask taskCur = IndexingTask.getCurrentIndexingTask();
    if (taskCur != null) {
      // Not all sessions have a task.
      
      mapSubmittersToSession = taskCur.getIndexingPhase().getOpenSubmittersToSessions();
      objSynchronize = mapSubmittersToSession;
    } else
      objSynchronize = new Object();
    
    // Lookup, creation and put all happen under one lock, so two threads in the same phase cannot
    // each create a session for this submitter.
    synchronized (objSynchronize)  {
      if (mapSubmittersToSession!=null) {
        // pre-existing session?
        DocumentSubmitterSession sessionExisting = mapSubmittersToSession.get(this);
        if (sessionExisting !=null) {
          vlogDebug("Returning pre-existing session: {0}.", sessionExisting);

          return sessionExisting;
        }
      }

      // The session is initialised before it is recorded in the map, so other callers only ever
      // get a session that initSession has already seen.
      AbstractRecordStoreAggregateSession session = createSession(pIndexingMode);
      initSession(session, pIndexingMode);
      // The session is recorded only when a task exists; sessions begun without a task are never
      // found again by shouldIgnoreSessionEnd.
      if (mapSubmittersToSession!=null)
      	mapSubmittersToSession.put(this, session);

      vlogDebug("Returning new session: {0}.", session);

      return session;
    }
  }

  /** May be overridden to perform additional initialization on session. */
  protected void initSession(AbstractRecordStoreAggregateSession pSession, String pIndexingMode)
  {
  }
  
  /**
   * Create a new RecordStoreAggregateSession for the given indexing mode.
   * 
   * @param pIndexingMode incremental or complete
   * @see RecordSubmitter
   */
  abstract protected AbstractRecordStoreAggregateSession createSession(String pIndexingMode) throws IndexingException;

  /**
   * 
   * @param pSession document submitter session to be ended
   * @return true if endSession should just return without doing anything
   */
  
   protected boolean shouldIgnoreSessionEnd(DocumentSubmitterSession pSession) {
     // More than one configuration may share the same document submitter and
     // get endSession() called on it; the session recorded for the current
     // indexing task is left open.
     IndexingTask taskCur = IndexingTask.getCurrentIndexingTask();
    if (taskCur != null) {
      // Not all sessions have a task.
      Map<DocumentSubmitter, DocumentSubmitterSession> mapSubmittersToSession =
        taskCur.getIndexingPhase().getOpenSubmittersToSessions();
      // This is an identity comparison. It returns true only for the very session object recorded
      // for this submitter in the current phase; any other session, or any call without a task, is
      // ended normally.
      DocumentSubmitterSession sessionExist =
        mapSubmittersToSession.get(this);
      // Submitter recorded in indexing task session map,
      // ignore session against this submitter
      if (sessionExist == pSession) {
        return true;
      }
    }
    return false; 
   }
  /**
   * Ends a new session.
   * 
   * @throws IndexingException error during session end.
   */
  public void endSession(DocumentSubmitterSession pSubmitterSession)
    throws IndexingException
  {
    // The cast requires a session of type AbstractRecordStoreAggregateSession, which is what
    // beginSession returns; any other session type throws ClassCastException.
    if (!shouldIgnoreSessionEnd(pSubmitterSession)) {
      ((AbstractRecordStoreAggregateSession) pSubmitterSession).endSession();
    } else
      // the session belongs to the running indexing task
      vlogDebug("Ignoring endSession.");
  }

   /**
   * Cancels a new session.
   * 
   * @throws IndexingException error during session cancel.
   */
  public void cancelSession(DocumentSubmitterSession pSubmitterSession)
    throws IndexingException
  {
    // The same check as endSession, so a session recorded for the running task is neither ended
    // nor cancelled here.
    if (!shouldIgnoreSessionEnd(pSubmitterSession))
    {
      ((AbstractRecordStoreAggregateSession) pSubmitterSession).cancelSession();
    } else       // the session belongs to the running indexing task
      vlogDebug("Ignoring endSession.");

  }

}
