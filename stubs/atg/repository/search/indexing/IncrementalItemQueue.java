// Stand-in for the indexing framework's queue of changed items (the host platform is not available).
package atg.repository.search.indexing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Changed top-level items per output config, in the order first seen; a later change of the
 * same item merges into the earlier one (added then removed gives removed, removed then added
 * gives updated).
 */
public class IncrementalItemQueue {
  Map<String, LinkedHashMap<String, ConfigRepositoryItemChanged>> mConfigToChanges = new HashMap<>();

  /** Queues a change for the config at the path. */
  public synchronized void addChange(String pConfigPath, ConfigRepositoryItemChanged pChange) {
    Map<String, ConfigRepositoryItemChanged> changes =
      mConfigToChanges.computeIfAbsent(pConfigPath, k -> new LinkedHashMap<>());
    String key = pChange.getItemDescriptorName() + ":" + pChange.getRepositoryId();
    ConfigRepositoryItemChanged old = changes.get(key);
    if (old == null) changes.put(key, pChange);
    else if (pChange.getChangeType() == ConfigRepositoryItemChanged.REMOVED
             || old.getChangeType() == ConfigRepositoryItemChanged.REMOVED)
      old.setChangeType(pChange.getChangeType() == ConfigRepositoryItemChanged.REMOVED
                        ? ConfigRepositoryItemChanged.REMOVED : ConfigRepositoryItemChanged.UPDATED);
  }

  /** @return and removes the queued changes of the config */
  public synchronized List<ConfigRepositoryItemChanged> takeChanges(String pConfigPath) {
    Map<String, ConfigRepositoryItemChanged> changes = mConfigToChanges.remove(pConfigPath);
    return changes == null ? new ArrayList<>() : new ArrayList<>(changes.values());
  }

  /** Puts changes back at the front, e.g. after a failed load. */
  public synchronized void requeue(String pConfigPath, List<ConfigRepositoryItemChanged> pChanges) {
    LinkedHashMap<String, ConfigRepositoryItemChanged> later = mConfigToChanges.remove(pConfigPath);
    for (ConfigRepositoryItemChanged change : pChanges) addChange(pConfigPath, change);
    if (later != null) for (ConfigRepositoryItemChanged change : later.values()) addChange(pConfigPath, change);
  }

  /** Drops the queued changes of the config, e.g. when a baseline starts. */
  public synchronized void clear(String pConfigPath) {
    mConfigToChanges.remove(pConfigPath);
  }

  /** @return the number of changes queued for the config (the queue holds only the current generation) */
  public synchronized int getNumChangesForConfigAndGeneration(String pConfigPath, String pContentId,
                                                              int pGeneration) throws IndexingException {
    Map<String, ConfigRepositoryItemChanged> changes = mConfigToChanges.get(pConfigPath);
    return changes == null ? 0 : changes.size();
  }
}
