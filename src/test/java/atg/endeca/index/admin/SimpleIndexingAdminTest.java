/*
 * Tests SimpleIndexingAdmin in a container started by ContainerFixture on the shipped config, with
 * per-test settings layered on top and a fresh temporary folder each time. Jobs are driven both by
 * posting the admin page's buttons and by calling the admin directly. The tests then check the
 * HTML of the admin and queue pages, the logged completion message, the record store files and the
 * job history items. Jobs posted from the page run on another thread, so the tests poll with
 * waitFor on the history count and isActivelyIndexing before reading results.
 */
package atg.endeca.index.admin;

import static atg.endeca.index.admin.ContainerFixture.ADMIN;
import static atg.endeca.index.admin.ContainerFixture.log;
import static atg.endeca.index.admin.ContainerFixture.page;
import static atg.endeca.index.admin.ContainerFixture.start;
import static atg.endeca.index.admin.ContainerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.adapter.gsa.GSARepository;
import atg.nucleus.Nucleus;
import atg.repository.RepositoryItem;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the indexing admin, from its page and as calls, on the shipped configuration. */
public class SimpleIndexingAdminTest {

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  Nucleus mNucleus;

  @After
  public void stop() {
    // Null when the test failed before the container came up, so teardown skips it.
    if (mNucleus != null) mNucleus.stopNucleus();
  }

  SimpleIndexingAdmin admin() {
    return (SimpleIndexingAdmin) mNucleus.resolveName(ADMIN);
  }

  TestIndexable task(String pPath) {
    return (TestIndexable) mNucleus.resolveName(pPath);
  }

  /** Baseline and partial from the page and as calls, history and its clearing, completion message. */
  @Test
  public void baselineAndPartialRunFromThePageAndAsCalls() throws Exception {
    mNucleus = start(mFolder.getRoot());
    SimpleIndexingAdmin admin = admin();
    String page = page(mNucleus, ADMIN + "/", null);
    // A fresh container lists the catalog output config with zero counts and a Pending status.
    assertTrue(page, page.contains("ProductCatalogOutputConfig</a>") && page.contains("<td>0</td>   <td>0</td>    <td>Pending"));

    // A partial with no earlier job runs as a baseline, and its completion message is logged.
    String logged = log(() -> assertTrue(admin.indexPartial()));
    assertTrue(logged, logged.contains("Baseline of /atg/commerce/endeca/index/ProductCatalogOutputConfig"));
    // The completion message is sent as an IndexingComplete JMS message, which the log shows with
    // the admin's path and a final COMPLETE status.
    assertTrue(logged, logged.contains("Message on port IndexingOutput, JMS type atg.endeca.index.IndexingComplete: "
      + "atg.endeca.index.events.IndexingMessage[SimpleIndexingAdmin\t" + ADMIN));
    assertTrue(logged, logged.contains("\tCOMPLETE]"));

    page(mNucleus, ADMIN + "/", "baselineAction=Baseline+Index");
    // A page post returns before its job ends; a second history item marks this baseline as
    // finished.
    waitFor(() -> !admin.isActivelyIndexing() && count(admin) == 2);
    page = page(mNucleus, ADMIN + "/", null);
    // The baseline shows 10 in its first count column and a succeeded status.
    assertTrue(page, page.contains("<td>10</td>   <td>0</td>    <td>Complete (Succeeded)"));

    // A user changes an item on the repository's page, then runs a partial from the admin page.
    page(mNucleus, "/atg/commerce/catalog/ProductCatalog/", "xml=" + URLEncoder.encode(
      "<update-item item-descriptor=\"product\" id=\"prod2\"><set-property name=\"displayName\" value=\"Merino Jumper\"/>"
      + "</update-item>", "UTF-8"));
    page(mNucleus, ADMIN + "/", "partialAction=Partial+Index");
    waitFor(() -> !admin.isActivelyIndexing() && count(admin) == 3);
    page = page(mNucleus, ADMIN + "/", null);
    // The partial counts 6, fewer than the baseline's 10, and the English data store file holds
    // the new name.
    assertTrue(page, page.contains("<td>6</td>   <td>0</td>    <td>Complete (Succeeded)"));
    assertTrue(Files.readString(new File(mFolder.getRoot(), "stores/Shop_en_data.xml").toPath()).contains("Merino Jumper"));
    // A fourth, direct baseline brings the history to four items.
    assertTrue(admin.indexBaseline());

    // History: kept in the repository, newest first, on the page.
    RepositoryItem[] items = admin.getIndexingJobHistory(0, 10);
    assertEquals(4, items.length);
    assertEquals(Status.COMPLETE.ordinal(), items[0].getPropertyValue("status"));
    assertEquals(Boolean.TRUE, items[0].getPropertyValue("success"));
    // Newest first: the first item's start time is not before the second's.
    assertFalse(((Date) items[0].getPropertyValue("startTime")).before((Date) items[1].getPropertyValue("startTime")));
    // The oldest item, read straight from the indexing state repository as an endecaIndexJob, has
    // an end time set.
    assertTrue(((GSARepository) mNucleus.resolveName("/atg/endeca/index/IndexingStateRepository")).getItem(
      items[3].getRepositoryId(), "endecaIndexJob").getPropertyValue("endTime") != null);
    page = page(mNucleus, ADMIN + "/?histIdx=0", null);
    assertTrue(page, page.contains("Showing all items, newest items first."));
    admin.cleanAllHistoryItems();
    assertEquals(0, count(admin));
  }

  /**
   * Wraps the checked exception of the history count so the call fits inside waitFor's
   * BooleanSupplier lambdas.
   */
  static int count(SimpleIndexingAdmin pAdmin) {
    try {
      return pAdmin.getIndexingJobHistoryCount();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** A job asked for while another runs is queued, can be cancelled there, runs after; cancel from the page. */
  @Test
  public void queuedJobsWaitAndCancelEndsCanceled() throws Exception {
    // Replaces the admin's job with a single phase running the blocking /test/Slow, and makes
    // history pages show one item each.
    mNucleus = start(mFolder.getRoot(), "atg/endeca/index/admin/SimpleIndexingAdmin",
      "phaseToPrioritiesAndTasks=Slow = 1: /test/Slow\njobHistoryPageSize=1\n",
      "test/Slow", "$class=atg.endeca.index.admin.TestIndexable\nblocking=true\n");
    SimpleIndexingAdmin admin = admin();
    TestIndexable slow = task("/test/Slow");
    page(mNucleus, ADMIN + "/", "baselineAction=Baseline+Index");
    // The baseline is now held inside Slow, so later requests must wait in the queue.
    assertTrue(slow.awaitStart());

    // False here means the partial was queued rather than run; the queue page lists it under the
    // admin's path.
    assertFalse(admin.indexPartial());
    String queuePage = "/atg/endeca/index/admin/InMemoryJobQueue/";
    assertTrue(page(mNucleus, queuePage, null).contains("<td>" + ADMIN + "</td>"));
    // Cancelling by the id "admin path,partial" empties the queue; the next indexPartial queues a
    // new one, shown on the admin page with a Cancel button of that id.
    String page = page(mNucleus, queuePage, "cancelJobId=" + ADMIN + ",partial");
    assertTrue(page, page.contains("(no queued job to display)"));
    assertFalse(admin.indexPartial());
    assertTrue(page(mNucleus, ADMIN + "/", null).contains("id=\"" + ADMIN + ",partial\" type=\"button\" value=\"Cancel\""));

    // Cancelling the running baseline releases Slow, after which the queued partial runs, giving
    // two history items and two runs.
    page(mNucleus, ADMIN + "/", "cancelAction=Cancel");
    waitFor(() -> count(admin) == 2 && !admin.isActivelyIndexing() && admin.getJobQueue().getQueuedJobs().length == 0);
    assertEquals(2, slow.getRuns().size());
    // The baseline ran on the admin's indexing thread, named index- plus the admin's path.
    assertEquals("baseline@index-" + ADMIN, slow.getRuns().get(0));
    assertTrue(slow.getRuns().get(1).startsWith("partial@"));
    RepositoryItem[] items = admin.getIndexingJobHistory(0, 2);
    // Newest first: the partial completed, and the cancelled baseline is second with success
    // false.
    assertEquals(Status.COMPLETE.ordinal(), items[0].getPropertyValue("status"));
    assertEquals(Status.CANCELED.ordinal(), items[1].getPropertyValue("status"));
    assertEquals(Boolean.FALSE, items[1].getPropertyValue("success"));
    // With one item per page, histIdx=1 shows the second item and a link to newer jobs.
    page = page(mNucleus, ADMIN + "/?histIdx=1", null);
    assertTrue(page, page.contains("Showing item 2 of 2 total items.") && page.contains("CANCELED") && page.contains("Newer Jobs"));
  }

  /** With no job to show, as when a phase names a missing component, the page keeps its actions and form. */
  @Test
  public void pageWithNoJobKeepsItsActions() throws Exception {
    // A phase naming a component that does not exist leaves the page with no job to show.
    mNucleus = start(mFolder.getRoot(), "atg/endeca/index/admin/SimpleIndexingAdmin",
      "phaseToPrioritiesAndTasks=Load = 1: /test/Missing\n");
    String page = page(mNucleus, ADMIN + "/", null);
    assertTrue(page, page.contains("(no defined job to display)") && page.contains("value=\"Baseline Index\"")
      && page.contains("</span>") && page.contains("</form>"));
  }

  /** With scheduled indexing on, the scheduler starts baseline and partial jobs. */
  @Test
  public void scheduledIndexingStartsJobs() throws Exception {
    // Schedules of 300 and 200 milliseconds let both kinds of job repeat within waitFor's 15
    // seconds.
    mNucleus = start(mFolder.getRoot(), "atg/endeca/index/admin/SimpleIndexingAdmin",
      "phaseToPrioritiesAndTasks=Fast = 1: /test/Fast\nenableScheduledIndexing=true\n"
        + "baselineSchedule=every 300 milliseconds\npartialSchedule=every 200 milliseconds\n",
      "test/Fast", "$class=atg.endeca.index.admin.TestIndexable\n");
    TestIndexable fast = task("/test/Fast");
    // More than one run of each kind shows the schedules repeat rather than fire once.
    waitFor(() -> fast.getRuns().stream().filter(r -> r.startsWith("partial")).count() > 1
      && fast.getRuns().stream().filter(r -> r.startsWith("baseline")).count() > 1);
    assertTrue(page(mNucleus, ADMIN + "/", null).contains("Schedule: every 200 milliseconds"));
  }
}
