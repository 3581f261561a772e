package atg.endeca.index.events;

import atg.common.text.FastStandardDateFormatters;
import atg.core.text.DateFormatter;
import atg.nucleus.dms.DASMessage;

/**
 * A base class used to send messages related to indexing.
 *
 * @beaninfo
 *   description: This is a base class used to send messages related to
 *     indexing.
 * @see IndexingMessageSource
 */
public class IndexingMessage extends DASMessage {

  /**
   * The version string has no runtime role in this class; toStringProperties does not read it.
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/events/IndexingMessage.java#1 $$Change: 1179550 $";

  /**
   * Holds the finish time of the indexing action.
   *
   */
  private long mFinishTime;

  /**
   * Holds the start time of the indexing action.
   *
   */
  private long mStartTime;

  /**
   * Holds the name of the component being indexed.
   *
   */
  private String mOwnerName;

  /**
   * Holds the path to the component being indexed.
   *
   */
  private String mOwnerPath;

  /**
   * Holds the status of this message.
   *
   */
  private String mStatus;

  /**
   * Returns FinishTime for this message.
   *
   * @return the origin service's finish time of indexing the component
   *
   */
  public long getFinishTime() {
    return mFinishTime;
  }


  /**
   * @beaninfo description: sets the origin service's finish time of indexing
   *   the component
   */
  public void setFinishTime(long pFinishTime) {
    // No check ties the two times together, so a finish time earlier than the start time is stored
    // as given.
    mFinishTime = pFinishTime;
  }


  /**
   * Returns StartTime for this message.
   *
   * @return the origin service's start time of indexing the component
   *
   */

  public long getStartTime() {
    return mStartTime;
  }


  /**
   * @beaninfo description: sets the origin service's start time of indexing
   *   the component
   */
  public void setStartTime(long pStartTime) {
    mStartTime = pStartTime;
  }



  /**
   * Returns OwnerName for this message.
   *
   * @return the name of the component being indexed
   */
  public String getOwnerName() {
    return mOwnerName;
  }


  /**
   * @beaninfo description: sets the name of the component being indexed
   */
  public void setOwnerName(String pOwnerName) {
    mOwnerName = pOwnerName;
  }



  /**
   * Returns OwnerPath for this message.
   *
   * @return the absolute path of the component being indexed
   */
  public String getOwnerPath() {
    return mOwnerPath;
  }


  /**
   * @beaninfo description: sets the absolute path of the component being
      indexed
   */
  public void setOwnerPath(String pOwnerPath) {
    mOwnerPath = pOwnerPath;
  }



  /**
   * Returns Status for this message.
   *
   * @return the status of indexing
   */
  public String getStatus() {
    return mStatus;
  }


  /**
   * @beaninfo description: sets the status of indexing
   */
  public void setStatus(String pStatus) {
    mStatus = pStatus;
  }


  /**
   * Get a string representation of contents of the message. The contents
   * are tab-delimited strings having the following format:
   *
   * [OwnerName OwnerPath StartTime FinishTime Status]
   * @return A tab-delimited string describing the message
   */
  protected String toStringProperties() {
    // Each field is appended even when null, and StringBuilder writes a null name, path or status
    // as the text "null". The output therefore always has five tab-separated columns.
    StringBuilder sb = new StringBuilder();
    // Both times are epoch milliseconds and print without milliseconds, so times within the same
    // second print alike. A time never set stays 0 and is still formatted.
    DateFormatter df = FastStandardDateFormatters.getInstance().getDateTimeWithoutMillisFormatter();

    sb.append(getOwnerName()).append("\t").append(getOwnerPath()).append("\t").
       append(df.formatDate(getStartTime(), null)).append("\t").
       append(df.formatDate(getFinishTime(), null)).append("\t").
       append(getStatus());

    return sb.toString();
  }


}  // class IndexingMessage
