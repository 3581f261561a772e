// Stand-in for the platform's message source (the host platform is not available).
package atg.nucleus.dms;

import atg.nucleus.GenericService;
import java.io.Serializable;

/**
 * A component that sends messages. With no message broker here, each message is
 * written to the log with its port and JMS type.
 */
public class DASMessageSource extends GenericService {

  /**
   * Sends an object message.
   * @param pMessage the message
   * @param pPortName the output port
   * @param pJMSType the JMS type
   */
  public void fireObjectMessage(Serializable pMessage, String pPortName, String pJMSType) {
    vlogInfo("Message on port {0}, JMS type {1}: {2}", pPortName, pJMSType, pMessage);
  }
}
