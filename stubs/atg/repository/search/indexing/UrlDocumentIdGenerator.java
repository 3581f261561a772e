// Stand-in for the indexing framework's URL document id generator (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryUtils;

/**
 * Makes ids like the document URLs: the repository URI of the changed item, in the repository of
 * the context's output config, followed by the part of the context's current URL from its '?',
 * e.g. <code>atgrep:/ProductCatalog/product/prod1?locale=en_US</code>.
 */
public class UrlDocumentIdGenerator implements DocumentIdGenerator {

  /** @param pItem a ConfigRepositoryItemChanged */
  public String generateDocumentId(Context pContext, Object pItem) {
    ConfigRepositoryItemChanged item = (ConfigRepositoryItemChanged) pItem;
    String url = pContext.getCurrentURL();
    int query = url == null ? -1 : url.indexOf('?');
    return RepositoryUtils.createRepositoryURI(pContext.getIndexingOutputConfig().getRepository().getRepositoryName(),
      item.getItemDescriptorName(), item.getRepositoryId()) + (query < 0 ? "" : url.substring(query));
  }
}
