package atg.endeca.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.repository.RepositoryItem;
import atg.repository.search.indexing.ConfigRepositoryItemChanged;
import atg.repository.search.indexing.IncrementalLoaderImpl;
import java.io.File;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 and 2 of issue 7: the ids of the records that hold a value in a property. */
public class RecordIdProvidersTest {
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();
  SearchFixture mFixture;

  @Before
  public void start() throws Exception {
    mFixture = new SearchFixture(mFolder.getRoot());
    assertTrue(mFixture.admin().indexBaseline());
  }

  @After
  public void stop() {
    mFixture.stop();
    System.clearProperty("atg.mdex.localhost:15000");
    System.clearProperty("atg.mdex.localhost:15001");
  }

  @Test
  public void searchServerGivesTheIdsOfEveryPage() {
    System.setProperty("atg.mdex.localhost:15000", new File(mFixture.mStores, "Shop_en_data.xml").getPath());
    EndecaMdexQueryIdProvider provider = mFixture.get("/atg/endeca/index/EndecaMdexQueryIdProvider");
    provider.setMaxNumberRecordsPerQuery(2);
    EndecaContext context = new EndecaContext();
    assertEquals("[atgrep:/ProductCatalog/book/book1?locale=en_US, atgrep:/ProductCatalog/product/prod1?locale=en_US, "
      + "atgrep:/ProductCatalog/product/prod2?locale=en_US]",
      new TreeSet<>(provider.getRecordIdSetByProperty(context, "record.source", "ProductCatalog")).toString());
    assertEquals("[atgrep:/ProductCatalog/product/prod2?locale=en_US]",
      provider.getRecordIdSetByProperty(context, "product.brand", "Fjord").toString());
    assertTrue(provider.getRecordIdSetByProperty(context, "product.brand", "Nobody").isEmpty());
    // The fr application's server has no records here: the query fails and gives no ids.
    context.setAttribute("atg.indexing.currentApplicationKey", "fr");
    System.setProperty("atg.mdex.localhost:15001", new File(mFolder.getRoot(), "none").getPath());
    assertTrue(provider.getRecordIdSetByProperty(context, "product.brand", "Fjord").isEmpty());
  }

  @Test
  public void variantSuffixesOfTheLastRunGiveTheIdsOfAnItemsRecords() throws Exception {
    // Record ids are the repository id plus the variant's parameters, e.g. prod1?locale=en_US.
    EndecaIndexingOutputConfig config = mFixture.get("ProductCatalogOutputConfig");
    config.setDocumentIdGenerator((pContext, pItem) -> (pItem instanceof RepositoryItem ? ((RepositoryItem) pItem).getRepositoryId()
      : ((ConfigRepositoryItemChanged) pItem).getRepositoryId()) + pContext.getCurrentURL().replaceAll("^[^?]*", ""));
    RecordStoreDocumentSubmitter submitter = mFixture.get("/atg/endeca/index/RecordStoreDocumentSubmitter");
    submitter.setPersistVariantSuffixesDir(new File(mFolder.getRoot(), "variants"));
    VariantSuffixRecordIdSetProvider provider = mFixture.get("/atg/endeca/index/VariantSuffixRecordIdSetProvider");
    submitter.setRecordIdSetProvider(provider);
    assertTrue(mFixture.admin().indexBaseline());

    EndecaContext context = new EndecaContext();
    context.setBulkLoad(false);
    context.setIndexingOutputConfig(config);
    VariantSuffixPersister persister = new VariantSuffixPersister(provider);
    persister.setPersistVariantSuffixesDir(submitter.getPersistVariantSuffixesDir());
    context.setGlobalAttribute(VariantSuffixPersister.GLOBAL_ATTR_PERSISTER, persister);
    context.setAttribute(IncrementalLoaderImpl.DELETED_ITEM_ATTR, new ConfigRepositoryItemChanged("product", "prod1", ConfigRepositoryItemChanged.REMOVED, null));
    assertEquals("[prod1?locale=en_US, prod1?locale=fr_FR]", new TreeSet<>(provider.getRecordIdSetByProperty(context, "product.repositoryId", "prod1")).toString());

    // A partial deletes the records of a removed item through these ids.
    mFixture.change("<remove-item item-descriptor=\"product\" id=\"prod2\"/>");
    assertTrue(mFixture.admin().indexPartial());
    assertEquals(0, mFixture.records("Shop_en_data", "product.repositoryId", "prod2").size());
    assertEquals("prod1?locale=en_US", mFixture.record("Shop_en_data", "product.repositoryId", "prod1").getOnlyValueForPropertyName("record.id"));
  }
}
