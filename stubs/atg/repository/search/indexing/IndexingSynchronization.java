// Stand-in for the indexing framework's session hooks (the host platform is not available).
package atg.repository.search.indexing;

/** Told when an indexing session of an output config starts and is about to end. */
public interface IndexingSynchronization {
  /** Called after the session and its context are set up. */
  void afterSessionStart(Context pContext) throws IndexingException;
  /** Called after the items were processed, before the session ends. */
  void beforeSessionEnd(Context pContext) throws IndexingException;
}
