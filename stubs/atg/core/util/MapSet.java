// Stand-in for the platform's map-backed set (the host platform is not available).
package atg.core.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set kept as the keys of a given map (each mapped to itself), so it is as
 * thread-safe as that map.
 *
 * @param <E> the element type
 */
public class MapSet<E> extends AbstractSet<E> {

  final Map<E, E> mMap;

  /** @param pMap the backing map, usually empty */
  public MapSet(Map<E, E> pMap) { mMap = pMap; }

  @Override
  public boolean add(E pElement) { return mMap.put(pElement, pElement) == null; }

  @Override
  public boolean contains(Object pElement) { return mMap.containsKey(pElement); }

  @Override
  public boolean remove(Object pElement) { return mMap.remove(pElement) != null; }

  @Override
  public Iterator<E> iterator() { return mMap.keySet().iterator(); }

  @Override
  public int size() { return mMap.size(); }

  @Override
  public void clear() { mMap.clear(); }
}
