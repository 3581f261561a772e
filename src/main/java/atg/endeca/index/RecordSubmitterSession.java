package atg.endeca.index;

import atg.endeca.index.record.Record;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.ContextAwareDocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;

/**
 * This interface defines the mechanism by which loader clients MAY submit
 * specific records.
 * 
 * Implementations of this interface feed records directly to a repository
 * indexer (e.g. a Forge pipeline). This is in contrast to
 * {@link atg.repository.search.indexing.DocumentSubmitterSession
 *  DocumentSubmitterSession}, which feeds documents to a server
 * filesystem (e.g. via XML files.) Typically, a single session of this type
 * will be used by a repository loader when reindexing all or a subset of
 * records.
 *
 * Here's an example session calling pattern.
 *
 * <PRE>
 *
 * try {
 *   RecordSubmitterSession session =
 *     recordSubmitter.beginSession();
 *   try {
 *     for (Context context = initContext(); context.hasNext(); ) {
 *       context.advance();
 *
 *       OutputDocumentContent content = context.getOutputDocumentContent();
 *
 *       if (content instanceof RecordOutputDocumentContent) {
 *         submitter.submitRecord(context, ((RecordOutputDocumentContent)
 *           content).getRecord());
 *       }
 *     }
 *
 *     session.endSession();
 *   }
 *   catch (IndexingException e) {
 *     recordSubmitter.cancelSession(session);
 *
 *     throw e;
 *   }
 * }
 * catch (IndexingException e) {
 *   // Error handling.
 * }
 *
 * </PRE>
 *
 */
public interface RecordSubmitterSession
  extends ContextAwareDocumentSubmitterSession
{
   /**
    * Fields of an interface are implicitly public, static and final, so this identifier is a
    * constant, unlike the assignable CLASS_VERSION fields of the implementing classes.
    */
   public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/RecordSubmitterSession.java#3 $$Change: 1174377 $";


  /**
   * Starts a new indexing session. Typically, all pending stored records are
   * deleted.
   * @todo What if we ultimately want the ability to INCREMENTALLY load 
   * records using this interface?
   * 
   * @throws IndexingException error during session open.
   */
  void beginSession() throws IndexingException;

  /**
   * Submits a record to the repository store loader for indexing.
   * 
   * @param pContext context (context.getCurrentURL() will be set to the
   *   record's document URI, if present (may be null)).
   * 
   * @param pRecord record to index.
   * 
   * @throws IndexingException error during record submit.
   */
  void submitRecord(Context pContext, Record pRecord)
    throws IndexingException;

  /**
   * Ends an indexing session. Implementations of this method are expected
   * to ensure that the store loader receives an 'last record' token for
   * this context.
   * 
   * @throws IndexingException error during session close.
   */
  void endSession() throws IndexingException;

  /**
   * Cancels an indexing session. The implementation of this method is
   * expected to send a 'cancel' command to the store loader, causing the
   * loader's pending incoming/outgoing records to be discarded.
   * 
   * @throws IndexingException error during session cancel.
   */
  void cancelSession() throws IndexingException;
}
