// Stand-in for the indexing definition's property element (the host platform is not available).
package atg.repository.search.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A <code>property</code> element of an indexing definition: its attributes
 * (name, output-name, type, is-dimension, ...) and its child elements
 * (translate, prefix, suffix, output-to-property).
 */
public class Property {

  Map<String, String> mAttributes = new LinkedHashMap<>();
  List<Element> mChildren = new ArrayList<>();

  /** @param pElement the property element read */
  public Property(Element pElement) {
    NamedNodeMap attrs = pElement.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) mAttributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    for (Node n = pElement.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) mChildren.add((Element) n);
  }

  /** @param pName an attribute name, such as "output-name" @return its value, or null if absent */
  public String getAttribute(String pName) { return mAttributes.get(pName); }

  /** @param pTagName a child tag, such as "translate" @return the child elements with that tag */
  public List<Element> getChildren(String pTagName) {
    List<Element> list = new ArrayList<>();
    for (Element e : mChildren) if (e.getTagName().equals(pTagName)) list.add(e);
    return list;
  }

  /** @return the name attribute */
  public String getName() { return getAttribute("name"); }
  /** @return the is-dimension attribute */
  public String getIsDimension() { return getAttribute("is-dimension"); }
  /** @return the is-rollup-key attribute */
  public String getIsRollupKey() { return getAttribute("is-rollup-key"); }
  /** @return the text-searchable attribute */
  public String getTextSearchable() { return getAttribute("text-searchable"); }
  /** @return the wildcard-searchable attribute */
  public String getWildcardSearchable() { return getAttribute("wildcard-searchable"); }
  /** @return the multiselect-type attribute */
  public String getMultiselectType() { return getAttribute("multiselect-type"); }
  /** @return the range-comparison-type attribute */
  public String getRangeComparisonType() { return getAttribute("range-comparison-type"); }
  /** @return the autogen-dimension-values attribute */
  public String getAutogenDimensionValues() { return getAttribute("autogen-dimension-values"); }
}
