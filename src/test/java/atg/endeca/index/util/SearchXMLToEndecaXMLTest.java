/*
 * Runs the converter's command line on a small legacy definition with an overrides file, then
 * reads the output. In a child JVM it checks that an unknown option prints usage and ends with a
 * nonzero exit status.
 */
package atg.endeca.index.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The definition converter, run as a user runs it. */
public class SearchXMLToEndecaXMLTest {

  @Rule
  public TemporaryFolder mTemp = new TemporaryFolder();

  /**
   * Holds a plain property, two meta properties (one meta-index, one docset), text properties and
   * a nested multi-valued item, so each conversion case appears once.
   */
  static final String DEFINITION =
      "<?xml version=\"1.0\"?>\n<!DOCTYPE item SYSTEM \"indexing-config.dtd\">\n"
      + "<item item-descriptor-name=\"product\">\n"
      + "  <properties><property name=\"price\" type=\"float\"/></properties>\n"
      + "  <meta-properties><property name=\"displayName\" store-as-meta-index=\"true\"/>"
      + "<property name=\"brand\" store-as-docset=\"true\"/></meta-properties>\n"
      + "  <text-properties><property name=\"displayName\"/><property name=\"description\"/></text-properties>\n"
      + "  <item property-name=\"childSKUs\" is-multi=\"true\">\n"
      + "    <meta-properties><property name=\"color\" store-as-meta-index=\"true\"/></meta-properties>\n"
      + "  </item>\n</item>\n";

  File write(String pName, String pText) throws Exception {
    File file = mTemp.newFile(pName);
    Files.write(file.toPath(), pText.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void convertsAndAppliesOverrides() throws Exception {
    File def = write("def.xml", DEFINITION);
    // Renames brand to make, deletes price, and gives childSKUs.color an empty is-dimension.
    File props = write("over.properties", "brand[output-name]=make\nprice[delete!]=true\nchildSKUs.color[is-dimension]=\n");
    File out = new File(mTemp.getRoot(), "out.xml");
    SearchXMLToEndecaXML.main(new String[] {"-props", props.getPath(), "-o", out.getPath(), def.getPath()});
    String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<!DOCTYPE item SYSTEM \"indexing-config.dtd\">"));
    // The legacy sections are merged away, and price is gone entirely.
    assertFalse(xml, xml.contains("meta-properties") || xml.contains("text-properties") || xml.contains("price"));
    // Meta-index and docset properties become dimensions and text properties become
    // text-searchable; displayName, in both sections, gets both attributes. The empty override
    // leaves color without is-dimension.
    assertTrue(xml, xml.contains("<property is-dimension=\"true\" name=\"displayName\" text-searchable=\"true\"/>"));
    assertTrue(xml, xml.contains("<property is-dimension=\"true\" name=\"brand\" output-name=\"make\"/>"));
    assertTrue(xml, xml.contains("<property name=\"description\" text-searchable=\"true\"/>"));
    assertTrue(xml, xml.contains("<property name=\"color\"/>"));
  }

  @Test
  public void unknownOptionPrintsUsageAndFails() throws Exception {
    File def = write("def.xml", DEFINITION);
    // Starts java from the running JDK with the same class path. Stderr is merged into stdout so
    // one stream holds both messages.
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), SearchXMLToEndecaXML.class.getName(), "-x", def.getPath())
        .redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so the child cannot block on a full pipe.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertNotEquals(0, process.waitFor());
    assertTrue(out, out.contains("Unknown option: -x") && out.contains("Usage:"));
  }
}
