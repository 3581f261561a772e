// Stand-in for the indexing framework's change filter (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.PropertiesChangedEvent;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

/** Looks at a change of an item's properties before it is queued for a partial load. */
public interface ConfigRepositoryItemChangedProcessor {
  /**
   * @return the change to queue (the given one or another), or null to drop it
   */
  ConfigRepositoryItemChanged modifyPropertiesChangedItem(IndexingOutputConfig pIndexingOutputConfig,
    ConfigRepositoryItemChanged pConfigRepositoryItemChanged, PropertiesChangedEvent pEvent,
    RepositoryItemDescriptor pItemDescriptor, RepositoryItem pItem, MonitorInfo pMonitorInfo);
}
