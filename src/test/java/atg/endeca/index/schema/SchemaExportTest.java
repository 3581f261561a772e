/*
 * Checks what a baseline writes for the schema: attribute records in each language's schema store,
 * the admin page's XML view, and the project's search and refinement configuration files. It also
 * checks when the schema exporter turns a partial run into a baseline, and how the All search
 * interface filters and orders searchable attributes.
 */
package atg.endeca.index.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.endeca.index.SearchFixture;
import atg.endeca.index.admin.ContainerFixture;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.vfs.VirtualFile;
import atg.vfs.file.LocalFileSystem;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;

/** Schema records and the search project files. */
public class SchemaExportTest {
  @Rule
  public SearchFixture mFixture = new SearchFixture();

  String value(Record pRecord, String pName) {
    return pRecord.getOnlyValueForPropertyName(pName);
  }

  @Test
  public void baselineWritesSchemaRecordsAndPartialsBaselineOnlyOnChange() throws Exception {
    SchemaExporter exporter = mFixture.get("SchemaExporter");
    // Before any schema is exported the exporter asks for a baseline; after the baseline it no
    // longer does.
    assertTrue(exporter.isForceToBaseline());
    assertTrue(mFixture.admin().indexBaseline());
    for (String store : new String[] {"Shop_en_schema", "Shop_FR_fr_schema"}) {
      Record name = mFixture.record(store, "attribute.name", "product.displayName");
      assertEquals("Name", value(name, "attribute.display_name"));
      assertEquals("string", value(name, "attribute.property.data_type"));
      assertEquals("property", value(name, "attribute.type"));
      assertEquals("true", value(name, "attribute.search.searchable"));
    }
    Record brand = mFixture.record("Shop_en_schema", "attribute.name", "product.brand");
    assertEquals("dimension", value(brand, "attribute.type"));
    assertEquals("product.brand", value(brand, "attribute.source_name"));
    // Dimension attributes carry a display order and no data type.
    assertEquals("1", value(brand, "attribute.dimension.display_order"));
    assertNull(value(brand, "attribute.property.data_type"));
    Record pages = mFixture.record("Shop_en_schema", "attribute.name", "product.pages");
    assertEquals("integer", value(pages, "attribute.property.data_type"));
    // Without a display name, the property name itself is shown, and the attribute isn't marked
    // searchable.
    assertEquals("product.pages", value(pages, "attribute.display_name"));
    assertNull(value(pages, "attribute.search.searchable"));
    assertEquals("dimension", value(mFixture.record("Shop_en_schema", "attribute.name", "product.priceRange"), "attribute.type"));
    assertEquals("Rating", value(mFixture.record("Shop_en_schema", "attribute.name", "product.rating"), "attribute.display_name"));
    // The record id gets no schema record.
    assertTrue(mFixture.records("Shop_en_schema", "attribute.name", "record.id").isEmpty());

    // The page escapes the XML it shows, so the tag is looked for in its entity form.
    String html = ContainerFixture.page(mFixture.mNucleus, SearchFixture.INDEX + "SchemaExporter/?showXML=true", null);
    assertTrue(html, html.contains("&lt;PROP NAME=&quot;attribute.name&quot;&gt;"));

    // Unchanged schema: a partial stays a partial; a changed one makes it a baseline.
    assertFalse(exporter.isForceToBaseline());
    // A data change with an unchanged schema leaves the partial run a partial.
    mFixture.change("<update-item item-descriptor=\"product\" id=\"prod1\"><set-property name=\"brand\" value=\"Acme\"/></update-item>");
    assertTrue(mFixture.admin().indexPartial());
    assertFalse(mFixture.admin().getIndexingJob().isBaseline());
    // Ignoring a property changes the schema, so the next partial runs as a baseline.
    exporter.setPropertiesNamesToIgnore(new String[] {"product.pages"});
    String logged = ContainerFixture.log(() -> assertTrue(mFixture.admin().indexPartial()));
    assertTrue(mFixture.admin().getIndexingJob().isBaseline());
    // The job's log line must show the COMPLETE state and no 1970-01-01 date, which a zero
    // timestamp would give.
    assertTrue(logged, logged.contains("\tCOMPLETE]") && !logged.contains("1970-01-01"));
    assertTrue(mFixture.records("Shop_en_schema", "attribute.name", "product.pages").isEmpty());
    // Restoring the property changes the schema back, so a baseline is asked for again.
    exporter.setPropertiesNamesToIgnore(null);
    assertTrue(exporter.isForceToBaseline());
    exporter.setForceToBaselineOnChange(false);
    assertFalse(exporter.isForceToBaseline());
    exporter.setForceToBaselineOnChange(true);
    // Without a bulk loader the exporter does not ask for a baseline, even with force-on-change
    // on.
    exporter.getIndexingOutputConfig().setBulkLoader(null);
    assertFalse(exporter.isForceToBaseline());
  }

  @Test
  public void baselineUpdatesTheProjectFiles() throws Exception {
    assertTrue(mFixture.admin().indexBaseline());
    String all = mFixture.project("Shop.recsearch_config.xml");
    // (?s) lets .* cross lines; the members follow relevance ranks 3, 2, 1.
    assertTrue(all, all.matches("(?s).*<SEARCH_INTERFACE NAME=\"All\">\\s*<MEMBER_NAME RELEVANCE_RANK=\"3\">product.displayName</MEMBER_NAME>"
      + "\\s*<MEMBER_NAME RELEVANCE_RANK=\"2\">product.author</MEMBER_NAME>"
      + "\\s*<MEMBER_NAME RELEVANCE_RANK=\"1\">product.description</MEMBER_NAME>\\s*</SEARCH_INTERFACE>.*"));
    assertTrue(all, all.contains("<!DOCTYPE RECSEARCH_CONFIG SYSTEM \"recsearch_config.dtd\">"));
    // The French application's file differs only in the application name.
    assertEquals(all, mFixture.project("Shop_FR.recsearch_config.xml").replace("Shop_FR", "Shop"));
    String refinements = mFixture.project("Shop.refinement_config.xml");
    assertTrue(refinements, refinements.contains("<REFINEMENT NAME=\"product.brand\">\n"
      + "    <STATS NUM_RECORDS=\"TRUE\" MAX_RECORDS_COUNT=\"100\"/>\n  </REFINEMENT>"));
    assertTrue(refinements, refinements.contains("<REFINEMENT NAME=\"product.priceRange\">\n"
      + "    <DYNAMIC_RANKING COUNT=\"5\" MORE=\"TRUE\"/>\n  </REFINEMENT>"));
    // displayName, not a dimension, gets no refinement entry.
    assertFalse(refinements, refinements.contains("product.displayName"));
    assertTrue(refinements, refinements.contains("<!DOCTYPE REFINEMENTS_CONFIG SYSTEM \"refinement_config.dtd\">\n<REFINEMENTS_CONFIG>"));
    VirtualFile file = new LocalFileSystem(mFixture.mProject, false, false).getFile("config/mdex/Shop.recsearch_config.xml");
    // Rewrites the Shop file with no records through a subclass that returns another doctype, so
    // the written doctype is shown to come from getOutputSystemDoctype.
    new AllSearchInterfaceUpdater() {
      @Override
      protected String getOutputSystemDoctype() {
        return "other_config.dtd";
      }
    }.writeSearchConfigurationFile(new ArrayList<>(), file, null);
    assertTrue(mFixture.project("Shop.recsearch_config.xml").contains("<!DOCTYPE RECSEARCH_CONFIG SYSTEM \"other_config.dtd\">"));
  }

  @Test
  public void allSearchInterfaceKeepsSearchableRecordsInRelevanceOrder() {
    AllSearchInterfaceUpdater updater = mFixture.get("AllSearchInterfaceUpdater");
    updater.setMostRelevantSearchInterfaceProperties(new String[] {"a", "z"});
    updater.setLeastRelevantSearchInterfaceProperties(new String[] {"b", "a"});
    updater.setExcludeSearchInterfaceProperties(new String[] {"c"});
    updater.setExcludeSearchInterfacePropertyPrefixes(new String[] {"x."});
    SchemaExporter exporter = mFixture.get("SchemaExporter");
    Records records = exporter.createEmptyRecords();
    // Worked: c is excluded by name, d is not searchable and x.1 is excluded by prefix, leaving b,
    // a and e.
    for (String name : new String[] {"b", "c", "a", "d", "x.1", "e"}) {
      Record record = new Record();
      record.setPropertyValue("attribute.name", name);
      record.setPropertyValue("attribute.search.searchable", name.equals("d") ? "false" : "true");
      if (updater.includeInAllSearchInterface(record)) records.addRecord(record);
    }
    assertEquals("[b, a, e]", names(records.getRecords()));
    // The most relevant come first in listed order (a; z has no record), then the rest (e), then
    // the least relevant (b, since a is already placed).
    assertEquals("[a, e, b]", names(updater.sortRecords(records, exporter)));
  }

  /**
   * Lists the attribute names in the given record order.
   */
  static String names(List<Record> pRecords) {
    List<String> names = new ArrayList<>();
    for (Record record : pRecords) names.add(record.getOnlyValueForPropertyName("attribute.name"));
    return names.toString();
  }
}
