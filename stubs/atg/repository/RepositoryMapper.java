// Stand-in for the platform's repository path mapper (the host platform is not available).
package atg.repository;

import atg.nucleus.GenericService;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps the paths of local repository components to the paths of the
 * repositories they stand for, and back.
 */
public class RepositoryMapper extends GenericService {

  Map<String, String> mRepositoryMappings;

  /** @return mapped repository path to local path, or null if there are no mappings */
  public Map<String, String> getReverseRepositoryMappings() {
    if (mRepositoryMappings == null) return null;
    Map<String, String> reverse = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> e : mRepositoryMappings.entrySet()) reverse.put(e.getValue(), e.getKey());
    return reverse;
  }

  /**
   * @param pMappedPath a mapped repository path
   * @return the local path mapped to it, or pMappedPath itself if none is
   */
  public String getReverseMappedRepositoryPath(String pMappedPath) {
    Map<String, String> reverse = getReverseRepositoryMappings();
    String local = reverse == null ? null : reverse.get(pMappedPath);
    return local != null ? local : pMappedPath;
  }
}
