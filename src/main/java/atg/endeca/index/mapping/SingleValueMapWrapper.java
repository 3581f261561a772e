/*
 * Presents a map of value lists as a map of single values, reading each list from the source map
 * at lookup time. get returns the first element, or null for a missing or empty list, and in
 * strict mode it throws IllegalArgumentException when a list holds more than one value. The entry
 * set drives the inherited AbstractMap operations such as size, containsKey and iteration, and its
 * entries are read-only. Strict mode is on unless a subclass overrides
 * isThrowExceptionOnMultiValue.
 */
package atg.endeca.index.mapping;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SingleValueMapWrapper<K,V> 
  extends AbstractMap<K, V> 
{
  public static String CLASS_VERSION = 
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/mapping/SingleValueMapWrapper.java#3 $$Change: 1174377 $";

  
  Map<K,List<V>> mSourceMap;
  
  public SingleValueMapWrapper(Map<K,List<V>> pSourceMap)
  {
    mSourceMap = pSourceMap;
  }
  
  /**
   * Subclasses may return false to take the first of several values instead of throwing.
   */
  protected boolean isThrowExceptionOnMultiValue() {
    return true;
  }
  
  public V get(Object key)
  {
    List<V> listResult = mSourceMap.get(key);
    
    if(listResult == null || listResult.isEmpty())
      return null;
    else if(isThrowExceptionOnMultiValue() && listResult.size() > 1)
      throw new IllegalArgumentException("More than one value for key " + key + ": " + listResult);
    
    return listResult.get(0);
  }
  
  /**
   * Snapshot of the keys whose list holds exactly one element; keys with null, empty or
   * multi-valued lists are left out, so in strict mode size() counts only these.
   */
  protected List<K> getSingleValueKeys() {
    List<K> listKeys = 
        new ArrayList<K>(mSourceMap.size());
    
    for(Entry<K,List<V>> entryCur : mSourceMap.entrySet()) {
      List<V> values = entryCur.getValue();
      if(values != null && values.size() == 1)
        listKeys.add(entryCur.getKey());
    }
    
    return listKeys;
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    // in strict mode only keys holding exactly one value are exposed
    if(isThrowExceptionOnMultiValue())
    {
      return new SingleValueEntrySet(getSingleValueKeys());
    }
    else
    {
      // In lenient mode every source key is listed, including those with empty or multi-valued
      // lists.
      return new SingleValueEntrySet(mSourceMap.keySet());
    }
  }
  
  public class SingleValueEntrySet extends AbstractSet<Map.Entry<K,V>> {

    Collection<K> mKeys;

    SingleValueEntrySet(Collection<K> pKeys)
    {
      mKeys = pKeys;
    }
    
    public int size() {
      return mKeys.size();
    }
    public Iterator<Entry<K, V>> iterator() {
      return new Iterator<Entry<K, V>>(){
        
        // Values are looked up when next is called, not when the set was created, so a list that
        // changed in between is read in its current state.
        Iterator<K> mIterKeys = mKeys.iterator();
        
        public boolean hasNext() {
          return mIterKeys.hasNext();
        }

        public Entry<K, V> next() {
          K key = mIterKeys.next();
          List<V> list = mSourceMap.get(key);
          int size = list == null ? 0 : list.size();
          if(size > 1 && isThrowExceptionOnMultiValue())
            throw new IllegalArgumentException("More than one value for key " + key + ": " + list);
          // A null or empty list yields an entry with a null value rather than being skipped; e.g.
          // key k with [] gives (k, null).
          if(size == 0)
            return new EntryImpl<K,V>(key,null);
          return new EntryImpl<K,V>(key,list.get(0));
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }
  }
  
  /**
   * Immutable entry; setValue throws, so the wrapped map cannot be changed through its entries.
   */
  static class EntryImpl<K,V> implements Map.Entry<K, V> {
    final K mKey;
    final V mValue;
    
    protected EntryImpl(K pKey, V pValue)
    {
      mKey = pKey;
      mValue = pValue;
    }
  
    public K getKey() {
      return mKey;
    }
    public V getValue() {
      return mValue;
    }
  
    public V setValue(V pValue) {
      throw new UnsupportedOperationException();
    }

    /**
     * Equal to any entry with an equal key and value, as Map.Entry requires.
     */
    public boolean equals(Object pOther) {
      return pOther instanceof Map.Entry && Objects.equals(mKey, ((Map.Entry<?,?>)pOther).getKey())
        && Objects.equals(mValue, ((Map.Entry<?,?>)pOther).getValue());
    }

    /**
     * The hash of key and value, as Map.Entry requires.
     */
    public int hashCode() {
      return Objects.hashCode(mKey) ^ Objects.hashCode(mValue);
    }
    
  }
}
