// Stand-in for the indexing framework's document submitter (the host platform is not available).
package atg.repository.search.indexing;

/** Sends the documents of an indexing run somewhere, one session per run. */
public interface DocumentSubmitter {
  /** @param pIndexingMode "Full" or "Incremental" @return a new session */
  DocumentSubmitterSession beginSession(String pIndexingMode) throws IndexingException;
  /** Ends (commits) a session begun here. */
  void endSession(DocumentSubmitterSession pSession) throws IndexingException;
  /** Cancels a session begun here; what it submitted is dropped. */
  void cancelSession(DocumentSubmitterSession pSession) throws IndexingException;
}
