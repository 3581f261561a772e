// Stand-in for the indexing framework's baseline loader (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.search.indexing.submitter.NullDocumentSubmitter;
import atg.search.index.IndexInfo;

/** Loads all items of an output config (a baseline), or one item for test documents. */
public class BulkLoaderImpl extends LoaderImpl {

  /**
   * Loads every item of the config's top-level type that is on a site indexed (at most its
   * maxIndexedItems, if set).
   * @param pSession the session to submit to, or null to begin (and end) one on the config's submitter
   * @return the results; unsuccessful if the run was canceled, an item failed or the limit left items out
   */
  public BulkLoaderResults bulkLoad(IndexingOutputConfig pConfig, DocumentSubmitterSession pSession,
                                    IndexInfo pIndexInfo) throws IndexingException {
    String path = pConfig.getAbsoluteName();
    String contentId = pIndexInfo == null ? null : pIndexInfo.getContentId();
    if (pConfig.getIncrementalLoader() != null) pConfig.getIncrementalLoader().getIncrementalItemQueue().clear(path);
    int max = pConfig.getMaxIndexedItems();
    int[] count = {0};
    Context context = runSession(pConfig, pSession, "Full", c -> {
      for (RepositoryItem item : getAllItems(pConfig)) {
        if (c.getStatus() == ContextStatusEnum.CANCELING) break;
        if (!isOnIndexedSite(pIndexInfo, item)) continue;
        if (max > 0 && count[0]++ >= max) break;
        dispatchItem(c, item);
      }
    });
    boolean success = context.getStatus() != ContextStatusEnum.CANCELING && context.getNumFailures() == 0
      && (max <= 0 || count[0] <= max);
    int generation = getConfigStatePersister().getGenerationForIncremental(pConfig, contentId);
    if (success && generation < 0) {
      generation = 0;
      getConfigStatePersister().setConfigStateProperty(path, contentId, ConfigStatePersister.GENERATION, generation);
    }
    BulkLoaderResults results = new BulkLoaderResults(success, generation, context.getNumSuccesses(), context.getNumFailures());
    vlogInfo("Baseline of {0}: {1}", path, results);
    return results;
  }

  /** @return a context set up for the config, as a run would have it, with a session that drops documents */
  public Context createTestContext(IndexingOutputConfig pConfig, IndexInfo pIndexInfo) throws IndexingException {
    Context context = createContext();
    context.setIndexingOutputConfig(pConfig);
    context.setLoader(this);
    context.setDocumentSubmitterSession(new NullDocumentSubmitter().beginSession("Full"));
    return context;
  }

  /**
   * Makes the documents of one item into a new session of the given submitter.
   * @return the session, not ended, or null if there is no such item
   */
  public DocumentSubmitterSession executeTestDocumentGeneration(IndexingOutputConfig pConfig, String pRepositoryId,
      DocumentSubmitter pSubmitter, IndexInfo pIndexInfo) throws IndexingException {
    RepositoryItem item;
    try {
      RepositoryItemDescriptor desc = pConfig.getOutputItemSpecifier().getItemDescriptor();
      item = desc.getRepository().getItem(pRepositoryId, desc.getItemDescriptorName());
    } catch (RepositoryException e) {
      throw new IndexingException(e);
    }
    if (item == null) return null;
    DocumentSubmitterSession session = pSubmitter.beginSession("Full");
    runSession(pConfig, session, "Full", c -> processItem(c, item), false);
    return session;
  }
}
