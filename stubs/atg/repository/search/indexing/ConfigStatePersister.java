// Stand-in for the indexing framework's per-config state store (the host platform is not available).
package atg.repository.search.indexing;

import java.util.HashMap;
import java.util.Map;

/** Named values kept per output config and content id, e.g. the incremental generation. */
public class ConfigStatePersister {
  /** The name under which the incremental generation is kept. */
  public static final String GENERATION = "generation";

  Map<String, Object> mState = new HashMap<>();

  /** @return the value, or null */
  public synchronized Object getConfigStateProperty(String pConfigPath, String pContentId, String pName) {
    return mState.get(pConfigPath + "|" + pContentId + "|" + pName);
  }

  /** Sets the value. */
  public synchronized void setConfigStateProperty(String pConfigPath, String pContentId, String pName,
                                                  Object pValue) {
    mState.put(pConfigPath + "|" + pContentId + "|" + pName, pValue);
  }

  /** @return the generation partial loads are at, or -1 before the first baseline */
  public int getGenerationForIncremental(IndexingOutputConfig pConfig, String pContentId) {
    Object gen = getConfigStateProperty(pConfig.getAbsoluteName(), pContentId, GENERATION);
    return gen == null ? -1 : (Integer) gen;
  }
}
