// Stand-in for the platform's XML file exception (the host platform is not available).
package atg.xml;

/** Thrown when an XML file of the configuration can't be found or read. */
public class XMLFileException extends Exception {
  /** @param pMessage what went wrong */
  public XMLFileException(String pMessage) {
    super(pMessage);
  }
}
