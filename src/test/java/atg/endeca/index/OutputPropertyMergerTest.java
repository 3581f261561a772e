/*
 * Parses a small product indexing definition from a temporary file into an output item specifier,
 * then lets the output config prepare it. Preparing records what it did in the config's own
 * transformation map, which the assertions then read. The test checks which text properties are
 * suppressed in favour of a meta property with the same name.
 */
package atg.endeca.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.endeca.index.specifier.EndecaOutputItemSpecifier;
import atg.repository.search.config.Item;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A text property of the same source and output name as a meta property is merged into it. */
public class OutputPropertyMergerTest {

  @Rule
  public TemporaryFolder mTemp = new TemporaryFolder();

  /**
   * displayName appears as a meta and a text property with the same settings. description is text
   * only. brand is in both lists, but its text entry adds filter="unique".
   */
  static final String DEFINITION = "<item item-descriptor-name=\"product\">"
      + "<properties><property name=\"displayName\"/><property name=\"brand\"/></properties>"
      + "<text-properties><property name=\"displayName\"/><property name=\"description\"/>"
      + "<property name=\"brand\" filter=\"unique\"/></text-properties></item>";

  @Test
  public void metaWinsOverCompatibleText() throws Exception {
    File file = mTemp.newFile("def.xml");
    Files.write(file.toPath(), DEFINITION.getBytes(StandardCharsets.UTF_8));
    EndecaIndexingOutputConfig config = new EndecaIndexingOutputConfig();
    OutputItemSpecifier spec = new EndecaOutputItemSpecifier();
    spec.setFromItemType(Item.parse(file), null, null, null, config);
    // The map comes from the config, and preparation fills it, so records for both meta and text
    // properties can be looked up by property.
    Map<OutputProperty, PropertyTransformationRecord> trans = config.getOutputPropertyToTransformations();
    config.prepareOutputItemSpecifier(spec, trans);

    // Array indexes follow the definition order: meta is displayName, brand and text is
    // displayName, description, brand.
    OutputProperty[] meta = spec.getMetaProperties(), text = spec.getTextProperties();
    assertEquals("product.displayName", text[0].getOutputName());
    assertTrue("text displayName merged into meta", text[0].isSuppress());
    assertFalse(meta[0].isSuppress());
    // The meta side is flagged as having absorbed the text property, and the text side holds the
    // suppression message.
    assertTrue(trans.get(meta[0]).isTextPropertyMergedIn());
    assertTrue(trans.get(text[0]).getTransformations().contains("Suppressed text property product.displayName in favor of meta property."));
    assertFalse("no meta twin", text[1].isSuppress());
    // A differing filter counts as incompatible, so neither brand entry is suppressed.
    assertFalse("filters differ", text[2].isSuppress());
    assertFalse(meta[1].isSuppress());
  }
}
