/*
 * Tests the indexing admin's building blocks in process: job definitions parsed from phase
 * strings, jobs of TestIndexable tasks run serially or in parallel, task and job status changes,
 * and the in-memory job queue. The helper job builds a baseline job whose phases are named phase0,
 * phase1 and so on in array order, with one task per indexable. Tests then read the runs each
 * TestIndexable records as kind@thread, or the statuses and counts of tasks and jobs.
 */
package atg.endeca.index.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import atg.endeca.index.admin.IndexingJobDefinition.IndexingPhaseDefinition;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.search.indexing.IndexingException;
import atg.service.transaction.LocalTransactionManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import org.junit.Test;

/** The rules the admin's jobs rest on: phase strings, serial and parallel phases, statuses, queue order. */
public class IndexingRulesTest {

  static TestIndexable indexable(String pName) {
    TestIndexable indexable = new TestIndexable();
    indexable.setAbsoluteName("/test/" + pName);
    return indexable;
  }

  /** A baseline job of one phase per array, one task per indexable. */
  static IndexingJob job(TestIndexable[]... pPhases) {
    // The second argument true makes this a baseline job, so its tasks record "baseline@..." runs;
    // the queue test shows false as partial.
    IndexingJob job = new IndexingJob(null, true);
    for (int i = 0; i < pPhases.length; i++) {
      IndexingPhase phase = new IndexingPhase(null, "phase" + i, true);
      job.addIndexingPhase(phase);
      for (TestIndexable indexable : pPhases[i]) phase.addTask(new IndexingTask(indexable));
    }
    return job;
  }

  @Test
  public void phaseStringsDefinePhasesSortedByPriority() throws Exception {
    IndexingJobDefinition def = new IndexingJobDefinition();
    // Trace: export gets priority 2 with B and C, load priority 1 with D; "export+" appends E and
    // "export-" removes B, so ascending priority puts load first and export holds C and E.
    def.updateFromJobString("export = 2: /a/B; /a/C");
    def.updateFromJobString("load = 1: /a/D");
    def.updateFromJobString("export+ = /a/E");
    def.updateFromJobString("export- = /a/B");
    List<String> names = new ArrayList<>();
    for (IndexingPhaseDefinition phase : def.getSortedPhaseDefinitons()) names.add(phase.getPhaseName() + phase.getIndexableNames());
    assertEquals(Arrays.asList("load[/a/D]", "export[/a/C, /a/E]"), names);
    // A leading minus with an empty value drops the whole phase.
    def.updateFromJobString("-load = ");
    assertNull(def.getPhaseDefinitionByName("load"));
  }

  @Test
  public void malformedPhaseStringsAreRejected() {
    IndexingJobDefinition def = new IndexingJobDefinition();
    // Each string lacks something the parser needs: an equals sign, a phase name, a priority for a
    // new phase, or an existing phase for + or -.
    for (String bad : new String[] {"no equals sign", "+ = 1: /a", "p = /a", "q+ = /a", "-missing = "}) {
      try {
        def.updateFromJobString(bad);
        fail(bad);
      } catch (IndexingException expected) {
      }
    }
    try {
      // A non-numeric priority may fail in number parsing or as an IndexingException; the test
      // accepts either.
      def.updateFromJobString("p = x: /a");
      fail("non-numeric priority");
    } catch (NumberFormatException | IndexingException expected) {
    }
    // Puts a phase with no indexables straight into the definition's map, past the parser, to
    // reach the rule that every phase must have tasks.
    def.mNameToPhase.put("empty", new IndexingPhaseDefinition("empty"));
    try {
      def.validateJobDefinition(null, null, null);
      fail("phase without tasks");
    } catch (IndexingException expected) {
    }
  }

  @Test
  public void serialPhasesRunInOrderAndAFailedPhaseCancelsTheRest() throws Exception {
    // Phase0 holds A then B, with B set to fail; phase1 holds C.
    TestIndexable a = indexable("A"), b = indexable("B"), c = indexable("C");
    b.mFail = true;
    IndexingJob job = job(new TestIndexable[] {a, b}, new TestIndexable[] {c});
    // Serial runs happen on the calling thread, which is why each run is compared with the current
    // thread's name.
    job.performJobSerially();
    String thread = Thread.currentThread().getName();
    assertEquals(Arrays.asList("baseline@" + thread), a.mRuns);
    assertEquals(Arrays.asList("baseline@" + thread), b.mRuns);
    // B's failure stops the job before phase1, so C never runs and its task ends CANCELED, while
    // A's task still counts its one success.
    assertTrue(c.mRuns.isEmpty());
    assertEquals(Status.CANCELED, job.getPhases().get(1).getTasks().get(0).getStatus());
    assertFalse(job.getSuccess());
    assertEquals(1, job.getAllTasks().get(0).getSuccessCount());
  }

  @Test
  public void parallelPhaseRunsItsTasksAtOnce() throws Exception {
    TestIndexable a = indexable("A"), b = indexable("B"), c = indexable("C");
    // The barrier opens only when two runs wait at it, so A and B finish only if they run at once;
    // one after the other, the first wait would time out after five seconds and fail.
    CyclicBarrier both = new CyclicBarrier(2);
    a.mBarrier = both;
    b.mBarrier = both;
    IndexingJob job = job(new TestIndexable[] {a, b}, new TestIndexable[] {c});
    job.setTransactionManager(new LocalTransactionManager());
    job.performJobInParallel();
    assertTrue(job.getSuccess());
    assertEquals(Status.COMPLETE, job.getStatus());
    // Different run strings mean A and B ran on different threads.
    assertNotEquals(a.mRuns.get(0), b.mRuns.get(0));
    assertEquals(1, c.mRuns.size());
  }

  @Test
  public void taskStatusesFollowRunCleanupAndCancel() throws Exception {
    TestIndexable a = indexable("A"), b = indexable("B");
    // A asks for cleanup, so after its run it waits in WAITING_FOR_CLEANUP until
    // postIndexingCleanup; B blocks until cancelled or released.
    a.mCleanup = true;
    b.setBlocking(true);
    IndexingJob job = job(new TestIndexable[] {a}, new TestIndexable[] {b});
    IndexingTask taskA = job.getAllTasks().get(0), taskB = job.getAllTasks().get(1);
    assertEquals(Status.PENDING, job.getStatus());
    taskA.performTask();
    assertEquals(Status.WAITING_FOR_CLEANUP, taskA.getStatus());
    assertEquals(Status.PENDING, job.getStatus());
    taskA.postIndexingCleanup(true);
    assertEquals(Status.COMPLETE, taskA.getStatus());
    assertEquals(Boolean.TRUE, taskA.getSuccess());
    // B runs on its own thread because performTask blocks; awaitStart makes the cancel arrive
    // while B is running.
    Thread runner = new Thread(() -> {
      try {
        taskB.performTask();
      } catch (IndexingException e) {
        throw new RuntimeException(e);
      }
    });
    runner.start();
    assertTrue(b.awaitStart());
    assertEquals(Status.RUNNING, job.getStatus());
    // The cancel must end B's blocked run within the ten-second join; TestIndexable.cancel opens
    // its wait, and the run then sees the cancel request and throws.
    job.cancel();
    runner.join(10000);
    assertEquals(Status.CANCELED, taskB.getStatus());
    assertEquals(Boolean.FALSE, taskB.getSuccess());
    assertEquals(Status.CANCELED, job.getStatus());
    // A task cancelled before it ever ran also goes to CANCELED.
    IndexingTask pending = job(new TestIndexable[] {indexable("C")}).getAllTasks().get(0);
    pending.cancelTask();
    assertEquals(Status.CANCELED, pending.getStatus());
  }

  @Test
  public void queueKeepsOneJobPerOwnerAndKindPriorityFirstAndDropsProcessedJobs() throws Exception {
    Nucleus nucleus = new Nucleus(new ArrayList<>());
    GenericService ownerA = new GenericService(), ownerB = new GenericService();
    ownerA.setAbsoluteName("/A");
    ownerB.setAbsoluteName("/B");
    InMemoryJobQueue queue = new InMemoryJobQueue();
    // False is a partial job and true a baseline; with the owners this gives A partial, B
    // baseline, A partial, A baseline, B baseline.
    IndexingJob[] jobs = {new IndexingJob(null, false), new IndexingJob(null, true), new IndexingJob(null, false),
      new IndexingJob(null, true), new IndexingJob(null, true)};
    Object[] owners = {ownerA, ownerB, ownerA, ownerA, ownerB};
    for (int i = 0; i < jobs.length; i++) {
      jobs[i].setNucleus(nucleus);
      jobs[i].setOwner(owners[i]);
    }
    // Trace: job 2 repeats A's partial, so job 0 alone stays; jobs 3 and 4 come with priority and
    // go to the front, the later one first; job 4 replaces B's baseline job 1, giving 4, 3, 0.
    queue.enqueueJob(jobs[0], false);
    queue.enqueueJob(jobs[1], false);
    queue.enqueueJob(jobs[2], false);
    queue.enqueueJob(jobs[3], true);
    queue.enqueueJob(jobs[4], true);
    assertEquals(Arrays.asList(jobs[4], jobs[3], jobs[0]), Arrays.asList(queue.getQueuedJobs()));
    // A queued job is named by its owner's path and its kind joined with a comma.
    queue.removeJob("/A,baseline");
    assertEquals(Arrays.asList(jobs[4], jobs[0]), Arrays.asList(queue.getQueuedJobs()));
    // Running the scheduled task processes the queued jobs and leaves the queue empty.
    queue.performScheduledTask(null, null);
    assertEquals(0, queue.getQueuedJobs().length);
  }
}
