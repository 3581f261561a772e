// Stand-in for the indexing framework's loader of several output configs (the host platform is not available).
package atg.repository.search.indexing;

import atg.nucleus.GenericService;

/** Loads several output configs through one document submitter. */
public class MultiConfigLoader extends GenericService {
  IndexingOutputConfig[] mIndexingOutputConfigs;
  DocumentSubmitter mDocumentSubmitter;

  /** @return the configs to load */
  public IndexingOutputConfig[] getIndexingOutputConfigs() { return mIndexingOutputConfigs; }
  /** @param pConfigs the configs to load */
  public void setIndexingOutputConfigs(IndexingOutputConfig[] pConfigs) { mIndexingOutputConfigs = pConfigs; }
  /** @return the submitter whose one session all configs share */
  public DocumentSubmitter getDocumentSubmitter() { return mDocumentSubmitter; }
  /** @param pSubmitter the submitter whose one session all configs share */
  public void setDocumentSubmitter(DocumentSubmitter pSubmitter) { mDocumentSubmitter = pSubmitter; }
}
