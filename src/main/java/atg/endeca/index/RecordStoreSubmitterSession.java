package atg.endeca.index;

import atg.endeca.index.record.Record;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import recordstore.RecordStore;

/**
 * Writes the records of one indexing application to its record store, in one transaction that
 * is committed at endSession and dropped at cancelSession.
 */
public class RecordStoreSubmitterSession extends RecordSubmitterSessionImpl {

  private final String mRecordStoreName;
  private boolean mBaseline = true;
  private RecordStore.Transaction mTransaction;

  /** Creates the session that writes to the named record store. */
  public RecordStoreSubmitterSession(RecordStoreDocumentSubmitter pSubmitter, String pIndexingMode,
    Locale pLocale, String pRecordStoreName)
  {
    super(pSubmitter, pIndexingMode, pLocale);
    mRecordStoreName = pRecordStoreName;
    setSubmitOnlyFirstValueForProperty(pSubmitter.isSubmitOnlyFirstValueForProperty());
  }

  /** If true (the default), the session replaces all records of its store. */
  public void setBaseline(boolean pBaseline) {
    mBaseline = pBaseline;
  }

  /** Returns true if the session replaces all records of its store. */
  public boolean isBaseline() {
    return mBaseline;
  }

  /** Returns the submitter that began the session. */
  protected RecordStoreDocumentSubmitter getRecordStoreSubmitter() {
    return (RecordStoreDocumentSubmitter) getSubmitter();
  }

  @Override
  public void beginSession() throws IndexingException {
    if (mTransaction != null) return;
    RecordStore store = new RecordStore(getRecordStoreSubmitter().getRecordStoreDirectory(), mRecordStoreName);
    try {
      mTransaction = store.startTransaction(isBaseline(), getRecordStoreSubmitter().getRecordIdPropertyName());
    } catch (IOException e) {
      throw new IndexingException("Failed to open record store " + mRecordStoreName, e);
    }
    vlogDebug("Began {0} session of record store {1}", isBaseline() ? "baseline" : "partial", mRecordStoreName);
  }

  @Override
  public void submitRecord(Context pContext, Record pRecord) throws IndexingException {
    if (isSubmitOnlyFirstValueForProperty()) {
      for (String strName : pRecord.getPropertyNames().toArray(new String[0])) {
        List<String> values = pRecord.getValueListForPropertyName(strName);
        if (values.size() > 1) pRecord.setPropertyValue(strName, values.get(0));
      }
    }
    mTransaction.put(pRecord);
  }

  @Override
  public void deleteDocument(String pDocumentId, String pRepositoryId) throws IndexingException {
    vlogDebug("Deleting record {0} from {1}", pDocumentId, mRecordStoreName);
    mTransaction.delete(pDocumentId);
  }

  /**
   * Deletes the records whose property has the value: the ids come from the submitter's
   * recordIdSetProvider if it has one, else the records are looked up in the store.
   */
  @Override
  public void deleteDocumentByProperty(String pPropertyName, String pValue) throws IndexingException {
    RecordIdSetProvider provider = getRecordStoreSubmitter().getRecordIdSetProvider();
    Set<String> ids = provider == null ? null
      : provider.getRecordIdSetByProperty(CurrentContext.INSTANCE.getCurrentContext(), pPropertyName, pValue);
    if (ids != null) {
      for (String strId : ids)
        deleteDocument(strId, pValue);
    } else {
      int count = mTransaction.deleteByProperty(pPropertyName, pValue);
      vlogDebug("Deleted {0} records with {1}={2} from {3}", count, pPropertyName, pValue, mRecordStoreName);
    }
  }

  @Override
  public void endSession() throws IndexingException {
    try {
      mTransaction.commit();
      vlogInfo("Wrote {0} records to record store {1}", mTransaction.getRecords().size(), mRecordStoreName);
    } catch (IOException e) {
      throw new IndexingException("Failed to write record store " + mRecordStoreName, e);
    }
  }

  @Override
  public void cancelSession() throws IndexingException {
    mTransaction.rollback();
    vlogInfo("Cancelled the changes to record store {0}", mRecordStoreName);
  }

  @Override
  public String toString() {
    return "RecordStoreSubmitterSession(" + mRecordStoreName + ", " + getIndexingMode() + ")";
  }
}
