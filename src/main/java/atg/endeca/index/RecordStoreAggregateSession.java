package atg.endeca.index;

import atg.endeca.configuration.ApplicationConfiguration;
import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;

import java.util.Locale;

/**
 * The session of a {@link RecordStoreDocumentSubmitter}: one {@link RecordStoreSubmitterSession}
 * per indexing application, keyed by the application key (e.g. <code>en</code> or
 * <code>en_siteA</code>) of the context.
 */
public class RecordStoreAggregateSession extends AbstractRecordStoreAggregateSession<String> {

  /** Creates the session of a submitter for an indexing mode ("Full" or "Incremental"). */
  public RecordStoreAggregateSession(RecordStoreDocumentSubmitter pSubmitter, String pIndexingMode)
    throws IndexingException
  {
    super(pSubmitter, pIndexingMode);
  }

  /** Returns the indexing application configuration of the submitter. */
  protected IndexingApplicationConfiguration getIndexingApplicationConfiguration() {
    return ((RecordStoreDocumentSubmitter) getSubmitter()).getIndexingApplicationConfiguration();
  }

  /**
   * Besides the keys persisted by earlier sessions, the key and store of every application of
   * the configuration are known, so that deletes reach all the stores even when no keys were
   * persisted under the current owner. Every context also gets the variant suffixes of the last
   * run, so that a VariantSuffixRecordIdSetProvider finds them even when a context deletes first.
   */
  @Override
  public void setContext(Context pContext) {
    super.setContext(pContext);
    try {
      getVariantSuffixPersister().initVariantsMap(pContext);
    } catch (IndexingException e) {
      vlogError(e, "Failed to read the variant suffixes of {0}", pContext.getIndexingOutputConfig());
    }
    IndexingApplicationConfiguration config = getIndexingApplicationConfiguration();
    String strType = ((RecordStoreDocumentSubmitter) getSubmitter()).getRecordStoreType();
    for (Object objCur : config.getApplicationConfiguration().getRoutingDeterminants()) {
      ApplicationConfiguration.RoutingDeterminant determinant = (ApplicationConfiguration.RoutingDeterminant) objCur;
      String strKey = config.getApplicationConfiguration().getApplicationKey(determinant.getLocale(),
        determinant.getRoutingObject());
      if (!getKeyToRecordStoreName().containsKey(strKey))
        getKeyToRecordStoreName().put(strKey,
          config.getRecordStoreName(determinant.getLocale(), determinant.getRoutingObject(), strType));
      getKnownKeys().add(strKey);
    }
  }

  @Override
  protected String getKeyFromContext(Context pContext) {
    return getIndexingApplicationConfiguration().getApplicationKeyFromContext(pContext);
  }

  @Override
  protected Locale getRecordStoreLocaleForContext(Context pContext) {
    if (pContext == null)
      return getIndexingApplicationConfiguration().getApplicationConfiguration().getDefaultLocale();
    return getIndexingApplicationConfiguration().getCurrentRecordStoreLocaleForContext(pContext);
  }

  /**
   * The store name of a key is taken from the persisted key to store name map, else made from
   * the locale and routing object of the context and added to the map.
   */
  @Override
  protected RecordSubmitterSession createSession(RecordSubmitter pSubmitter, String pIndexingMode,
    Locale pLocale, String pKey, Context pContext)
  {
    String strStoreName = getKeyToRecordStoreName().get(pKey);
    if (strStoreName == null) {
      IndexingApplicationConfiguration config = getIndexingApplicationConfiguration();
      strStoreName = config.getRecordStoreName(pLocale,
        pContext == null ? null : config.getCurrentApplicationRoutingObject(pContext),
        ((RecordStoreDocumentSubmitter) pSubmitter).getRecordStoreType());
      getKeyToRecordStoreName().put(pKey, strStoreName);
    }
    vlogDebug("Record store {0} for key {1}", strStoreName, pKey);
    return new RecordStoreSubmitterSession((RecordStoreDocumentSubmitter) pSubmitter, pIndexingMode, pLocale,
      strStoreName);
  }

  /**
   * A session replaces its store unless the mode is "Incremental" or the current indexing task
   * is not a baseline.
   */
  @Override
  protected void initSession(RecordSubmitterSession pSession, Context pContext, String pIndexingMode) {
    super.initSession(pSession, pContext, pIndexingMode);
    IndexingTask task = IndexingTask.getCurrentIndexingTask();
    boolean bIncremental = "Incremental".equals(pIndexingMode)
      || (task != null && !task.getIndexingJob().isBaseline());
    ((RecordStoreSubmitterSession) pSession).setBaseline(!bIncremental);
  }

  @Override
  public String toString() {
    return "RecordStoreAggregateSession(" + getIndexingMode() + ")";
  }
}
