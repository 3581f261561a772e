// Stand-in for the indexing framework's partial load results (the host platform is not available).
package atg.repository.search.indexing;

import atg.search.index.IndexInfo;
import java.util.Set;

/** The outcome of a partial load: success, generations processed and whether anything was queued. */
public class IncrementalLoaderResults implements LoaderResults {
  boolean mSuccessful;
  Set<Integer> mGenerations;
  IndexInfo mIndexInfo;
  boolean mHadNoQueuedChanges;
  int mNumChanges;

  /** @param pSuccessful the outcome @param pGenerations the generations processed */
  public IncrementalLoaderResults(boolean pSuccessful, Set<Integer> pGenerations) {
    mSuccessful = pSuccessful;
    mGenerations = pGenerations;
  }

  public boolean isSuccessful() { return mSuccessful; }
  /** @return the generations processed */
  public Set<Integer> getGenerations() { return mGenerations; }
  /** @param pIndexInfo the index the load went to */
  public void setIndexInfo(IndexInfo pIndexInfo) { mIndexInfo = pIndexInfo; }
  /** @return the index the load went to */
  public IndexInfo getIndexInfo() { return mIndexInfo; }
  /** @return true if there was nothing to do */
  public boolean isHadNoQueuedChanges() { return mHadNoQueuedChanges; }
  /** @param pHadNoQueuedChanges true if there was nothing to do */
  public void setHadNoQueuedChanges(boolean pHadNoQueuedChanges) { mHadNoQueuedChanges = pHadNoQueuedChanges; }
  /** @param pNumChanges the number of item changes processed */
  public void setNumChanges(int pNumChanges) { mNumChanges = pNumChanges; }

  public String toString() {
    return "IncrementalLoaderResults[successful=" + isSuccessful() + ", changes=" + mNumChanges
      + ", hadNoQueuedChanges=" + mHadNoQueuedChanges + "]";
  }
}
