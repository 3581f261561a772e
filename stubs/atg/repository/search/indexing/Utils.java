// Stand-in for the indexing framework's site helpers (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Finds the sites an item belongs to, from its site and site group properties. */
public class Utils {

  /** The property holding an item's sites (ids or site items). */
  public static final String SITE_IDS_PROPERTY = "siteIds";
  /** The property holding an item's site groups (items whose "sites" property holds sites). */
  public static final String SITE_GROUPS_PROPERTY = "siteGroups";

  /**
   * @param pDescriptor an item type @param pContext the context
   * @param pSitePropertyName gets the site property name, if the type has it
   * @param pSiteGroupPropertyName gets the site group property name, if the type has it
   * @return true if the type has either
   */
  public static boolean getSiteAndSiteGroupsPropertyNames(RepositoryItemDescriptor pDescriptor, Context pContext,
      StringBuilder pSitePropertyName, StringBuilder pSiteGroupPropertyName) {
    boolean found = false;
    if (pDescriptor.getPropertyDescriptor(SITE_IDS_PROPERTY) != null) {
      pSitePropertyName.append(SITE_IDS_PROPERTY);
      found = true;
    }
    if (pDescriptor.getPropertyDescriptor(SITE_GROUPS_PROPERTY) != null) {
      pSiteGroupPropertyName.append(SITE_GROUPS_PROPERTY);
      found = true;
    }
    return found;
  }

  /**
   * @param pItem an item @param pSitePropertyName its site property, or empty
   * @param pSiteGroupPropertyName its site group property, or empty
   * @return the ids of its sites and of the sites of its site groups
   */
  public static Collection<String> getSiteIdsFromSiteProperties(RepositoryItem pItem, String pSitePropertyName, String pSiteGroupPropertyName) {
    Set<String> ids = new LinkedHashSet<>();
    if (pSitePropertyName != null && pSitePropertyName.length() > 0) addIds(ids, pItem.getPropertyValue(pSitePropertyName));
    if (pSiteGroupPropertyName != null && pSiteGroupPropertyName.length() > 0) {
      Object groups = pItem.getPropertyValue(pSiteGroupPropertyName);
      if (groups instanceof RepositoryItem) addIds(ids, ((RepositoryItem) groups).getPropertyValue("sites"));
      else if (groups instanceof Collection) for (Object group : (Collection<?>) groups)
        if (group instanceof RepositoryItem) addIds(ids, ((RepositoryItem) group).getPropertyValue("sites"));
    }
    return ids;
  }

  static void addIds(Set<String> pIds, Object pValue) {
    if (pValue instanceof Collection) for (Object v : (Collection<?>) pValue) addIds(pIds, v);
    else if (pValue instanceof Object[]) for (Object v : (Object[]) pValue) addIds(pIds, v);
    else if (pValue instanceof RepositoryItem) pIds.add(((RepositoryItem) pValue).getRepositoryId());
    else if (pValue != null) pIds.add(pValue.toString());
  }
}
