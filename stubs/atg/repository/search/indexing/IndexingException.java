// Stand-in for the indexing framework's exception (the host platform is not available).
package atg.repository.search.indexing;

/** Thrown when indexing fails. */
public class IndexingException extends Exception {
  /** @param pMessage the reason */
  public IndexingException(String pMessage) { super(pMessage); }
  /** @param pCause the cause */
  public IndexingException(Throwable pCause) { super(pCause); }
  /** @param pMessage the reason @param pCause the cause */
  public IndexingException(String pMessage, Throwable pCause) { super(pMessage, pCause); }
}
