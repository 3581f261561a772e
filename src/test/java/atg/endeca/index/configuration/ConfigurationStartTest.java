/*
 * Runs IndexingApplicationConfiguration's main with System.out captured and checks both of its
 * printed passes. It then starts a container from a temporary config folder with two
 * IndexingApplicationConfiguration components, one wired to an ApplicationConfiguration and one
 * without it. The working one's admin page and the broken one's start failure in the log are
 * checked. The container is stopped in a finally block, so a failing assertion does not leave its
 * admin server running.
 */
package atg.endeca.index.configuration;

import static atg.endeca.index.admin.ContainerFixture.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.nucleus.Nucleus;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The naming harness, and the container's start with its admin page. */
public class ConfigurationStartTest {

  /**
   * Host and port settings shared by both components, so only applicationConfiguration differs
   * between them.
   */
  static final String HOSTS = "CASHostName=localhost\nCASPort=8500\nEACHostName=localhost\nEACPort=8888\n";

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void mainPrintsBothPasses() throws Exception {
    String out = log(() -> IndexingApplicationConfiguration.main(new String[0]));
    // Splitting on the dashed separator gives three parts: what comes before the first separator
    // and the two passes compared below.
    String[] passes = out.split("-----\n");
    assertEquals(3, passes.length);
    // First pass: en gets the base name ATG and other languages add their code, e.g. fr gives
    // ATG_FR and store ATG_FR_fr_schema; in the second French is the default, so fr gets ATG and
    // en gets ATG_EN.
    assertEquals("perApplicationKeyFromContext = en\nappName = ATG\nrecordStoreName = ATG_en_schema\n"
        + "perApplicationKeyFromContext = fr\nappName = ATG_FR\nrecordStoreName = ATG_FR_fr_schema\n"
        + "perApplicationKeyFromContext = de\nappName = ATG_DE\nrecordStoreName = ATG_DE_de_schema\n", passes[1]);
    assertEquals("perApplicationKeyFromContext = en\nappName = ATG_EN\nrecordStoreName = ATG_EN_en_schema\n"
        + "perApplicationKeyFromContext = fr\nappName = ATG\nrecordStoreName = ATG_fr_schema\n"
        + "perApplicationKeyFromContext = de\nappName = ATG_DE\nrecordStoreName = ATG_DE_de_schema\n", passes[2]);
  }

  @Test
  public void startServesAdminPageAndRejectsMissingProperty() throws Exception {
    File config = mFolder.getRoot();
    // The Initial service starts the working component with the container.
    ApplicationConfigurationTest.write(config, "Initial", "$class=atg.nucleus.InitialService\ninitialServices=/atg/IndexingApplicationConfiguration\n");
    ApplicationConfigurationTest.write(config, "atg/ApplicationConfiguration",
        "$class=atg.endeca.configuration.ApplicationConfiguration\nbaseApplicationName=Shop\nlocales=en_US\n");
    ApplicationConfigurationTest.write(config, "atg/IndexingApplicationConfiguration",
        "$class=atg.endeca.index.configuration.IndexingApplicationConfiguration\napplicationConfiguration=ApplicationConfiguration\n" + HOSTS);
    // Broken lacks the applicationConfiguration property.
    ApplicationConfigurationTest.write(config, "atg/Broken", "$class=atg.endeca.index.configuration.IndexingApplicationConfiguration\n" + HOSTS);
    Nucleus nucleus = Nucleus.startNucleus(config);
    try {
      nucleus.startAdminServer(0);
      String page;
      try (InputStream in = new URL("http://localhost:" + nucleus.getAdminPort()
          + "/dyn/admin/nucleus/atg/IndexingApplicationConfiguration/").openStream()) {
        page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      assertTrue(page, page.contains("<tr><td>CASHostName</td><td>localhost</td>"));
      // The wired ApplicationConfiguration shows as a link to its own page, next to the
      // application names derived from it.
      assertTrue(page, page.contains("<a href=\"/dyn/admin/nucleus/atg/ApplicationConfiguration/\">"));
      assertTrue(page, page.contains("<tr><td>applicationNames</td><td>[Shop]</td>"));
      // A one-element array lets the lambda hand back the result of resolveName.
      Object[] broken = new Object[1];
      String log = log(() -> broken[0] = nucleus.resolveName("/atg/Broken"));
      // A component whose required property is missing fails to start, so resolving it gives null
      // and the log states the reason.
      assertNull(broken[0]);
      assertTrue(log, log.contains("Unable to start service \"/atg/Broken\": Property applicationConfiguration is required."));
    } finally {
      nucleus.stopNucleus();
    }
  }
}
