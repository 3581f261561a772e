// Stand-in for the search framework's site index service (the host platform is not available).
package atg.search.multisite;

import atg.nucleus.GenericService;

/** Tells indexing whether it makes documents per site and which sites; its siteManager reads the sites. */
public class SiteIndexInfoService extends GenericService {

  SiteManager mSiteManager;
  boolean mMultisite;

  /** @return the site manager */
  public SiteManager getSiteManager() { return mSiteManager; }
  /** @param pManager the site manager */
  public void setSiteManager(SiteManager pManager) { mSiteManager = pManager; }
  /** @param pMultisite true if documents are made per site */
  public void setMultisite(boolean pMultisite) { mMultisite = pMultisite; }

  /** @param pInfo filled with the multisite flag; the site ids are left to the caller */
  public void populateSiteIndexInfo(SiteIndexInfo pInfo) {
    pInfo.setMultisite(mMultisite);
  }
}
