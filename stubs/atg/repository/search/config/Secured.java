// Stand-in for the indexing definition's secured element (the host platform is not available).
package atg.repository.search.config;

import org.w3c.dom.Element;

/**
 * A <code>secured</code> element inside an item: properties whose values only
 * the groups named in its <code>groups</code> attribute (comma separated) may see.
 */
public class Secured {

  Item.Properties mProperties;
  String mGroups;

  /** @param pElement the secured element read */
  public Secured(Element pElement) {
    mProperties = Item.readProperties(pElement, "properties");
    mGroups = pElement.hasAttribute("groups") ? pElement.getAttribute("groups") : null;
  }

  /** @return the properties element, or null */
  public Item.Properties getProperties() { return mProperties; }

  /** @return the groups attribute, or null */
  public String getGroups() { return mGroups; }
}
