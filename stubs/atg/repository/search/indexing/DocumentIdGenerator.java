// Stand-in for the indexing framework's document id generator (the host platform is not available).
package atg.repository.search.indexing;

/** Makes the id of the document being output, from the context's current URL and the item. */
public interface DocumentIdGenerator {

  /**
   * @param pContext the context, whose current URL and base URL are set
   * @param pItem the repository item, or the change record of a removed item
   * @return the document id
   */
  String generateDocumentId(Context pContext, Object pItem);
}
