// Stand-in for the search framework's site index description (the host platform is not available).
package atg.search.multisite;

import java.util.LinkedHashSet;
import java.util.Set;

/** Whether an index is split by site, and the ids of the sites indexed. */
public class SiteIndexInfo {

  boolean mMultisite;
  Set<String> mSiteIDs = new LinkedHashSet<>();

  /** @return true if documents are made per site */
  public boolean isMultisite() { return mMultisite; }
  /** @param pMultisite true if documents are made per site */
  public void setMultisite(boolean pMultisite) { mMultisite = pMultisite; }
  /** @return the ids of the sites indexed (modifiable) */
  public Set<String> getSiteIDs() { return mSiteIDs; }

  @Override
  public String toString() { return "multisite=" + mMultisite + " sites=" + mSiteIDs; }
}
