/*
 * Starts the container with one admin whose only phase task is a test indexable at /test/Fast. It
 * then calls the synchronization invoker three times with different deployment types and
 * changed-path sets. It checks that the indexable recorded exactly a baseline and then a partial,
 * both on the calling thread.
 */
package atg.endeca.index;

import static atg.endeca.index.admin.ContainerFixture.start;
import static org.junit.Assert.assertEquals;

import atg.endeca.index.admin.TestIndexable;
import atg.nucleus.Nucleus;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Deployment-triggered indexing starts a partial or a baseline of the admins whose paths match. */
public class LocalSynchronizationInvokerServiceTest {

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void executeIndexingJobsForRunsMatchingAdmins() throws Exception {
    // Setting onCADeploymentChangesIndexInBackground=false keeps the jobs on the caller's thread,
    // which the thread name in the final assertion relies on.
    Nucleus nucleus = start(mFolder.getRoot(), "atg/endeca/index/admin/SimpleIndexingAdmin",
      "phaseToPrioritiesAndTasks=Fast = 1: /test/Fast\nonCADeploymentChangesIndexInBackground=false\n",
      "test/Fast", "$class=atg.endeca.index.admin.TestIndexable\n");
    try {
      LocalSynchronizationInvokerService invoker =
        (LocalSynchronizationInvokerService) nucleus.resolveName("/atg/endeca/index/LocalSynchronizationInvoker");
      TestIndexable fast = (TestIndexable) nucleus.resolveName("/test/Fast");
      Set<String> match = Collections.singleton("/test/Fast"), other = Collections.singleton("/test/Other");
      Set<String> none = Collections.emptySet();
      // A "full" deployment that touches the admin's path runs a baseline.
      invoker.executeIndexingJobsFor("Production", "full", null, match, none, none);
      // An "incremental" deployment with matching changed paths runs a partial.
      invoker.executeIndexingJobsFor("Production", "incremental", null, match, match, none);
      // Paths that match no admin component start no job, so the run list stays at two entries.
      invoker.executeIndexingJobsFor("Production", "incremental", null, other, other, none);
      String thread = Thread.currentThread().getName();
      // Each run is logged as the job kind, "@", then the thread name.
      assertEquals(Arrays.asList("baseline@" + thread, "partial@" + thread), fast.getRuns());
    } finally {
      nucleus.stopNucleus();
    }
  }
}
