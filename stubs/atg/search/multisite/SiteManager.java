// Stand-in for the platform's site manager (the host platform is not available).
package atg.search.multisite;

import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

/** Reads the site items of a site repository. */
public class SiteManager extends GenericService {
  Repository mSiteRepository;
  String mSiteItemDescriptorName = "siteConfiguration";

  /** @return the repository of the sites */
  public Repository getSiteRepository() { return mSiteRepository; }
  /** @param pRepository the repository of the sites */
  public void setSiteRepository(Repository pRepository) { mSiteRepository = pRepository; }

  /** @return all sites of the site repository @throws RepositoryException on a read error */
  public RepositoryItem[] getAllSites() throws RepositoryException { return getAllSites(mSiteRepository); }

  /** @param pRepository a site repository @return all its sites @throws RepositoryException on a read error */
  public RepositoryItem[] getAllSites(Repository pRepository) throws RepositoryException {
    RepositoryView view = pRepository.getItemDescriptor(mSiteItemDescriptorName).getRepositoryView();
    RepositoryItem[] sites = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
    return sites == null ? new RepositoryItem[0] : sites;
  }

  /** @param pId a site id @return the site, or null @throws RepositoryException on a read error */
  public RepositoryItem getSite(String pId) throws RepositoryException {
    return mSiteRepository.getItem(pId, mSiteItemDescriptorName);
  }
}
