package atg.endeca.index.producer;

import atg.multisite.SiteContextException;
import atg.multisite.SiteMembershipManager;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.Utils;
import atg.repository.search.indexing.VariantProducer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This producer is a grouping version of {@link SiteIdsVariantProducer}. It
 * attempts to reduce the number of variants by grouping sites based on an Endeca application
 * configuration.
 */
public class MultipleSiteVariantProducer 
extends GroupingVariantProducer
implements VariantProducer 
{

  /**
   * parameters grouping key.
   */
  private String mParamsGroupingKey = "siteIds";
  
  /**
   * Returns the name of the parameters map key used when indexing sites.
   * 
   * @return key name e.g. "siteIds"
   */
  public String getParamsGroupingKey() {
    return mParamsGroupingKey;
  }


  /**
   * Sets the name of the parameters map key used when indexing sites.
   * 
   * @param pParamsGroupingKey
   */
  public void setParamsGroupingKey(String pParamsGroupingKey) {
    mParamsGroupingKey = pParamsGroupingKey;
  }
  
  
  /**
   * Determines if item is in the grouping
   * @param pItem Item to test
   * @param pSiteGrouping Grouping to test
   * @param pContext The Context set up from a call to prepareNextVariant
   * @return true if item passes test
   */
  @Override
  protected boolean isItemInGrouping(RepositoryItem pItem, List<String> pSiteGrouping, Context pContext) {

    Collection<String> siteContextValues = null;
    Set<String> siteContextValuesSet = null;
    StringBuilder sitePropertyName = new StringBuilder();
    StringBuilder siteGroupPropertyName = new StringBuilder();
    
    try {
      // When context membership is enabled, sites come from the item's memberships, with site
      // groups reduced to site ids. Otherwise the site and site group properties are used, but
      // only when the lookup reports them found.
      if(pItem.getItemDescriptor().isContextMembershipEnabled()) {
        siteContextValues = pItem.getContextMemberships();
        // filter out any site groups from the list
        siteContextValues = SiteMembershipManager.getSiteMembershipManager().getSiteIds(siteContextValues);
      } else if( Utils.getSiteAndSiteGroupsPropertyNames(pItem.getItemDescriptor(), pContext, sitePropertyName, siteGroupPropertyName) ){
        siteContextValues = Utils.getSiteIdsFromSiteProperties(pItem, sitePropertyName.toString(), siteGroupPropertyName.toString());
      }
    } catch (RepositoryException | SiteContextException e) {
      // A lookup failure is only logged. siteContextValues stays null, so the item counts as being
      // in no grouping and the export does not stop.
      vlogError(e , "Error getting site list for item {0.repositoryId}", pItem);
    }

    
    // Copy the sites into a set - retainAll would fail if the collection is immutable
    if(siteContextValues != null && siteContextValues.size() > 0) {
      // The HashSet also drops duplicate site ids.
      siteContextValuesSet = new HashSet<String>(siteContextValues);
      
      if (pSiteGrouping != null && pSiteGrouping.size() > 0) {
        siteContextValuesSet.retainAll(pSiteGrouping);
      } else {
        // A null or empty grouping matches no site.
        siteContextValuesSet.clear();
      }
    }

    // The site value is reset to null on no match, so no site list from an earlier check stays in
    // the context.
    if(siteContextValuesSet == null || siteContextValuesSet.size() == 0) {
      // no site in common with the grouping. Set context attribute and return false
      pContext.setAttribute("atg.siteVariantProdcer.siteValue", null);
      return false;
    }
    
    // Convert set to list.
    List<String> siteContextList = new ArrayList<String>();
    // Only the sites shared by the item and the grouping are stored. For example, item sites {a,
    // b, c} with grouping [b, d] give [b]. The order comes from the set and is not guaranteed.
    siteContextList.addAll(siteContextValuesSet);
    
    // Set site in context and return value
    pContext.setAttribute("atg.siteVariantProdcer.siteValue", siteContextList);
    return true;
  }


  /**
   * The unique params key defaults to "siteIds" and can be changed through paramsGroupingKey.
   */
  @Override
  protected String getUniqueParamsGroupingKeyName() {
    // uses siteIds
    return getParamsGroupingKey();
  }
}
