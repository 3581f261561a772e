// Stand-in for the indexing framework's document submitter session (the host platform is not available).
package atg.repository.search.indexing;

import java.util.Map;

/** One indexing run's channel for submitting and deleting documents. */
public interface DocumentSubmitterSession {
  /** Submits the current document of the context, whose text is pContent. */
  void submitDocument(Context pContext, String pContent) throws IndexingException;
  /** Deletes the document with the given URL (record id). */
  void deleteDocument(String pDocumentURL, String pIndexingHashString) throws IndexingException;
  /** Deletes every document whose property has the value. */
  void deleteDocumentByProperty(String pPropertyName, String pValue) throws IndexingException;
  /** Deletes every document matching all the given property values. */
  void deleteDocumentByProperties(Map pProperties) throws IndexingException;
  /** Submits a refinement configuration. */
  void submitRefinementConfig(String pRefinementXML) throws IndexingException;
  /** Deletes a refinement configuration. */
  void deleteRefinementConfig(String pName) throws IndexingException;
}
