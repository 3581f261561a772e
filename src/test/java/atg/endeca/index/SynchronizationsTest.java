/*
 * Checks two effects of indexing the product catalog through the SearchFixture rule. A baseline
 * writes schema records for dynamic attribute properties into each language's schema store. A
 * partial run with DeleteMissingSynchronization added removes data records that the previous run
 * stored but did not submit again. The output config is fetched in start before each test body,
 * and the second test changes that config's synchronizations before its baseline. The helper ids
 * turns each store's product ids into a sorted string for comparison.
 */
package atg.endeca.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.endeca.index.record.Record;
import atg.repository.search.indexing.IncrementalLoaderImpl;
import atg.repository.search.indexing.IndexingSynchronization;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Schema records of dynamic properties, deleting missing records. */
public class SynchronizationsTest {
  @Rule
  public SearchFixture mFixture = new SearchFixture();
  EndecaIndexingOutputConfig mConfig;

  @Before
  public void start() throws Exception {
    mConfig = mFixture.get("ProductCatalogOutputConfig");
  }


  @Test
  public void baselineWritesSchemaRecordsOfDynamicProperties() throws Exception {
    assertTrue(mFixture.admin().indexBaseline());
    // The French schema store must hold a record for each of the two dynamic attributes, typed as
    // string and marked with source name dynamic.
    for (String name : new String[] {"product.attributes.material", "product.attributes.fit"}) {
      Record record = mFixture.record("Shop_FR_fr_schema", "attribute.name", name);
      assertEquals("string", record.getOnlyValueForPropertyName("attribute.property.data_type"));
      assertEquals("dynamic", record.getOnlyValueForPropertyName("attribute.source_name"));
    }
    // Exactly two dynamic schema records must be in the English store, and prod2's data record
    // carries the attribute value itself.
    assertEquals(2, mFixture.records("Shop_en_schema", "attribute.source_name", "dynamic").size());
    assertEquals("wool", mFixture.record("Shop_en_data", "product.repositoryId", "prod2").getOnlyValueForPropertyName("product.attributes.material"));
  }

  @Test
  public void partialDeletesTheRecordsThatTheLastRunSavedButDidNotSubmitAgain() throws Exception {
    // Copies the configured synchronizations into a mutable list and appends the deleting one; it
    // is in place before the baseline, so that run is also seen by it.
    List<IndexingSynchronization> syncs = new ArrayList<>(Arrays.asList(mConfig.getIndexingSynchronizations()));
    syncs.add(mFixture.get("DeleteMissingSynchronization"));
    mConfig.setIndexingSynchronizations(syncs.toArray(new IndexingSynchronization[0]));
    assertTrue(mFixture.admin().indexBaseline());
    assertEquals("[book1, prod1, prod2]", ids("Shop_en_data"));
    // book1 goes with no change queued for it (e.g. while the container was down); the other two change.
    mFixture.change("<remove-item item-descriptor=\"book\" id=\"book1\"/>");
    ((IncrementalLoaderImpl) mConfig.getIncrementalLoader()).getIncrementalItemQueue().clear(mConfig.getAbsoluteName());
    // Both remaining products change, so the partial submits them again; book1's queue entry was
    // cleared, so only the deleting synchronization can take it out.
    mFixture.change("<update-item item-descriptor=\"product\" id=\"prod1\"><set-property name=\"brand\" value=\"Acme\"/></update-item>"
      + "<update-item item-descriptor=\"product\" id=\"prod2\"><set-property name=\"brand\" value=\"Acme\"/></update-item>");
    assertTrue(mFixture.admin().indexPartial());
    // Both the English and the French data stores lose book1.
    assertEquals("[prod1, prod2]", ids("Shop_en_data"));
    assertEquals("[prod1, prod2]", ids("Shop_FR_fr_data"));
  }

  /**
   * Collects the product ids of every record in a store into a TreeSet, so the string is sorted
   * and without duplicates, e.g. "[book1, prod1, prod2]"; records without a product.repositoryId
   * are skipped.
   */
  String ids(String pStore) throws Exception {
    TreeSet<String> ids = new TreeSet<>();
    for (Record record : mFixture.records(pStore)) {
      String id = record.getOnlyValueForPropertyName("product.repositoryId");
      if (id != null) ids.add(id);
    }
    return ids.toString();
  }
}
