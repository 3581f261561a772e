// Stand-in for the indexing definition's item element (the host platform is not available).
package atg.repository.search.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An <code>item</code> element of an indexing definition: attributes
 * item-descriptor-name, property-name, is-multi and property-accessor (for
 * nested items), repository-path (top level); children properties (and the older
 * text-properties), secured and nested item elements.
 */
public class Item {

  /** A properties element: a list of property elements. */
  public static class Properties {
    List<Property> mProperty = new ArrayList<>();
    /** @return the property elements, in order */
    public List<Property> getProperty() { return mProperty; }
  }

  Element mElement;
  Properties mProperties, mTextProperties;
  List<Secured> mSecured = new ArrayList<>();
  List<Item> mItems = new ArrayList<>();

  /** @param pElement the item element read */
  public Item(Element pElement) {
    mElement = pElement;
    mProperties = readProperties(pElement, "properties");
    mTextProperties = readProperties(pElement, "text-properties");
    for (Element e : children(pElement, "secured")) mSecured.add(new Secured(e));
    for (Element e : children(pElement, "item")) mItems.add(new Item(e));
  }

  /**
   * Reads a definition file whose document element is the top-level item.
   * @param pFile the file
   * @return the top-level item
   * @throws Exception if the file can't be read or parsed
   */
  public static Item parse(File pFile) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Element root = factory.newDocumentBuilder().parse(pFile).getDocumentElement();
    if (!"item".equals(root.getTagName())) throw new IllegalArgumentException("Document element of " + pFile + " is not an item");
    return new Item(root);
  }

  static List<Element> children(Element pParent, String pTag) {
    List<Element> list = new ArrayList<>();
    for (Node n = pParent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && ((Element) n).getTagName().equals(pTag)) list.add((Element) n);
    return list;
  }

  static Properties readProperties(Element pParent, String pTag) {
    List<Element> list = children(pParent, pTag);
    if (list.isEmpty()) return null;
    Properties props = new Properties();
    for (Element e : children(list.get(0), "property")) props.mProperty.add(new Property(e));
    return props;
  }

  /** @param pName an attribute name @return its value, or null if absent */
  public String getAttribute(String pName) { return mElement.hasAttribute(pName) ? mElement.getAttribute(pName) : null; }

  /** @return the item-descriptor-name attribute */
  public String getItemDescriptorName() { return getAttribute("item-descriptor-name"); }
  /** @return the property-name attribute */
  public String getPropertyName() { return getAttribute("property-name"); }
  /** @return true if is-multi is "true" */
  public boolean isMulti() { return "true".equalsIgnoreCase(getAttribute("is-multi")); }
  /** @return the properties element, or null */
  public Properties getProperties() { return mProperties; }
  /** @return the text-properties element of the older form, or null */
  public Properties getTextProperties() { return mTextProperties; }
  /** @return the secured elements */
  public List<Secured> getSecured() { return mSecured; }
  /** @return the nested item elements */
  public List<Item> getItems() { return mItems; }
}
