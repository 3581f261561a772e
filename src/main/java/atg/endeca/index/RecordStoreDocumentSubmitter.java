package atg.endeca.index;

import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.repository.search.indexing.IndexingException;

import java.io.File;

import recordstore.RecordStore;

/**
 * A record submitter whose sessions write to record stores, one store per indexing
 * application: the store name comes from
 * {@link IndexingApplicationConfiguration#getRecordStoreName} with the recordStoreType
 * of this component, e.g. <code>Shop_en_data</code>. A "Full" session replaces the records of
 * the stores it writes to, an "Incremental" one adds, replaces and deletes records by id;
 * a cancelled session leaves the stores as they were.
 */
public class RecordStoreDocumentSubmitter extends RecordSubmitterImpl {

  private IndexingApplicationConfiguration mIndexingApplicationConfiguration;

  /** Sets the configuration that names the indexing applications and their record stores. */
  public void setIndexingApplicationConfiguration(IndexingApplicationConfiguration pConfig) {
    mIndexingApplicationConfiguration = pConfig;
  }

  /** Returns the configuration that names the indexing applications and their record stores. */
  public IndexingApplicationConfiguration getIndexingApplicationConfiguration() {
    return mIndexingApplicationConfiguration;
  }

  private String mRecordStoreType = "data";

  /** Sets the store type in the store names: data, schema, dimvals, ... */
  public void setRecordStoreType(String pRecordStoreType) {
    mRecordStoreType = pRecordStoreType;
  }

  /** Returns the store type in the store names. */
  public String getRecordStoreType() {
    return mRecordStoreType;
  }

  private File mRecordStoreDirectory;

  /** Sets the directory of the record-store files. */
  public void setRecordStoreDirectory(File pRecordStoreDirectory) {
    mRecordStoreDirectory = pRecordStoreDirectory;
  }

  /** Returns the directory of the record-store files, by default that of the record-store server. */
  public File getRecordStoreDirectory() {
    return mRecordStoreDirectory != null ? mRecordStoreDirectory : RecordStore.getDefaultDirectory();
  }

  private String mRecordIdPropertyName;

  /** Sets the record property that holds the record id. */
  public void setRecordIdPropertyName(String pRecordIdPropertyName) {
    mRecordIdPropertyName = pRecordIdPropertyName;
  }

  /** Returns the record property that holds the record id, by default the application's record id name. */
  public String getRecordIdPropertyName() {
    if (mRecordIdPropertyName == null && getIndexingApplicationConfiguration() != null)
      return getIndexingApplicationConfiguration().getApplicationConfiguration().getRecordIdName();
    return mRecordIdPropertyName;
  }

  private RecordIdSetProvider mRecordIdSetProvider;

  /**
   * Sets what finds the ids of the records to delete by property value; without one the
   * records are looked up in the store.
   */
  public void setRecordIdSetProvider(RecordIdSetProvider pRecordIdSetProvider) {
    mRecordIdSetProvider = pRecordIdSetProvider;
  }

  /** Returns what finds the ids of the records to delete by property value, or null. */
  public RecordIdSetProvider getRecordIdSetProvider() {
    return mRecordIdSetProvider;
  }

  private File mPersistVariantSuffixesDir;

  /** Sets the directory where the variant suffixes of each record are persisted, or null for none. */
  public void setPersistVariantSuffixesDir(File pPersistVariantSuffixesDir) {
    mPersistVariantSuffixesDir = pPersistVariantSuffixesDir;
  }

  /** Returns the directory where the variant suffixes of each record are persisted, or null. */
  public File getPersistVariantSuffixesDir() {
    return mPersistVariantSuffixesDir;
  }

  private boolean mPersistVariantsPerRepositoryId;

  /** If true, the persisted variant suffixes are kept per repository id. */
  public void setPersistVariantsPerRepositoryId(boolean pPersistVariantsPerRepositoryId) {
    mPersistVariantsPerRepositoryId = pPersistVariantsPerRepositoryId;
  }

  /** Returns true if the persisted variant suffixes are kept per repository id. */
  public boolean isPersistVariantsPerRepositoryId() {
    return mPersistVariantsPerRepositoryId;
  }

  private boolean mSubmitOnlyFirstValueForProperty;

  /** If true, only the first value of each record property is stored. */
  public void setSubmitOnlyFirstValueForProperty(boolean pSubmitOnlyFirstValueForProperty) {
    mSubmitOnlyFirstValueForProperty = pSubmitOnlyFirstValueForProperty;
  }

  /** Returns true if only the first value of each record property is stored. */
  public boolean isSubmitOnlyFirstValueForProperty() {
    return mSubmitOnlyFirstValueForProperty;
  }

  /**
   * Returns the directory of the persisted application keys, by default ".state/keys" in the
   * record-store directory, so that a partial load knows the stores to delete from.
   */
  @Override
  public File getPersistKeysDir() {
    return super.getPersistKeysDir() != null ? super.getPersistKeysDir()
      : new File(getRecordStoreDirectory(), ".state/keys");
  }

  /**
   * Returns the directory of the persisted key to store name maps, by default ".state/stores" in
   * the record-store directory (not the keys directory: the files have the same names).
   */
  @Override
  public File getPersistKeyToRecordStoreName() {
    return super.getPersistKeyToRecordStoreName() != null ? super.getPersistKeyToRecordStoreName()
      : new File(getRecordStoreDirectory(), ".state/stores");
  }

  @Override
  protected AbstractRecordStoreAggregateSession createSession(String pIndexingMode) throws IndexingException {
    RecordStoreAggregateSession session = new RecordStoreAggregateSession(this, pIndexingMode);
    session.setPersistVariantSuffixesDir(getPersistVariantSuffixesDir());
    session.setPersistVariantsPerRepositoryId(isPersistVariantsPerRepositoryId());
    return session;
  }
}
