/*
 * Starts a container on a temporary config folder holding two ApplicationConfiguration components
 * and checks the application names and keys they derive. One routes by a grouping strategy with
 * French as its default language; the other puts several languages into one application. start
 * writes the properties files before the container starts, each test resolves its component by
 * path, and stop shuts the container down.
 */
package atg.endeca.index.configuration;

import static org.junit.Assert.assertEquals;

import atg.endeca.configuration.ApplicationConfiguration;
import atg.nucleus.Nucleus;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The naming rules of ApplicationConfiguration, on components configured by the container. */
public class ApplicationConfigurationTest {

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  Nucleus mNucleus;

  @Before
  public void start() throws Exception {
    File config = mFolder.getRoot();
    String appConfig = "$class=atg.endeca.configuration.ApplicationConfiguration\nbaseApplicationName=Shop\n";
    // Grouped covers en_US and fr_FR, with French as default and routing by the Grouping
    // component.
    write(config, "atg/Grouped", appConfig
        + "locales=en_US,fr_FR\ndefaultLanguageForApplications=fr\napplicationRoutingStrategy=Grouping\n");
    // Maps groups to sites: north covers siteA and siteB, south covers siteC.
    write(config, "atg/Grouping",
        "$class=atg.endeca.configuration.GroupingApplicationRoutingStrategy\napplicationGroupingMap=north=siteA,siteB,south=siteC\n");
    write(config, "atg/Multi", appConfig + "locales=en_US,fr_FR\nmultipleLanguagesInOneApplication=true\n");
    mNucleus = Nucleus.startNucleus(config);
  }

  @After
  public void stop() {
    mNucleus.stopNucleus();
  }

  /** Writes the configuration of one component. */
  static void write(File pDir, String pPath, String pText) throws Exception {
    File file = new File(pDir, pPath + ".properties");
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), pText);
  }

  ApplicationConfiguration<?> resolve(String pPath) {
    return (ApplicationConfiguration<?>) mNucleus.resolveName(pPath);
  }

  @Test
  public void groupsAndDefaultLanguageShapeNamesAndKeys() {
    ApplicationConfiguration<?> config = resolve("/atg/Grouped");
    List<String> north = Arrays.asList("siteA", "siteB");
    List<String> south = Collections.singletonList("siteC");
    assertEquals(Arrays.asList(north, south), Arrays.asList(config.getApplicationRoutingSet(Locale.US).toArray()));
    // Four determinants, matching two locales by two groups.
    assertEquals(4, config.getRoutingDeterminants().size());
    // The default language adds no language part to the name, while English adds EN; keys are
    // lower case, e.g. en_south.
    assertEquals("Shop_NORTH", config.getApplicationName(Locale.FRANCE, north));
    assertEquals("Shop_EN_SOUTH", config.getApplicationName(Locale.US, south));
    assertEquals("en_south", config.getApplicationKey(Locale.US, south));
    assertEquals(Locale.FRANCE, config.getDefaultLocale());
  }

  @Test
  public void multipleLanguagesShareTheDefaultApplication() {
    ApplicationConfiguration<?> config = resolve("/atg/Multi");
    // With all languages in one application, the name is the base name and the key is en, even for
    // a French locale.
    assertEquals("Shop", config.getApplicationName(Locale.FRANCE, ""));
    assertEquals("en", config.getApplicationKey(Locale.FRANCE, ""));
  }
}
