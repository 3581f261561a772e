package atg.endeca.index.configuration;

import atg.repository.search.indexing.Context;

import java.util.Locale;

/**
 * A class that manages customer routing objects for Endeca Indexing
 * implementations that work with AtgWebAppConfiguration instances using the
 * SiteVariantProducer class for their variant producer.
 * <p>
 * For other use cases, users of this class should be able to override the
 * default implementation of
 * {@link IndexingApplicationConfiguration#getRoutingObjectAdapter()} to handle
 * projects that use modified application configuration variant producer types
 * (i.e. extensions to the ATG Web Application Model (AWAM).
 * </p>
 * <p>
 * An example situation where one would want to extend this default
 * implementation would be implementing a class that subclasses this class, and
 * call the delegate implementation as needed. First, here are common
 * configurations that works well with this class:
 * <ul>
 * <li>Simple (non-nested; site is top-level router).</li>
 * </ul>
 * Common application configurations that would not work with this class:
 * <ul>
 * <li>Site, Locale configurations; site is top-level router, but we need access
 * to the top-level item from the locale. This applies fo things like Category,
 * product sharing, etc</li>
 * <li>Incentives. These have many to many relationships that requires unique
 * processing to determine full, unique use cases</li>
 * <li>User Segment. These have many to many relationships.</li>
 * </ul> If your project is in the same state as these configurations, you will
 * need to implement your own
 * {@link ContextRoutingObjectAdapter}-implementing class. It is strongly
 * recommended to delegate when possible, your own implementation should gang
 * implement conditionals for the delegate method so the out-of-the-box use cases
 * get applied properly.
 * </p>
 */

public class SiteContextRoutingObjectAdapter implements ContextRoutingObjectAdapter<String> {

  /**
   * The class version string.
   */
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/configuration/SiteContextRoutingObjectAdapter.java#3 $" +
    "$Change: 1174377 $";
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setCurrentApplicationRoutingObject(Context pContext,
                                                 String pSiteId) {
    // getCurrentApplicationRoutingObject reads this exact key spelling, so the two keys must stay
    // identical.
    pContext.setAttribute("atg.siteVariantProdcer.siteValue", pSiteId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCurrentApplicationRoutingObject(Context pContext) {
    // Returns null if no site was set. A non-String value under this key throws
    // ClassCastException.
    return (String) pContext.getAttribute("atg.siteVariantProdcer.siteValue");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getCurrentLocale(Context pContext) {
    // The locale comes from the context's document locale, not from the site.
    return pContext.getCurrentDocumentLocale();
  }
}
