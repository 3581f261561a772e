package atg.endeca.index.admin;

import static org.junit.Assert.assertTrue;

import atg.nucleus.Nucleus;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import recordstore.RecordStore;

/**
 * Starts the container on config/ plus a layer of test settings (initial index off, record
 * stores, a copy of the sample search project, saved ids and variant suffixes in the test
 * folder), fetches admin pages and captures the log.
 */
public class ContainerFixture {

  public static final String ADMIN = "/atg/endeca/index/admin/SimpleIndexingAdmin";
  /** The folder of the catalog's indexing components. */
  public static final String INDEX = "/atg/commerce/endeca/index/";

  /**
   * @param pDir the test folder
   * @param pFiles pairs of layer file path (without .properties) and content, over the defaults
   * @return the started container, serving admin pages on a free port
   */
  public static Nucleus start(File pDir, String... pFiles) throws Exception {
    File layer = new File(pDir, "layer");
    System.setProperty(RecordStore.DIRECTORY_PROPERTY, new File(pDir, "stores").getPath());
    write(layer, "atg/endeca/index/InitialIndexInvoker", "enabled=false\n");
    Path from = new File("config" + INDEX + "project").toPath(), project = new File(pDir, "project").toPath();
    if (!Files.exists(project)) try (Stream<Path> paths = Files.walk(from)) {
      for (Path path : (Iterable<Path>) paths::iterator) Files.copy(path, project.resolve(from.relativize(path).toString()));
    }
    String roots = "appKeyToProjectRoot=en=" + project + ",fr=" + project + "\n";
    write(layer, INDEX + "AllSearchInterfaceUpdater", roots);
    write(layer, INDEX + "RefinementConfigUpdater", roots);
    write(layer, INDEX + "DeleteMissingSynchronization", "persistIdsDir=" + new File(pDir, "ids") + "\n");
    write(layer, "atg/endeca/index/RecordStoreDocumentSubmitter", "persistVariantSuffixesDir=" + new File(pDir, "variants") + "\n");
    for (int i = 0; i < pFiles.length; i += 2) write(layer, pFiles[i], pFiles[i + 1]);
    Nucleus nucleus = Nucleus.startNucleus(new File("config").getAbsoluteFile(), layer);
    nucleus.startAdminServer(0);
    return nucleus;
  }

  static void write(File pLayer, String pPath, String pText) throws Exception {
    File file = new File(pLayer, pPath + ".properties");
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), pText);
  }

  /** @return the admin page of a component, posting pForm if not null */
  public static String page(Nucleus pNucleus, String pPath, String pForm) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + pNucleus.getAdminPort()
      + "/dyn/admin/nucleus" + pPath).openConnection();
    if (pForm != null) {
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(pForm.getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = conn.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Waits up to 15 s for a condition, failing if it does not come. */
  public static void waitFor(BooleanSupplier pCondition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!pCondition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  /** Runs pAction with System.out captured. @return what was logged */
  public static String log(ThrowingRunnable pAction) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      pAction.run();
    } finally {
      System.setOut(out);
    }
    out.print(bytes);
    return bytes.toString();
  }

  /** An action that may throw. */
  public interface ThrowingRunnable {
    void run() throws Exception;
  }
}
