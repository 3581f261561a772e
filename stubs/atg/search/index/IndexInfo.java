// Stand-in for the search framework's index description (the host platform is not available).
package atg.search.index;

import atg.search.multisite.SiteIndexInfo;

/** What an indexing run indexes: the content id of its state and the sites. */
public class IndexInfo {

  /** How an indexing run changes the recorded incremental state. */
  public enum IncrementalStateAdjustment {
    /** The run records its state as usual. */
    NORMAL,
    /** A test run: its content is not meant to represent the index state. */
    NOOP
  }

  String mContentId = "default";
  SiteIndexInfo mSiteIndexInfo = new SiteIndexInfo();
  IncrementalStateAdjustment mIncrementalStateAdjustment = IncrementalStateAdjustment.NORMAL;

  /** @return the id under which the incremental state is kept */
  public String getContentId() { return mContentId; }
  /** @param pContentId the id under which the incremental state is kept */
  public void setContentId(String pContentId) { mContentId = pContentId; }
  /** @return the sites indexed */
  public SiteIndexInfo getSiteIndexInfo() { return mSiteIndexInfo; }
  /** @param pValue how the run changes the incremental state */
  public void setIncrementalStateAdjustment(IncrementalStateAdjustment pValue) { mIncrementalStateAdjustment = pValue; }

  @Override
  public String toString() {
    return "IndexInfo[" + mContentId + ", " + mIncrementalStateAdjustment + ", " + mSiteIndexInfo + "]";
  }
}
