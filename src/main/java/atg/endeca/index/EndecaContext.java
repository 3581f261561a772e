package atg.endeca.index;

import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.admin.Status;
import atg.endeca.index.threading.EndecaProcessItemDispatcher;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.ContextStatusEnum;
import atg.repository.search.indexing.ItemAndSpecifierStack;
import atg.repository.search.indexing.threading.ProcessItemDispatcher;

/**
 * Represents a custom implementation of Context that provides customized
 * support for importing information into Oracle Endeca and provides access to
 * an extended implementation of ProcessItemDispatcher - the
 * EndecaProcessItemDispatcher.
 * 
*/
public class EndecaContext extends Context {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/EndecaContext.java#3 $$Change: 1174377 $";

  public static final String ATTR_INDEXING_TASK =
    EndecaContext.class.getName() + ".indexingTask";

  /**
   * The task is captured once, at construction. A context created while no task is current never
   * reports CANCELING.
   */
  public EndecaContext() {
    // Retrieve the current indexing task and set it as a global attribute on
    // the context, so that getStatus() can look it up.
    IndexingTask indexingTask = IndexingTask.getCurrentIndexingTask();
    if (indexingTask != null) {
      setGlobalAttribute(ATTR_INDEXING_TASK, indexingTask);
    }
  }

  /**
   * The Endeca dispatcher that is used for this context.<br>
   * <p>
   * <strong>Note:</strong> the dispatcher is created on first use from this
   * context's Loader and IndexingOutputConfig and is not recreated afterwards.
   * </p>
   */
  EndecaProcessItemDispatcher mEndecaDispatcher;

  /**
   * Synchronized so that concurrent callers share a single dispatcher. Later changes to the loader
   * or IndexingOutputConfig do not reach an existing dispatcher.
   */
  @Override
  public synchronized ProcessItemDispatcher getDispatcher() {
    if (mEndecaDispatcher == null) {
      mEndecaDispatcher =
          new EndecaProcessItemDispatcher(this.getLoader(),
                                          this.getIndexingOutputConfig());
    }
    return mEndecaDispatcher;
  }

  @Override
  public void copyFrom(ItemAndSpecifierStack pItemAndSpecifierStack) {
    super.copyFrom(pItemAndSpecifierStack);
    if (pItemAndSpecifierStack instanceof EndecaContext) {
      // The copy shares the source's dispatcher instance instead of building its own. A non-Endeca
      // source leaves the current dispatcher untouched.
      mEndecaDispatcher = ((EndecaContext) pItemAndSpecifierStack).mEndecaDispatcher;
    }
  }

  @Override
  public synchronized ContextStatusEnum getStatus() {
    ContextStatusEnum status = super.getStatus();

    // Only RUNNING is overridden; every other status is passed through unchanged.
    if (status == ContextStatusEnum.RUNNING) {
      // If the status would otherwise be reported back as RUNNING, check if we
      // are currently in the process of cancelling the indexing operation. If
      // so, we immediately report that the status as CANCELLING.
      IndexingTask indexingTask = (IndexingTask) getGlobalAttribute(ATTR_INDEXING_TASK);
      if (indexingTask != null && indexingTask.getStatus() == Status.CANCELING) {
        status = ContextStatusEnum.CANCELING;
      }
    }

    return status;
  }
}
