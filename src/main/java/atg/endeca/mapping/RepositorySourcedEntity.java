package atg.endeca.mapping;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.Map;

/**
 * A record (or other document) that was made from repository items, seen through those items:
 * the item it stands for, the top-level item of its document, and its values keyed by
 * repository property names.
 */
public interface RepositorySourcedEntity {
  /**
   * @return the values by repository property name; a nested item's values are a nested map
   *         (or a list holding one map for a multi-valued property)
   */
  Map<String, Object> getRepositoryNamedValues();

  /**
   * @return the item the entity stands for, or null if it has no identifying value
   * @throws RepositoryException if it can't be looked up, or it has more than one identifying value
   */
  RepositoryItem getRepositoryItem() throws RepositoryException;

  /**
   * @return the item at the top of the entity's document, or null if there is none
   * @throws RepositoryException if it can't be looked up
   */
  RepositoryItem getTopLevelRepositoryItem() throws RepositoryException;
}
