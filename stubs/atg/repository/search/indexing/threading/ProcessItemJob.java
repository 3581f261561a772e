// Stand-in for the indexing framework's item job (the host platform is not available).
package atg.repository.search.indexing.threading;

import atg.repository.RepositoryItem;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.LoaderImpl;

/** The work of indexing one top-level item in a context. */
public class ProcessItemJob {
  LoaderImpl mLoader;
  Context mContext;
  RepositoryItem mItem;

  /** @param pLoader the loader @param pContext the run's context @param pItem the item */
  public ProcessItemJob(LoaderImpl pLoader, Context pContext, RepositoryItem pItem) {
    mLoader = pLoader;
    mContext = pContext;
    mItem = pItem;
  }

  /** @return the context the job runs in */
  public Context getContext() { return mContext; }

  /** Indexes the item. @return the number of documents submitted */
  public int run() throws IndexingException {
    return mLoader.processItem(mContext, mItem);
  }
}
