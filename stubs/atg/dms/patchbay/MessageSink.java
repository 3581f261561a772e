// Stand-in for the patch bay's message receiver interface (the host platform is not available).
package atg.dms.patchbay;

import javax.jms.JMSException;
import javax.jms.Message;

/** A component that receives messages from the patch bay. */
public interface MessageSink {
  /**
   * @param pPortName the input port the message came in on
   * @param pMessage the message
   * @throws JMSException if the message can't be read
   */
  public void receiveMessage(String pPortName, Message pMessage) throws JMSException;
}
