// Stand-in for the container's base component class (the host platform is not available).
package atg.nucleus;

import atg.naming.AbsoluteNameable;
import atg.naming.NameContext;
import atg.nucleus.logging.LoggingFormatter;
import javax.servlet.Servlet;

/**
 * A component of the container: it has a name and an absolute name, logs under
 * that name and is started with doStartService and stopped with doStopService.
 */
public class GenericService extends LoggingFormatter implements AbsoluteNameable {

  String mName;
  String mAbsoluteName;
  boolean mRunning;
  Nucleus mNucleus;

  /** @return the container that created the component, else the global one */
  public Nucleus getNucleus() { return mNucleus != null ? mNucleus : Nucleus.getGlobalNucleus(); }

  /** @return the folder the component is in, against which its relative names are taken */
  public NameContext getNameContext() {
    String folder = mAbsoluteName == null ? "/" : Nucleus.folderOf(mAbsoluteName);
    return new NameContext() {
      public String getAbsoluteName() { return folder; }
      @Override
      public String toString() { return folder; }
    };
  }

  /**
   * @param pName a component path, absolute or relative to this component's folder
   * @return the component, created if needed, or null
   */
  public Object resolveName(String pName) {
    Nucleus nucleus = getNucleus();
    return nucleus == null ? null : nucleus.resolveName(pName, getNameContext(), true);
  }

  /** @return the component registered at this component's path, else this one */
  protected Object reResolveThis() {
    Nucleus nucleus = getNucleus();
    Object found = nucleus == null || mAbsoluteName == null ? null : nucleus.resolveName(mAbsoluteName, null, false);
    return found != null ? found : this;
  }

  /** @return the servlet of the component's admin page */
  protected Servlet createAdminServlet() {
    return new ServiceAdminServlet(this, getNucleus());
  }

  /** @return the last part of the component's path */
  public String getName() { return mName; }

  /** @return the component's full path */
  public String getAbsoluteName() { return mAbsoluteName; }
  /** @param pAbsoluteName the component's full path */
  public void setAbsoluteName(String pAbsoluteName) {
    mAbsoluteName = pAbsoluteName;
    if (pAbsoluteName != null) mName = pAbsoluteName.substring(pAbsoluteName.lastIndexOf('/') + 1);
  }

  @Override
  protected String getLoggingIdentifier() {
    return mAbsoluteName != null ? mAbsoluteName : getClass().getName();
  }

  /** @return true once the component has started */
  public boolean isRunning() { return mRunning; }

  /** Starts the component: doStartService, then it is running. @throws ServiceException if the start fails */
  public void startService() throws ServiceException {
    doStartService();
    mRunning = true;
  }

  /** Stops the component. @throws ServiceException if the stop fails */
  public void stopService() throws ServiceException {
    mRunning = false;
    doStopService();
  }

  /** Called when the component starts. @throws ServiceException if it can't start */
  public void doStartService() throws ServiceException {
  }

  /** Called when the component stops. @throws ServiceException if it can't stop */
  public void doStopService() throws ServiceException {
  }
}
