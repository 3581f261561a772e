// Stand-in for the indexing framework's submitter that discards everything (the host platform is not available).
package atg.repository.search.indexing.submitter;

import atg.repository.search.indexing.DocumentSubmitter;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;

/** A submitter whose sessions drop everything they are given. */
public class NullDocumentSubmitter implements DocumentSubmitter {
  public DocumentSubmitterSession beginSession(String pIndexingMode) throws IndexingException {
    return new RAMDocumentSubmitterSession(pIndexingMode) {
      public void submitDocument(atg.repository.search.indexing.Context pContext, String pContent) {
      }
      public void deleteDocument(String pDocumentURL, String pIndexingHashString) {
      }
      public void deleteDocumentByProperty(String pPropertyName, String pValue) {
      }
      public void deleteDocumentByProperties(java.util.Map pProperties) {
      }
    };
  }
  public void endSession(DocumentSubmitterSession pSession) throws IndexingException {
  }
  public void cancelSession(DocumentSubmitterSession pSession) throws IndexingException {
  }
}
