/*
 * Builds output names from a nested definition and checks them: a product holds multi-valued
 * childSKUs of type sku, and each sku holds a vendor. By default a name is the item type plus the
 * property path, an explicit output-name is used as given, and "$" is dropped. With configuration,
 * type-prefix replacement, prefix maps and suffix maps rewrite the names, and the prefix change is
 * recorded as a transformation.
 */
package atg.endeca.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import atg.endeca.index.specifier.EndecaOutputItemSpecifier;
import atg.repository.search.config.Item;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Output names as an output config makes them from an indexing definition. */
public class PropertyNameMungerTest {

  @Rule
  public TemporaryFolder mTemp = new TemporaryFolder();

  /**
   * product has displayName, brand (output-name brandName) and $url. Each childSKUs sku has color
   * and size plus a nested vendor with name.
   */
  static final String DEFINITION = "<item item-descriptor-name=\"product\"><properties>"
      + "<property name=\"displayName\"/><property name=\"brand\" output-name=\"brandName\"/><property name=\"$url\"/></properties>"
      + "<item property-name=\"childSKUs\" item-descriptor-name=\"sku\" is-multi=\"true\">"
      + "<properties><property name=\"color\"/><property name=\"size\"/></properties>"
      + "<item property-name=\"vendor\" item-descriptor-name=\"vendor\"><properties><property name=\"name\"/></properties></item>"
      + "</item></item>";

  /** @return source property path to output name, after the config prepared the definition */
  Map<String, String> prepare(EndecaIndexingOutputConfig pConfig, Map<OutputProperty, PropertyTransformationRecord> pTrans)
      throws Exception {
    // TemporaryFolder.newFile fails if the file already exists, so prepare can run only once per
    // test.
    File file = mTemp.newFile("def.xml");
    Files.write(file.toPath(), DEFINITION.getBytes(StandardCharsets.UTF_8));
    OutputItemSpecifier spec = new EndecaOutputItemSpecifier();
    spec.setFromItemType(Item.parse(file), null, null, null, pConfig);
    // The default replacements are added before preparation so they are applied while names are
    // built.
    pConfig.addDefaultOutputNameReplacements();
    pConfig.prepareOutputItemSpecifier(spec, pTrans);
    Map<String, String> names = new HashMap<>();
    // The map is keyed by source path, relative to product, so a test can look each name up by the
    // path it wrote in the definition.
    for (OutputProperty prop : pConfig.getOutputPropertiesAccessible(true, spec)) names.put(prop.getSourcePropertyPath(), prop.getOutputName());
    return names;
  }

  @Test
  public void typePrefixAndDefaultSuffixes() throws Exception {
    Map<String, String> names = prepare(new EndecaIndexingOutputConfig(), new HashMap<>());
    assertEquals("product.displayName", names.get("displayName"));
    assertEquals("brandName", names.get("brand"));
    // The leading "$" is dropped from $url, giving product.url.
    assertEquals("product.url", names.get("$url"));
    assertEquals("product.childSKUs.color", names.get("childSKUs.color"));
    // Nested items keep the whole path under the root type: product, then childSKUs, then vendor,
    // then name.
    assertEquals("product.childSKUs.vendor.name", names.get("childSKUs.vendor.name"));
  }

  @Test
  public void configuredTypePrefixesPrefixesAndSuffixes() throws Exception {
    EndecaIndexingOutputConfig config = new EndecaIndexingOutputConfig();
    // Names under product.childSKUs take the nested item's type instead, so
    // product.childSKUs.color becomes sku.color.
    config.setReplaceWithTypePrefixes(new String[] {".", "product.childSKUs"});
    LinkedHashMap<String, String> prefixes = new LinkedHashMap<>();
    // A LinkedHashMap keeps the entries in the order they were put in.
    prefixes.put("product.", "p.");
    config.setPrefixReplacementMap(prefixes);
    LinkedHashMap<String, String> suffixes = new LinkedHashMap<>();
    suffixes.put(".size", ".sz");
    config.setSuffixReplacementMap(suffixes);
    Map<OutputProperty, PropertyTransformationRecord> trans = new HashMap<>();
    Map<String, String> names = prepare(config, trans);
    assertEquals("p.displayName", names.get("displayName"));
    assertEquals("p.url", names.get("$url"));
    assertEquals("sku.color", names.get("childSKUs.color"));
    // Traced: product.childSKUs.size becomes sku.size through the type prefix, then the suffix map
    // turns it into sku.sz.
    assertEquals("sku.sz", names.get("childSKUs.size"));
    // vendor sits under childSKUs, so it takes the sku prefix rather than its own type.
    assertEquals("sku.vendor.name", names.get("childSKUs.vendor.name"));
    // The explicit output name brandName does not start with "product.", so the prefix map leaves
    // it alone.
    assertEquals("brandName", names.get("brand"));
    boolean recorded = false;
    // The record that holds the message isn't fixed here, so every record is scanned.
    for (PropertyTransformationRecord rec : trans.values())
      recorded |= rec.getTransformations().contains("Prefix replacement changed \"product.displayName\" to \"p.displayName\".");
    assertTrue(recorded);
  }
}
