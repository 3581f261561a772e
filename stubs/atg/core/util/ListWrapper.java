// Stand-in for the platform's wrapping list (the host platform is not available).
package atg.core.util;

import java.util.AbstractList;
import java.util.List;

/**
 * A list that shows the entries of another list through a WrapperUnwrapper: each
 * entry is wrapped when read and unwrapped when written.
 *
 * @param <W> the type shown
 * @param <U> the type stored
 */
public class ListWrapper<W, U> extends AbstractList<W> {

  List<U> mWrapped;
  WrapperUnwrapper mWrapperUnwrapper;

  /** @param pWrapped the stored list @param pWrapperUnwrapper the conversion, may be set later */
  public ListWrapper(List<U> pWrapped, WrapperUnwrapper pWrapperUnwrapper) {
    mWrapped = pWrapped;
    mWrapperUnwrapper = pWrapperUnwrapper;
  }

  /** @param pWrapperUnwrapper the conversion */
  public void setWrapperUnwrapper(WrapperUnwrapper pWrapperUnwrapper) { mWrapperUnwrapper = pWrapperUnwrapper; }

  /** @return the stored list */
  public List<U> getWrapped() { return mWrapped; }

  @SuppressWarnings("unchecked")
  @Override
  public W get(int pIndex) { return (W) mWrapperUnwrapper.wrap(mWrapped.get(pIndex)); }

  @Override
  public int size() { return mWrapped.size(); }

  @SuppressWarnings("unchecked")
  @Override
  public W set(int pIndex, W pValue) {
    return (W) mWrapperUnwrapper.wrap(mWrapped.set(pIndex, (U) mWrapperUnwrapper.unwrap(pValue)));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void add(int pIndex, W pValue) { mWrapped.add(pIndex, (U) mWrapperUnwrapper.unwrap(pValue)); }

  @SuppressWarnings("unchecked")
  @Override
  public W remove(int pIndex) { return (W) mWrapperUnwrapper.wrap(mWrapped.remove(pIndex)); }
}
