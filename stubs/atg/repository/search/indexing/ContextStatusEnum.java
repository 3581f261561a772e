// Stand-in for the indexing framework's run status (the host platform is not available).
package atg.repository.search.indexing;

/** The status of an indexing run. */
public enum ContextStatusEnum {
  /** Items are being processed. */
  RUNNING,
  /** A cancel was asked for; the run stops at the next item. */
  CANCELING
}
