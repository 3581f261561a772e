package atg.endeca.index.util;

import atg.core.util.DOMUtils;
import atg.nucleus.servlet.NucleusServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class takes an IoC-format XML file and converts it to an Endeca index config file.
 * Optionally, you can specify property overrides using the Properties files on the command
 * line that are applied to the properties of the resulting Endeca IoC-format file.
 *
 */
public class SearchXMLToEndecaXML
{
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/util/SearchXMLToEndecaXML.java#3 $$Change: 1174377 $";

  /**
   * Attributes compared between meta and text properties of the same name. A mismatch only prints
   * a warning.
   */
  public static final String[] ITEM_COMPAT_ATTRS = new String[] { "name", 
                                                                  "output-name",
                                                                  "prevent-split-multi",
                                                                  "formatter",
                                                                  "filter",
                                                                  "property-accessor",
                                                                  "locale", 
                                                                  "suppress",
                                                                  "subtype" };
  /**
   * Attributes copied from the secondary property element when the primary lacks them during a
   * merge.
   */
  public static final String[] ITEM_ATTRS = new String[] { "name", 
                                                           "output-name",
                                                           "type",
                                                           "subtype",
                                                           "store-as-meta-index",
                                                           "store-as-docset",
                                                           "store-as-collection",
                                                           "prevent-split-multi",
                                                           "formatter",
                                                           "filter",
                                                           "property-accessor",
                                                           "is-non-repository-property",
                                                           "locale", 
                                                           "suppress",
                                                           "use-for-hash",
                                                           "display-name-resource",
                                                           "default-value",
                                                           "is-dimension",
                                                           "text-searchable" };
  /**
   * Order is significant: convertStoreAsToDimension lets the later attribute override the earlier
   * one.
   */
  public static final String[] STORE_AS_ATTRS = new String[] { "store-as-meta-index",
                                                               "store-as-docset",
                                                               "store-as-collection" };
  public static final String OUTPUT_FILE_ENCODING = "UTF-8";
  private boolean mEchoPropertyNames;

  /**
   * Set the 'echo property names' flag to the passed in value. If this flag is set to true,
   * then the full property names will be echoed to the console while processing properties.
   *
   * @param pEchoPropertyNames whether to turn the echo attribute names option on (true) or off (false)
   */
  public void setEchoPropertyNames(boolean pEchoPropertyNames)
  {
    mEchoPropertyNames = pEchoPropertyNames;
  }

  /**
   * Gets the 'echo property names' flag. If this flag is set to true,
   * then the full property names will be echoed to the console while processing properties.
   *
   * @return true if the flag is set, false otherwise
   */
  public boolean isEchoPropertyNames()
  {
    return mEchoPropertyNames;
  }

  /**
   * Load the properties contained in the given file
   *
   * @param pFile File containing the properties.
   * @return the Properties object loaded with the properties in the input file, or null if pFile is null.
   * @exception IOException Configuration file open or read error.
   */
  public Properties parsePropertiesFile(File pFile) throws IOException 
  {
    if (pFile == null)
      return null;
    
    Properties propsOver = new Properties();

    InputStream istrm = new FileInputStream(pFile);
    // The stream is closed even if load throws.
    try {
      propsOver.load(istrm);
    } finally {
      istrm.close();
    }
    return propsOver;
  }

  /**
   *  Load the input XML document into a DOM Document instance
   *
   *  @param pSourceFile the file to load
   *  @return a DOM Document instance
   */
  protected Document loadDocument(File pSourceFile) 
     throws SAXException, ParserConfigurationException, IOException
  {
    // Create a builder factory that keeps comments
    DocumentBuilderFactory factory = DOMUtils.createBuilderFactory();
    // Comments are kept so they can be moved along with the elements they precede.
    factory.setIgnoringComments(false);

    // Create a new document builder
    DocumentBuilder builder = 
      DOMUtils.createBuilderFromFactory(factory,false);

    // Parse the source file into an XML document
    return builder.parse(pSourceFile);
  }

  /**
   *  Look for mismatches between attributes on the passed in elements (meta-property vs. text-property, e.g.)
   *
   *  @param pLocation a path to the element for printing out errors
   *  @param pNameAttr the attribute on both pOne and pTwo to use to create friendlier inline names for pOne
   *  @param pAttributeNames an array of attribute names to check between pOne and pTwo
   *  @param pOneDescription a descriptive name for pOne to report to the user; e.g., 'meta-property'
   *  @param pOne the first element to compare
   *  @param pTwoDescription a descriptive name for pTwo to report to the user; e.g., 'text-property'
   *  @param pTwo the second element to compare
   *  @return true if all the checked attributes match; false otherwise
   */
  protected boolean warnIfAttributeMismatch(String pLocation,
                                            String pNameAttr,
                                            String[] pAttributeNames, 
                                            String pOneDescription,
                                            Element pOne, 
                                            String pTwoDescription,
                                            Element pTwo)
  {
    boolean bResult = true;
   
    // Only pOne's name is shown in the message, and both elements are assumed to share it.
    String strNamePhrase = (pNameAttr == null) ? "" : "of " + pOne.getAttribute(pNameAttr) + " ";

    for (String strAttrName : pAttributeNames) {
      String strOneValue = pOne.getAttribute(strAttrName);
      String strTwoValue = pTwo.getAttribute(strAttrName);

      // DOM getAttribute returns "" for an absent attribute, so a missing attribute and an empty
      // one compare as equal.
      if (!nullSafeEquals(strOneValue, strTwoValue)) {                
        System.err.println("Warning: the " + strAttrName + " attribute of " 
                           + pOneDescription + " and " + pTwoDescription + " " 
                           + strNamePhrase + pOne.getTagName() + " elements "
                           + ("".equals(pLocation) ? "" :  ("for " +  pLocation + " "))
                           + "do not match (" + strOneValue + " != " + strTwoValue + ")");
        bResult = false;
      }
    }

    return bResult;
  }

  /**
   *  Determine if the given properties element are compatible with one another for merging
   *  into an Endeca property element
   *
   *  @param pItemName a path to the element for printing out errors
   *  @param pNameOne a descriptive name for pMetaProp to report to the user; e.g., 'meta-property'
   *  @param pMetaProp the meta-property element to compare
   *  @param pNameTwo a descriptive name for pTextProp to report to the user; e.g., 'text-property'
   *  @param pTextProp the text-property element to compare
   *  @return true if the elements are compatible; false otherwise
   */
  protected boolean arePropertiesCompatible(String pItemName,
                                            String pNameOne, 
                                            Element pMetaProp,
                                            String pNameTwo,
                                            Element pTextProp)
  {
    boolean bResult = warnIfAttributeMismatch(pItemName, 
                                              "name", 
                                              ITEM_COMPAT_ATTRS, 
                                              pNameOne, 
                                              pMetaProp, 
                                              pNameTwo, 
                                              pTextProp);

    // Extra check of output-to-property
    Element elemMetaO2P = DOMUtils.getChildElementByTagName(pMetaProp,"output-to-property");
    Element elemTextO2P = DOMUtils.getChildElementByTagName(pTextProp,"output-to-property");

    // Compared only when both properties have an output-to-property child.
    if (elemTextO2P != null && elemMetaO2P != null) {
      // Short-circuits: once a property attribute mismatches, the output-to-property comparison
      // and its warnings are skipped.
      bResult = bResult && warnIfAttributeMismatch(pItemName,
                                                   "name",
                                                   new String[] { "name", "order" },
                                                   pNameOne, elemMetaO2P, pNameTwo, elemTextO2P);
    }

    return bResult;
  }

  /**
   * Compare two possibly null objects and return true if they're both null or neither is null 
   * and they're equal
   *
   * @param pOne the first object to compare
   * @param pTwo the second object to compare
   * @return true if the objects are equal or both are null
   */
  protected boolean nullSafeEquals(Object pOne, Object pTwo)
  {
    if (pOne == pTwo)
      return true;

    if (pOne == null)
      return false;

    return pOne.equals(pTwo);
  }

  /**
   * Converts any store-as attributes to an equivalent is-dimension attribute. The last of
   * store-as-meta-index, store-as-docset, or store-as-collection set to true or false decides
   * the is-dimension value, which is only set if the element has no is-dimension attribute yet.
   * This method removes the store-as attributes regardless of their settings.
   *
   * @param pProp the property element to convert
   */
  public void convertStoreAsToDimension(Element pProp)
  {
    Boolean bDimension = null;

    // STORE_AS_ATTRS order matters: the last attribute with "true" or "false" decides. For
    // example, store-as-meta-index="true" with store-as-docset="false" gives is-dimension="false".
    // Any other value is removed without effect.
    for (String strAttrName : STORE_AS_ATTRS) {
      if (pProp.hasAttribute(strAttrName)) {

	// A later store-as attribute overrides the value taken from an earlier one
	if ("true".equals(pProp.getAttribute(strAttrName)))
	  bDimension = Boolean.TRUE;
	else if ("false".equals(pProp.getAttribute(strAttrName)))
	  bDimension = Boolean.FALSE;

	pProp.removeAttribute(strAttrName);
      }
    }

    // Keep an existing is-dimension
    if (bDimension != null && !pProp.hasAttribute("is-dimension"))
      pProp.setAttribute("is-dimension", bDimension.toString());
  }

  /**
   *  Extracts and merges output-to-property elements from two Endeca properties into a single
   *  output-to-property element in the first element 
   *
   *  @param pItemName a path to the element for printing out errors
   *  @param pNameOne a descriptive name for pPropertyMeta to report to the user; e.g., 'meta-property'
   *  @param pPropertyMeta the meta-property element who will contain the result
   *  @param pNameTwo a descriptive name for pPropertyText to report to the user; e.g., 'text-property'
   *  @param pPropertyText the text-property element to draw from
   *  @param pCheckCompat set to true to warn if the attributes on the two elements aren't compatible, false otherwise
   *  @return the meta output-to-property element if pPropertyText has none (null if pPropertyMeta had none
   *          either or the text one was moved over), otherwise pPropertyMeta
   */
  Element mergeOutputToPropertyElementsOfProperties(String pItemName,
                                                    String pNameOne, 
                                                    Element pPropertyMeta,
                                                    String pNameTwo,
                                                    Element pPropertyText,
                                                    boolean pCheckCompat)
  {
    // Get the output-to-property elements from the two passed in property elements
    Element elemO2pMeta = DOMUtils.getChildElementByTagName(pPropertyMeta, "output-to-property");
    Element elemO2pText = DOMUtils.getChildElementByTagName(pPropertyText, "output-to-property");

    // Nothing to merge if the text property has no output-to-property
    if (elemO2pText == null) {
      return elemO2pMeta;
    }
    else if (elemO2pMeta == null) {
      // Move the output-to-property element over to pPropertyMeta if the meta property 
      // does not have one
      appendElementAndPrecedingComments(elemO2pText, null, pPropertyMeta);
      // elemO2pMeta is still null here, so callers get null after the move.
      return elemO2pMeta;
    }

    // Warn if the output-to-property elements are not compatible
    if (pCheckCompat) {
      warnIfAttributeMismatch(pItemName, null, new String[]{"name", "order"}, pNameOne,
                              elemO2pMeta, pNameTwo, elemO2pText);
    }

    // Copy over the missing attributes from the text output-to-property element over to the meta one
    copyMissingAttributes(elemO2pText, elemO2pMeta, new String[] { "name", "order" });
    return pPropertyMeta;
  }

  /**
   *  Utility to move all of the child elements of a specified type from one parent to another
   *
   *  @param pItemName a path to the element for printing out errors
   *  @param pTagName the name of the elements to transfer
   *  @param pTagNameBefore put elements just before this tag name (or end)
   *  @param pFromParent move child elements from this parent element
   *  @param pToParent move child elements to this parent element
   *  @return the number of elements moved
   */
  int moveAllChildrenWithTagNameTo(String pItemName,
                                   String pTagName, 
                                   String pTagNameBefore,
                                   Element pFromParent, 
                                   Element pToParent)
  {
    List<Element> childrens = DOMUtils.getChildElementsByTagName(pFromParent, pTagName);
    int cMoved = 0;

    for (Element childCur : childrens) {
      appendElementAndPrecedingComments(childCur, pTagNameBefore, pToParent);
      cMoved++;
    }

    return cMoved;
  }
    
  /**
   *  Merge the two Endeca property XML elements, and return the result which will be in pOne
   *
   *  @param pParentPath a path to the parent element for printing out errors
   *  @param pNameOne a descriptive name for pOne to report to the user; e.g., 'meta-property'
   *  @param pOne the property element that will contain the result of the merge
   *  @param pNameTwo a descriptive name for pTwo to report to the user; e.g., 'text-property'
   *  @param pTwo the property element to merge into pOne
   *  @param pCheckCompat set to true to warn if the attributes on the two elements aren't compatible, false otherwise
   *  @return pOne with the updated result
   */
  Element mergePropertyElements(String pParentPath, 
                                String pNameOne, 
                                Element pOne, 
                                String pNameTwo,
                                Element pTwo,
                                boolean pCheckCompat)
  {
    Element elemResult = pOne;

    // Warn if the property XML elements are not compatible
    if (pCheckCompat) {
      arePropertiesCompatible(pParentPath, pNameOne, pOne, pNameTwo, pTwo);
    }

    // Copy over the missing attributes from the second property element over to the first
    copyMissingAttributes(pTwo, elemResult, ITEM_ATTRS);

    String strPath = pOne.getAttribute("name");

    if (!"".equals(pParentPath))
      strPath = pParentPath + "." + strPath;
 
    // Move over the translate, prefix, and suffix tags from the second property to the first
    moveAllChildrenWithTagNameTo(strPath, "translate", "prefix", pTwo, pOne);
    moveAllChildrenWithTagNameTo(strPath, "prefix", "suffix", pTwo, pOne);
    moveAllChildrenWithTagNameTo(strPath, "suffix", "output-to-property", pTwo, pOne);

    // Merge in the output-to-property tag
    mergeOutputToPropertyElementsOfProperties(strPath, pNameOne, pOne, pNameTwo, pTwo, pCheckCompat);

    return elemResult;
  }
  
  /**
   *  Utility to copy attributes from one element to another if the 'to' element doesn't have them
   *
   *  @param pFrom the element to copy attribute values from
   *  @param pTo the element to copy attribute values to
   *  @param pAttributeNames an array of attributes to copy
   *  @return the number of attributes copied
   */
  protected int copyMissingAttributes(Element pFrom,
                                      Element pTo,
                                      String[] pAttributeNames)
  {
    int cCopied = 0;

    for (String strAttrName : pAttributeNames) {
      // An attribute already on pTo wins, even when its value is empty.
      if (!pTo.hasAttribute(strAttrName)) {
        String strFromValue = pFrom.getAttribute(strAttrName);

        // An empty value on pFrom counts as absent and is not copied.
        if (!"".equals(strFromValue)) {
          pTo.setAttribute(strAttrName, strFromValue);
          cCopied++;
        }
      }
    }

    return cCopied;
  }

  /**
   *  Given two name to element maps, merge them into a single name to Element map 
   *  
   *  @param pParentPath A descriptive path to the parent element to print out in errors; may be an empty string
   *  @param pNameOne a descriptive name of the first Map<String, Element> to report to the user; e.g., 'meta-properties'
   *  @param pOne The first Map<String, Element>; i.e., name->Element
   *  @param pNameTwo a descriptive name of the second Map<String, Element> to report to the user; e.g., 'text-properties'
   *  @param pTwo The second Map<String, Element> to merge into the first
   *  @param pCheckCompat If set to true, will compare certain key attributes on elements and print out a warning if they don't match
   *  @return a Map<String, Element> containing the merged Elements keyed by name
   */
  protected Map<String, Element> mergeNameToPropertyMaps(String pParentPath,
                                                         String pNameOne, 
                                                         Map<String, Element> pOne,
                                                         String pNameTwo,
                                                         Map<String, Element> pTwo,
                                                         boolean pCheckCompat)
  {
    Map<String, Element> mapResult = new LinkedHashMap<String, Element>();

    // Names of pOne come first, then names found only in pTwo, each in its map's iteration order.
    // Maps from createNameToPropertyMap are HashMaps, so that order is not document order.
    Set<String> setNames = new LinkedHashSet<String>(pOne.keySet());
    setNames.addAll(pTwo.keySet());
    
    for (String strName : setNames) {
      Element propOne = pOne.get(strName);
      Element propTwo = pTwo.get(strName);
      Element elemResult;

      if (propOne != null && propTwo != null)
        elemResult = mergePropertyElements(pParentPath, pNameOne, propOne, pNameTwo, propTwo, pCheckCompat);
      else if (propOne != null)
        elemResult = propOne;
      else
        elemResult = propTwo;

      // Runs on every result, including unmerged ones, so no store-as attribute survives into the
      // output.
      convertStoreAsToDimension(elemResult);
      mapResult.put(strName, elemResult);
    }

    return mapResult;
  }
  
  /**
   * Creates a property map where <property> elements can be looked up by the name attribute on the element
   *
   * @param pProperties the properties container element to map
   * @param pMarkAsText set to true to assume that the properties map represents text-properties
   * @return a map of property names to property elements
   */
  protected Map<String, Element> createNameToPropertyMap(Element pProperties, boolean pMarkAsText)
  {
    Map<String, Element> mapResult = new HashMap<String, Element>();

    // A missing container yields an empty map, so that source contributes nothing to the merge.
    if (pProperties == null)
      return mapResult;

    String strContainerName = pProperties.getTagName();
    
    if (!"meta-properties".equals(strContainerName) &&
        !"text-properties".equals(strContainerName) &&
        !"properties".equals(strContainerName)) {
      throw new RuntimeException("pProperties should be meta-properties or text-properties or properties, not " + strContainerName);
    }

    for (Element elemProp : DOMUtils.getChildElementsByTagName(pProperties, "property")) {
      // Get the property name
      String strName = elemProp.getAttribute("name");
      if ("".equals(strName))              
        throw new RuntimeException("Element " + elemProp + " missing name attribute");

      // Duplicates within one container are an error. The same name in different containers is
      // merged instead.
      if (mapResult.containsKey(strName))
        throw new RuntimeException("Duplicate property " + strName);

      // Mutates the input element, and an explicit text-searchable value, even "false", is kept.
      if (pMarkAsText && !elemProp.hasAttribute("text-searchable"))
        elemProp.setAttribute("text-searchable", "true");

      mapResult.put(strName, elemProp);
    }

    return mapResult;
  }
 
  /**
   *  Modify an item element, converting its legacy 2.x meta-properties and text-properties into
   *  a single properties element, and do the same for all child items.
   *
   *  @param pParentPropPath the property path of the parent of the passed in pItem
   *  @param pOverrideProperties optionally, an override Properties object - any properties in the form of
   *                       prop-path[ATTRIBUTE]=VALUE will be set on or removed from the property being transformed
   *  @param pItem the item element to transform
   */
  protected void transformItem(String pParentPropPath, Properties pOverrideProperties, Element pItem)
  {
    // Sanity check shouldn't happen
    if (!"item".equals(pItem.getTagName()))
      throw new RuntimeException("Element should be an item, not a " + pItem.getTagName());

    // Example: parent path "item" and property-name "sku" give "item.sku". At the top level the
    // path is the property-name alone.
    String strPropPath = pItem.getAttribute("property-name");
	
    if (pParentPropPath.length() != 0)
      strPropPath = pParentPropPath + "." + strPropPath;
    
    // Properties if present will be merged in last so all properties get merged
    Element elemProps = DOMUtils.getChildElementByTagName(pItem, "properties");
    Map<String, Element> propNameToElemProps = createNameToPropertyMap(elemProps, false);

    // Note that meta-properties in 2.x represents properties in 3.x; so these will be
    // merged with a new 'properties' and then added as a property element to pItem
    Element elemMetaProps = DOMUtils.getChildElementByTagName(pItem, "meta-properties");
    Map<String, Element> propNameToElemMeta = createNameToPropertyMap(elemMetaProps, false);

    // text-properties in 2.x represents text-searchable properties in 3.x; so these will be
    // merged with the meta-properties of the same name
    Element elemTextProps = DOMUtils.getChildElementByTagName(pItem, "text-properties");
    Map<String, Element> propNameToElemText = createNameToPropertyMap(elemTextProps, true);

    // Meta-properties come first, so a meta property element is the merge target and its name
    // order leads. A property found in both takes text-searchable="true" from the text copy,
    // because the meta copy usually lacks that attribute and ITEM_ATTRS includes it.
    Map<String, Element> propNameToElemMerged = mergeNameToPropertyMaps(strPropPath,
                                                                        "meta-properties", propNameToElemMeta, 
                                                                        "text-properties", propNameToElemText, 
                                                                        true);

    // Merge in any existing properties elements, without compatibility warnings
    propNameToElemMerged = mergeNameToPropertyMaps(strPropPath, 
                                                   "properties", propNameToElemProps, 
                                                   "meta-properties or text-properties", propNameToElemMerged, 
                                                   false);

    // If there's anything to convert to 'properties' from meta-properties or text-properties
    if (propNameToElemMerged.size() > 0) {
      // Note that:
      // - text-properties (and later merged with meta-properties holding all properties for 2.x items), 
      //   become "properties" in 3.x item elements;
      // - or, meta-properties in 2.x become properties in 3.x
      // - merged properties can overlap with an existing properties tag
      Element elemProperties = createPropertiesElementWithChildren(pItem, propNameToElemMerged.values());
    
      // Finally, insert it before the 'meta-properties' if it exists, otherwise before
      // the 'text-properties' if it exists, and if neither exist, just append it
      if (elemMetaProps != null) 
        pItem.insertBefore(elemProperties, elemMetaProps);
      else 
        pItem.insertBefore(elemProperties, elemTextProps);
    }

    // Overrides run after the merged properties are placed under the properties element, so
    // delete! removes them from there. Removing meta-properties and text-properties afterwards
    // does not undo it.
    applyOverrideProperties(strPropPath, pOverrideProperties, propNameToElemMerged);

    // Now remove the text-properties and meta-properties elements - note that the props are now in the appropriate
    // 'properties' elements
    if (elemTextProps != null)
      pItem.removeChild(elemTextProps);

    if (elemMetaProps != null)
      pItem.removeChild(elemMetaProps);

    // Child items are collected after the containers are removed, and each recurses with this
    // item's path as its parent path.
    List<Element> elemChildItems = DOMUtils.getChildElementsByTagName(pItem, "item");

    for (Element elemChildItem : elemChildItems)
      transformItem(strPropPath, pOverrideProperties, elemChildItem);
  }

  /**
   * Get the item's properties element, or create one if there is none, and move the passed in
   * children into it, each along with the comments and text preceding it.
   *
   * @param pItem the item element to create the property element for
   * @param pChildren the property elements to add
   * @return the properties element
   */
  protected Element createPropertiesElementWithChildren(Element pItem, Collection<Element> pChildren)
  {
    Element elemResult = DOMUtils.getChildElementByTagName(pItem, "properties");

    // Create the result property element if we need one
    if (elemResult == null)
      elemResult = pItem.getOwnerDocument().createElement("properties");

    if (pChildren != null) {
      for (Element elemChild : pChildren)
        appendElementAndPrecedingComments(elemChild, null, elemResult);
    }

    return elemResult;
  }

  /**
   * Apply to pPropNameToElem any overrides found in pOverrideProperties for pParentPropertyPath. 
   * E.g., if in the overrides property file there is 
   * item.id[id-tokenizer]=vxml/id-tokenizer-id-tokenizer2 and the path passed in to this method
   * is "item", then this method will set the id-tokenizer attribute on the id property element
   * to vxml/id-tokenizer-id-tokenizer2. An empty value removes the attribute. In addition, a special
   * delete! override can be used to remove the property element. E.g., the following:
   * 
   * item.id[delete!]=true
   *
   * Will delete the 'id' property of that item.
   *
   * @param pParentPropertyPath the path to the parent of the properties in pPropNameToElem; "" for top level properties
   * @param pOverrideProperties the property overrides in the form of prop-path[attribute] where prop-path is the property name prefixed by the parent property names
   * @param pPropNameToElem a map of property names to their Elements
   */
  protected void applyOverrideProperties(String pParentPropertyPath, 
                                         Properties pOverrideProperties, 
                                         Map<String, Element> pPropNameToElem)
  {
    // Make sure property names get echoed even without overrides
    if (isEchoPropertyNames() && (pOverrideProperties == null || 
                                  pOverrideProperties.isEmpty())) {
      // A dummy entry keeps the loop below running so that paths get echoed. The key has no '['
      // and never ends with ']', so it matches no property and changes nothing.
      pOverrideProperties = new Properties();
      pOverrideProperties.put("placeholder","");
    }

    if (pOverrideProperties == null || 
        pOverrideProperties.isEmpty())
      return;

    // For each property in the property elements
    for (Map.Entry<String, Element> entryCur : pPropNameToElem.entrySet()) {
      String strPropName = entryCur.getKey();
      Element elemPropCur = entryCur.getValue();
      
      // Full dotted path of this property
      String strPropPath = ("".equals(pParentPropertyPath)) ? strPropName : pParentPropertyPath + "." + strPropName;
      
      if (isEchoPropertyNames())
        System.err.println("Property path: " + strPropPath);

      // Overrides for this property look like prop-path[attribute]
      String strPropPrefix = strPropPath + "[";

      for (Map.Entry<Object, Object> entryOverride : pOverrideProperties.entrySet()) {
        String strOverPropName = (String)entryOverride.getKey();

        if (strOverPropName.startsWith(strPropPrefix) &&
            strOverPropName.endsWith("]")) {
          // Example: the key "item.id[id-tokenizer]" with the prefix "item.id[" (8 characters)
          // yields the attribute name "id-tokenizer".
          String strAttributeName = 
            strOverPropName.substring(strPropPrefix.length(), strOverPropName.length() - 1);
          String strOverPropValue = (String)entryOverride.getValue();

          // Prune the property if we're looking at dot-path[delete!]=true
          if (strAttributeName.equals("delete!") && "true".equals(strOverPropValue)) {
            // The element is removed from whatever parent it is in at this point, which is the new
            // properties element once transformItem has built it.
            elemPropCur.getParentNode().removeChild(elemPropCur);
          }
          else if ("".equals(strOverPropValue)) {
            // An empty override value removes the attribute rather than setting it to "".
            elemPropCur.removeAttribute(strAttributeName);
          }
          else {
            elemPropCur.setAttribute(strAttributeName, strOverPropValue);
          }
        }
      }
    }  
  }

  /**
   *  Moves an element plus any preceding comments and text up to but not including the previous sibling element,
   *  either to the end of the new parent or just before its first child element with the given name.
   *
   *  @param pElement the element to append along with any preceding comments
   *  @param pElementNameBefore append the element to pNewParent just before the first child element with a matching name, or at the end if null or not found
   *  @param pNewParent the node to append the element to
   */
  protected void appendElementAndPrecedingComments(Element pElement, 
                                                   String pElementNameBefore,
                                                   Node pNewParent)
  {
    Node nodeOldParent = pElement.getParentNode();

    // Cheap out if there's really nothing to do
    if (nodeOldParent == pNewParent)
      return;

    Element elemBefore = null;

    if (pElementNameBefore != null) {
      // Just get the first element we can find
      elemBefore = DOMUtils.getChildElementByTagName((Element)pNewParent, pElementNameBefore);
    }

    // Save the index of the element in its parent
    int idxElement = getIndexOfChildNode(pElement);

    // Happens only for a node without a parent, so there are no preceding siblings to bring along.
    if (idxElement == -1) {
      // No siblings to move along - just add the element itself
      if (elemBefore != null) {
        pNewParent.insertBefore(pElement, elemBefore);
      }
      else {
        pNewParent.appendChild(pElement);
      }

      return;
    }
    
    // Find the closest preceding sibling that isn't a comment or text
    int idxStartCopyingAfter = getPreviousIndexOfNonCommentNonTextualSibling(nodeOldParent, idxElement);

    NodeList nlistChildren = nodeOldParent.getChildNodes();

    // Snapshot the children since moving nodes changes the live node list
    ArrayList<Node> listChildren = new ArrayList<Node>();
    int len = nlistChildren.getLength();

    for (int i = 0; i < len; i++)
      listChildren.add(nlistChildren.item(i));
      
    // Moves every node after the preceding element sibling up to and including pElement, so
    // leading comments and whitespace arrive first and keep their order. For example, with
    // children [elemA, text, comment, text, elemB] and pElement at index 4, the start index is 0
    // and nodes 1 to 4 are moved.
    for (int i = idxStartCopyingAfter + 1; i <= idxElement; i++) {
      Node nodeCur = listChildren.get(i);

      if (elemBefore != null) {
        pNewParent.insertBefore(nodeCur, elemBefore);
      }
      else {
        pNewParent.appendChild(nodeCur);
      }
    }
  }

  /**
   *  Returns the index of the previous sibling of a child node that isn't a comment, text,
   *  entity or entity reference node
   *
   *  @param pParent The node whose children to search
   *  @param pChildIndex The index of the child to look for non-comment, non-textual nodes just before
   *  @return the index of the previous sibling, or -1 if there isn't one
   */
  protected int getPreviousIndexOfNonCommentNonTextualSibling(Node pParent,
                                                              int pChildIndex)
  {
    NodeList nlistChildren = pParent.getChildNodes();
    int idxCur = pChildIndex - 1;

    while (idxCur >= 0) {
      Node nodeCur = nlistChildren.item(idxCur);

      switch (nodeCur.getNodeType()) {
      // Entity and entity reference nodes count as textual here, so they travel with the element
      // that follows them.
      case Node.TEXT_NODE:
      case Node.ENTITY_REFERENCE_NODE:
      case Node.ENTITY_NODE:
      case Node.COMMENT_NODE:
        break;

      default:
        return idxCur;
      }

      idxCur--;       
    }

    return -1;
  }
  
  /**
   *  Tells the rank of an element in its parent or -1 if the child cannot
   *  be found via a reference test
   *
   *  @param pNode the node whose parent child list the node should be in
   *  @return tells the rank of an element in its parent or -1 if the child cannot
   *  be found
   */
  protected int getIndexOfChildNode(Node pNode)
  {
    if (pNode.getParentNode() == null)
      return -1;

    NodeList nlistChildren = pNode.getParentNode().getChildNodes();
    int len = nlistChildren.getLength();

    // Uses reference identity, not structural equality, so an equal-looking sibling is never
    // mistaken for pNode.
    for (int i = 0; i < len; i++) {
      if (nlistChildren.item(i) == pNode)
        return i;
    }

    return -1;
  }

  /**
   * Handle the entire document, returning a DOM document representing it
   *
   * @param pSourceFile the input file to parse
   * @param pOverrideProperties the optional overrides to apply in Properties format
   * @return the parsed XML document
   */
  protected Document transformDocument(File pSourceFile, File pOverrideProperties) throws SAXException, ParserConfigurationException, IOException 
  {
    Document doc = loadDocument(pSourceFile);

    // Without an override file, an empty Properties is passed, so no overrides apply unless
    // echoing is on.
    Properties propsOverride = new Properties();

    if (pOverrideProperties != null) {
      propsOverride = parsePropertiesFile(pOverrideProperties);
    }

    // The document element must itself be an item, or transformItem throws.
    transformItem("", propsOverride, doc.getDocumentElement());
    return doc;
  }

  /**
   * Main entry point into the converter
   */
  public static void main(String []pArgs) throws SAXException, 
                                                 ParserConfigurationException, 
                                                 IOException 
  {
    // Register the naming factories and protocol handlers
    NucleusServlet.addNamingFactoriesAndProtocolHandlers();

    SearchXMLToEndecaXML s2e = new SearchXMLToEndecaXML();

    File fileOverride = null, fileOut = null;
    boolean bUsage = false;
    int idxCur;

    // Options are read until the first argument not starting with '-'. -props and -o without a
    // following argument fall through to "Unknown option".
    for (idxCur = 0; idxCur < pArgs.length && pArgs[idxCur].startsWith("-"); idxCur++) {
      int cRemaining = pArgs.length - idxCur;

      // Override properties file
      if ("-props".equals(pArgs[idxCur]) && cRemaining > 1) 
        fileOverride = new File(pArgs[++idxCur]);
      // Output file; stdout otherwise
      else if ("-o".equals(pArgs[idxCur]) && cRemaining > 1) 
        fileOut = new File(pArgs[++idxCur]);
      else if ("-echo".equals(pArgs[idxCur]))
        s2e.setEchoPropertyNames(true);
      else {
        System.err.println("Unknown option: " + pArgs[idxCur]);
        bUsage = true;
      }
    }

    // Exactly one positional argument, the input file, must remain after the options.
    if (bUsage || idxCur + 1 != pArgs.length) {
      System.err.println("Usage: [-props propsOverrideFile] [-o outputFile] ioc-file");
      System.exit(-1);
    }
    
    Document doc = s2e.transformDocument(new File(pArgs[idxCur]), fileOverride);

    Writer writerOut = null;
    FileOutputStream fos = null;
    PrintWriter printWriter = null;
    
    try {
      if (fileOut == null) {
        writerOut = new OutputStreamWriter(System.out, OUTPUT_FILE_ENCODING);
      }
      else {
        fos = new FileOutputStream(fileOut);
        writerOut = new OutputStreamWriter(fos, OUTPUT_FILE_ENCODING);
      }

      String documentString = getStringFromDocument(doc);

      // When the transform fails, nothing is written and the converter fails. With -o the output
      // file is still created, empty.
      if (documentString == null)
        throw new IOException("Failed to write the converted document");
      else {
        writerOut.write(documentString);
        // Only adds the trailing newline. Closing printWriter also closes writerOut, and the
        // second close has no further effect.
        printWriter = new PrintWriter(writerOut);
        printWriter.println();
      }
    } finally {
      try {
        if (printWriter != null)
          printWriter.close();

        if (writerOut != null) 
          writerOut.close();
      } finally {
        if (fos != null)
          fos.close();
      }
    }
  }

  /**
   * Write a DOM doc out to a string.
   *
   * @param pDocument DOM doc to transform
   * @return String value of the document, or null if pDocument is null or the transform fails
   */
  public static String getStringFromDocument(Document pDocument)
  { 
    if (pDocument == null)
      return null;
     
    // Only the document element is serialized, so the doctype has to be set again as output
    // properties below. Nodes outside the root element are not written.
    DOMSource domSource = new DOMSource(pDocument.getDocumentElement());
    StringWriter writer = new StringWriter();
    StreamResult result = new StreamResult(writer);
    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    DocumentType docType = pDocument.getDoctype();

    try {
      Transformer transformer = transformerFactory.newTransformer();
      // "no" means the XML declaration is written.
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

      if (docType != null && docType.getPublicId() != null) {
        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
                                      docType.getPublicId());
      }
      if (docType != null) {
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                                      docType.getSystemId());
      }

      transformer.setOutputProperty(OutputKeys.ENCODING, OUTPUT_FILE_ENCODING);
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(domSource, result);
    }
    catch (TransformerException e) {
      // Transform errors are not rethrown. The caller sees null.
      return null;
    }  
    
    return writer.toString();
  }
}
