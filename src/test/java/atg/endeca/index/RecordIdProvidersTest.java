/*
 * Runs a baseline into the record stores before each test, then exercises two id providers. The
 * first pages through a search server's query results for records that hold a value in a property.
 * The second builds ids from the variant suffixes the baseline saved. System properties named
 * atg.mdex.host:port point a server address at record files, and they are cleared after each test.
 * The second test ends with a partial that removes an item's records from every variant store.
 */
package atg.endeca.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import atg.repository.search.indexing.ConfigRepositoryItemChanged;
import atg.repository.search.indexing.IncrementalLoaderImpl;
import atg.repository.search.indexing.IndexingException;
import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The ids of the records that hold a value in a property. */
public class RecordIdProvidersTest {
  @Rule
  public SearchFixture mFixture = new SearchFixture();

  @Before
  public void start() throws Exception {
    // The baseline must succeed so that both the stores and the saved variant suffixes exist.
    assertTrue(mFixture.admin().indexBaseline());
  }

  @After
  public void stop() {
    // System properties are JVM-wide, so they are cleared so that later tests don't see these
    // server addresses.
    System.clearProperty("atg.mdex.localhost:15000");
    System.clearProperty("atg.mdex.localhost:15001");
  }

  /**
   * The test fails if paging through the query results hasn't finished within ten seconds.
   */
  @Test(timeout = 10000)
  public void searchServerGivesTheIdsOfEveryPage() throws Exception {
    System.setProperty("atg.mdex.localhost:15000", new File(mFixture.mStores, "Shop_en_data.xml").getPath());
    EndecaMdexQueryIdProvider provider = mFixture.get("/atg/endeca/index/EndecaMdexQueryIdProvider");
    // A page size of 2 with three matching records makes the provider run a second query to fetch
    // the last id.
    provider.setMaxNumberRecordsPerQuery(2);
    EndecaContext context = new EndecaContext();
    assertEquals("[atgrep:/ProductCatalog/book/book1?locale=en_US, atgrep:/ProductCatalog/product/prod1?locale=en_US, "
      + "atgrep:/ProductCatalog/product/prod2?locale=en_US]",
      new TreeSet<>(provider.getRecordIdSetByProperty(context, "record.source", "ProductCatalog")).toString());
    assertEquals("[atgrep:/ProductCatalog/product/prod2?locale=en_US]",
      provider.getRecordIdSetByProperty(context, "product.brand", "Fjord").toString());
    assertTrue(provider.getRecordIdSetByProperty(context, "product.brand", "Nobody").isEmpty());
    // Records held twice: pages of ids already gathered still move the offset on.
    File twice = mFixture.mFolder.newFolder("twice");
    for (String name : new String[] {"a.xml", "b.xml"}) {
      Files.copy(new File(mFixture.mStores, "Shop_en_data.xml").toPath(), new File(twice, name).toPath());
    }
    System.setProperty("atg.mdex.localhost:15000", twice.getPath());
    // Two copies give six hits for three distinct ids, which takes three pages of two; the set
    // still holds three.
    assertEquals(3, provider.getRecordIdSetByProperty(context, "record.source", "ProductCatalog").size());
    // The fr application's server has no records here: the query fails, and no ids pass as all of them.
    context.setAttribute("atg.indexing.currentApplicationKey", "fr");
    System.setProperty("atg.mdex.localhost:15001", new File(mFixture.mDir, "none").getPath());
    try {
      provider.getRecordIdSetByProperty(context, "product.brand", "Fjord");
      // Reached only if the query wrongly succeeded.
      fail();
    } catch (IndexingException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Error executing query"));
    }
  }

  @Test
  public void variantSuffixesOfTheLastRunGiveTheIdsOfAnItemsRecords() throws Exception {
    // The baseline saved the catalog's variant suffixes (?locale=...) in the test folder.
    File variants = new File(mFixture.mDir, "variants");
    // The baseline wrote the catalog config's suffixes as a serialized file named after the
    // config.
    assertTrue(new File(variants, "ProductCatalogOutputConfig.ser").isFile());
    VariantSuffixRecordIdSetProvider provider = mFixture.get("/atg/endeca/index/VariantSuffixRecordIdSetProvider");
    VariantSuffixPersister persister = new VariantSuffixPersister(provider);
    persister.setPersistVariantSuffixesDir(variants);
    EndecaContext context = new EndecaContext();
    // An incremental (non-bulk) context is built, with the persister set as a global attribute for
    // the provider to use.
    context.setBulkLoad(false);
    context.setIndexingOutputConfig(mFixture.get("ProductCatalogOutputConfig"));
    context.setGlobalAttribute(VariantSuffixPersister.GLOBAL_ATTR_PERSISTER, persister);
    // This registers prod1 of type product as a removed item, which gives the provider the item to
    // build full record ids from.
    context.setAttribute(IncrementalLoaderImpl.DELETED_ITEM_ATTR, new ConfigRepositoryItemChanged("product", "prod1", ConfigRepositoryItemChanged.REMOVED, null));
    // One id is built for each saved suffix: en_US and fr_FR.
    assertEquals("[atgrep:/ProductCatalog/product/prod1?locale=en_US, atgrep:/ProductCatalog/product/prod1?locale=fr_FR]",
      new TreeSet<>(provider.getRecordIdSetByProperty(context, "product.repositoryId", "prod1")).toString());
    // Without the deleted item to generate them from, the variant ids are the id and suffix.
    context.removeAttribute(IncrementalLoaderImpl.DELETED_ITEM_ATTR);
    assertEquals("[prod1?locale=en_US, prod1?locale=fr_FR]",
      new TreeSet<>(provider.getRecordIdSetByProperty(context, "product.repositoryId", "prod1")).toString());

    // A partial deletes the records of every variant of a removed item through these ids.
    mFixture.record("Shop_FR_fr_data", "product.repositoryId", "book1");
    mFixture.change("<remove-item item-descriptor=\"book\" id=\"book1\"/>");
    assertTrue(mFixture.admin().indexPartial());
    assertEquals(0, mFixture.records("Shop_en_data", "product.repositoryId", "book1").size());
    assertEquals(0, mFixture.records("Shop_FR_fr_data", "product.repositoryId", "book1").size());
    // prod1's French record is untouched, so only the removed item's records went.
    assertEquals(1, mFixture.records("Shop_FR_fr_data", "product.repositoryId", "prod1").size());
  }
}
