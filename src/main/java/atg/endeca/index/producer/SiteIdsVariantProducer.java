package atg.endeca.index.producer;

import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.Utils;
import atg.repository.search.indexing.VariantProducer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This producer generates a single variant of a document holding the ids of
 * all the sites it belongs to, allowing site awareness to be added to views.
 */

public class SiteIdsVariantProducer
extends GenericService
implements VariantProducer
{

  /**
   * This method is responsible for getting the site ids of the item from
   * its site and site group properties and putting them in the context.
   * Only one variant is generated.
   * 
   * @param pContext
   * @param pPropertyName
   * @param pItem
   * @param pIndex
   * @param pUniqueParams
   * 
   * @return boolean - false if no more variants are to be created for this item
   */
  public boolean prepareNextVariant (Context pContext, String pPropertyName, RepositoryItem pItem, int pIndex, Map pUniqueParams)
  {
    // Exactly one variant is produced per item. Index 0 prepares it, and any later index ends the
    // sequence.
    if(pIndex == 0){

      Collection<String> siteContextValues = null;
      StringBuilder sitePropertyName = new StringBuilder();
      StringBuilder siteGroupPropertyName = new StringBuilder();

      try {
        Utils.getSiteAndSiteGroupsPropertyNames(pItem.getItemDescriptor(), pContext, sitePropertyName, siteGroupPropertyName);
        siteContextValues = Utils.getSiteIdsFromSiteProperties(pItem, sitePropertyName.toString(), siteGroupPropertyName.toString());
      } catch (RepositoryException e) {
        // On failure only the message is logged. The variant is still produced, with whatever
        // sites were found, possibly none.
        vlogError(e.getMessage());
      }

      // When no sites are found, an empty list is stored rather than null, so readers of the
      // attribute always get a list.
      List<String> siteContextList = new ArrayList<String>();

      if (siteContextValues != null) {
        siteContextList.addAll(siteContextValues);
      }

      pContext.setAttribute ("atg.siteVariantProdcer.siteValue", siteContextList);

      return true;
    }
    else
      return false;

  }

}
