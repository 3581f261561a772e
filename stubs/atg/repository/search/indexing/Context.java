// Stand-in for the indexing framework's run context (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.search.indexing.threading.ProcessItemDispatcher;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The state of one indexing run: its config, loader and session, run-wide (global)
 * attributes, and the state of the current document (item stack, locale, URLs, ids, variant).
 */
public class Context extends ItemAndSpecifierStack {
  IndexingOutputConfig mIndexingOutputConfig;
  LoaderImpl mLoader;
  DocumentSubmitterSession mDocumentSubmitterSession;
  OutputDocumentContent mOutputDocumentContent;
  Map<String, Object> mAttributes = new HashMap<>();
  ConcurrentHashMap<String, Object> mGlobalAttributes = new ConcurrentHashMap<>();
  Locale mCurrentDocumentLocale;
  String mCurrentURL;
  String mCurrentBaseURL;
  String mDocumentId;
  String mDocumentRepositoryId;
  Map mIterationUniqueParams;
  String mIndexingHashValue;
  boolean mBulkLoad = true;
  AtomicInteger mNumSuccesses = new AtomicInteger();
  AtomicInteger mNumFailures = new AtomicInteger();
  volatile ContextStatusEnum mStatus = ContextStatusEnum.RUNNING;
  ProcessItemDispatcher mDispatcher;

  /** @return the output config being indexed */
  public IndexingOutputConfig getIndexingOutputConfig() { return mIndexingOutputConfig; }
  /** @param pConfig the output config being indexed */
  public void setIndexingOutputConfig(IndexingOutputConfig pConfig) { mIndexingOutputConfig = pConfig; }
  /** @return the loader running */
  public LoaderImpl getLoader() { return mLoader; }
  /** @param pLoader the loader running */
  public void setLoader(LoaderImpl pLoader) { mLoader = pLoader; }
  /** @return the session documents go to */
  public DocumentSubmitterSession getDocumentSubmitterSession() { return mDocumentSubmitterSession; }
  /** @param pSession the session documents go to */
  public void setDocumentSubmitterSession(DocumentSubmitterSession pSession) { mDocumentSubmitterSession = pSession; }
  /** @return the document being written */
  public OutputDocumentContent getOutputDocumentContent() { return mOutputDocumentContent; }
  /** @param pContent the document being written */
  public void setOutputDocumentContent(OutputDocumentContent pContent) { mOutputDocumentContent = pContent; }

  /** @return an attribute of the current document */
  public Object getAttribute(String pName) { return mAttributes.get(pName); }
  /** Sets an attribute of the current document. */
  public void setAttribute(String pName, Object pValue) { mAttributes.put(pName, pValue); }
  /** Removes an attribute of the current document. */
  public void removeAttribute(String pName) { mAttributes.remove(pName); }
  /** @return a run-wide attribute */
  public Object getGlobalAttribute(String pName) { return mGlobalAttributes.get(pName); }
  /** Sets a run-wide attribute; null removes it. */
  public void setGlobalAttribute(String pName, Object pValue) {
    if (pValue == null) mGlobalAttributes.remove(pName); else mGlobalAttributes.put(pName, pValue);
  }
  /** Sets a run-wide attribute unless it is set. @return the value it had, or null */
  public Object setGlobalAttributeIfAbsent(String pName, Object pValue) { return mGlobalAttributes.putIfAbsent(pName, pValue); }
  /** Removes a run-wide attribute. */
  public void removeGlobalAttribute(String pName) { mGlobalAttributes.remove(pName); }

  /** @return the locale of the current document, or null */
  public Locale getCurrentDocumentLocale() { return mCurrentDocumentLocale; }
  /** @param pLocale the locale of the current document */
  public void setCurrentDocumentLocale(Locale pLocale) { mCurrentDocumentLocale = pLocale; }
  /** @return the URL of the current document (variant) */
  public String getCurrentURL() { return mCurrentURL; }
  /** @param pURL the URL of the current document */
  public void setCurrentURL(String pURL) { mCurrentURL = pURL; }
  /** @return the URL of the current item, without variant */
  public String getCurrentBaseURL() { return mCurrentBaseURL; }
  /** @param pURL the URL of the current item, without variant */
  public void setCurrentBaseURL(String pURL) { mCurrentBaseURL = pURL; }
  /** @return the id of the current document */
  public String getDocumentId() { return mDocumentId; }
  /** @param pId the id of the current document */
  public void setDocumentId(String pId) { mDocumentId = pId; }
  /** @return the repository id of the current top-level item */
  public String getDocumentRepositoryId() { return mDocumentRepositoryId; }
  /** @param pId the repository id of the current top-level item */
  public void setDocumentRepositoryId(String pId) { mDocumentRepositoryId = pId; }
  /** @param pParams the parameters that tell the current variant apart */
  public void setIterationUniqueParams(Map pParams) { mIterationUniqueParams = pParams; }
  /** @return the hash of the current document's content, or null */
  public String getIndexingHashValue() { return mIndexingHashValue; }
  /** @param pHash the hash of the current document's content */
  public void setIndexingHashValue(String pHash) { mIndexingHashValue = pHash; }

  /** @return true for a baseline, false for a partial load */
  public boolean isBulkLoad() { return mBulkLoad; }
  /** @param pBulkLoad true for a baseline, false for a partial load */
  public void setBulkLoad(boolean pBulkLoad) { mBulkLoad = pBulkLoad; }
  /** @return the number of documents submitted */
  public int getNumSuccesses() { return mNumSuccesses.get(); }
  /** Counts a submitted document. */
  public void incrementSuccesses() { mNumSuccesses.incrementAndGet(); }
  /** @return the number of items that failed */
  public int getNumFailures() { return mNumFailures.get(); }
  /** Counts a failed item. */
  public void incrementFailures() { mNumFailures.incrementAndGet(); }
  /** @return the run's status */
  public synchronized ContextStatusEnum getStatus() { return mStatus; }
  /** @param pStatus the run's status */
  public synchronized void setStatus(ContextStatusEnum pStatus) { mStatus = pStatus; }

  /** @return the dispatcher that runs the item jobs of this run */
  public synchronized ProcessItemDispatcher getDispatcher() {
    if (mDispatcher == null) mDispatcher = new ProcessItemDispatcher(getLoader(), getIndexingOutputConfig());
    return mDispatcher;
  }

  /** Copies the run state of another context (global attributes and counts are shared). */
  public void copyFrom(ItemAndSpecifierStack pOther) {
    super.copyFrom(pOther);
    if (pOther instanceof Context) {
      Context other = (Context) pOther;
      mIndexingOutputConfig = other.mIndexingOutputConfig;
      mLoader = other.mLoader;
      mDocumentSubmitterSession = other.mDocumentSubmitterSession;
      mGlobalAttributes = other.mGlobalAttributes;
      mBulkLoad = other.mBulkLoad;
      mNumSuccesses = other.mNumSuccesses;
      mNumFailures = other.mNumFailures;
      mCurrentDocumentLocale = other.mCurrentDocumentLocale;
    }
  }
}
