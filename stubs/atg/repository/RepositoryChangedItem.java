// Stand-in for the platform's changed-item view given with change events (the host platform is not available).
package atg.repository;

/** A repository item as given in a change event, which also knows the values before the change. */
public interface RepositoryChangedItem extends RepositoryItem {
  /**
   * @param pProperty a property of the item
   * @return its value before the change (the current value if it did not change)
   */
  public Object getOldPropertyValue(RepositoryPropertyDescriptor pProperty);
}
