// Stand-in for the indexing framework's XML writer exception (the host platform is not available).
package atg.repository.search.indexing;

/** Thrown when an XMLWriter is used out of order, such as closing a tag that is not open. */
public class XMLWriterException extends Exception {
  /** @param pMessage the reason */
  public XMLWriterException(String pMessage) { super(pMessage); }
}
