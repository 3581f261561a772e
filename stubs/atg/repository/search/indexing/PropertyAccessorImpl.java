// Stand-in for the indexing framework's property accessor (the host platform is not available).
package atg.repository.search.indexing;

import atg.beans.DynamicBeans;
import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads the value of an output property from an item. A dotted name is a
 * path (collections along the way give a list of values). A name starting
 * with "$" is computed: $repositoryId, $url, $baseUrl and $docId of the
 * document being built, $siteId (the sites a site variant producer put in the
 * context), and $repository.x / $itemDescriptor.x (bean property x of the
 * item's repository or item type).
 */
public class PropertyAccessorImpl extends GenericService {

  /** The context attribute where site variant producers put the site ids of the variant. */
  public static final String SITE_VALUE_ATTRIBUTE = "atg.siteVariantProdcer.siteValue";

  /**
   * @param pContext the context @param pItem the item @param pPropertyName the property name
   * @param pType the configured type @return the value of a meta property
   */
  public Object getMetaPropertyValue(Context pContext, RepositoryItem pItem, String pPropertyName, PropertyTypeEnum pType) {
    return getTextOrMetaPropertyValue(pContext, pItem, pPropertyName, pType);
  }

  /**
   * @param pContext the context @param pItem the item @param pPropertyName the property name
   * @param pType the configured type @return the value of a text property
   */
  public Object getTextPropertyValue(Context pContext, RepositoryItem pItem, String pPropertyName, PropertyTypeEnum pType) {
    return getTextOrMetaPropertyValue(pContext, pItem, pPropertyName, pType);
  }

  /**
   * @param pContext the context @param pItem the item @param pPropertyName the property name
   * @param pType the configured type @return the value, computed for "$" names
   */
  protected Object getTextOrMetaPropertyValue(Context pContext, RepositoryItem pItem, String pPropertyName, PropertyTypeEnum pType) {
    if (pPropertyName.startsWith("$")) return resolveDollarProperty(pContext, pItem, pPropertyName);
    return getPropertyPathValue(pItem, pPropertyName);
  }

  /**
   * @param pContext the context @param pItem the item @param pPropertyName a "$" name
   * @return its value, or null if unknown
   */
  protected Object resolveDollarProperty(Context pContext, RepositoryItem pItem, String pPropertyName) {
    switch (pPropertyName) {
      case "$repositoryId": return pItem.getRepositoryId();
      case "$url": return pContext == null ? null : pContext.getCurrentURL();
      case "$baseUrl": return pContext == null ? null : pContext.getCurrentBaseURL();
      case "$docId": return pContext == null ? null : pContext.getDocumentId();
      case "$siteId": return pContext == null ? null : pContext.getAttribute(SITE_VALUE_ATTRIBUTE);
      default:
    }
    try {
      if (pPropertyName.startsWith("$repository.")) return getPropertyPathValue(pItem.getRepository(), pPropertyName.substring(12));
      if (pPropertyName.startsWith("$itemDescriptor.")) return getPropertyPathValue(pItem.getItemDescriptor(), pPropertyName.substring(16));
    } catch (RepositoryException e) {
      vlogError(e, "Can't read {0} of {1}", pPropertyName, pItem);
      return null;
    }
    vlogWarning("Unknown property {0}", pPropertyName);
    return null;
  }

  /**
   * @param pBean an item, map, bean or collection of them
   * @param pPath a dotted property path
   * @return the value; a list when a collection is met on the way
   */
  public static Object getPropertyPathValue(Object pBean, String pPath) {
    Object value = pBean;
    for (String name : pPath.split("\\.")) {
      if (value instanceof Collection) {
        List<Object> list = new ArrayList<>();
        for (Object element : (Collection<?>) value) {
          Object sub = getPropertyPathValue(element, name);
          if (sub instanceof Collection) list.addAll((Collection<?>) sub);
          else if (sub != null) list.add(sub);
        }
        value = list;
      }
      else if (value instanceof RepositoryItem) value = ((RepositoryItem) value).getPropertyValue(name);
      else if (value instanceof Map) value = ((Map<?, ?>) value).get(name);
      else if (value != null) {
        try {
          value = DynamicBeans.getPropertyValue(value, name);
        } catch (Exception e) {
          return null;
        }
      }
    }
    return value;
  }
}
