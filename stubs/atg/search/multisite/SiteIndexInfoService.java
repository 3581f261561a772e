// Stand-in for the search framework's site index service (the host platform is not available).
package atg.search.multisite;

import atg.nucleus.GenericService;

/** Tells indexing whether it makes documents per site and which sites; its siteManager reads the sites. */
public class SiteIndexInfoService extends GenericService {

  SiteManager mSiteManager;
  boolean mMultisite;
  String[] mSiteIds;

  /** @return the site manager */
  public SiteManager getSiteManager() { return mSiteManager; }

  /** @param pInfo filled with the multisite flag and the configured site ids */
  public void populateSiteIndexInfo(SiteIndexInfo pInfo) {
    pInfo.setMultisite(mMultisite);
    if (mSiteIds != null) for (String id : mSiteIds) pInfo.getSiteIDs().add(id);
  }
}
