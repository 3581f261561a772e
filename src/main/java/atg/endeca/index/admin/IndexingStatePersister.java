package atg.endeca.index.admin;

import atg.nucleus.ServiceException;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.RepositoryLockingService;
import atg.repository.search.indexing.TransactionUtil;

import java.util.Date;

/**
 * This class handles the persistence of the indexing admin state and the
 * indexing job history to a designated repository.
 * 
 * It uses two repository item types:
 * 
 * <ul>
 * <li>{@link #ITEM_TYPE_ADMIN_STATE} for information specific to a particular
 *     configuration, identified by its
 *     {@link #PROP_ADMIN_STATE_CONFIG_PATH configPath}.
 * </li>
 * <li>{@link #ITEM_TYPE_INDEX_JOB} for information specific to an indexing
 *     job.
 * </li>
 * </ul>
 * 
 * Repository updates are performed inside transactions, using the
 * {@link RepositoryLockingService} transaction actions where a write lock is
 * needed.
 * 
 */
public class IndexingStatePersister extends RepositoryLockingService {

  /** Revision information string */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/IndexingStatePersister.java#4 $$Change: 1179550 $"; //$NON-NLS-1$

  /**
   * The ATG repository item name for items stored by {@link 
   * IndexingStatePersister}; contains information relevant for a particular
   * configuration.
   */
  public static final String ITEM_TYPE_ADMIN_STATE = "endecaAdminState"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_ADMIN_STATE}
   * which stores the path to the configuration, uniquely identifying the
   * configuration across different locations its content lives under.
   */
  public static final String PROP_ADMIN_STATE_CONFIG_PATH = "configPath"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_ADMIN_STATE}
   * which stores the scheduling information for incremental updates.
   * 
   * @see #PROP_ADMIN_STATE_SCHEDULE_TIME_ZONE
   */
  public static final String PROP_ADMIN_STATE_SCHEDULE = "schedule"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_ADMIN_STATE}
   * which stores the time zone information associated with the scheduling
   * information for incremental updates.
   * 
   * @see #PROP_ADMIN_STATE_SCHEDULE
   */
  public static final String PROP_ADMIN_STATE_SCHEDULE_TIME_ZONE = "scheduleTimeZone"; //$NON-NLS-1$

  /**
   * The ATG repository item name for items stored by {@link 
   * IndexingStatePersister}; contains information relevant for a particular
   * indexing job.
   */
  public static final String ITEM_TYPE_INDEX_JOB = "endecaIndexJob"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_INDEX_JOB} which
   * stores the unique identifier for the job.
   */
  public static final String PROP_INDEX_JOB_ID = "id"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_INDEX_JOB} which
   * stores the path to the configuration, uniquely identifying the
   * configuration across different locations its content lives under.
   */
  public static final String PROP_INDEX_JOB_CONFIG_PATH = "configPath"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_INDEX_JOB} which
   * stores the id of the server currently executing/last executed the job.
   */
  public static final String PROP_INDEX_JOB_SERVER_ID = "serverId"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_INDEX_JOB} which
   * stores the indexing job's current status.
   */
  public static final String PROP_INDEX_JOB_STATUS = "status"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_INDEX_JOB} which
   * stores the time when the indexing job was started.
   */
  public static final String PROP_INDEX_JOB_START_TIME = "startTime"; //$NON-NLS-1$

  /**
   * The ATG repository property name for the {@link #ITEM_TYPE_INDEX_JOB} which
   * stores the time when the indexing job finished/was aborted last.
   */
  public static final String PROP_INDEX_JOB_END_TIME = "endTime"; //$NON-NLS-1$

  /**
   * The ATG repository property name that keeps track of whether the {@link 
   * #ITEM_TYPE_INDEX_JOB} succeeded or not.
   */
  public static final String PROP_INDEX_JOB_SUCCESS = "success"; //$NON-NLS-1$

  /** Claimed lock for this component */
  static final String CLAIMED_LOCK = "atg.endeca.index.IndexingStatePersister"; //$NON-NLS-1$

  /**
   * A cached {@link SortDirectives} object that will be used when 
   * {@link #ITEM_TYPE_INDEX_JOB} items belonging to a configuration will be
   * queried.
   * 
   * @see #getIndexingHistorySortDirectives()
   */
  SortDirectives mIndexingHistorySortDirectives = 
      createIndexingHistorySortDirectives(true);

  /**
   * @return the cached {@link SortDirectives} object that will be used when 
   *         {@link #ITEM_TYPE_INDEX_JOB} items belonging to a configuration
   *         will be queried.
   * 
   * @see #mIndexingHistorySortDirectives
   */
  public SortDirectives getIndexingHistorySortDirectives() {
    // The order is newest first by start time. The object is built once, when the component is
    // created.
    return mIndexingHistorySortDirectives;
  }

  /**
   * A reference to the {@link #ITEM_TYPE_ADMIN_STATE} repository item
   * descriptor used by this repository persister component.
   * 
   * @see #getIndexingJobItemDescriptor()
   * @see #setAdminStateItemDescriptor(RepositoryItemDescriptor)
   * @see #getAdminStateItemDescriptor()
   */
  private RepositoryItemDescriptor mAdminStateItemDescriptor;

  /**
   * @param pAdminStateItemDescriptor
   *          sets the {@link #ITEM_TYPE_ADMIN_STATE} repository item descriptor
   *          used by this repository persister component.
   */
  public void setAdminStateItemDescriptor(
      RepositoryItemDescriptor pAdminStateItemDescriptor) {
    mAdminStateItemDescriptor = pAdminStateItemDescriptor;
  }

  /**
   * @return the {@link #ITEM_TYPE_ADMIN_STATE} repository item descriptor used
   *         by this repository persister component.
   * @see #setAdminStateItemDescriptor(RepositoryItemDescriptor)
   */
  public RepositoryItemDescriptor getAdminStateItemDescriptor() {
    return (mAdminStateItemDescriptor);
  }

  /**
   * A reference to the {@link #ITEM_TYPE_INDEX_JOB} repository item
   * descriptor used by this repository persister component
   */
  RepositoryItemDescriptor mIndexingJobItemDescriptor;

  /**
   * @return the {@link #ITEM_TYPE_INDEX_JOB} repository item
   *         descriptor used by this repository persister component
   */
  public RepositoryItemDescriptor getIndexingJobItemDescriptor() {
    // This is null until doStartService has run. Every history query dereferences it, so those
    // methods require a started service.
    return mIndexingJobItemDescriptor;
  }

  /**
   * The unique id for the server executing the {@link IndexingJob}.
   * 
   * @see #setServerId(String)
   * @see #getServerId()
   */
  private String mServerId;

  /**
   * @param pServerId
   *          sets the id of the server executing the {@link IndexingJob}.
   * 
   * @see #mServerId
   * @see #getServerId()
   */
  public void setServerId(String pServerId) {
    // This value is stored on each new job item, recording which server ran it; it stays null
    // until configured.
    mServerId = pServerId;
  }

  /**
   * @return the id of the server executing the {@link IndexingJob}.
   * @see #mServerId
   * @see #setServerId(String)
   */
  public String getServerId() {
    return (mServerId);
  }

  /** 
   * A cap on the total number of {@link #ITEM_TYPE_INDEX_JOB} items that will
   * be maintained for history purposes. See {@link 
   * #setMaxNumberOfIndexingJobHistoryItems(int)}.
   */
  private int mMaxNumberOfIndexingJobHistoryItems = 150;

  /** 
   * @param pMaxNumberOfIndexingJobHistoryItems
   *          sets a cap on the total number of {@link #ITEM_TYPE_INDEX_JOB}
   *          items that will be maintained in the repository for history
   *          purposes.  The oldest {@link #ITEM_TYPE_INDEX_JOB}s are
   *          removed once this number is exceeded.
   * @see #setNumberOfExcessJobHistoryItemsBeforeDeletion(int)
   */
  public void setMaxNumberOfIndexingJobHistoryItems(
      int pMaxNumberOfIndexingJobHistoryItems) {
    // Trimming starts only past this cap plus the excess (a cap of 0 has no excess). With the
    // defaults of 150 and 10, nothing is deleted until a configuration has 161 job items. At that
    // point the 11 oldest are removed, leaving 150.
    mMaxNumberOfIndexingJobHistoryItems = pMaxNumberOfIndexingJobHistoryItems;
  }

  /** 
   * @return the cap on the total number of {@link #ITEM_TYPE_INDEX_JOB} items 
   *         that will be maintained in the repository for history purposes.
   * @see #setNumberOfExcessJobHistoryItemsBeforeDeletion(int)
   */
  public int getMaxNumberOfIndexingJobHistoryItems() {
    return (mMaxNumberOfIndexingJobHistoryItems);
  }

  /** 
   * The number of {@link #ITEM_TYPE_INDEX_JOB} items that are maintained for 
   * history purposes above and beyond {@link #mMaxNumberOfIndexingJobHistoryItems} 
   * before the oldest ones are removed.  This reduces how often the removal
   * must be performed.
   */
  private int mNumberOfExcessJobHistoryItemsBeforeDeletion = 10;

  /** 
   * @param pNumberOfExcessJobHistoryItemsBeforeDeletion
   *          sets the number of excess {@link #ITEM_TYPE_INDEX_JOB}s that 
   *          will be maintained beyond the base maximum value before
   *          this component removes the extra items.
   * @see #getNumberOfExcessJobHistoryItemsBeforeDeletion()
   * @see #setMaxNumberOfIndexingJobHistoryItems(int)
   */
  public void setNumberOfExcessJobHistoryItemsBeforeDeletion(int 
      pNumberOfExcessJobHistoryItemsBeforeDeletion) {
    // A larger value means fewer, bigger deletions. A value of 0 trims on every finished job once
    // the cap is exceeded.
    mNumberOfExcessJobHistoryItemsBeforeDeletion = 
        pNumberOfExcessJobHistoryItemsBeforeDeletion;
  }

  /** 
   * @return the number of excess {@link #ITEM_TYPE_INDEX_JOB}s that will be 
   *         maintained beyond the base maximum value before removing the
   *         extra items.
   * @see #setNumberOfExcessJobHistoryItemsBeforeDeletion(int)
   * @see #getMaxNumberOfIndexingJobHistoryItems()
   */
  public int getNumberOfExcessJobHistoryItemsBeforeDeletion() {
    return (mNumberOfExcessJobHistoryItemsBeforeDeletion);
  }

  /**
   * Returns the {@link #ITEM_TYPE_ADMIN_STATE} item for the given
   * configuration path, creating it if it doesn't exist yet.
   * 
   * @param pConfigPath
   *          the configuration path
   * @param pMutable
   *          whether to return a mutable or read-only version of the repository
   *          item
   * @return the {@link #ITEM_TYPE_ADMIN_STATE} item for the given
   *         configuration path
   * @throws IndexingException
   *           if there was an error accessing the underlying
   *           {@link #ITEM_TYPE_ADMIN_STATE} item for the configuration
   */
  public RepositoryItem getAdminStateItemForConfig(final String pConfigPath,
      final boolean pMutable) throws IndexingException {
    // This runs under the component's write lock, so two callers cannot both find the item missing
    // and both create it.
    return (MutableRepositoryItem) new IndexingWriteLockedTransactionAction(
        this) {
      @Override
      protected Object doInTransaction() throws IndexingException,
          RepositoryException {
        RepositoryItem item;
        if (pMutable) {
          // The configuration path serves as the repository id of the admin state item.
          item =
              getRepository().getItemForUpdate(pConfigPath,
                  ITEM_TYPE_ADMIN_STATE);
        } else {
          item = getRepository().getItem(pConfigPath, ITEM_TYPE_ADMIN_STATE);
        }
        if (item == null) {
          // Repository item is not created yet, so create and add it
          MutableRepositoryItem itemNew =
              getRepository().createItem(pConfigPath, ITEM_TYPE_ADMIN_STATE);
          getRepository().addItem(itemNew);
          // The item is re-read after adding, so the caller gets the repository's mutable or
          // read-only copy rather than the instance used for creation.
          if (pMutable) {
            item =
                getRepository().getItemForUpdate(pConfigPath,
                    ITEM_TYPE_ADMIN_STATE);
          } else {
            item = getRepository().getItem(pConfigPath, ITEM_TYPE_ADMIN_STATE);
          }
        }
        return (item);
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * This is an internal helper method to aid in creating the 
   * {@link #ITEM_TYPE_INDEX_JOB} and persisting its initial values.  
   *
   * @param pConfigPath
   *          the path to the configuration on which this {@link 
   *          #ITEM_TYPE_INDEX_JOB} is defined
   * @param pStartTime
   *          the time at which the job started
   * @return an {@link #ITEM_TYPE_INDEX_JOB} item in the repository with the
   *         configuration path, start time, pending status and server id set
   * @throws IndexingException
   *           If the job could not be persisted to the indexing repository
   */
  protected MutableRepositoryItem createIndexingJobItemForConfig(
      final String pConfigPath,
      final Date pStartTime) throws IndexingException {
    // No write lock is needed here. Each job gets a new repository-generated id, so concurrent
    // creations do not collide.
    return (MutableRepositoryItem) new TransactionUtil.IndexingTransactionAction() {
      @Override
      protected Object doInTransaction()
          throws IndexingException, RepositoryException {
        MutableRepositoryItem itemNew =
            getRepository().createItem(ITEM_TYPE_INDEX_JOB);
        itemNew.setPropertyValue(PROP_INDEX_JOB_CONFIG_PATH, pConfigPath);
        itemNew.setPropertyValue(PROP_INDEX_JOB_START_TIME, pStartTime);
        // Status is stored as its ordinal. Reordering the Status constants therefore changes the
        // meaning of every persisted job.
        itemNew.setPropertyValue(PROP_INDEX_JOB_STATUS, Status.PENDING.ordinal());
        itemNew.setPropertyValue(PROP_INDEX_JOB_SERVER_ID, getServerId());
        getRepository().addItem(itemNew);
        return (itemNew);
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * This is an internal helper method to aid in updating the job repository
   * item fields on job finish or abort.  It also makes sure that
   * if there are too many history items present, we trim them once we add this
   * item.
   *
   * @param pItem
   *          the repository item in which to set all the fields
   * @param pEndTime
   *          the time at which the job was aborted or finished 
   * @param pStatus
   *          the job completion status
   * @param pSuccess
   *          whether the job completed successfully or not
   * @throws IndexingException
   *           If the repository items could not be successfully updated
   */
  protected void updateJobItemAtFinish(
      final MutableRepositoryItem pItem,
      final Date pEndTime,
      final Status pStatus,
      final boolean pSuccess) throws IndexingException {
    // This is read before the transaction. A job item without a configuration path is still
    // updated but never triggers history trimming.
    final String strConfigPath = 
        (String) pItem.getPropertyValue(PROP_INDEX_JOB_CONFIG_PATH);
    new TransactionUtil.IndexingTransactionAction() {
      @Override
      protected Object doInTransaction() throws IndexingException {
        pItem.setPropertyValue(PROP_INDEX_JOB_END_TIME, pEndTime);
        pItem.setPropertyValue(PROP_INDEX_JOB_STATUS, pStatus.ordinal());
        pItem.setPropertyValue(PROP_INDEX_JOB_SUCCESS, pSuccess);
        try {
          getRepository().updateItem(pItem);
        } catch (RepositoryException eRepository) {
          throw (new IndexingException(eRepository));
        }
        return (null);
      }
    }.doWithTransaction(getTransactionManager());

    // Trimming runs after the update transaction has finished, so a trimming failure cannot roll
    // back the job's completion record. It is only logged.
    if (strConfigPath != null) {
      // History cleanup errors are logged, not thrown
      try {
        // Make sure we don't keep too many history items
        cleanExtraHistoryItems(strConfigPath);
      } catch (IndexingException eHistoryCleanup) {
        logError(eHistoryCleanup);
      }
    }
  }

  /**
   * Helper method to handle the details of building a query on the repository
   * item representing {@link #ITEM_TYPE_INDEX_JOB} matching records with the
   * given configuration path.
   * 
   * @param pConfigPath
   *          the configuration path
   * @return a repository query matching {@link #ITEM_TYPE_INDEX_JOB} records
   *         with the given configuration path, or null if there is no
   *         repository view
   * @throws RepositoryException
   *           if there was an error while building the query.
   */
  protected Query getIndexingJobQueryForConfig(String pConfigPath)
      throws RepositoryException {
    // This returns null when the descriptor has no view. The query callers check the view
    // themselves before using the query.
    RepositoryView rv = getIndexingJobItemDescriptor().getRepositoryView();
    if (rv == null) {
      return (null);
    }
    // Create query builder
    QueryBuilder qbuilder = rv.getQueryBuilder();
    // This is an exact equality match on configPath, so items of other configurations are never
    // matched.
    return qbuilder.createComparisonQuery(
        qbuilder.createConstantQueryExpression(pConfigPath),
        qbuilder.createPropertyQueryExpression(PROP_INDEX_JOB_CONFIG_PATH),
        QueryBuilder.EQUALS);
  }

  /**
   * Queries for indexing history using the {@link #ITEM_TYPE_INDEX_JOB}
   * repository definition, for the given configuration path, newest first.
   * 
   * @param pConfigPath
   *          the configuration path
   * @param pStartingIndex
   *          the zero-based index of the first item to retrieve
   * @param pEndingIndex
   *          the index at which to stop retrieving items
   * @return an array of {@link RepositoryItem}s, each matching an {@link 
   *         #ITEM_TYPE_INDEX_JOB} entry, or null if none found
   * @throws IndexingException
   *           if there was an error while retrieving the history
   */
  public RepositoryItem[] getIndexingJobHistory(
      final String pConfigPath,
      final int pStartingIndex,
      final int pEndingIndex) throws IndexingException {
    return (RepositoryItem[]) new TransactionUtil.IndexingTransactionAction() {
      @Override
      protected Object doInTransaction() throws IndexingException {
        try {
          RepositoryView rv =
              getIndexingJobItemDescriptor().getRepositoryView();
          if (rv == null) {
            // When there is no view this returns null, not an empty array.
            return (null);
          }
          // Use the low-level API so we can specify sort directives
          Query queryConfigPath = getIndexingJobQueryForConfig(pConfigPath);
          // The indexes are passed straight to executeQuery over the newest-first ordering, so
          // index 0 is the most recent job.
          return (rv.executeQuery(queryConfigPath, pStartingIndex, pEndingIndex,
              getIndexingHistorySortDirectives()));
        } catch (RepositoryException eRepository) {
          throw (new IndexingException(eRepository));
        }
      }
    }.doWithTransaction(getTransactionManager());
  }

  /**
   * Queries the number of available indexing history items using the {@link 
   * #ITEM_TYPE_INDEX_JOB} repository definition for the given configuration
   * path.
   * 
   * @param pConfigPath
   *          the configuration path
   * @return the count of available history items
   * @throws IndexingException
   *           if there was an error while retrieving the history
   */
  public int getIndexingJobHistoryCount(final String pConfigPath)
      throws IndexingException {
    Integer intResult = 
        (Integer) new TransactionUtil.IndexingTransactionAction() {
      @Override
      protected Object doInTransaction() throws IndexingException {
        try {
          RepositoryView rv =
              getIndexingJobItemDescriptor().getRepositoryView();
          if (rv == null) {
            return (null);
          }
          Query queryConfigPath = getIndexingJobQueryForConfig(pConfigPath);
          // This counts every job of the configuration, whatever its status.
          return (rv.executeCountQuery(queryConfigPath));
        } catch (RepositoryException eRepository) {
          throw (new IndexingException(eRepository));
        }
      }
    }.doWithTransaction(getTransactionManager());
    // With no view there is no history, so the count is 0.
    return (intResult == null ? 0 : intResult);
  }

  /**
   * Cleans up all the {@link #ITEM_TYPE_INDEX_JOB} repository items associated
   * with the maintained history for the given configuration path.  Does
   * <b>not</b> clean up {@link #ITEM_TYPE_ADMIN_STATE} items.
   *
   * @param pConfigPath
   *          the configuration path
   * @throws IndexingException
   *           if there was an error while cleaning up the history items
   */
  public synchronized void cleanAllHistoryItems(String pConfigPath)
      throws IndexingException {
    // Maintain no items at all
    cleanExtraHistoryItems(pConfigPath, 0);
  }

  /**
   * Cleans up the {@link #ITEM_TYPE_INDEX_JOB} repository items associated
   * with the maintained history for the given configuration path above the
   * number stored in {@link #getMaxNumberOfIndexingJobHistoryItems()}, once
   * more than {@link #getNumberOfExcessJobHistoryItemsBeforeDeletion()}
   * excess items exist.
   *
   * @param pConfigPath
   *          the configuration path
   * @throws IndexingException
   *           if there was an error while cleaning up the history items
   * @see #cleanAllHistoryItems(String)
   * @see #cleanExtraHistoryItems(String, int)
   * @see #setMaxNumberOfIndexingJobHistoryItems(int)
   * @see #setNumberOfExcessJobHistoryItemsBeforeDeletion(int)
   */
  public void cleanExtraHistoryItems(String pConfigPath)
      throws IndexingException {
    // Maintain number configured as base history length
    cleanExtraHistoryItems(pConfigPath, getMaxNumberOfIndexingJobHistoryItems());
  }

  /**
   * Cleans up the oldest {@link #ITEM_TYPE_INDEX_JOB} repository items
   * associated with the maintained history for the given configuration path
   * above the provided threshold number.
   *
   * @param pConfigPath
   *          the configuration path
   * @param pMaxNumber
   *          the max number of items to maintain
   * @throws IndexingException
   *           if there was an error while cleaning up the history items
   * @see #cleanAllHistoryItems(String)
   * @see #cleanExtraHistoryItems(String)
   */
  protected void cleanExtraHistoryItems(
      final String pConfigPath,
      final int pMaxNumber)
      throws IndexingException {
    // With no view there is no history to trim, so the method returns silently.
    final RepositoryView rv = getIndexingJobItemDescriptor().getRepositoryView();
    if (rv == null) {
      return;
    }
    try {
      final Query queryConfigPath = getIndexingJobQueryForConfig(pConfigPath);
      // A cheap count outside the lock decides whether trimming is worth taking the write lock at
      // all.
      int countItemsForConfig = rv.executeCountQuery(queryConfigPath);
      // Only clean up once the excess headroom has been exceeded; cleaning all items (a max of
      // zero) keeps no headroom
      if (pMaxNumber > 0 && countItemsForConfig <= 
          pMaxNumber + getNumberOfExcessJobHistoryItemsBeforeDeletion()) {
        // At exactly the cap plus the excess (160 with the defaults), nothing is deleted.
        return;
      }

      // This runs under the write lock, so concurrent trims of the same configuration never delete
      // the same items twice.
      new IndexingWriteLockedTransactionAction(this) {
        @Override
        protected Object doInTransaction()
            throws IndexingException, RepositoryException {
          // Recount inside the lock to get the number to delete
          int countToDelete = rv.executeCountQuery(queryConfigPath) - 
              pMaxNumber;
          // The recount inside the lock may differ from the first count if jobs were added or
          // trimmed in between. For example, 163 items with a cap of 150 gives 13 to delete. A
          // result of 0 or less means another trim already ran.
          if (countToDelete > 0) {
            // Ascending order, to start from the oldest
            SortDirectives sds = createIndexingHistorySortDirectives(false);
            // Ascending start-time order puts the oldest first, so the range from 0 to
            // countToDelete selects exactly the items to remove.
            RepositoryItem[] items = rv.executeQuery(queryConfigPath, 0, 
                countToDelete, sds);
            // Delete the oldest items
            for (RepositoryItem itemCur : items) {
              getRepository().removeItem(itemCur.getRepositoryId(), 
                  ITEM_TYPE_INDEX_JOB);
            }
          }
          return (null);
        }
      }.doWithTransaction(getTransactionManager());
    } catch (RepositoryException eRepository) {
      throw (new IndexingException(eRepository));
    }

  }

  /**
   * Gets the number of available history items in the repository for the
   * given configuration path
   *
   * @param pConfigPath
   *          the configuration path
   * @return the number of available items
   * @throws IndexingException
   *           if there was an error while trying to get the number of available
   *           items
   */
  public int getHistoryItemCountForConfig(String pConfigPath)
      throws IndexingException {
    // Unlike the other history queries, this runs outside a transaction action and does not check
    // the view for null.
    try {
      Query queryConfigPath = getIndexingJobQueryForConfig(pConfigPath);
      RepositoryView rv = getIndexingJobItemDescriptor().getRepositoryView();
      return (rv.executeCountQuery(queryConfigPath));
    } catch (RepositoryException eRepository) {
      throw (new IndexingException(eRepository));
    }
  }

  /**
   * @see atg.nucleus.GenericService#doStartService()
   */
  @Override
  public void doStartService() throws ServiceException {
    // Start up the service
    super.doStartService();
    // Look up the item descriptors used by this component
    try {
      // Both descriptors are resolved at startup. If either lookup fails, a ServiceException is
      // thrown and the service does not start.
      mAdminStateItemDescriptor =
          getRepository().getItemDescriptor(ITEM_TYPE_ADMIN_STATE);
      mIndexingJobItemDescriptor =
          getRepository().getItemDescriptor(ITEM_TYPE_INDEX_JOB);
    } catch (RepositoryException eRepository) {
      throw (new ServiceException(eRepository));
    }
  }

  //
  // Claimable
  //

  /**
   * @see atg.nucleus.Claimable#getClaimedLockName()
   */
  @Override
  public String getClaimedLockName() {
    // The name is a fixed constant, so every instance of this component reports the same claimed
    // lock.
    return (CLAIMED_LOCK);
  }

  /**
   * Creates sort directives ordering the {@link #ITEM_TYPE_INDEX_JOB} items
   * by start time
   * 
   * @param pDescending
   *          whether to sort the items in descending order
   * @return a sort directive that can be used with the repository's query
   *         methods
   */
  protected SortDirectives createIndexingHistorySortDirectives(
      boolean pDescending) {
    SortDirectives sds = new SortDirectives();
    // There is a single directive, on start time. Descending gives newest first for the history
    // listing; ascending gives oldest first for trimming.
    sds.addDirective(new SortDirective(PROP_INDEX_JOB_START_TIME, pDescending
        ? SortDirective.DIR_DESCENDING
        : SortDirective.DIR_ASCENDING));
    return (sds);
  }
}
