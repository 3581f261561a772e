// Stand-in for the indexing framework's context-aware session (the host platform is not available).
package atg.repository.search.indexing;

/** A session that is told the context of the run it serves. */
public interface ContextAwareDocumentSubmitterSession extends DocumentSubmitterSession {
  /** Called once the run's context is set up. */
  void setContext(Context pContext);
}
