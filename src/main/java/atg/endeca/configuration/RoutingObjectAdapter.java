package atg.endeca.configuration;

import java.util.Locale;

/**
 * Reads and writes the routing object (a site id, a site grouping...) and the locale of
 * the application that a context currently stands for.
 *
 * @param <C> the context type
 * @param <T> the routing object type
 */
public interface RoutingObjectAdapter<C, T> {

  /**
   * @param pContext the context
   * @param pRoutingObject the routing object of the application it now stands for
   */
  void setCurrentApplicationRoutingObject(C pContext, T pRoutingObject);

  /** @param pContext the context @return its current routing object, or null */
  T getCurrentApplicationRoutingObject(C pContext);

  /** @param pContext the context @return its current locale */
  Locale getCurrentLocale(C pContext);
}
