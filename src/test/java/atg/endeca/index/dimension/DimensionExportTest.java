/*
 * Checks the dimension-value records that indexing writes: the record-type hierarchy, enumerated
 * colors, price ranges and brand roots. It does this first through a full baseline, then by
 * driving single exporters with chosen options. The dimension helper turns one dimension's records
 * in a store into a sorted map, so a whole dimension is compared as one string. Exporters come
 * from the fixture, which is built anew for each test, so option changes made in one test don't
 * reach another.
 */
package atg.endeca.index.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.adapter.gsa.EnumPropertyDescriptor;
import atg.endeca.index.EndecaContext;
import atg.endeca.index.SearchFixture;
import atg.endeca.index.configuration.ContextRoutingObjectAdapter;
import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.endeca.index.configuration.SiteContextRoutingObjectAdapter;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.submitter.NullDocumentSubmitter;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import org.junit.Rule;
import org.junit.Test;

/** Type, enumerated-value, range and root dimension values. */
public class DimensionExportTest {
  @Rule
  public SearchFixture mFixture = new SearchFixture();

  /** @return spec to "parent spec|display name" of the values of a dimension */
  TreeMap<String, String> dimension(String pStore, String pDimension) throws Exception {
    TreeMap<String, String> result = new TreeMap<>();
    for (Record record : mFixture.records(pStore, "dimval.dimension_spec", pDimension))
      result.put(record.getOnlyValueForPropertyName("dimval.qualified_spec"),
        record.getOnlyValueForPropertyName("dimval.parent_spec") + "|" + record.getOnlyValueForPropertyName("dimval.display_name"));
    return result;
  }

  @Test
  public void baselineWritesTheDimensionValues() throws Exception {
    assertTrue(mFixture.admin().indexBaseline());
    // The root record.type has "/" as parent, and book hangs under product rather than under the
    // root, so a subtype nests under its supertype's value.
    assertEquals("{record.type:book=product|Book, record.type:category=record.type|Category, "
      + "record.type:product=record.type|Product, record.type:record.type=/|record.type, record.type:sku=record.type|SKU}",
      dimension("Shop_en_dimvals", "record.type").toString());
    // In the French enum store the color root's parent reads as null, not "/".
    assertEquals("{product.childSKUs.color=null|Color, product.childSKUs.color:black=product.childSKUs.color|black, "
      + "product.childSKUs.color:blue=product.childSKUs.color|blue, product.childSKUs.color:red=product.childSKUs.color|red}",
      dimension("Shop_FR_fr_dimvals_enum", "product.childSKUs.color").toString());
    // Twelve price values. Tiers nest, as r125-150 has r100-150 as parent, while the open-ended
    // ranges sit directly under the root.
    TreeMap<String, String> prices = dimension("Shop_en_dimvals", "product.priceRange");
    assertEquals(12, prices.size());
    assertEquals("/|Price", prices.get("product.priceRange"));
    assertEquals("product.priceRange|$0.00 - $50.00", prices.get("product.priceRange:r0-50"));
    assertEquals("r100-150|$125.00 - $150.00", prices.get("product.priceRange:r125-150"));
    assertEquals("product.priceRange|$0.00 and below", prices.get("product.priceRange:runbounded-0"));
    assertEquals("product.priceRange|$150.00 and up", prices.get("product.priceRange:r150-unbounded"));
    // French currency text may use no-break or narrow no-break spaces; \h matches any horizontal
    // whitespace, so all become plain spaces before comparing.
    assertEquals("product.priceRange|0,00 € - 50,00 €",
      dimension("Shop_FR_fr_dimvals", "product.priceRange").get("product.priceRange:r0-50").replaceAll("\\h", " "));
    // Brand values exist in both language data stores, each with an empty parent spec.
    for (String store : new String[] {"Shop_en_data", "Shop_FR_fr_data"}) {
      assertEquals("{product.brand=|product.brand, product.brand:noBrand=|No brand}", dimension(store, "product.brand").toString());
    }
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void rootAndDummyNodesLeaveTheContextsRoutingObject() throws Exception {
    // Switches to the site routing adapter and sets the context's routing object to outletSite
    // before the root-node synchronization runs.
    IndexingApplicationConfiguration config = mFixture.get("/atg/endeca/index/IndexingApplicationConfiguration");
    config.setRoutingObjectAdapter((ContextRoutingObjectAdapter) new SiteContextRoutingObjectAdapter());
    EndecaContext context = new EndecaContext();
    // The synchronization needs a submitter session on the context; only the context's success
    // count is checked afterwards.
    context.setDocumentSubmitterSession(new NullDocumentSubmitter().beginSession("Full"));
    config.getRoutingObjectAdapter().setCurrentApplicationRoutingObject(context, "outletSite");
    ((DimensionRootNodeSynchronization) mFixture.get("BrandRootNodeSynchronization")).afterSessionStart(context);
    // Four successful submissions, and afterwards the routing object is still outletSite.
    assertEquals(4, context.getNumSuccesses());
    assertEquals("outletSite", config.getRoutingObjectAdapter().getCurrentApplicationRoutingObject(context));
  }

  @Test
  public void typeChangesForceABaselineEvenBeforeTheTypesWereRead() {
    RepositoryTypeHierarchyExporter exporter = new RepositoryTypeHierarchyExporter();
    exporter.setIndexingOutputConfig(mFixture.get("ProductCatalogOutputConfig"));
    // With force-on-change set before any type was read, the first check gives true and the second
    // false, so reading the flag consumes it.
    exporter.setForceToBaselineOnChange(true);
    assertTrue(exporter.isForceToBaseline());
    assertFalse(exporter.isForceToBaseline());
  }

  @Test
  public void enumeratedValuesAreLocalizedWhereTheRepositoryGivesIt() {
    EnumeratedTypeDimensionExporter exporter = mFixture.get("EnumeratedDimensionExporter");
    // The descriptor's two options are keyed into one bundle, so any localized text comes from
    // that bundle.
    EnumPropertyDescriptor desc = new EnumPropertyDescriptor("color") {
      @Override
      public EnumeratedOption[] getEnumeratedOptions() {
        String bundle = "atg.endeca.index.dimension.Colors";
        return new EnumeratedOption[] {new EnumeratedOption("red", 1, "red", bundle), new EnumeratedOption("blue", 2, "blue", bundle)};
      }
    };
    OutputProperty prop = new OutputProperty();
    prop.setOutputName("color");
    Records records = new Records();
    // Records are named by qualified spec so that getOnlyRecordByName can find "color:red".
    records.setNamePropertyName("dimval.qualified_spec");
    exporter.addRecordsForEnumeratedProperty(desc, prop, Locale.FRENCH, records);
    exporter.addRecordsForEnumeratedProperty(desc, prop, Locale.GERMAN, records);
    // Both locales write into one Records. Three records means the German call added nothing new,
    // and red keeps "rouge" while blue keeps its value text.
    assertEquals(3, records.getRecordCount());
    assertEquals("rouge", records.getOnlyRecordByName("color:red").getOnlyValueForPropertyName("dimval.display_name"));
    assertEquals("blue", records.getOnlyRecordByName("color:blue").getOnlyValueForPropertyName("dimval.display_name"));
  }

  @Test
  public void rangesHaveOpenStartsAndBothExtraRanges() throws Exception {
    RangedValuesExporter exporter = mFixture.get("PriceRangeDimensionExporter");
    EndecaContext context = new EndecaContext();
    context.setCurrentDocumentLocale(Locale.US);
    Set<Locale> locales = Set.of(Locale.US);
    // One tier of width 10 for all values and no minimum, so ranges start at the lowest value, 5.
    // Worked: 5-15, then 15-25, which reaches past the highest value 20; after the root "Price"
    // come "5 and below" and "25 and up".
    exporter.setDefaultFacetDefinitionRangeTiersString("*:10");
    exporter.setMinimumFacetsValue(null);
    assertEquals("[Price, $5.00 - $15.00, $15.00 - $25.00, $5.00 and below, $25.00 and up]", names(exporter.createExportRecords(context, locales, 5, 20)));
    exporter.setAddAndBelowDimensionValue(false);
    // Stopping exactly at the maximum cuts the second range to 15-20 and moves "and up" to 20; the
    // root is dropped.
    exporter.setStopExactlyAtMaxValue(true);
    exporter.setCreateRootNode(false);
    assertEquals("[$5.00 - $15.00, $15.00 - $20.00, $20.00 and up]", names(exporter.createExportRecords(context, locales, 5, 20)));
    exporter.setAddAndUpDimensionValue(false);
    // Without a bundle and currency formatting, the bounds print as bare numbers.
    exporter.setResourceBundleName(null);
    exporter.setUseCurrencyNumberFormat(false);
    assertEquals("[5 - 15, 15 - 20]", names(exporter.createExportRecords(context, locales, 5, 20)));
    assertNull(exporter.getDimensionNameForProperty(new OutputProperty()));
  }

  /**
   * Joins display names in record order. With no records the result is just "]", since the opening
   * bracket goes in only before the first name.
   */
  static String names(Records pRecords) {
    StringBuilder names = new StringBuilder();
    for (Record record : pRecords.getRecords())
      names.append(names.length() == 0 ? "[" : ", ").append(record.getOnlyValueForPropertyName("dimval.display_name"));
    return names.append("]").toString();
  }
}
