// Stand-in for the indexing framework's in-memory submitter (the host platform is not available).
package atg.repository.search.indexing.submitter;

import atg.nucleus.GenericService;
import atg.repository.search.indexing.DocumentSubmitter;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;

/** Keeps what a session submits in memory, as a list of actions, e.g. for test documents. */
public class RAMDocumentSubmitter extends GenericService implements DocumentSubmitter {
  public DocumentSubmitterSession beginSession(String pIndexingMode) throws IndexingException {
    return new RAMDocumentSubmitterSession(pIndexingMode, this);
  }

  /** Nothing to commit: the session's actions stay readable. Does not call back the session. */
  public void endSession(DocumentSubmitterSession pSession) throws IndexingException {
  }

  /** Drops the session's actions. Does not call back the session. */
  public void cancelSession(DocumentSubmitterSession pSession) throws IndexingException {
    if (pSession instanceof RAMDocumentSubmitterSession) ((RAMDocumentSubmitterSession) pSession).getActions().clear();
  }
}
