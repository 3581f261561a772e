// Stand-in for the platform's DOM helpers (the host platform is not available).
package atg.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** DOM helpers. */
public class DOMUtils {

  /** @return a namespace-unaware factory that keeps CDATA and comments */
  public static DocumentBuilderFactory createBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);
    factory.setExpandEntityReferences(false);
    return factory;
  }

  /**
   * @param pFactory the factory
   * @param pValidating whether the builder validates against the DTD
   * @return a builder that, when not validating, does not load external DTDs
   * @throws ParserConfigurationException if the factory can't make one
   */
  public static DocumentBuilder createBuilderFromFactory(DocumentBuilderFactory pFactory, boolean pValidating)
      throws ParserConfigurationException {
    pFactory.setValidating(pValidating);
    if (!pValidating) {
      pFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    return pFactory.newDocumentBuilder();
  }

  /** @return a non-validating builder @throws ParserConfigurationException if none can be made */
  public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    return createBuilderFromFactory(createBuilderFactory(), false);
  }

  /** @param pParent an element @param pTagName a tag @return its child elements with that tag, in order */
  public static List<Element> getChildElementsByTagName(Element pParent, String pTagName) {
    List<Element> result = new ArrayList<Element>();
    if (pParent == null) return result;
    for (Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && pTagName.equals(((Element) node).getTagName())) {
        result.add((Element) node);
      }
    }
    return result;
  }

  /** @param pParent an element @param pTagName a tag @return its first child element with that tag, or null */
  public static Element getChildElementByTagName(Element pParent, String pTagName) {
    List<Element> children = getChildElementsByTagName(pParent, pTagName);
    return children.isEmpty() ? null : children.get(0);
  }

  /** @param pNode a node @return the text and CDATA it holds, joined */
  public static String getSubNodeValue(Node pNode) {
    StringBuilder sb = new StringBuilder();
    for (Node node = pNode.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
        sb.append(node.getNodeValue());
      }
    }
    return sb.toString();
  }

  /**
   * @param pDocument a document
   * @param pTagName a tag
   * @param pAttributes attribute names to the values they must have
   * @return the first element with that tag and those attribute values, or null
   */
  public static Element findMatchingElement(Document pDocument, String pTagName, Map<String, String> pAttributes) {
    NodeList nodes = pDocument.getElementsByTagName(pTagName);
    for (int i = 0; i < nodes.getLength(); i++) {
      Element elem = (Element) nodes.item(i);
      boolean match = true;
      for (Map.Entry<String, String> entry : pAttributes.entrySet()) {
        match &= entry.getValue().equals(elem.getAttribute(entry.getKey()));
      }
      if (match) return elem;
    }
    return null;
  }

  /** @param pNode a node whose children are all removed */
  public static void removeAllChildren(Node pNode) {
    while (pNode.getFirstChild() != null) pNode.removeChild(pNode.getFirstChild());
  }
}
