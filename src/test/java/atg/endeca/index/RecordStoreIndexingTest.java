/*
 * Indexes the sample catalog through the shipped configuration and reads the record stores it
 * wrote back as sorted maps keyed by record id. The tests cover a baseline (directly and from the
 * container's admin page) and partials after repository changes posted through the catalog's admin
 * page. They also cover site and item limits, a config whose properties come from repository
 * markings, splitting of synonym values, a loader that runs several configs in one session, and
 * test records that are built without being written to the stores.
 */
package atg.endeca.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.endeca.configuration.ApplicationConfiguration;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.endeca.index.admin.ContainerFixture;
import atg.repository.Repository;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.LoaderResults;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import org.junit.Rule;
import org.junit.Test;
import recordstore.RecordStore;

/**
 * The sample catalog indexed through the shipped configuration into record stores in a
 * temporary directory: baseline, partial, sites, dynamic properties, several configs, test records.
 */
public class RecordStoreIndexingTest {

  static final String INDEX = ContainerFixture.INDEX;
  /**
   * The record id of prod1's English variant, used as a map key throughout.
   */
  static final String URL_PROD1 = "atgrep:/ProductCatalog/product/prod1?locale=en_US";

  @Rule
  public SearchFixture mFixture = new SearchFixture();

  Object resolve(String pPath) {
    return mFixture.get(pPath);
  }

  /** @return the records of a store by record id */
  TreeMap<String, Record> store(String pName) throws Exception {
    // A TreeMap sorts the records by id, so key-order assertions are deterministic.
    TreeMap<String, Record> result = new TreeMap<>();
    Records records = new RecordStore(mFixture.mStores, pName).read();
    for (Record record : records.getRecords()) {
      // Records without a record.id value are left out of the map.
      if (record.getOnlyValueForPropertyName("record.id") != null) result.put(record.getOnlyValueForPropertyName("record.id"), record);
    }
    return result;
  }

  /** @return an admin page, after posting the form field if given */
  String page(String pPath, String pField, String pValue) throws Exception {
    // When a field is given, its value is URL-encoded and sent as a form body; a null field just
    // fetches the page.
    return ContainerFixture.page(mFixture.mNucleus, pPath, pField == null ? null : pField + "=" + URLEncoder.encode(pValue, "UTF-8"));
  }

  static List<String> values(Record pRecord, String pName) {
    return pRecord.getValueListForPropertyName(pName);
  }

  @Test
  public void baselineWritesOneRecordPerItemAndVariant() throws Exception {
    EndecaIndexingOutputConfig config = (EndecaIndexingOutputConfig) resolve("ProductCatalogOutputConfig");
    // The config's record id, source and type names leave the required list shared by all configs as it is.
    assertEquals("$docId", config.getRequiredDocumentOutputProperties()[4]);
    assertTrue(config.performBaselineUpdate(null).isSuccessful());
    TreeMap<String, Record> en = store("Shop_en_data");
    // Sorted ids put the book before the products, and each item gets one record per locale store,
    // three in each.
    assertEquals(Arrays.asList("atgrep:/ProductCatalog/book/book1?locale=en_US", URL_PROD1,
        "atgrep:/ProductCatalog/product/prod2?locale=en_US"), Arrays.asList(en.keySet().toArray()));
    assertEquals(3, store("Shop_FR_fr_data").size());
    Record prod1 = en.get(URL_PROD1);
    assertEquals(Arrays.asList("ProductCatalog"), values(prod1, "record.source"));
    assertEquals(Arrays.asList("product"), values(prod1, "record.type"));
    assertEquals(Arrays.asList(URL_PROD1), values(prod1, "product.url"));
    assertEquals(Arrays.asList("prod1"), values(prod1, "product.repositoryId"));
    // Multi-valued properties keep their order, for example both site ids for prod1.
    assertEquals(Arrays.asList("storeSite", "outletSite"), values(prod1, "product.siteId"));
    assertEquals(Arrays.asList("Cotton Shirt"), values(prod1, "product.displayName"));
    assertEquals(Arrays.asList("Clothing"), values(prod1, "category.name"));
    // One value per child sku, in sku order, with booleans written as 0 and 1.
    assertEquals(Arrays.asList("25.0", "19.5"), values(prod1, "product.childSKUs.price"));
    assertEquals(Arrays.asList("0", "1"), values(prod1, "product.childSKUs.onSale"));
    Date created = (Date) ((Repository) resolve("/atg/commerce/catalog/ProductCatalog")).getItem("prod1", "product")
        .getPropertyValue("creationDate");
    // Dates are written as epoch milliseconds. The expected value is read from the repository so
    // it matches whatever creation date the catalog holds.
    assertEquals(Arrays.asList("" + created.getTime()), values(prod1, "product.creationDate"));
    // null means the record has no such property at all.
    assertNull(values(prod1, "product.type"));
    Record book1 = en.get("atgrep:/ProductCatalog/book/book1?locale=en_US");
    assertEquals(Arrays.asList("book"), values(book1, "record.type"));
    assertEquals(Arrays.asList("Ada Lind"), values(book1, "product.author"));

    // From the container: the output config's admin page runs the same baseline.
    new File(mFixture.mStores, "Shop_en_data.xml").delete();
    // The English store file was deleted first, so matching keys afterwards show the page rebuilt
    // it.
    String html = page(INDEX + "ProductCatalogOutputConfig/?indexAction=baseline", null, null);
    assertTrue(html, html.contains("baseline index succeeded: BulkLoaderResults[successful=true, documents=10"));
    assertEquals(en.keySet(), store("Shop_en_data").keySet());
  }

  @Test
  public void partialAppliesExactlyTheRepositoryChanges() throws Exception {
    EndecaIndexingOutputConfig config = (EndecaIndexingOutputConfig) resolve("ProductCatalogOutputConfig");
    assertTrue(config.performBaselineUpdate(null).isSuccessful());
    // Posting xml to the repository admin page applies the add, update and remove tags, which
    // queues them for a partial.
    String html = page("/atg/commerce/catalog/ProductCatalog/", "xml",
        "<add-item item-descriptor=\"product\" id=\"prod9\"><set-property name=\"displayName\" value=\"Linen Trousers\"/>"
        + "<set-property name=\"siteIds\" value=\"outletSite\"/></add-item>"
        + "<update-item item-descriptor=\"product\" id=\"prod1\"><set-property name=\"displayName\" value=\"Cotton Shirt II\"/></update-item>"
        + "<update-item item-descriptor=\"sku\" id=\"sku3\"><set-property name=\"price\" value=\"99.0\"/></update-item>"
        + "<remove-item item-descriptor=\"book\" id=\"book1\"/>");
    assertTrue(html, html.contains("Removed book:book1"));
    // The partial applies only the queued changes to the stores written by the baseline.
    assertTrue(config.performPartialUpdate(null).isSuccessful());
    TreeMap<String, Record> en = store("Shop_en_data");
    assertEquals(Arrays.asList(URL_PROD1, "atgrep:/ProductCatalog/product/prod2?locale=en_US",
        "atgrep:/ProductCatalog/product/prod9?locale=en_US"), Arrays.asList(en.keySet().toArray()));
    assertEquals(Arrays.asList("Cotton Shirt II"), values(en.get(URL_PROD1), "product.displayName"));
    // A sku change reindexes the product that holds it, so sku3's new price shows on prod2.
    assertEquals(Arrays.asList("99.0"), values(en.get("atgrep:/ProductCatalog/product/prod2?locale=en_US"),
        "product.childSKUs.price"));
    assertEquals(Arrays.asList("Linen Trousers"), values(en.get("atgrep:/ProductCatalog/product/prod9?locale=en_US"),
        "product.displayName"));

    // Nothing queued: the partial succeeds and leaves the stores as they were.
    byte[] before = Files.readAllBytes(new File(mFixture.mStores, "Shop_en_data.xml").toPath());
    // A second partial finds nothing queued.
    LoaderResults empty = config.performPartialUpdate(null);
    assertTrue(empty.isSuccessful());
    // Byte equality shows the store file was not changed.
    assertTrue(Arrays.equals(before, Files.readAllBytes(new File(mFixture.mStores, "Shop_en_data.xml").toPath())));
  }

  @Test
  public void baselineIndexesTheSitesToIndexAndAtMostMaxIndexedItems() throws Exception {
    EndecaIndexingOutputConfig config = (EndecaIndexingOutputConfig) resolve("ProductCatalogOutputConfig");
    // Only prod1 carries outletSite, so it is the only English record.
    config.setSiteIDsToIndex(new String[] {"outletSite"});
    assertTrue(config.performBaselineUpdate(null).isSuccessful());
    assertEquals(Arrays.asList(URL_PROD1), Arrays.asList(store("Shop_en_data").keySet().toArray()));
    // null removes the site filter.
    config.setSiteIDsToIndex(null);
    config.setMaxIndexedItems(2);
    // With at most two items allowed, the baseline reports failure but still leaves two records in
    // the store.
    assertFalse(config.performBaselineUpdate(null).isSuccessful());
    assertEquals(2, store("Shop_en_data").size());
  }

  @Test
  public void dynamicConfigIndexesPropertiesMarkedInTheRepository() throws Exception {
    DynamicEndecaIndexingOutputConfig config = (DynamicEndecaIndexingOutputConfig) resolve("DynamicProductOutputConfig");
    // The dimension and text-searchable flags come from the repository's markings, not from a
    // definition file.
    assertEquals(Boolean.TRUE, config.getOutputNameToOutputProperty().get("product.brand").isDimension());
    assertEquals(Boolean.TRUE, config.getOutputNameToOutputProperty().get("product.displayName").isTextSearchable());
    // The incremental loader is optional: without one, the properties are worked out again too.
    config.setIncrementalLoader(null);
    // Recalculation without an incremental loader still gives the same flags.
    config.recalculateDynamicProperties();
    assertEquals(Boolean.TRUE, config.getOutputNameToOutputProperty().get("product.brand").isDimension());
    assertTrue(config.performBaselineUpdate(null).isSuccessful());
    Record book1 = store("Shop_en_data").get("atgrep:/ProductCatalog/book/book1?locale=en_US");
    assertEquals(Arrays.asList("Search Basics"), values(book1, "product.displayName"));
    assertEquals(Arrays.asList("Lantern Press"), values(book1, "product.brand"));
    // book.writer is the output name this config gives the author, and book1's unmarked pages
    // property is left out.
    assertEquals(Arrays.asList("Ada Lind"), values(book1, "book.writer"));
    assertEquals(Arrays.asList("How search engines index records."), values(book1, "product.description"));
    assertNull(values(book1, "product.pages"));
  }

  @Test
  public void everySynonymValueIsSplitWhenSynonymsAreMultiLanguage() throws Exception {
    ((ApplicationConfiguration<?>) resolve("/atg/endeca/ApplicationConfiguration")).setMultipleLanguagesInOneApplication(true);
    RecordStoreDocumentSubmitter submitter = (RecordStoreDocumentSubmitter) resolve("/atg/endeca/index/RecordStoreDocumentSubmitter");
    submitter.setDefaultLanguageForRecordStores("en");
    // The session writes straight to the Shop_en_synonyms store as a "full" English session.
    RecordStoreSubmitterSession session = new RecordStoreSubmitterSession(submitter, "full", Locale.ENGLISH, "Shop_en_synonyms");
    EndecaContext context = new EndecaContext();
    context.setIndexingOutputConfig((EndecaIndexingOutputConfig) resolve("ProductCatalogOutputConfig"));
    RecordStoreOutputDocumentContent content = new RecordStoreOutputDocumentContent();
    content.getRecord().addPropertyValue("record.id", "shirt");
    // One value holds two synonyms joined by "|", and the next value is a single synonym.
    content.getRecord().addPropertyValue("dimval.search_synonym", "top|tee");
    content.getRecord().addPropertyValue("dimval.search_synonym", "blouse");
    context.setOutputDocumentContent(content);
    // setCurrentContext returns the previous context, which the finally block puts back so later
    // code doesn't see this one.
    Context restore = CurrentContext.INSTANCE.setCurrentContext(context);
    try {
      // The session is begun before the document is submitted and ended afterwards.
      session.beginSession();
      session.submitDocument(context, null);
      session.endSession();
    } finally {
      CurrentContext.INSTANCE.setCurrentContext(restore);
    }
    // "top|tee" is split at "|" into two values, and the order of all values is kept.
    assertEquals(Arrays.asList("top", "tee", "blouse"), values(store("Shop_en_synonyms").get("shirt"), "dimval.search_synonym"));
  }

  @Test
  public void multiStoreLoaderIndexesSeveralConfigsInOneSession() throws Exception {
    IncrementalMultiStoreLoader loader = (IncrementalMultiStoreLoader) resolve("CatalogMultiStoreLoader");
    assertTrue(loader.performBaselineUpdate(null).isSuccessful());
    TreeMap<String, Record> en = store("Shop_en_data");
    // This loader's configs also write category records, so the English store holds five records
    // instead of three.
    assertEquals(5, en.size());
    assertEquals(Arrays.asList("Books"), values(en.get("atgrep:/ProductCatalog/category/cat2?locale=en_US"),
        "category.displayName"));
    page("/atg/commerce/catalog/ProductCatalog/", "xml",
        "<update-item item-descriptor=\"category\" id=\"cat2\"><set-property name=\"displayName\" value=\"Books and more\"/></update-item>"
        + "<remove-item item-descriptor=\"product\" id=\"prod2\"/>");
    assertTrue(loader.performPartialUpdate(null).isSuccessful());
    en = store("Shop_en_data");
    assertEquals(4, en.size());
    assertFalse(en.containsKey("atgrep:/ProductCatalog/product/prod2?locale=en_US"));
    assertEquals(Arrays.asList("Books and more"), values(en.get("atgrep:/ProductCatalog/category/cat2?locale=en_US"),
        "category.displayName"));
    // Renaming cat2 also reindexes the book in it, so the book's category.name follows the rename.
    assertEquals(Arrays.asList("Books and more"), values(en.get("atgrep:/ProductCatalog/book/book1?locale=en_US"),
        "category.name"));
  }

  @Test
  public void testRecordsAndAdminPageShowOneItemAndTheProperties() throws Exception {
    EndecaIndexingOutputConfig config = (EndecaIndexingOutputConfig) resolve("ProductCatalogOutputConfig");
    // One test record is built for each locale variant of prod1, English first.
    List<Record> records = config.generateTestRecords("prod1");
    assertEquals(2, records.size());
    assertEquals(Arrays.asList(URL_PROD1), values(records.get(0), "record.id"));
    assertEquals(Arrays.asList("atgrep:/ProductCatalog/product/prod1?locale=fr_FR"), values(records.get(1), "record.id"));
    config.setTestRecordId("prod1");
    // The getter returns null after the set, and the stores folder is still empty, so no store
    // file was created.
    assertNull(config.getTestRecordId());
    assertEquals(0, mFixture.mStores.list().length);

    String path = INDEX + "ProductCatalogOutputConfig/";
    // With showProps the page lists enabled output properties; product.type appears only when
    // showAllOutputProps is also set.
    String enabled = page(path + "?showProps=true", null, null);
    assertTrue(enabled, enabled.contains("<td>product.displayName</td>"));
    assertTrue(enabled.contains("<td>record.id</td>"));
    assertFalse(enabled.contains("<td>product.type</td>"));
    String all = page(path + "?showProps=true&showAllOutputProps=true", null, null);
    assertTrue(all, all.contains("<td>product.type</td>"));
    // Without showProps the page lists no properties.
    assertFalse(page(path, null, null).contains("<td>product.displayName</td>"));
  }
}
