// Stand-in for the platform's site membership manager (the host platform is not available).
package atg.multisite;

import java.util.ArrayList;
import java.util.Collection;

/** Tells sites from site groups in item memberships; no site groups are set up here. */
public class SiteMembershipManager {

  static final SiteMembershipManager sInstance = new SiteMembershipManager();

  /** @return the shared instance */
  public static SiteMembershipManager getSiteMembershipManager() { return sInstance; }

  /**
   * @param pMemberships site and site group ids
   * @return the site ids among them, in order, site groups left out
   * @throws SiteContextException if the memberships are null
   */
  public Collection<String> getSiteIds(Collection<String> pMemberships) throws SiteContextException {
    if (pMemberships == null) throw new SiteContextException("No memberships");
    return new ArrayList<String>(pMemberships);
  }
}
