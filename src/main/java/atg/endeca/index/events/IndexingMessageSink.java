package atg.endeca.index.events;

import atg.dms.patchbay.MessageSink;
import atg.nucleus.GenericService;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * This class is an abstract base class for indexing messages sinks.
 *
 */

public abstract class IndexingMessageSink
     extends GenericService
     implements MessageSink {
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/events/IndexingMessageSink.java#1 $$Change: 1179550 $";
  //-------------------------------------
  
  /**
   * Holds the value for the JMS message type property in an indexing message
   * sink
   */
  private String mIndexingJMSType;

  /**
   * Processes a message received on the given port.
   */
  public abstract void receiveMessage(String pPortName, Message pMessage) throws JMSException;

  /**
   * Set JMS Message type
   * @param pIndexingJMSType JMS type of message
   */
  public void setIndexingJMSType(String pIndexingJMSType) {
    // The value is only stored here. Nothing in this base class reads it, so any filtering by JMS
    // type is left to the receiveMessage implementation.
    mIndexingJMSType = pIndexingJMSType;
  }

  /**
   * Get JMS message type
   */
  public String getIndexingJMSType() {
    return mIndexingJMSType;
  }

}  // class IndexingMessageSink
