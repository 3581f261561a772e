package atg.endeca.index;

import atg.core.io.FileUtils;
import atg.endeca.eacclient.ApplicationScriptRunner;
import atg.endeca.index.admin.IndexingStatePersister;
import atg.endeca.index.admin.SimpleIndexingAdmin;
import atg.nucleus.GenericService;
import atg.nucleus.PostStartupAction;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.IndexingException;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//--------------------------------------------------------------------------------------
/**
 * This Service will be invoked from ATG Nucleus post startup in order to 
 * evaluate whether the initial 'baseline index' operation needs to be performed.
 * If so, it waits for the Endeca server, runs the baseline index and then
 * performs a 'promote content' action.
 */
//--------------------------------------------------------------------------------------
public class InitialIndexInvoker extends GenericService
{
 //-------------------------------------
  /**
   * Class version string
   */
  public static final String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/InitialIndexInvoker.java#1 $";

  /** Number of failed indexing history entries after which indexing is considered needed */
  public static final int INDEXING_FAILURE_THRESHOLD_COUNT = 50;
  
  //-------------------------------------
  // property: enabled
  /** Enable the invocation of this service upon Nucleus start up.
   * If set to false, checks will not be performed and initial index will not be invoked.
   */
  private boolean mEnabled;

  /**
   * Enable the invocation of this service to check for initial index.
   * If set to false, checks will not be performed.
   * @param pEnabled flag value
   */
  public void setEnabled(boolean pEnabled) { mEnabled = pEnabled; }

  /**
   * Gets the flag if enabled.
   * @return flag value
   */
  public boolean getEnabled() { return mEnabled; }

  //-------------------------------------
  // property: previouslyRunFile
  /** Temporary file that must persist between stop/starts to prevent us from
   * attempting to run Initial Index more than once and indexing multiple times upon restart.
   */
  private File mPreviouslyRunFile;

  /**
   * Sets the file that keeps track of if Initial Index has run.
   * @param pPreviouslyRunFile location for file
   */
  public void setPreviouslyRunFile(File pPreviouslyRunFile) { mPreviouslyRunFile = pPreviouslyRunFile; }

  /**
   * Gets the file that keeps track of if Initial Index has run.
   * @return location for file
   */
  public File getPreviouslyRunFile() { return mPreviouslyRunFile; }

  //-------------------------------------
  // property: SimpleIndexingAdmin
  private SimpleIndexingAdmin mSimpleIndexingAdmin;

  /**
   * Set simple indexing admin.
   * 
   * @param pSimpleIndexingAdmin 
   */
  public void setSimpleIndexingAdmin(SimpleIndexingAdmin pSimpleIndexingAdmin) {
	  mSimpleIndexingAdmin = pSimpleIndexingAdmin;
	}

  /**
   * Get simple indexing admin.
   * 
   * @return SimpleIndexingAdmin
   */
  public SimpleIndexingAdmin getSimpleIndexingAdmin() {
	  return mSimpleIndexingAdmin;
	}
  
  //-------------------------------------
  // property: applicationScriptRunner
  private ApplicationScriptRunner mApplicationScriptRunner;

  /**
   * Set application script runner.
   * @param pApplicationScriptRunner
   */
  public void setApplicationScriptRunner(
		ApplicationScriptRunner pApplicationScriptRunner) {
	  mApplicationScriptRunner = pApplicationScriptRunner;
	}

  /**
   * Get application script runner
   * @return {@link ApplicationScriptRunner}
   */
  public ApplicationScriptRunner getApplicationScriptRunner() {
	  return mApplicationScriptRunner;
	}

	//-------------------------------------
	// property: waitForServerTimeoutSeconds
	private int mWaitForServerTimeoutSeconds = 300;

	/** Set timeout in seconds while waiting for Endeca.  Default value is 300 seconds
	 * (5 minutes). 
	 * @param pWaitForServerTimeoutSeconds timeout in seconds */
	public void setWaitForServerTimeoutSeconds(int pWaitForServerTimeoutSeconds) {
	  mWaitForServerTimeoutSeconds = pWaitForServerTimeoutSeconds; }

	/**
	 * Get timeout in seconds while waiting for Endeca.
	 * @return value for timeout in seconds
	 */
	public int getWaitForServerTimeoutSeconds() { return mWaitForServerTimeoutSeconds; }
	
	//-------------------------------------
	// property: waitForServerHost
	private String mWaitForServerHost = "localhost";

	/**
	 * Set host of Endeca server (EAC) to wait for at Nucleus start time. Default value is "localhost".
	 * @param pWaitForServerHost host of Endeca server (EAC) to wait for.
	 */
	public void setWaitForServerHost(String pWaitForServerHost) {
	  mWaitForServerHost = pWaitForServerHost; }

	/**
	 * Get host of Endeca server (EAC) to wait for at Nucleus start time.
	 * @return host of Endeca server (EAC) to wait for at Nucleus start time
	 */
	public String getWaitForServerHost() { return mWaitForServerHost; }
	
	//-------------------------------------
	// property: waitForServerPort
	private int mWaitForServerPort = 8888;
	
	private boolean mSingleServerModeEnabled;

	/**
	 * Sets the port number of Endeca server (EAC) to wait for at Nucleus Start time.  Default value is 8888.
	 * @param pWaitForServerPort port number of Endeca server (EAC) to wait for.
	 */
	public void setWaitForServerPort(int pWaitForServerPort) {
	  mWaitForServerPort = pWaitForServerPort; }

	/**
	 * Gets the port number of Endeca server (EAC) to wait for at Nucleus Start time.
	 * @return port number of Endeca server (EAC) to wait for at Nucleus Start time
	 */
	public int getWaitForServerPort() { return mWaitForServerPort; }
	
  //-------------------------------------
  // property: singleServerModeEnabled
  /**
   * Enables single server mode.
   * @param pSingleServerModeEnabled enabled flag
   * @beaninfo
   *     description: If true AIS will keep track of if InitialIndex has run and
   *     will not invoke InitialIndex upon subsequent instance restarts while
   *     a single AIS service is running.
   */
  public void setSingleServerModeEnabled(boolean pSingleServerModeEnabled) { mSingleServerModeEnabled = pSingleServerModeEnabled; }

  /**
   * Gets the flag if single server mode is enabled.
   * @return if single server mode is enabled.
   *     description: If true AIS will keep track of if InitialIndex has run and
   *     will not invoke InitialIndex upon subsequent instance restarts while
   *     a single AIS service is running.
   */
  public boolean getSingleServerModeEnabled() { return mSingleServerModeEnabled; }
  
  //-------------------------------------
  // service methods
  
  /**
   * Wait for endeca server (EAC) startup before allowing indexing to proceed.
   */
  public boolean waitForServer()
  {
	// Polls by opening a socket to the host and port every 5 seconds until one connects. Returns
	// true on connection, false on timeout or interrupt. The default of 300 seconds allows about
	// 60 attempts.
	boolean bResult = false;
	long lStartTime = System.currentTimeMillis();
	boolean bGivenInfoMsg = false;
	boolean bRunning= false;

	while (!bRunning) {
		try {
			Socket socket = new Socket(getWaitForServerHost(), getWaitForServerPort());
			socket.close();
			bResult = true;
			bRunning = true;
		} catch (Exception e) {
			if (isLoggingDebug()) {
				vlogDebug("Attempt to contact server failed: " + e);
			}
			if (!bRunning) {
				// The info message is logged once per call, not on every retry.
				if (!bGivenInfoMsg) {
					vlogInfo("Endeca server not running, waiting up to {0} seconds.", 
						     getWaitForServerTimeoutSeconds());
					bGivenInfoMsg = true;
				}
			}

			// The timeout is checked only after a failed attempt, so the wait can overrun by up to
			// one sleep plus the connect time. The product is int arithmetic, for example 300 *
			// 1000 = 300000 ms, so the timeout must stay below 2147483 seconds or it overflows.
			if (System.currentTimeMillis() - lStartTime > 
				(getWaitForServerTimeoutSeconds() * 1000)) {
				vlogWarning("Giving up waiting for Endeca startup.");
				break;
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					// An interrupt ends the wait, and the method returns false.
					vlogWarning("Interrupted while waiting for Endeca startup");
					break;
				}
			}
		}
	}
	return bResult;
  }
  
  /**
   * Call IndexingStatePersister to find out how many times indexing attempted, and if ever 
   * succeeded.
   * 
   * @return a boolean for whether we need to run the baseline index process.
   * @throws ServiceException
   */
  public boolean isIndexNeeded() throws ServiceException {
	    // In single server mode only the marker file decides, and its presence means no index is
	    // needed. Otherwise the job history decides. No history, or no items returned, means an
	    // index is needed. The first successful item means it is not needed. Reaching 50 failures
	    // before any success means it is needed. Fewer failures with no success, or a null
	    // persister, gives false.
	    boolean indexNeeded = false;
	    if (getSingleServerModeEnabled()) {
	      File fileMarker = getPreviouslyRunFile();
	      if (fileMarker.exists()) {
	        vlogInfo("Assuming already performed intial index because file exists: {0}", fileMarker);
	      } else {
	        indexNeeded = true;
	      }
	    } else {
	      try {
	        IndexingStatePersister indexingStatePersister = getSimpleIndexingAdmin().getIndexingStatePersister();
	        int indexHistoryCount = getSimpleIndexingAdmin().getIndexingJobHistoryCount();
	        if (indexHistoryCount == 0) {
	          vlogInfo("Indexing needed as no previous indexing history found");
	          indexNeeded = true;
	        } else {
	          int indexStart = 0;
	          // Requests the whole history range, from 0 up to the count.
	          int indexEnd = indexStart + indexHistoryCount;
	          if (indexingStatePersister != null) {
	            RepositoryItem[] items = indexingStatePersister.getIndexingJobHistory(getSimpleIndexingAdmin().getAbsoluteName(),
	                indexStart, indexEnd);
	            if (items == null || items.length == 0) {
	              indexNeeded = true;
	            } else {
	              int failureCount = 0;
	              for (RepositoryItem item : items) {
	                // The success value is unboxed, so every history item must carry a non-null
	                // value.
	                if ((Boolean) item.getPropertyValue("success")) {
	                  vlogInfo("Indexing not needed as previous successful index done at " + item.getPropertyValue("endTime"));
	                  return false;
	                } else if (++failureCount == INDEXING_FAILURE_THRESHOLD_COUNT) {
	                  vlogInfo("Indexing needed as previous indexing failure count exceeded failure threshold");
	                  return true;
	                }
	              }
	            }
	          }
	        }
	      } catch (IndexingException e) {
	        throw new ServiceException(e);
	      }
	    }
	    return indexNeeded;
	  }
  
  /**
   * @throws ServiceException
   */
  public void doIndex() throws ServiceException {
	    // If the server never answers, nothing is indexed, and the exception keeps the caller from
	    // writing the marker file. Content is promoted only after a successful baseline, and a
	    // false result from either step also ends it with an exception.
	    if (!waitForServer()) {
	      throw new ServiceException("No server answered; the initial index was not run.");
	    }
	    boolean bResult;
	    try {
	      vlogInfo("Starting baseline Endeca index. DO NOT KILL ATG INSTANCE UNTIL COMPLETE!");
	      bResult = getSimpleIndexingAdmin().indexBaseline();
	    } catch (IndexingException e) {
	      throw new ServiceException(e);
	    }
	    if (!bResult) {
	      throw new ServiceException("Error, initial index failed");
	    } else {
	      try {
	        bResult = getApplicationScriptRunner().promoteContent();
	      } catch (IndexingException e) {
	        throw new ServiceException(e);
	      }
	      if (!bResult) {
	        throw new ServiceException("Error, promote content failed");
	      }
	    }
	  }

  /**
   * @throws ServiceException
   */
  public void doPostIndexAction() throws ServiceException {
    // The marker file is written only in single server mode, and isIndexNeeded then skips indexing
    // on later restarts. Its contents are informational, because only its existence is checked.
    if (getSingleServerModeEnabled())
    {
      try {
        new FileUtils().writeStringToFile(getPreviouslyRunFile(), "utf8", 
          "Initial index on " + new Date(System.currentTimeMillis()), false);
      } catch (IOException e) {
        throw new ServiceException(getPreviouslyRunFile().getAbsolutePath(),e);
      }
    }
  }
  
  /**
   * @throws ServiceException
   */
  public void doStartService() throws ServiceException
  {
	// Indexing is deferred to a post-startup action, so service startup does not wait for the
	// server or the baseline index.
	super.doStartService();
    
    // add a PostStartupAction so we can to the potentially expensive/lengthy part after
    // NucleusInitialized has been fired.
    getNucleus().addPostStartupAction( new PostStartupAction() {
      
      @Override
      public void performAction()
      {   
           // The enabled flag is read when the action runs, not when the service starts.
           if (!getEnabled()) {
             return;
         }
        Lock indexActionlock = new ReentrantLock();
        indexActionlock.lock();
        try {
          if (isIndexNeeded()) {
            long lBegin = System.currentTimeMillis();
            doIndex();
            doPostIndexAction();
            // The elapsed time is reported in whole seconds, with any fraction truncated.
            vlogInfo("Initial index and promote content succeeded in " + 
              ((System.currentTimeMillis() - lBegin) / 1000) + " seconds.");
          }
        } catch (ServiceException e) {
          // Failures are logged and never rethrown, so Nucleus startup continues.
          if (isLoggingError()) {
				logError(e);
			}
        } finally {
          indexActionlock.unlock();
        }
      }
    });
  }

  }
