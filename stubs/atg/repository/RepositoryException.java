// Stand-in for the platform's repository exception (the host platform is not available).
package atg.repository;

/** Thrown when a repository operation fails. */
public class RepositoryException extends Exception {
  /** @param pMessage the reason */
  public RepositoryException(String pMessage) { super(pMessage); }
  /** @param pCause the cause */
  public RepositoryException(Throwable pCause) { super(pCause); }
}
