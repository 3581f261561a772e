package atg.endeca.configuration;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Routes content to one application per group of sites: each entry of
 * <code>applicationGroupingMap</code> maps a group name (which becomes part of the
 * application name) to the ids of its sites, e.g.
 * <code>applicationGroupingMap=north=siteA,siteB,south=siteC</code>.
 */
public class GroupingApplicationRoutingStrategy implements ApplicationConfiguration.RoutingStrategy<List<String>> {

  private Map<String, List<String>> mApplicationGroupingMap;

  /** @return group name to site ids */
  public Map<String, List<String>> getApplicationGroupingMap() {
    return mApplicationGroupingMap;
  }

  /** @param pApplicationGroupingMap group name to site ids */
  public void setApplicationGroupingMap(Map<String, List<String>> pApplicationGroupingMap) {
    mApplicationGroupingMap = pApplicationGroupingMap;
  }

  /** @return the site groups */
  @Override
  public Collection<List<String>> getRoutingObjects() {
    return mApplicationGroupingMap.values();
  }

  /** @param pGrouping a site group @return its name, or null if it is not in the map */
  @Override
  public String getRoutingName(List<String> pGrouping) {
    for (Map.Entry<String, List<String>> entry : mApplicationGroupingMap.entrySet()) {
      if (entry.getValue().equals(pGrouping)) return entry.getKey();
    }
    return null;
  }
}
