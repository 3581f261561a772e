package atg.endeca.index.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.endeca.index.SearchFixture;
import atg.endeca.index.record.Record;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** A partial indexes only changes of monitored properties. */
public class ChangeProcessorTest {
  @Rule
  public SearchFixture mFixture = new SearchFixture();

  @Before
  public void start() throws Exception {
    assertTrue(mFixture.admin().indexBaseline());
  }


  /** Changes prod2, runs a partial and gives the name and categories its en record then holds. */
  String partial(String pProperty, String pValue) throws Exception {
    mFixture.change("<update-item item-descriptor=\"product\" id=\"prod2\"><set-property name=\"" + pProperty + "\" value=\"" + pValue + "\"/></update-item>");
    assertTrue(mFixture.admin().indexPartial());
    Record record = mFixture.record("Shop_en_data", "product.repositoryId", "prod2");
    return record.getOnlyValueForPropertyName("product.displayName") + " " + record.getValueListForPropertyName("product.ancestorCategoryIds");
  }

  @Test
  public void onlyChangesOfMonitoredPropertiesPass() throws Exception {
    EndecaOutputConfigRepositoryItemChangedProcessor processor = mFixture.get("OutputConfigChangeProcessor");
    // ancestorCategoryIds is output but ignored; description is monitored; siteIds is not output.
    assertEquals("Wool Jumper [cat1]", partial("ancestorCategoryIds", "cat1,cat2"));
    assertEquals("Wool Jumper [cat1]", partial("siteIds", "outletSite"));
    assertEquals("Wool Jumper [cat1, cat2]", partial("description", "Warm."));
    // A monitored property cleared, and then set again, passes too.
    assertEquals("null [cat1, cat2]", partial("displayName", ""));
    assertEquals("Wool Jumper [cat1, cat2]", partial("displayName", "Wool Jumper"));
    processor.setAdditionalMonitoredProperties(new String[] {"product.ancestorCategoryIds"});
    assertEquals("Wool Jumper [cat2]", partial("ancestorCategoryIds", "cat2"));

    // A subtype's item passes on a change of a property that it inherits.
    mFixture.change("<update-item item-descriptor=\"book\" id=\"book1\"><set-property name=\"displayName\" value=\"Search Basics Two\"/>"
      + "<set-property name=\"brand\" value=\"Harbor Books\"/></update-item>");
    assertTrue(mFixture.admin().indexPartial());
    for (String store : new String[] {"Shop_en_data", "Shop_FR_fr_data"}) {
      Record book = mFixture.record(store, "product.repositoryId", "book1");
      assertEquals("Search Basics Two", book.getOnlyValueForPropertyName("product.displayName"));
      assertEquals("Harbor Books", book.getOnlyValueForPropertyName("product.brand"));
    }
  }
}
