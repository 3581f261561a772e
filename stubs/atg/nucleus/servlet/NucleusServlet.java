// Stand-in for the container's web entry point (the host platform is not available).
package atg.nucleus.servlet;

/** The container's web entry point; only its start-up registration is used. */
public class NucleusServlet {

  /**
   * Registers the container's naming factories and URL protocol handlers.
   * The stand-in container has none beyond the JDK's, so nothing is added.
   */
  public static void addNamingFactoriesAndProtocolHandlers() {
  }
}
