// Stand-in for the platform's SQL-repository item (the host platform is not available).
package atg.adapter.gsa;

import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryItemDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item of the in-memory repository. Values set on it are seen at once; the
 * repository's updateItem tells listeners which of them changed since the last update.
 */
public class GSAItem implements MutableRepositoryItem {

  final String mId;
  final GSAItemDescriptor mDescriptor;
  final Map<String, Object> mValues = new LinkedHashMap<String, Object>();
  /** Stored values before the changes not yet reported by updateItem. */
  final Map<String, Object> mOldValues = new HashMap<String, Object>();

  GSAItem(String pId, GSAItemDescriptor pDescriptor) {
    mId = pId;
    mDescriptor = pDescriptor;
  }

  public String getRepositoryId() { return mId; }
  public RepositoryItemDescriptor getItemDescriptor() { return mDescriptor; }
  public Repository getRepository() { return mDescriptor.mRepository; }

  public Object getPropertyValue(String pName) {
    GSAPropertyDescriptor pd = mDescriptor.getPropertyDescriptor(pName);
    if (pd == null) return null;
    if (pd.isIdProperty()) return mId;
    return pd.fromStored(getStored(pName), mDescriptor.mRepository);
  }

  synchronized Object getStored(String pName) {
    return mValues.get(pName);
  }

  /**
   * @param pName a property of the item's type
   * @param pValue the value (strings are converted to the property's type; items or ids for references)
   * @throws IllegalArgumentException if the type has no such property or the value does not fit it
   */
  public void setPropertyValue(String pName, Object pValue) {
    GSAPropertyDescriptor pd = mDescriptor.getPropertyDescriptor(pName);
    if (pd == null) throw new IllegalArgumentException("No property " + pName + " in item type " + mDescriptor.mName);
    Object stored = pd.toStored(pValue);
    if (pd.isIdProperty()) {
      if (mId.equals(stored)) return;
      throw new IllegalArgumentException("The id property " + pName + " can't change");
    }
    synchronized (this) {
      if (!mOldValues.containsKey(pName)) mOldValues.put(pName, mValues.get(pName));
      if (stored == null) mValues.remove(pName);
      else mValues.put(pName, stored);
    }
  }

  /** @return the site ids named by the type's context membership property, empty if none */
  public Collection<String> getContextMemberships() {
    String prop = mDescriptor.mContextMembershipProperty;
    Object value = prop == null ? null : getPropertyValue(prop);
    if (value == null) return Collections.emptyList();
    Collection<String> ids = new ArrayList<String>();
    for (Object id : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) ids.add(String.valueOf(id));
    return ids;
  }

  /** @return a copy of the stored values (ids for references) */
  synchronized Map<String, Object> getStoredValues() {
    return new LinkedHashMap<String, Object>(mValues);
  }

  @Override
  public String toString() { return mDescriptor.mName + ":" + mId; }
}
