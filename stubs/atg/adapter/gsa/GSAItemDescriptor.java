// Stand-in for the platform's SQL-repository item descriptor (the host platform is not available).
package atg.adapter.gsa;

import atg.repository.PropertiesChangedListener;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryItemDescriptorContainer;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;
import java.beans.BeanDescriptor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An item type of the in-memory repository. It is also its own view: queries
 * run over the items of this type and of its subtypes.
 */
public class GSAItemDescriptor implements RepositoryItemDescriptor, RepositoryItemDescriptorContainer, RepositoryView {

  /**
   * Holds one item type's name, super-type, subtypes and properties, and answers queries by
   * testing each in-memory item of this type and its subtypes, where the platform's SQL repository
   * turns a query into SQL run against the database.
   */
  String mName;
  GSARepository mRepository;
  GSAItemDescriptor mParent;
  List<GSAItemDescriptor> mSubTypes = new ArrayList<GSAItemDescriptor>();
  Map<String, GSAPropertyDescriptor> mProperties = new LinkedHashMap<String, GSAPropertyDescriptor>();
  BeanDescriptor mBeanDescriptor = new BeanDescriptor(GSAItem.class);
  String mSubTypeProperty;
  String mSubTypeValue;
  String mContextMembershipProperty;
  List<PropertiesChangedListener> mListeners = new CopyOnWriteArrayList<PropertiesChangedListener>();

  /**
   * @param pRepository the repository
   * @param pName the item type's name
   */
  public GSAItemDescriptor(GSARepository pRepository, String pName) {
    mRepository = pRepository;
    mName = pName;
    mBeanDescriptor.setName(pName);
    mBeanDescriptor.setDisplayName(pName);
  }

  public String getItemDescriptorName() { return mName; }
  public Repository getRepository() { return mRepository; }
  public BeanDescriptor getBeanDescriptor() { return mBeanDescriptor; }

  /** @return the super-type, or null */
  public GSAItemDescriptor getParentItemDescriptor() { return mParent; }

  public RepositoryItemDescriptor[] getSubTypeItemDescriptors() {
    return mSubTypes.toArray(new RepositoryItemDescriptor[0]);
  }

  /** @return the top super-type, whose id space this type shares */
  GSAItemDescriptor getRoot() {
    return mParent == null ? this : mParent.getRoot();
  }

  public RepositoryPropertyDescriptor[] getPropertyDescriptors() {
    return mProperties.values().toArray(new RepositoryPropertyDescriptor[0]);
  }

  public GSAPropertyDescriptor getPropertyDescriptor(String pName) {
    return mProperties.get(pName);
  }

  public RepositoryView getRepositoryView() { return this; }
  /**
   * This stub always returns false, whereas the platform's SQL repository returns true for an item
   * type whose id is made of more than one column.
   */
  public boolean hasCompositeKey() { return false; }
  public boolean isContextMembershipEnabled() { return mContextMembershipProperty != null; }

  public void addPropertiesChangedListener(PropertiesChangedListener pListener) { mListeners.add(pListener); }
  public void removePropertiesChangedListener(PropertiesChangedListener pListener) { mListeners.remove(pListener); }

  public QueryBuilder getQueryBuilder() { return new QueryBuilder(); }

  public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
    return executeQuery(pQuery, 0, -1, null);
  }

  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex, SortDirectives pSortDirectives)
      throws RepositoryException {
    List<RepositoryItem> found = find(pQuery);
    if (pSortDirectives != null) found.sort(pSortDirectives.getComparator());
    int end = pEndIndex < 0 ? found.size() : Math.min(pEndIndex, found.size());
    int start = Math.max(0, pStartIndex);
    return start >= end ? null : found.subList(start, end).toArray(new RepositoryItem[0]);
  }

  public int executeCountQuery(Query pQuery) throws RepositoryException {
    return find(pQuery).size();
  }

  List<RepositoryItem> find(Query pQuery) throws RepositoryException {
    if (pQuery == null) throw new RepositoryException("No query");
    List<RepositoryItem> found = new ArrayList<RepositoryItem>();
    for (GSAItem item : mRepository.getItems(this)) {
      if (pQuery.matches(item)) found.add(item);
    }
    return found;
  }

  @Override
  public String toString() { return "ItemDescriptor[" + mName + "]"; }
}
