package atg.endeca.index.configuration;

import atg.nucleus.GenericService;

/**
 * This class provides the properties needed to properly configure an 
 * Endeca indexing operation. Any property left unset here is inherited from
 * the parent {@link IndexingHostConfiguration}, if one is configured.
 */
public class IndexingHostConfiguration extends GenericService {

  /**
   * The class version string.
   */
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/configuration/IndexingHostConfiguration.java#3 $" +
    "$Change: 1174377 $";
  
  /**
   * Getters delegate to the parent recursively, so parents must not form a cycle or a lookup never
   * ends.
   */
  private IndexingHostConfiguration mParentSettings;

  /**
   * Sets a parent to use for defaults of any property this instance leaves
   * unset (null, or 0 for ports).<br>
   * <br>
   * Essentially, things work like this:<br>
   * 
   * For all properties X<br>
   * &nbsp;&nbsp;if this.getX() is unset &amp;&amp; parentSettings != null<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;return parentSettings.getX()<br>
   * &nbsp;&nbsp;else<br>
   * &nbsp;&nbsp;&nbsp;&nbsp;return this.getX()
   * 
   * @param pParentSettings
   *          The parent indexing settings.
   */
  public void setParentSettings(IndexingHostConfiguration pParentSettings) {
    this.mParentSettings = pParentSettings;
  }

  /**
   * The configured parent index settings.
   * 
   * @return The configured parent index settings.
   */
  public IndexingHostConfiguration getParentSettings() {
    return mParentSettings;
  }

  private String mEACHostName;

  /**
   * Sets the host to which the Endeca Application Controller belongs.
   * 
   * @param pEACHostName
   *          The host to which the Endeca Application Controller belongs.
   */
  public void setEACHostName(String pEACHostName) {
    this.mEACHostName = pEACHostName;
  }

  /**
   * Gets the host to which the Endeca Application Controller belongs.
   * 
   * @return The host to which the Endeca Application Controller belongs.
   */
  public String getEACHostName() {
    // Only null counts as unset. An empty string counts as set and hides the parent's value.
    if (mEACHostName == null && null != getParentSettings()) {
      return getParentSettings().getEACHostName();
    }
    return mEACHostName;
  }

  private int mEACPort;

  /**
   * Sets the port to which the Endeca Application Controller is running.
   * 
   * @param pEACPort
   *          The port to which the Endeca Application Controller is running.
   */
  public void setEACPort(int pEACPort) {
    this.mEACPort = pEACPort;
  }

  /**
   * Gets the port to which the Endeca Application Controller is running.
   * 
   * @return The port to which the Endeca Application Controller is running.
   */
  public int getEACPort() {
    // 0 means unset. While a parent exists, a port of 0 cannot be kept on this instance because
    // the parent's value is returned instead.
    if (mEACPort == 0 && null != getParentSettings()) {
      return getParentSettings().getEACPort();
    }
    return mEACPort;
  }

  private String mCASHostName;

  /**
   * Sets the host to which the CAS belongs.
   * 
   * @param pCASHostName
   *          The host to which the CAS belongs.
   */
  public void setCASHostName(String pCASHostName) {
    this.mCASHostName = pCASHostName;
  }

  /**
   * Gets the host to which the CAS belongs.
   * 
   * @return The host to which the CAS belongs.
   */
  public String getCASHostName() {
    // Same rule as the EAC host: only null falls through to the parent.
    if (mCASHostName == null && null != getParentSettings()) {
      return getParentSettings().getCASHostName();
    }
    return mCASHostName;
  }

  private int mCASPort;

  /**
   * Sets the port to which the CAS belongs.
   * 
   * @param pCASPort
   *          The port to which the CAS belongs.
   */
  public void setCASPort(int pCASPort) {
    this.mCASPort = pCASPort;
  }

  /**
   * Gets the port to which the CAS belongs.
   * 
   * @return The port to which the CAS belongs.
   */
  public int getCASPort() {
    // Same rule as the EAC port: 0 falls through to the parent.
    if (mCASPort == 0 && null != getParentSettings()) {
      return getParentSettings().getCASPort();
    }
    return mCASPort;
  }

}
