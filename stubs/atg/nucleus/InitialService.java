// Stand-in for the container's start-up list component (the host platform is not available).
package atg.nucleus;

/** The component at /Initial: on start it resolves (and so starts) each of its initial services. */
public class InitialService extends GenericService {

  String[] mInitialServices = new String[0];

  /** @return the paths of the components started with the container */
  public String[] getInitialServices() { return mInitialServices; }
  /** @param pPaths the paths of the components started with the container */
  public void setInitialServices(String[] pPaths) { mInitialServices = pPaths; }

  /** Starts each initial service; one that fails is logged and the others still start. */
  @Override
  public void doStartService() {
    for (String path : mInitialServices) {
      if (resolveName(path) == null) logError("Initial service " + path + " did not start");
    }
  }
}
