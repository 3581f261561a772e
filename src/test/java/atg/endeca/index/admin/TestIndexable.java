/*
 * An Indexable whose baseline and partial updates share run. That method records kind@thread,
 * signals mStarted, may wait at a shared barrier and on a release latch, and then throws if the
 * task asked to cancel, or else counts one success. Tests set the package fields directly, or the
 * blocking property through the container's properties files. cancel and release both open the
 * latch, so a blocked run goes on at once. Failure set by mFail shows only in the results' success
 * flag, not as an exception.
 */
package atg.endeca.index.admin;

import atg.endeca.index.Indexable;
import atg.nucleus.GenericService;
import atg.repository.search.indexing.BulkLoaderResults;
import atg.repository.search.indexing.IncrementalLoaderResults;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.LoaderResults;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * A task for the tests: records its runs ("baseline@thread"), sends one record, fails if told
 * to, and if blocking waits until it is cancelled or released.
 */
public class TestIndexable extends GenericService implements Indexable {

  /**
   * A copy-on-write list, because runs are added from job and scheduler threads while tests read
   * them.
   */
  final List<String> mRuns = new CopyOnWriteArrayList<>();
  volatile boolean mBlocking;
  volatile boolean mFail;
  volatile boolean mCleanup;
  volatile CyclicBarrier mBarrier;
  /**
   * Both latches open once and stay open, so after the first start or release, later runs neither
   * signal again nor block.
   */
  volatile CountDownLatch mStarted = new CountDownLatch(1);
  volatile CountDownLatch mRelease = new CountDownLatch(1);

  /** @return the runs so far, e.g. "baseline@main" */
  public List<String> getRuns() { return mRuns; }

  /** @param pBlocking whether a run waits until cancelled or released */
  public void setBlocking(boolean pBlocking) { mBlocking = pBlocking; }

  /** Lets a waiting run finish. */
  void release() { mRelease.countDown(); }

  /** @return true once a run has started */
  public boolean awaitStart() throws InterruptedException { return mStarted.await(10, TimeUnit.SECONDS); }

  void run(String pKind, IndexingTask pTask) throws IndexingException {
    mRuns.add(pKind + "@" + Thread.currentThread().getName());
    mStarted.countDown();
    try {
      // A barrier that no partner reaches in five seconds throws, which becomes an
      // IndexingException; the release wait simply returns after twenty seconds.
      if (mBarrier != null) mBarrier.await(5, TimeUnit.SECONDS);
      if (mBlocking) mRelease.await(20, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IndexingException(e);
    }
    // Checked after the waits, so a cancel that opened the latch ends the run with an exception.
    if (pTask.isCancelRequested()) throw new IndexingException("cancelled");
    pTask.incrementSuccessCount();
  }

  @Override
  public BulkLoaderResults performBaselineUpdate(IndexingTask pTask) throws IndexingException {
    run("baseline", pTask);
    // mFail only turns the results' success flag false; the run itself has already counted its
    // success.
    return new BulkLoaderResults(!mFail, 0, 1, 0);
  }

  @Override
  public LoaderResults performPartialUpdate(IndexingTask pTask) throws IndexingException {
    run("partial", pTask);
    return new IncrementalLoaderResults(!mFail, Collections.emptySet());
  }

  @Override
  public boolean cancel(IndexingTask pTask, boolean pBaseline) {
    // Opens the release latch so a blocked run goes on and then sees the cancel request.
    mRelease.countDown();
    return true;
  }

  @Override
  public boolean isNeededForIncremental() { return true; }

  @Override
  public void postIndexingCleanup(IndexingTask pTask, boolean pSuccess, LoaderResults pResults) {
    mRuns.add("cleanup " + pSuccess);
  }

  @Override
  public boolean mayNeedCleanup() { return mCleanup; }

  @Override
  public boolean isSupportsStatusCounts() { return true; }

  @Override
  public Set<String> getIndexingOutputConfigPaths() { return Collections.singleton(getAbsoluteName()); }

  @Override
  public boolean isForceToBaseline() { return false; }
}
