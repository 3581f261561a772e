package atg.endeca.assembler.configuration;

/** A host name and a port, read from <code>host:port</code>. */
public class HostAndPort {

  private final String mHostName;
  private final int mPort;

  /**
   * @param pHostName the host
   * @param pPort the port
   */
  public HostAndPort(String pHostName, int pPort) {
    mHostName = pHostName;
    mPort = pPort;
  }

  /**
   * @param pText <code>host:port</code>
   * @return the host and port
   * @throws IllegalArgumentException if the text has no port
   */
  public static HostAndPort parse(String pText) {
    int colon = pText.lastIndexOf(':');
    if (colon < 0) throw new IllegalArgumentException("Not host:port: " + pText);
    return new HostAndPort(pText.substring(0, colon).trim(), Integer.parseInt(pText.substring(colon + 1).trim()));
  }

  /** @return the host */
  public String getHostName() { return mHostName; }

  /** @return the port */
  public int getPort() { return mPort; }

  @Override
  public String toString() { return mHostName + ":" + mPort; }
}
