// Stand-in for the indexing framework's generative property accessor (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryItem;
import atg.repository.search.indexing.specifier.OutputProperty;
import java.util.Map;

/**
 * An accessor that, instead of one value, generates output properties of its
 * own with their values; they are written in place of the property it is set on.
 */
public abstract class GenerativePropertyAccessor extends PropertyAccessorImpl {

  /**
   * @param pContext the context @param pItem the item @param pProperty the property this accessor is set on
   * @return the generated properties and their values (a value may be a collection)
   */
  public abstract Map<OutputProperty, Object> generateProperties(Context pContext, RepositoryItem pItem, OutputProperty pProperty);
}
