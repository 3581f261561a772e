// Stand-in for the platform's site membership manager (the host platform is not available).
package atg.multisite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tells sites from site groups in item memberships. The site group ids are a
 * setting (<code>siteGroupIds</code>) of the shared instance.
 */
public class SiteMembershipManager {

  static final SiteMembershipManager sInstance = new SiteMembershipManager();

  Set<String> mSiteGroupIds = new HashSet<String>();

  /** @return the shared instance */
  public static SiteMembershipManager getSiteMembershipManager() { return sInstance; }

  /** @return the ids that name site groups, not sites */
  public Set<String> getSiteGroupIds() { return mSiteGroupIds; }
  /** @param pIds the ids that name site groups, not sites */
  public void setSiteGroupIds(Set<String> pIds) { mSiteGroupIds = pIds == null ? new HashSet<String>() : pIds; }

  /**
   * @param pMemberships site and site group ids
   * @return the site ids among them, in order, site groups left out
   * @throws SiteContextException if the memberships are null
   */
  public Collection<String> getSiteIds(Collection<String> pMemberships) throws SiteContextException {
    if (pMemberships == null) throw new SiteContextException("No memberships");
    List<String> sites = new ArrayList<String>();
    for (String id : pMemberships) if (!mSiteGroupIds.contains(id)) sites.add(id);
    return sites;
  }
}
