// Stand-in for the indexing framework's loader base class (the host platform is not available).
package atg.repository.search.indexing;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.threading.ProcessItemDispatcher;
import atg.repository.search.indexing.threading.ProcessItemJob;
import atg.search.index.IndexInfo;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns the items of an output config into documents and submits them to a session: one
 * document per item and variant (locales of the config, then each variant producer in turn).
 */
public class LoaderImpl extends GenericService {
  boolean mPrettyPrint;
  boolean mEchoDocumentsToStdout;
  ConfigStatePersister mConfigStatePersister = new ConfigStatePersister();
  IncrementalItemQueue mIncrementalItemQueue = new IncrementalItemQueue();
  volatile Context mRunningContext;

  /** @return true to indent the documents */
  public boolean isPrettyPrint() { return mPrettyPrint; }
  /** @return true to print each document to standard output */
  public boolean isEchoDocumentsToStdout() { return mEchoDocumentsToStdout; }
  /** @return where per-config state such as the incremental generation is kept */
  public ConfigStatePersister getConfigStatePersister() { return mConfigStatePersister; }
  /** @param pPersister where per-config state is kept */
  public void setConfigStatePersister(ConfigStatePersister pPersister) { mConfigStatePersister = pPersister; }
  /** @return the queue of changed items waiting for a partial load */
  public IncrementalItemQueue getIncrementalItemQueue() { return mIncrementalItemQueue; }

  /** @return a new context for a run */
  protected Context createContext() { return new Context(); }

  /** Called when a run is done with its context, on the thread that created it. */
  protected void releaseContext(Context pContext) {
  }

  /** @return a new, empty document */
  protected OutputDocumentContent createEmptyOutputDocumentContent() {
    OutputDocumentContent content = new OutputDocumentContent();
    content.setPrettyPrint(isPrettyPrint());
    return content;
  }

  /** Writes the context's document and submits it to the context's session. */
  protected void outputAndSubmitDocument(Context pContext) throws IndexingException {
    StringWriter writer = new StringWriter();
    try {
      pContext.getOutputDocumentContent().writeContent(writer, pContext);
    } catch (IOException | XMLWriterException e) {
      throw new IndexingException(e);
    }
    if (isEchoDocumentsToStdout()) System.out.println(writer);
    pContext.setIndexingHashValue(Integer.toHexString(writer.toString().hashCode()));
    pContext.getDocumentSubmitterSession().submitDocument(pContext, writer.toString());
    pContext.incrementSuccesses();
  }

  /** @return true if a run was going and is now asked to stop */
  public boolean cancel() {
    Context context = mRunningContext;
    if (context == null) return false;
    context.setStatus(ContextStatusEnum.CANCELING);
    return true;
  }

  /** The work of a run, given its set-up context. */
  protected interface RunWork {
    void run(Context pContext) throws IndexingException;
  }

  /**
   * Runs work in a new context: begins a session on the config's submitter if pSession is null,
   * sets up the context, afterSessionStart, the work, releaseContext, beforeSessionEnd, then
   * ends the session it began, or cancels it if anything failed or the run was canceled.
   * @return the context; the run succeeded if it is not CANCELING and counted no failures
   */
  protected Context runSession(IndexingOutputConfig pConfig, DocumentSubmitterSession pSession,
      String pMode, RunWork pWork) throws IndexingException {
    return runSession(pConfig, pSession, pMode, pWork, true);
  }

  /** @param pSynchronize false to leave out afterSessionStart and beforeSessionEnd, as for test documents */
  protected Context runSession(IndexingOutputConfig pConfig, DocumentSubmitterSession pSession,
      String pMode, RunWork pWork, boolean pSynchronize) throws IndexingException {
    DocumentSubmitter submitter = pSession == null ? pConfig.getDocumentSubmitter() : null;
    DocumentSubmitterSession session = pSession == null ? submitter.beginSession(pMode) : pSession;
    Context context = createContext();
    boolean released = false, success = false;
    mRunningContext = context;
    try {
      context.setIndexingOutputConfig(pConfig);
      context.setLoader(this);
      context.setDocumentSubmitterSession(session);
      if (session instanceof ContextAwareDocumentSubmitterSession)
        ((ContextAwareDocumentSubmitterSession) session).setContext(context);
      if (pSynchronize) pConfig.afterSessionStart(context);
      pWork.run(context);
      released = true;
      releaseContext(context);
      if (context.getStatus() != ContextStatusEnum.CANCELING) {
        if (pSynchronize) pConfig.beforeSessionEnd(context);
        success = context.getNumFailures() == 0;
      }
    } finally {
      mRunningContext = null;
      if (!released) releaseContext(context);
      if (submitter != null) {
        if (success) submitter.endSession(session); else submitter.cancelSession(session);
      }
    }
    return context;
  }

  /** Runs one item through the context's dispatcher; a failure is logged and counted. */
  protected void dispatchItem(Context pContext, RepositoryItem pItem) {
    ProcessItemDispatcher dispatcher = pContext.getDispatcher();
    dispatcher.dispatch(new ProcessItemJob(this, pContext, pItem));
    try {
      dispatcher.runQueuedJobs();
    } catch (IndexingException | RuntimeException e) {
      pContext.incrementFailures();
      vlogError(e, "Failed to index item {0}", pItem);
    }
  }

  /**
   * Makes and submits the documents of one top-level item.
   * @return the number of documents submitted (0 if the config leaves the item out)
   */
  public int processItem(Context pContext, RepositoryItem pItem) throws IndexingException {
    IndexingOutputConfig config = pContext.getIndexingOutputConfig();
    OutputItemSpecifier spec = config.getOutputItemSpecifier();
    pContext.clearParents();
    pContext.pushParent(pItem, spec);
    try {
      if (!config.shouldIncludeItem(pContext, spec, pItem)) return 0;
      RepositoryItemDescriptor desc = pItem.getItemDescriptor();
      pContext.setDocumentRepositoryId(pItem.getRepositoryId());
      pContext.setCurrentBaseURL(RepositoryUtils.createRepositoryURI(pItem.getRepository().getRepositoryName(),
        desc.getItemDescriptorName(), pItem.getRepositoryId()));
      Locale[] locales = config.getLocales();
      int count = 0;
      for (int i = 0; i < (locales == null || locales.length == 0 ? 1 : locales.length); i++) {
        Map<String, Object> params = new TreeMap<>();
        if (locales != null && locales.length > 0) {
          pContext.setCurrentDocumentLocale(locales[i]);
          params.put("locale", locales[i].toString());
        }
        count += processVariants(pContext, pItem, config.getVariantProducers(), 0, params);
      }
      return count;
    } catch (RepositoryException e) {
      throw new IndexingException(e);
    } finally {
      pContext.popParent();
    }
  }

  /** Goes through the variants of producer pLevel and those after it. */
  int processVariants(Context pContext, RepositoryItem pItem, VariantProducer[] pProducers, int pLevel,
                      Map<String, Object> pParams) throws IndexingException {
    if (pProducers == null || pLevel == pProducers.length) return submitVariant(pContext, pItem, pParams);
    int count = 0;
    for (int i = 0; pProducers[pLevel].prepareNextVariant(pContext, null, pItem, i, pParams); i++)
      count += processVariants(pContext, pItem, pProducers, pLevel + 1, pParams);
    return count;
  }

  /** Sets the URL and id of the current variant, then writes and submits its document. */
  int submitVariant(Context pContext, RepositoryItem pItem, Map<String, Object> pParams) throws IndexingException {
    Map<String, Object> unique = new TreeMap<>();
    StringBuilder url = new StringBuilder(pContext.getCurrentBaseURL());
    for (Map.Entry<String, Object> entry : pParams.entrySet()) {
      if (entry.getValue() == null) continue;
      unique.put(entry.getKey(), entry.getValue());
      url.append(unique.size() == 1 ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
    }
    pContext.setIterationUniqueParams(unique);
    pContext.setCurrentURL(url.toString());
    DocumentIdGenerator generator = pContext.getIndexingOutputConfig().getDocumentIdGenerator();
    pContext.setDocumentId(generator == null ? url.toString() : generator.generateDocumentId(pContext,
      new ConfigRepositoryItemChanged(RepositoryUtils.getPartsOfRepositoryURI(pContext.getCurrentBaseURL())[1], pItem.getRepositoryId(),
                                      ConfigRepositoryItemChanged.ADDED, null)));
    pContext.setOutputDocumentContent(createEmptyOutputDocumentContent());
    outputAndSubmitDocument(pContext);
    return 1;
  }

  /**
   * @param pIndexInfo what is indexed, or null @param pItem a top-level item
   * @return false if the index is split by site and the item is on none of its sites
   */
  protected boolean isOnIndexedSite(IndexInfo pIndexInfo, RepositoryItem pItem) {
    if (pIndexInfo == null || !pIndexInfo.getSiteIndexInfo().isMultisite()) return true;
    return !java.util.Collections.disjoint(pItem.getContextMemberships(), pIndexInfo.getSiteIndexInfo().getSiteIDs());
  }

  /** @return all items of the config's top-level type */
  protected Collection<RepositoryItem> getAllItems(IndexingOutputConfig pConfig) throws IndexingException {
    try {
      RepositoryItemDescriptor desc = pConfig.getOutputItemSpecifier().getItemDescriptor();
      RepositoryItem[] items = desc.getRepositoryView().executeQuery(
        desc.getRepositoryView().getQueryBuilder().createUnconstrainedQuery());
      return items == null ? java.util.Collections.emptyList() : java.util.Arrays.asList(items);
    } catch (RepositoryException e) {
      throw new IndexingException(e);
    }
  }
}
