// Stand-in for the indexing framework's partial (incremental) loader (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.PropertiesChangedEvent;
import atg.repository.PropertiesChangedListener;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.search.index.IndexInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches the repository items of the output configs it monitors and queues the top-level
 * items that were added, changed or removed; a partial load then replaces or deletes their
 * documents.
 */
public class IncrementalLoaderImpl extends LoaderImpl {
  /** The context attribute holding the change being deleted. */
  public static final String DELETED_ITEM_ATTR = "atg.repository.search.indexing.deletedItemAttrName";

  ConfigRepositoryItemChangedProcessor[] mConfigRepositoryItemChangedProcessors;
  Map<IndexingOutputConfig, List<Object[]>> mListeners = new HashMap<>();

  /** @return the filters that see each property change before it is queued */
  public ConfigRepositoryItemChangedProcessor[] getConfigRepositoryItemChangedProcessors() {
    return mConfigRepositoryItemChangedProcessors;
  }
  /** @param pProcessors the filters that see each property change before it is queued */
  public void setConfigRepositoryItemChangedProcessors(ConfigRepositoryItemChangedProcessor[] pProcessors) {
    mConfigRepositoryItemChangedProcessors = pProcessors;
  }

  protected Context createContext() {
    Context context = super.createContext();
    context.setBulkLoad(false);
    return context;
  }

  /**
   * Starts (or restarts) watching the item types of the config: its top-level type and every
   * type reached through its nested item specifiers.
   */
  public synchronized void monitor(IndexingOutputConfig pConfig) {
    List<Object[]> old = mListeners.remove(pConfig);
    if (old != null) for (Object[] reg : old)
      ((RepositoryItemDescriptor) reg[0]).removePropertiesChangedListener((PropertiesChangedListener) reg[1]);
    List<Object[]> regs = new ArrayList<>();
    addListeners(pConfig, pConfig.getOutputItemSpecifier(), regs);
    mListeners.put(pConfig, regs);
  }

  void addListeners(IndexingOutputConfig pConfig, OutputItemSpecifier pSpec, List<Object[]> pRegs) {
    if (pSpec == null || pSpec.getItemDescriptor() == null) return;
    String path = pSpec.getAbsolutePropertyPath() == null ? "" : pSpec.getAbsolutePropertyPath();
    MonitorInfo info = new MonitorInfo(pSpec.getItemDescriptor().getItemDescriptorName(), path);
    PropertiesChangedListener listener = pEvent -> itemChanged(pConfig, info, pEvent);
    pSpec.getItemDescriptor().addPropertiesChangedListener(listener);
    pRegs.add(new Object[] {pSpec.getItemDescriptor(), listener});
    if (pSpec.getSubItems() != null) for (OutputItemSpecifier sub : pSpec.getSubItems()) addListeners(pConfig, sub, pRegs);
  }

  /** Queues the top-level items a change concerns. */
  protected void itemChanged(IndexingOutputConfig pConfig, MonitorInfo pInfo, PropertiesChangedEvent pEvent) {
    String configPath = pConfig.getAbsoluteName();
    if (pInfo.isTopLevel()) {
      int type = pEvent.getType() == PropertiesChangedEvent.ADD ? ConfigRepositoryItemChanged.ADDED
        : pEvent.getType() == PropertiesChangedEvent.DELETE ? ConfigRepositoryItemChanged.REMOVED
        : ConfigRepositoryItemChanged.UPDATED;
      ConfigRepositoryItemChanged change = new ConfigRepositoryItemChanged(
        pEvent.getItemDescriptor().getItemDescriptorName(), pEvent.getRepositoryId(), type, pInfo);
      if (type == ConfigRepositoryItemChanged.UPDATED && mConfigRepositoryItemChangedProcessors != null)
        for (ConfigRepositoryItemChangedProcessor processor : mConfigRepositoryItemChangedProcessors) {
          change = processor.modifyPropertiesChangedItem(pConfig, change, pEvent, pEvent.getItemDescriptor(),
                                                         pEvent.getItem(), pInfo);
          if (change == null) {
            vlogDebug("Change of {0} dropped by {1}", pEvent, processor);
            return;
          }
        }
      vlogDebug("Queued for {0}: {1}", configPath, change);
      getIncrementalItemQueue().addChange(configPath, change);
      return;
    }
    // A nested item: update the top-level items that reach it through the path.
    try {
      for (RepositoryItem top : getAllItems(pConfig)) {
        if (reaches(top, pInfo.getPropertyPath().split("\\."), 0, pEvent.getRepositoryId())) {
          getIncrementalItemQueue().addChange(configPath, new ConfigRepositoryItemChanged(
            top.getItemDescriptor().getItemDescriptorName(), top.getRepositoryId(),
            ConfigRepositoryItemChanged.UPDATED, pInfo));
        }
      }
    } catch (IndexingException | RepositoryException e) {
      vlogError(e, "Failed to queue the items that use {0}", pEvent);
    }
  }

  /** @return true if an item at the end of the path from pItem has the id */
  boolean reaches(Object pValue, String[] pPath, int pIndex, String pId) {
    if (pValue instanceof Collection) {
      for (Object value : (Collection<?>) pValue) if (reaches(value, pPath, pIndex, pId)) return true;
      return false;
    }
    if (!(pValue instanceof RepositoryItem)) return false;
    RepositoryItem item = (RepositoryItem) pValue;
    if (pIndex == pPath.length) return pId.equals(item.getRepositoryId());
    return reaches(item.getPropertyValue(pPath[pIndex]), pPath, pIndex + 1, pId);
  }

  /** Processes the changes queued for the config, in its current generation. */
  public LoaderResults processQueuedChangesForConfig(IndexingOutputConfig pConfig, DocumentSubmitterSession pSession)
      throws IndexingException {
    IndexInfo indexInfo = pConfig.createTestIndexInfo();
    int generation = getConfigStatePersister().getGenerationForIncremental(pConfig, indexInfo.getContentId());
    return processQueuedChangesForConfig(pConfig, pSession, Collections.singleton(generation), indexInfo);
  }

  /**
   * Processes the queued changes: a removed item's documents are deleted; an added or changed
   * item's documents are deleted and made again. With nothing queued the results are
   * unsuccessful and say hadNoQueuedChanges. A failed load puts the changes back in the queue.
   * @param pSession the session to use, or null to begin (and end) one on the config's submitter
   */
  protected LoaderResults processQueuedChangesForConfig(IndexingOutputConfig pConfig,
      DocumentSubmitterSession pSession, Set<Integer> pGenerations, IndexInfo pIndexInfo) throws IndexingException {
    String path = pConfig.getAbsoluteName();
    List<ConfigRepositoryItemChanged> changes = getIncrementalItemQueue().takeChanges(path);
    IncrementalLoaderResults results;
    if (changes.isEmpty()) {
      results = new IncrementalLoaderResults(false, pGenerations);
      results.setHadNoQueuedChanges(true);
    } else {
      boolean success = false;
      try {
        Context context = runSession(pConfig, pSession, "Incremental", c -> {
          for (ConfigRepositoryItemChanged change : changes) {
            if (c.getStatus() == ContextStatusEnum.CANCELING) break;
            applyChange(c, change, pIndexInfo);
          }
        });
        success = context.getStatus() != ContextStatusEnum.CANCELING && context.getNumFailures() == 0;
      } finally {
        if (!success) getIncrementalItemQueue().requeue(path, changes);
      }
      if (success) getConfigStatePersister().setConfigStateProperty(path, pIndexInfo.getContentId(),
        ConfigStatePersister.GENERATION, pGenerations.iterator().next() + 1);
      results = new IncrementalLoaderResults(success, pGenerations);
      results.setNumChanges(changes.size());
    }
    results.setIndexInfo(pIndexInfo);
    vlogInfo("Partial of {0}: {1}", path, results);
    return results;
  }

  /**
   * Called after a load of the config was reported to the indexing job. The queue and the
   * generation were already brought up to date when the load ran, so this only logs.
   */
  public void postIndexingCleanup(IndexingOutputConfig pConfig, boolean pSuccess, LoaderResults pResults)
      throws IndexingException {
    vlogDebug("Cleanup after load of {0}: success={1}, {2}", pConfig.getAbsoluteName(), pSuccess, pResults);
  }

  /**
   * Deletes the documents of a changed item and, unless it was removed or is on no site indexed,
   * makes them again.
   */
  protected void applyChange(Context pContext, ConfigRepositoryItemChanged pChange, IndexInfo pIndexInfo) {
    try {
      pContext.setAttribute(DELETED_ITEM_ATTR, pChange);
      pContext.setDocumentRepositoryId(pChange.getRepositoryId());
      pContext.getDocumentSubmitterSession().deleteDocumentByProperty(
        getRepositoryIdOutputName(pContext.getIndexingOutputConfig()), pChange.getRepositoryId());
      pContext.removeAttribute(DELETED_ITEM_ATTR);
      if (pChange.getChangeType() == ConfigRepositoryItemChanged.REMOVED) return;
      RepositoryItemDescriptor desc = pContext.getIndexingOutputConfig().getOutputItemSpecifier().getItemDescriptor();
      RepositoryItem item = desc.getRepository().getItem(pChange.getRepositoryId(), pChange.getItemDescriptorName());
      if (item != null && isOnIndexedSite(pIndexInfo, item)) dispatchItem(pContext, item);
    } catch (IndexingException | RepositoryException | RuntimeException e) {
      pContext.incrementFailures();
      vlogError(e, "Failed to apply {0}", pChange);
    }
  }

  /** @return the document property that holds the top-level item's repository id */
  protected String getRepositoryIdOutputName(IndexingOutputConfig pConfig) {
    OutputProperty[] props = pConfig.getOutputItemSpecifier().getMetaProperties();
    if (props != null) for (OutputProperty prop : props)
      if ("$repositoryId".equals(prop.getPropertyName())) return prop.getOutputName();
    return "$repositoryId";
  }
}
