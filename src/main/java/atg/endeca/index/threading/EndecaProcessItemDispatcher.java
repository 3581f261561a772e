package atg.endeca.index.threading;

import atg.core.exception.TimeoutException;
import atg.core.util.ThreadLocalAwareQueue;
import atg.endeca.index.CurrentContext;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.LoaderImpl;
import atg.repository.search.indexing.threading.ProcessItemDispatcher;
import atg.repository.search.indexing.threading.ProcessItemJob;

/**
 * An item dispatcher whose request queue sets the {@link CurrentContext} to the
 * context of each job taken from it.
 */
public class EndecaProcessItemDispatcher extends ProcessItemDispatcher {

  /**
   * Definition of the version of this class.
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/threading/EndecaProcessItemDispatcher.java#3 $"
      + "$Change: 1174377 $";

  /**
   * Constructs a dispatcher for a loader, replacing the request queue with a
   * {@link ContextUpdatingQueue} of 1000 entries.
   * 
   * @param pLoader The loader owning this dispatcher.
   * @param pConfig The output config that determines how things are being
   * loaded.
   */
  public EndecaProcessItemDispatcher(LoaderImpl pLoader, 
      IndexingOutputConfig pConfig) {
    super(pLoader, pConfig);
    // Must follow super(), because it replaces the request queue the parent constructor set.
    // Capacity is fixed at 1000 entries.
    mRequestQueue = new ContextUpdatingQueue(1000);
  }

  public class ContextUpdatingQueue extends ThreadLocalAwareQueue {
    
    public ContextUpdatingQueue(int pSize) {
      // The no-argument parent constructor runs first, and its initial size and backing array are
      // then overwritten with pSize.
      super();
      mInitialSize = pSize;
      mQueue = new Object [ pSize ];
    }

    /**
     * Overrides parent to setup the CurrentContext singleton to the document context.
     * on each call to get ...
     */
    @Override
    public Object get() {
      ProcessItemJob job = (ProcessItemJob) super.get();
      // Setting the context on the thread that takes the job lets code run for this job read its
      // context through CurrentContext. An entry that is not a ProcessItemJob fails here with a
      // ClassCastException.
      CurrentContext.INSTANCE.setCurrentContext(job.getContext());
      return job;
    }
    
    @Override
    public Object get(long pTimeout) throws TimeoutException {
      // A TimeoutException leaves before the context is set, so CurrentContext keeps the previous
      // job's context.
      ProcessItemJob job = (ProcessItemJob) super.get(pTimeout);
      CurrentContext.INSTANCE.setCurrentContext(job.getContext());
      return job;
      
    }
  }  
}
