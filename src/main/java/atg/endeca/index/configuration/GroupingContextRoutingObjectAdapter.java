package atg.endeca.index.configuration;

import atg.repository.search.indexing.Context;

import java.util.List;
import java.util.Locale;

/**
 * A class that manages customer routing objects for Endeca Indexing
 * implementations that work with AtgWebAppConfiguration instances using the
 * GroupingVariantProducer class for their variant producer. For example,
 * customers that order/numbers likely need to use this implementation,
 * as their application configuration would be like this:
 * <pre>
 *    ApplicationConfiguration(GroupingVariantProducer...)
 * </pre>
 *
 * This indexing configuration implementation has the following limitations
 * when the ATG web applications specify a nested configuration such as:
 * <pre>
 *    ApplicationConfiguration(
 *      GroupingVariantProducer(
 *        SiteVariantProducer(...)...))
 * </pre>
 * The limitation is not fatal, just at a performance cost. In this case,
 * routing object adapter operations occur with the same cost as if it was:
 * <pre>
 *    ApplicationConfiguration(
 *      <b>Custom Variant Producer</b>(
 *        SiteVariantProducer(...)...))
 * </pre>
 */
public class GroupingContextRoutingObjectAdapter
  implements ContextRoutingObjectAdapter<List<String>> {

  /**
   * {@inheritDoc}
   */
  @Override
  public void setCurrentApplicationRoutingObject(Context pContextObject, List<String> pRoutingObject) {
      // getCurrentApplicationRoutingObject reads this same attribute key, so both must change
      // together.
      pContextObject.setAttribute("atg.groupingVariantProducer.groupingValue", pRoutingObject);
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<String> getCurrentApplicationRoutingObject(Context pContextObject) {
      // Unchecked cast. Returns null if nothing was set. A non-List value under this key throws
      // ClassCastException, and the element type is never checked.
      return (List<String>) pContextObject.getAttribute("atg.groupingVariantProducer.groupingValue");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getCurrentLocale(Context pContextObject) {
      return pContextObject.getCurrentDocumentLocale();
  }

}
