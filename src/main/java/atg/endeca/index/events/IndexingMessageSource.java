package atg.endeca.index.events;

import atg.nucleus.dms.DASMessageSource;

import java.io.Serializable;

/**
 * This is a base class used to send messages related to indexing.
 *
 */
public class IndexingMessageSource extends DASMessageSource {
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/events/IndexingMessageSource.java#1 $$Change: 1179550 $";
  //-------------------------------------
  
  /**
   * Holds the value of the name of the given indexing port.
   *
   * @beaninfo description: Holds the name of the given indexing port.
   */
  private String mIndexingPortName;


  /**
   * Holds the value of the given JMS message type property.
   *
   * @beaninfo description: Holds the value of the given JMS message type
   *   property.
   */
  private String mIndexingJMSType;


  /**
   * Sets IndexingPortName for this component instance.
   *
   * @param pIndexingPortName the name of the indexing port for which this
   *     source sends messages
   */
  public void setIndexingPortName(String pIndexingPortName) {
    // This must name a port this source is configured with, because sendIndexingMessage fires
    // every message on exactly this port.
    mIndexingPortName = pIndexingPortName;
  }


  /**
   * Returns the IndexingPortName value for this component instance.
   *
   * @return the name of the indexing port for which this source sends messages
   */
  public String getIndexingPortName() {
    return mIndexingPortName;
  }


  /**
   * Sets JMS type of IndexingJMSType for this component instance.
   *
   * @param pIndexingJMSType the indexing message type that the source will
   *     send to the indexing port.
   */
  public void setIndexingJMSType(String pIndexingJMSType) {
    mIndexingJMSType = pIndexingJMSType;
  }


  /**
   * Returns the IndexingJMSType value for this component instance.
   *
   * @return the indexing message type that the source will send to the
   *     indexing port.
   */
  public String getIndexingJMSType() {
    return mIndexingJMSType;
  }


  /**
   * Send an indexing message via the indexing port,
   * with the indexing type specified by IndexingJMSType.
   *
   *
   * @param pMessage  indexing message containing indexing information
   *
   */
  public void sendIndexingMessage(Serializable pMessage) {
    // Port name and JMS type are read at send time, so changing either property affects the next
    // message sent. Both are passed through unchecked, so they must be set before the first send.
    fireObjectMessage(pMessage, getIndexingPortName(), getIndexingJMSType());
  }


}  // class IndexingMessageSource
