// Stand-in for the indexing framework's variant producer (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryItem;
import java.util.Map;

/** Makes several documents (variants) of one item, e.g. one per site. */
public interface VariantProducer {
  /**
   * Prepares variant number pIndex (0, 1, ...) of the item in the context.
   * @return false when there are no more variants
   */
  boolean prepareNextVariant(Context pContext, String pPropertyName, RepositoryItem pItem,
                             int pIndex, Map pUniqueParams);
}
