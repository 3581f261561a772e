package atg.endeca.index.configuration;

import atg.repository.search.indexing.Context;

import java.util.Locale;

/**
 * A context adapter for configuration that creates an indexing application for
 * a context shared for all items. This can be used like this:
 * <pre>
 *   IndexingApplicationConfiguration category = new IndexingApplicationConfiguration();
 *   SingleContextRoutingObjectAdapter<Object> routingObjectAdapter =
 *       new SingleContextRoutingObjectAdapter<Object>(pCategory);
 *   category.setRoutingObjectAdapter(routingObjectAdapter);
 * </pre>
 * 
 * @param <T> the type for the routing objects this adapter works with.
 */
public class SingleContextRoutingObjectAdapter<T>
  implements ContextRoutingObjectAdapter<T> {

  /**
   * The class version string.
   */
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/configuration/SingleContextRoutingObjectAdapter.java#3 $" +
    "$Change: 1174377 $";
  
  /**
   * The one routing object returned for every context, whatever has been set on that context.
   */
  private T mItem;

  /**
   * Sets the item to be used for the context.
   * @param pItem the item.
   */
  public void setItem(T pItem) {
    mItem = pItem;
  }

  /**
   * Returns the item associated with this context.
   * @return The item associated with this context.
   */
  public T getItem() {
    return mItem;
  }

  /**
   * Basic constructor.
   * @param pItem the routing object returned for every context.
   */
  public SingleContextRoutingObjectAdapter(T pItem) {
    // Assigned through the setter, so a subclass overriding setItem also sees the constructor
    // value.
    setItem(pItem);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCurrentApplicationRoutingObject(Context pContext,
                                                 T pRoutingObject) {
    // Override context item routing; one item for all contexts!!!
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T getCurrentApplicationRoutingObject(Context pContext) {
    // The context is ignored. Because sets are discarded, code comparing routing objects always
    // sees this item.
    return getItem();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getCurrentLocale(Context pContext) {
    return pContext.getCurrentDocumentLocale();
  }
}
