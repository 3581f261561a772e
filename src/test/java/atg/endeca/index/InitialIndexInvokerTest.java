/*
 * Starts the container twice with the initial-index invoker pointed at a port this test holds
 * open, and checks what each start does. On the first start one baseline runs, content is promoted
 * and the marker file is written. On the second start the invoker finds the marker and runs
 * nothing. A second test checks that a failed baseline and a port that never answers both leave no
 * marker. Each start's log is captured and passed as the assertion message, so a failure shows
 * what the invoker logged.
 */
package atg.endeca.index;

import static atg.endeca.index.admin.ContainerFixture.ADMIN;
import static atg.endeca.index.admin.ContainerFixture.log;
import static atg.endeca.index.admin.ContainerFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.endeca.index.admin.SimpleIndexingAdmin;
import atg.nucleus.Nucleus;
import java.io.File;
import java.net.ServerSocket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** At start-up a baseline runs and content is promoted once; the marker file stops later runs. */
public class InitialIndexInvokerTest {

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void firstStartIndexesAndWritesMarkerNextStartDoesNot() throws Exception {
    File marker = new File(mFolder.getRoot(), "state/initialIndex.done");
    // Port 0 lets the operating system pick a free port, and the open socket is the server that
    // waitForServerPort waits for.
    try (ServerSocket server = new ServerSocket(0)) {
      String settings = "enabled=true\nwaitForServerPort=" + server.getLocalPort() + "\npreviouslyRunFile=" + marker + "\n";
      // Both runs share the settings and the temporary root, so the second start sees the marker
      // that the first start wrote.
      for (int run = 1; run <= 2; run++) {
        // A one-element array lets the lambda hand the started container out, because a lambda
        // cannot assign a local variable.
        Nucleus[] nucleus = new Nucleus[1];
        String logged = log(() -> nucleus[0] = start(mFolder.getRoot(), "atg/endeca/index/InitialIndexInvoker", settings));
        try {
          int history = ((SimpleIndexingAdmin) nucleus[0].resolveName(ADMIN)).getIndexingJobHistoryCount();
          // Each run starts a new container, so the admin's job history holds only that start's
          // jobs: one on run 1 and none on run 2.
          assertEquals(logged, run == 1 ? 1 : 0, history);
          assertEquals(logged, run == 1, logged.contains("Asked to promote content"));
          assertTrue(logged, run == 1 || logged.contains("Assuming already performed intial index because file exists"));
          assertTrue(marker.exists());
        } finally {
          // Stopping in finally means a failed assertion on run 1 leaves no container running.
          nucleus[0].stopNucleus();
        }
      }
    }
  }

  @Test
  public void initialIndexThatDoesNotRunWritesNoMarker() throws Exception {
    File marker = new File(mFolder.getRoot(), "state/initialIndex.done");
    // The port is declared outside the try so the second start can reuse it after the socket has
    // closed and nothing listens there.
    int port;
    try (ServerSocket server = new ServerSocket(0)) {
      port = server.getLocalPort();
      String settings = "enabled=true\nwaitForServerPort=" + port + "\npreviouslyRunFile=" + marker + "\n";
      // An admin with no tasks runs no baseline.
      String logged = log(() -> start(mFolder.getRoot(), "atg/endeca/index/InitialIndexInvoker", settings,
        ADMIN, "phaseToPrioritiesAndTasks=\n").stopNucleus());
      // With an empty phaseToPrioritiesAndTasks the admin has nothing to run, so the invoker logs
      // a failure, skips promotion and writes no marker.
      assertTrue(logged, logged.contains("Error, initial index failed"));
      assertFalse(logged.contains("Asked to promote content"));
      assertFalse(marker.exists());
    }
    // No server answers within the wait.
    String logged = log(() -> start(mFolder.getRoot(), "atg/endeca/index/InitialIndexInvoker",
      "enabled=true\nwaitForServerPort=" + port + "\nwaitForServerTimeoutSeconds=0\npreviouslyRunFile=" + marker + "\n").stopNucleus());
    // The socket is closed here, and waitForServerTimeoutSeconds=0 makes the invoker give up at
    // once.
    assertTrue(logged, logged.contains("No server answered"));
    assertFalse(marker.exists());
  }
}
