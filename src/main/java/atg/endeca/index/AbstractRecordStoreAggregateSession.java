/*
 * Sends indexing calls to one RecordSubmitterSession per key, where a subclass works out the key,
 * the record store locale and the session itself from an indexing Context. Submits and
 * refinement-config submits go to the session for the given or thread-current context, while
 * deletes go to every known key. Sessions are created lazily under the object lock and are begun
 * before they are published. endSession commits every open session, then writes the known keys,
 * the key-to-record-store-name map and the variant suffixes to files; setContext reads the first
 * two back.
 */
package atg.endeca.index;

import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.record.Record;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.ContextAwareDocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingOutputConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * AbstractRecordStoreAggregateSession.
 * <P>
 * This class handles creating a RecordSubmitterSession per key. The key is typically determined from the
 * context of the thread e.g. Locale. <P> Each abstract method implemented by a sub-class defines how to
 * determine the key from the context or a key, what Locale to use for the RecordStore from the context,
 * and how to create the actual RecordSubmitterSession used to store documents for the key.
 * 
 */
public abstract class AbstractRecordStoreAggregateSession<T> extends LoggingFormatter implements
        ContextAwareDocumentSubmitterSession, RecordSubmitterSession {
    public static String CLASS_VERSION =
            "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/AbstractRecordStoreAggregateSession.java#4 $$Change: 1179550 $";

    /**
     * Holds the open session for each key. Entries are added in getSessionForKey and removed by
     * commitPending or rollbackPending, so after endSession or cancelSession the next lookup
     * creates a fresh session. ConcurrentHashMap rejects null keys, so getKeyFromContext must
     * never return null.
     */
    ConcurrentHashMap<T, RecordSubmitterSession> mKeyToSession = new ConcurrentHashMap<T, RecordSubmitterSession>();
    protected VariantSuffixPersister mVariantSuffixPersister;
    /**
     * Holds every key that has had a session, including keys read back from the persist file. The
     * delete methods iterate over this set. ConcurrentSkipListSet needs mutually comparable keys,
     * and its iterators tolerate keys being added during a delete loop.
     */
    protected Set<T> mKnownKeys = new ConcurrentSkipListSet<T>();
    /**
     * Cached by getPersistKeysFile. endSession writes the keys only once this is non-null, which
     * means a file must have been resolved earlier, for example by setContext.
     */
    protected File mPersistKeysFile;
    boolean mLoadedPersistKeysFile;

    /**
     * Maps a key string to a record store name. It is restored from and saved to its own persist
     * file, just as the known keys are.
     */
    protected Map<String, String> mKeyToRecordStoreName = new ConcurrentHashMap<String, String>();
    protected File mPersistKeyToRecordStoreNameFile;
    
    /**
     * Both getters lock the same monitor that guards session creation and commitPending, so they
     * wait while either of those runs.
     */
    protected synchronized Set<T> getKnownKeys() {
        return mKnownKeys;
    }

    protected synchronized Map<String, String> getKeyToRecordStoreName() {
        return mKeyToRecordStoreName;
    }

    /**
     * Copies the entries into a new HashMap, so later changes to the caller's map are not seen
     * here. A null argument clears the field.
     */
    @SuppressWarnings("unchecked")
    protected synchronized void setKeyToRecordStoreName(Map<String, String> pKeyToRecordStoreName) {
        if (pKeyToRecordStoreName == null) {
            mKeyToRecordStoreName = null;
        } else {
            Map<String, String> mapNew = new HashMap<String, String>();
            Iterator<Map.Entry<String, String>> iterCur = pKeyToRecordStoreName.entrySet().iterator();
            Map.Entry<String, String> entryCur;
            while (iterCur.hasNext()) {
                entryCur = iterCur.next();
                mapNew.put(entryCur.getKey(), entryCur.getValue());
            }
            mKeyToRecordStoreName = mapNew;
        }
    }

    protected Context mContext;
    private RecordSubmitterImpl mSubmitter;
    private String mIndexingMode;

    public RecordSubmitterImpl getSubmitter() {
        return mSubmitter;
    }
    
    public String getIndexingMode(){
    	return mIndexingMode;
    }

    public void setPersistVariantSuffixesDir(File pPersistVariantSuffixesDir) {
        getVariantSuffixPersister().setPersistVariantSuffixesDir(pPersistVariantSuffixesDir);
    }

    public File getPersistVariantSuffixesDir() {
        return getVariantSuffixPersister().getPersistVariantSuffixesDir();
    }

    public void setPersistVariantsPerRepositoryId(boolean pPersistVariantsPerRepositoryId) {
        getVariantSuffixPersister().setPersistVariantsPerRepositoryId(pPersistVariantsPerRepositoryId);
    }

    public boolean isPersistVariantsPerRepositoryId() {
        return getVariantSuffixPersister().isPersistVariantsPerRepositoryId();
    }

    public VariantSuffixPersister getVariantSuffixPersister() {
        return mVariantSuffixPersister;
    }

    /**
     * createVariantSuffixPersister is overridable and runs here, before any subclass constructor
     * body, so an override cannot rely on subclass fields being set.
     */
    public AbstractRecordStoreAggregateSession(RecordSubmitterImpl pSubmitter, String pIndexingMode)
            throws IndexingException {
        mSubmitter = pSubmitter;
        mIndexingMode = pIndexingMode;
        mVariantSuffixPersister = createVariantSuffixPersister();
    }

    /**
     * Supplies the map key for a context. getSessionForContext, and therefore every submit, routes
     * through this.
     */
    protected abstract T getKeyFromContext(Context pContext);
    
    public VariantSuffixPersister createVariantSuffixPersister() {
        return new VariantSuffixPersister(this);
    }
    
    /**
     * Unlike getSessionForKey, this throws when the thread has no context rather than continuing
     * with null.
     */
    protected Context getCurrentContext() {
        Context contextResult = CurrentContext.INSTANCE.getCurrentContext();
        if (contextResult == null) {
            throw new RuntimeException("Failed to find current context.");
        }
        return contextResult;
    }

    protected RecordSubmitterSession getSessionForCurrentContext() throws IndexingException {
        return getSessionForContext(getCurrentContext());
    }

    protected RecordSubmitterSession getSessionForContext(Context pContext) throws IndexingException {
        T keyContext = getKeyFromContext(pContext);
        return getSessionForKey(pContext, keyContext);
    }
    
    protected RecordSubmitterSession getSessionForKey(T pKey) throws IndexingException {
        return getSessionForKey(null, pKey);
    }
    
    /**
     * Returns the session for pKey, creating one if none exists. When pContext is null, the
     * thread's current context is used, and that may itself be null.
     */
    protected RecordSubmitterSession getSessionForKey(Context pContext, T pKey) throws IndexingException {
        RecordSubmitterSession session;
        
        Context context = (pContext != null) ? pContext : CurrentContext.INSTANCE.getCurrentContext();
        
        // The first lookup is lock-free. The second lookup, inside synchronized, makes sure two
        // threads racing on a new key create only one session.
        session = mKeyToSession.get(pKey);
        if(session == null) {
            synchronized (this) {
                session = mKeyToSession.get(pKey);
                if(session == null) {
                    Locale locale = getRecordStoreLocaleForContext(context);
                    session = createSession(getSubmitter(), getIndexingMode(), locale, pKey, context);
                    // The session is initialised and begun before it goes into the map, so other
                    // threads' lock-free lookups never see an unstarted session. The key is then
                    // added to the known keys so that later deletes reach it.
                    initSession(session, context, getIndexingMode());
                    session.beginSession();
                    mKeyToSession.put(pKey, session);
                    getKnownKeys().add(pKey);
                }
            }
        }
        
        // Save off the variant string.
        if(context != null) {
            // This runs on every lookup, not only on creation, so each context's variant string is
            // recorded even when its session already exists.
            getVariantSuffixPersister().saveVariantStringIfNeeded(context);
        }

        return session;
    }

    protected abstract Locale getRecordStoreLocaleForContext(Context pContext);

    protected abstract RecordSubmitterSession createSession(RecordSubmitter pSubmitter,
            String pIndexingMode, Locale pLocale, T pKey, Context pContext);

    /**
     * The session is chosen from pContext, not from the thread's context. For example, a document
     * whose context maps to key fr goes to the fr session, which is created on first use.
     */
    public void submitDocument(Context pContext, String pContent) throws IndexingException {
        RecordSubmitterSession session = getSessionForContext(pContext);
        session.submitDocument(pContext, pContent);
    }

    public void submitRecord(Context pContext, Record pRecord) throws IndexingException {
        // Chooses the session from pContext, as submitDocument does.
        RecordSubmitterSession session = getSessionForContext(pContext);
        session.submitRecord(pContext, pRecord);
    }

    /**
     * Deletes are sent to every known key, because a document may exist in any record store.
     */
    public void deleteDocument(String pDocumentURL, String pIndexingHashString) throws IndexingException {
        Iterator<T> iterKey = getKnownKeys().iterator();
        RecordSubmitterSession session;
        while (iterKey.hasNext()) {
            // getSessionForKey(null, key) uses the thread's context and creates a session for keys
            // that are known only from the persist file. For example, with restored keys {en, fr}
            // and no open sessions, this creates and begins two sessions.
            session = getSessionForKey(iterKey.next());
            session.deleteDocument(pDocumentURL, pIndexingHashString);
        }
    }

    public void deleteDocumentByProperty(String pPropertyName, String pValue) throws IndexingException {
        Iterator<T> iterKey = getKnownKeys().iterator();
        RecordSubmitterSession session;
        T keyCur;
        
        while (iterKey.hasNext()) {
            keyCur = iterKey.next();

            // The key is published as a context attribute while its session is looked up and the
            // delete runs. getCurrentContext throws a RuntimeException if the thread has no
            // context.
            getCurrentContext().setAttribute("atg.indexing.currentApplicationKey", keyCur);
            try {
                session = getSessionForKey(keyCur);
                session.deleteDocumentByProperty(pPropertyName, pValue);
            } finally {
                // Removing the attribute in finally keeps one key's value from leaking into the
                // next iteration or into later work when a delete throws.
                getCurrentContext().removeAttribute("atg.indexing.currentApplicationKey");
            }
        }
    }

    public void deleteDocumentByProperties(Map pProperties) throws IndexingException {
        Iterator<T> iterKey = getKnownKeys().iterator();
        while (iterKey.hasNext()) {
            RecordSubmitterSession session = getSessionForKey(iterKey.next());
            session.deleteDocumentByProperties(pProperties);
        }
    }

    /**
     * Only the current context's session receives the config, whereas deleteRefinementConfig
     * reaches every known key.
     */
    public void submitRefinementConfig(String pRefinementXML) throws IndexingException {
        RecordSubmitterSession session = getSessionForCurrentContext();
        session.submitRefinementConfig(pRefinementXML);
    }

    public void deleteRefinementConfig(String pName) throws IndexingException {
        Iterator<T> iterKey = getKnownKeys().iterator();
        while (iterKey.hasNext()) {
            RecordSubmitterSession session = getSessionForKey(iterKey.next());
            session.deleteRefinementConfig(pName);
        }
    }

    /**
     * Each restore replaces the in-memory set or map with the file's contents when the file
     * exists, discarding keys gathered before this call. Restore failures and session errors are
     * logged and not thrown.
     */
    public void setContext(Context pContext) {
        mContext = pContext;
        restoreKnownKeysFromPersistFile(pContext);
        restoreKeyToRecordStoreNameFromPersistFile(pContext);
        try {
            // Looking up the current session creates one if needed, so this is done only when the
            // context has a document locale to resolve it from.
            if (pContext.getCurrentDocumentLocale() != null) {
                // Getting the session for the current context creates one if needed,
                // so this is only done once the context has a current document locale.
                getSessionForCurrentContext().setContext(pContext);
            }
        } catch (IndexingException e) {
            if(isLoggingError()) {
                logError(e);
            }
        }
    }

    /**
     * Only the session for the thread's current context is begun, and that session is created if
     * missing.
     */
    public void beginSession() throws IndexingException {
        RecordSubmitterSession session = getSessionForCurrentContext();
        session.beginSession();
    }

    /**
     * Removes the global attribute keyed by this object's toString() value, if it is present, so
     * nothing tied to this session stays in the shared context after it ends or is cancelled.
     */
    private void cleanGlobalContextAttribute() {
        // clean the extra global attribute added.
        if (mContext != null && mContext.getGlobalAttribute(toString()) != null) {
            mContext.removeGlobalAttribute(toString());
        }
    }

    /**
     * Steps run in this order: commit all sessions, save the known keys, save the
     * key-to-record-store-name map, then save the variant suffixes.
     */
    public void endSession() throws IndexingException {
    	cleanGlobalContextAttribute();
        
        try {
        	commitPending();
            
            
            // The file is re-fetched through the getter with the thread's context. Because the
            // getter caches, it returns the same mPersistKeysFile.
            if (mPersistKeysFile != null) {
                File filePersistKeys = getPersistKeysFile(CurrentContext.INSTANCE.getCurrentContext());
                if (filePersistKeys != null) {
                    try {
                        vlogDebug("Attempt to persist keys {0} to {1}", mKnownKeys, filePersistKeys);
                        createPersistUtils().saveObjectToFile(mKnownKeys, filePersistKeys);
                    } catch (IndexingException e) {
                        if (isLoggingError()) {
                            logError(e);
                        }
                    }
                }
            }
            
            if (mPersistKeyToRecordStoreNameFile != null) {
                File filePersistKeyToRecordStoreName =
                        getPersistKeyToRecordStoreNameFile(CurrentContext.INSTANCE.getCurrentContext());
                if (filePersistKeyToRecordStoreName != null) {
                    try {
                        vlogDebug("Attempt to persist keys {0} to {1}", mKeyToRecordStoreName, filePersistKeyToRecordStoreName);
                        createPersistUtils().saveObjectToFile(mKeyToRecordStoreName, filePersistKeyToRecordStoreName);
                    } catch (IndexingException e) {
                        if (isLoggingError()) {
                            logError(e);
                        }
                    }
                }
            }
            
            // An IndexingException from this call or from commitPending reaches the catch below,
            // which rolls back and rethrows the exception wrapped.
            getVariantSuffixPersister().saveVariantSuffixesToFile();
            
        } catch (IndexingException e) {
        	rollbackPending();
        	throw new IndexingException(e);
		}
        
    }

    /**
     * The rollback exception is wrapped in a new IndexingException before it is thrown.
     */
    public void cancelSession() throws IndexingException {
    	cleanGlobalContextAttribute();
        try {
        	rollbackPending();
        } catch (IndexingException e) {
        	throw new IndexingException(e);
		}

    }

    /**
     * Ends each open session in map order. After the first failure, each remaining session is
     * cancelled instead of ended, and the first exception is rethrown. For example, with sessions
     * A, B and C, if A fails then B and C are cancelled and A's exception is thrown.
     */
    protected synchronized void commitPending() throws IndexingException {
    	boolean success = true;
        ArrayList<T> keysToRemove = new ArrayList<T>();
        
        IndexingException eFirst = null;
        try {
        	Iterator<Map.Entry<T, RecordSubmitterSession>> iterEntry = mKeyToSession.entrySet().iterator();
        	while(iterEntry.hasNext()) {
        		Map.Entry<T, RecordSubmitterSession> current = iterEntry.next();
        		keysToRemove.add(current.getKey());
        		try {
        			if(success) {
						current.getValue().endSession();
        			} else {
        				current.getValue().cancelSession();
        			}
				} catch (IndexingException e) {
					success= false;
					
					if(eFirst == null) {
						eFirst = e;
					}
				}
        	}
        	
        }finally {
        	// Every visited key is removed even if an exception escapes, so a finished or failed
        	// session is never reused.
        	Iterator<T> iterKey = keysToRemove.iterator();
        	while(iterKey.hasNext()) {
        		mKeyToSession.remove(iterKey.next());
        		
        	}
        }
        if(!success) {
            throw eFirst;
        }
    }

    /**
     * Cancels every open session, even after one cancel has failed. It removes all visited keys
     * and then rethrows only the first failure.
     */
    protected synchronized void rollbackPending() throws IndexingException {
		ArrayList<T> keysToRemove = new ArrayList<T>();
		IndexingException eFirst = null;

		try {

			Iterator<Map.Entry<T, RecordSubmitterSession>> iterEntry = mKeyToSession.entrySet().iterator();
			while (iterEntry.hasNext()) {
				Map.Entry<T, RecordSubmitterSession> current = iterEntry.next();
				keysToRemove.add(current.getKey());
				try {
					current.getValue().cancelSession();
				} catch (IndexingException e) {
					if (eFirst == null) {
						eFirst = e;
					}
				}
			}

			if (eFirst != null) {
				throw eFirst;
			}
		} finally {
			Iterator<T> iterKey = keysToRemove.iterator();
			while (iterKey.hasNext()) {
				mKeyToSession.remove(iterKey.next());

			}
		}
	}

    /**
     * A failure to load the variants map is logged, and session creation still continues.
     */
    protected void initSession(RecordSubmitterSession pSession, Context pContext, String pIndexingMode) {
        try {
            getVariantSuffixPersister().initVariantsMap(pContext);
        } catch (IndexingException e) {
            if(isLoggingError()) {
                logError(e);
            }
        }
        boolean bIncremental = pIndexingMode.equals("Incremental");
        if (!bIncremental) {
            // Try to determine if this is an incremental indexing job.
            IndexingTask taskCur = IndexingTask.getCurrentIndexingTask();
            if (taskCur != null && !taskCur.getIndexingJob().isBaseline()) {
                bIncremental = true;
                vlogDebug("Detected incremental on indexing task.");
            }
        }
    }
    
    /**
     * A missing file or a null file location leaves the current set unchanged. The deserialized
     * object is cast without any check, so a file holding another type fails later, when it is
     * used.
     */
    protected void restoreKnownKeysFromPersistFile(Context pContext) {
        try {
            File filePersistKeys = getPersistKeysFile(pContext);
            vlogDebug("Using file persist keys: \"{0}\"", filePersistKeys);
                if (filePersistKeys != null && filePersistKeys.exists()) {
                @SuppressWarnings("unchecked")
                    Set<T> knownKeys = (Set<T>)createPersistUtils().readObjectFromFile(filePersistKeys);
                mKnownKeys = knownKeys;
                vlogDebug("Read known keys \"{0}\" from \"{1}\"", mKnownKeys, filePersistKeys);
            }
        } catch (IndexingException e) {
            if(isLoggingError()) {
                logError(e);
            }
        }
    }
    
    /**
     * Follows the same rules as restoreKnownKeysFromPersistFile, applied to the
     * key-to-record-store-name map and its own file.
     */
    protected void restoreKeyToRecordStoreNameFromPersistFile(Context pContext) {
        try {
            File filePersistKeyToRecordStoreName = getPersistKeyToRecordStoreNameFile(pContext);
            vlogDebug("Using file persist keys: \"{0}\"", filePersistKeyToRecordStoreName);
            if (filePersistKeyToRecordStoreName != null && filePersistKeyToRecordStoreName.exists()) {
                @SuppressWarnings("unchecked")
                Map<String, String> keyToRecordStoreName =
                        (Map<String, String>)createPersistUtils().readObjectFromFile(filePersistKeyToRecordStoreName);
                mKeyToRecordStoreName = keyToRecordStoreName;
                vlogDebug("Read known keys \"{0}\" from \"{1}\"", mKnownKeys, filePersistKeyToRecordStoreName);
            }
        } catch (IndexingException e) {
            if(isLoggingError()) {
                logError(e);
            }
        }
    }

    protected PersistUtils createPersistUtils() {
        return new PersistUtils(this);
    }
    
    /**
     * Returns null when the submitter has no persist-keys directory. Otherwise the file is
     * computed once and then cached, so later changes to the owner or context do not alter it.
     */
    protected synchronized File getPersistKeysFile(Context pContext) {
        if(getSubmitter().getPersistKeysDir() == null) {
            vlogDebug("No persist key dir set, returning null for getPersistKeysFile().");
            return null;
        }
        if(mPersistKeysFile != null) {
            return mPersistKeysFile;
        }
        
        // Get current indexing owner.
        String strOwner = null;
        // The owner is the current indexing task's job owner when there is one; otherwise it is
        // the name of the context's indexing output config.
        IndexingTask taskCur = IndexingTask.getCurrentIndexingTask();
        if (taskCur != null) {
            strOwner = taskCur.getIndexingJob().getOwnerName();
        }
        if (strOwner == null && pContext != null) {
            IndexingOutputConfig config = pContext.getIndexingOutputConfig();
            if (config != null) {
                strOwner = config.getName();
            }
        }

        // Create persist file based on current owner and submitter name.
        StringBuilder strbufName = new StringBuilder();
        // For example, owner jobX with submitter sub1 gives jobX_sub1.ser, and no owner gives
        // sub1.ser after an error is logged.
        if (strOwner == null) {
            vlogError("Unable to determine current owner, using RecordSubmitterName {0} only for key persist file.", getSubmitter().getName());
        } else {
            strbufName.append(strOwner).append("_");
        }
        strbufName.append(getSubmitter().getName());
        strbufName.append(".ser");
        
        File persistKeysDir = getSubmitter().getPersistKeysDir();
        // The directory is created when missing, so the later save has somewhere to write.
        if(!persistKeysDir.exists()){
        	persistKeysDir.mkdirs();
        }
        mPersistKeysFile = new File(persistKeysDir, strbufName.toString());
        return mPersistKeysFile;
    }

    /**
     * Returns null when the submitter has no directory for this map; otherwise it caches the file
     * just as getPersistKeysFile does. The name comes from getOwnerSubmitterPersistFilename, so
     * both files can share a name and are told apart by their directories.
     */
    protected synchronized File getPersistKeyToRecordStoreNameFile(Context pContext) {
        if(getSubmitter().getPersistKeyToRecordStoreName() == null) {
            vlogDebug("No persist dir set, returning null for getPersistKeyToRecordStoreNameFile().");
            return null;
        }
        if(mPersistKeyToRecordStoreNameFile != null) {
            return mPersistKeyToRecordStoreNameFile;
        }
        
        String persistFileName = getOwnerSubmitterPersistFilename(pContext);
        
        File persistKeyToRecordStoreNameDir = getSubmitter().getPersistKeyToRecordStoreName();
        if(!persistKeyToRecordStoreNameDir.exists()){
        	persistKeyToRecordStoreNameDir.mkdirs();
        }
        mPersistKeyToRecordStoreNameFile = new File(persistKeyToRecordStoreNameDir, persistFileName);
        return mPersistKeyToRecordStoreNameFile;
    }

    
    /**
     * Get owner and submitter specific file name.
     * @param pContext the indexing context, may be null
     * @return the filename. No directories included in the name.
     */
    protected String getOwnerSubmitterPersistFilename(Context pContext) {
        // Get current indexing owner.
        String strOwner = null;
        // The owner comes first from the current indexing task's job; the indexing output config's
        // name is used only when the task gives no owner.
        IndexingTask taskCur = IndexingTask.getCurrentIndexingTask();
        if (taskCur != null) {
            strOwner = taskCur.getIndexingJob().getOwnerName();
        }
        if (strOwner == null && pContext != null) {
            IndexingOutputConfig config = pContext.getIndexingOutputConfig();
            if (config != null) {
                strOwner = config.getName();
            }
        }

        // Create persist file based on current owner and submitter name.
        StringBuilder strbufName = new StringBuilder();
        // For example, owner jobX with submitter sub1 yields jobX_sub1.ser, and with no owner it
        // yields sub1.ser.
        if (strOwner == null) {
            vlogError("Unable to determine current owner, using RecordSubmitterName {0} only for persist file.", getSubmitter().getName());
        } else {
            strbufName.append(strOwner).append("_");
        }
        strbufName.append(getSubmitter().getName());
        strbufName.append(".ser");
        
        return strbufName.toString();
    }

}
