package atg.endeca.index.submitter;

import atg.endeca.index.RecordStoreOutputDocumentContent;
import atg.endeca.index.RecordSubmitterSession;
import atg.endeca.index.record.Record;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.OutputDocumentContent;
import atg.repository.search.indexing.submitter.RAMDocumentSubmitterSession;

/**
 * A session counterpart to a Record submitter similar to RAM Document submitter.
 */
public class RAMRecordSubmitterSession extends RAMDocumentSubmitterSession implements
    RecordSubmitterSession {

  /**
   * Definition of the version of this class.
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/submitter/RAMRecordSubmitterSession.java#3 $"
      + "$Change: 1174377 $";

  /**
   * A reference to the owning submitter, which receives messages from this session.
   */
  RAMRecordSubmitter mSubmitter;

  /**
   * Constructs a new instance.
   * 
   * @param pSubmitter The submitter owning this session.
   * @param pIndexingMode The indexing mode, incremental or full.
   */
  public RAMRecordSubmitterSession(RAMRecordSubmitter pSubmitter, String pIndexingMode) {
    super(pIndexingMode);
    // Kept so that endSession, cancelSession and error logging go back to the owning submitter.
    mSubmitter = pSubmitter;
  }

  // -------------------------------------
  // Public methods
  // -------------------------------------

  /**
   * Begins a session.
   * 
   * @throws IndexingException If anything goes wrong.
   */
  @Override
  public void beginSession() throws IndexingException {
  }

  /**
   * Submits a record to the session.
   * 
   * @param pContext The context.
   * @param pRecord The record to submit.
   * 
   * @throws IndexingException If anything goes wrong.
   */
  @Override
  public void submitRecord(Context pContext, Record pRecord) throws IndexingException {
    // The context is dropped: the action always gets a null context, so its indexing hash value
    // stays null.
    getActions().add(new SubmitRecordAction(null, pRecord));
  }
  
  /**
   * Submits a record to the session.
   * 
   * @param pRecord The record to submit.
   * 
   * @throws IndexingException If anything goes wrong.
   */
  public void submitRecord(Record pRecord) throws IndexingException {
    // Passing null is harmless because submitRecord(Context, Record) ignores the context.
    submitRecord(null, pRecord);
  }
  
  @Override
  public void submitDocument(Context pContext, String pContent) {
    // Unlike submitRecord, pContext must not be null here.
    OutputDocumentContent content = pContext.getOutputDocumentContent();
    // Content that does not carry a record goes through the parent's document handling unchanged.
    if(!(content instanceof RecordStoreOutputDocumentContent)) {
      super.submitDocument(pContext, pContent);
      return;
    }
    
    RecordStoreOutputDocumentContent rscontent = (RecordStoreOutputDocumentContent)content;
    // submitDocument declares no IndexingException, so a failure is logged only when error logging
    // is on and is otherwise dropped.
    try {
      submitRecord(rscontent.getRecord());
    } catch (IndexingException e) {
      if (mSubmitter.isLoggingError())
        mSubmitter.logError(e);          
    }
  }

  /**
   * End a session.
   */
  @Override
  public void endSession() throws IndexingException {
    // Ending is handled by the owning submitter, which receives this session.
    mSubmitter.endSession(this);
  }

  /**
   * cancel session.
   */
  @Override
  public void cancelSession() throws IndexingException {
    // Cancelling is likewise handled by the owning submitter.
    mSubmitter.cancelSession(this);
  }


  /**
   * Ignores the context.
   */
  @Override
  public void setContext(Context pContext) {
  }
}
