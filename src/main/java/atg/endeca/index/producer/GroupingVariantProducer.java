package atg.endeca.index.producer;

import atg.endeca.configuration.GroupingApplicationRoutingStrategy;
import atg.nucleus.GenericService;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.VariantProducer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This producer generates a variant for each application group defined in
 * applicationGroupingMap
 */
public abstract class GroupingVariantProducer extends GenericService
  implements VariantProducer 
{

  //-----------------------------------
  /** 
   * Context attribute key holding the grouping map key iterator
   */
  public static final String GROUPING_MAP_KEY_ITER = "atg.multipleSiteVariantProducer.groupingMapKeyIterator";

  
  /**
   * GroupingApplicationRoutingStrategy 
   */
  private GroupingApplicationRoutingStrategy mGroupingApplicationRoutingStrategy;
  
  //-----------------------------------
  /**
   * Returns GroupingApplicationRoutingStrategy
   */
  public GroupingApplicationRoutingStrategy getGroupingApplicationRoutingStrategy() {
    return mGroupingApplicationRoutingStrategy;
  }


  /**
   * Sets GroupingApplicationRoutingStrategy
   * 
   * @param pGroupingApplicationRoutingStrategy the default to set to
   */
  public void setGroupingApplicationRoutingStrategy(GroupingApplicationRoutingStrategy pGroupingApplicationRoutingStrategy) {
    mGroupingApplicationRoutingStrategy = pGroupingApplicationRoutingStrategy;
  }
  
  
  //-----------------------------------
  /**
   * This method is responsible for deciding on and creating the variants. For
   * each item to be exported, this method will executed repeatedly (for
   * i=0 - how many variants do you require)
   * 
   * @param pContext 
   * @param pPropertyName 
   * @param pItem 
   * @param pIndex 
   * @param pUniqueParams 
   * 
   * @return boolean false if no more variants are to be created for this item
   */
  @SuppressWarnings("unchecked")
  public boolean prepareNextVariant (Context pContext,
                                     String pPropertyName,
                                     RepositoryItem pItem,
                                     int pIndex, 
                                     Map pUniqueParams)
  {
    // Get grouping from the routingStrategy.
    Map<String, List<String>> applicationGroupingMap = this.getGroupingApplicationRoutingStrategy().getApplicationGroupingMap();
    
    // Callers must start each item at pIndex 0. Later indexes read the iterator stored by that
    // first call, and after the final false return the stored iterator is null.
    Iterator<String> keyIterator;
    
    // If this is the first call to this method, set up the values in the context.
    if (pIndex == 0) {
      // Create an iterator to the grouping map
      keyIterator = applicationGroupingMap.keySet().iterator();
      
      // store the iterator
      pContext.setAttribute(GROUPING_MAP_KEY_ITER, keyIterator);
    } else {
      // Get the key iterator from the context.
      keyIterator = (Iterator<String>)pContext.getAttribute(GROUPING_MAP_KEY_ITER);
    }

    // Loop looking for a grouping with a site in common with the item.
    boolean contextSet = false;
    // Groupings that share no site with the item are skipped, so pIndex counts emitted variants
    // rather than map keys. The stored iterator walks the live key set, so a change to the
    // grouping map between calls for one item can disturb the scan.
    while (keyIterator.hasNext() && !contextSet) {
      String key = keyIterator.next();
      List<String> grouping = applicationGroupingMap.get(key);
      if(isItemInGrouping (pItem, grouping, pContext)) {
        // Put the grouping in the context and put grouping key string ino unique params.
        pContext.setAttribute("atg.groupingVariantProducer.groupingValue", grouping);
        // The unique params value is the grouping's sites joined by ".", so [siteA, siteB] gives
        // "siteA.siteB".
        pUniqueParams.put(getUniqueParamsGroupingKeyName(), convertGroupingToString(grouping));
        return true;
      }
    }

    // No remaining grouping matched. Set context values to null and return false.
    pContext.setAttribute("atg.groupingVariantProducer.groupingValue", null);
    // Clearing the stored iterator and grouping ends the sequence for this item. No grouping from
    // this item is left in the context or unique params for the next one.
    pContext.setAttribute(GROUPING_MAP_KEY_ITER, null);
    pUniqueParams.put(getUniqueParamsGroupingKeyName(), null);
    return false;
  }


  /**
   * Determines if item is in the grouping
   * @param pItem Item to test
   * @param pGrouping Grouping to test
   * @param pContext The Context set up from a call to prepareNextVariant
   * @return true if item passes test
   */
  protected abstract boolean isItemInGrouping(RepositoryItem pItem, List<String> pGrouping, Context pContext);
  
  
  /**
   * Abstract method to get the unique params key name for the derived class.
   * 
   * @return String key name
   */
  protected abstract String getUniqueParamsGroupingKeyName();
  
  
  /**
   * Converts a grouping list to string.
   * @param pGrouping List to convert
   * @return String version of list separated by "."
   */
  private String convertGroupingToString(List<String> pGrouping) {
    StringBuilder groupingString = new StringBuilder();
    
    for (String site : pGrouping) {
      // The separator goes before every site except the first, so there is no leading or trailing
      // dot. An empty grouping yields an empty string.
      if (groupingString.length() > 0) {
        groupingString.append(".");
      }
      groupingString.append(site);
    }
    
    return groupingString.toString();
  }
}
