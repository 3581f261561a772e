/*
 * Keeps a registry of SimpleIndexingAdmin instances and routes synchronization requests to them.
 * executeIndexingJobsFor works in two passes. For an incremental request, admins owning any
 * incremental path get a partial index, and any remaining admins that own a path from the full set
 * get a baseline. Each admin is handled at most once per call. Deployment change notices go to
 * every registered admin, while the two synchronization-by-name entry points always throw.
 */
package atg.endeca.index;

import atg.endeca.index.admin.SimpleIndexingAdmin;
import atg.nucleus.GenericService;
import atg.repository.search.indexing.IndexingException;
import atg.search.SearchAdminException;
import atg.search.core.SynchronizationInvoker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LocalSynchronizationInvokerService
  extends GenericService
  implements SynchronizationInvoker
{
   /** Class version */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/LocalSynchronizationInvokerService.java#3 $$Change: 1174377 $";

  /**
   * Additions and removals go through the synchronized wrapper's lock, and readers iterate the
   * copy made by getSimpleIndexingAdmins.
   */
  protected Set<SimpleIndexingAdmin> mSimpleIndexingAdmins =
    Collections.synchronizedSet(new HashSet<SimpleIndexingAdmin>());

  public Set<SimpleIndexingAdmin> getSimpleIndexingAdmins()
  {
    // A read-only copy taken under the set's lock, so callers can iterate it while admins are
    // added or removed.
    synchronized (mSimpleIndexingAdmins) {
      return Collections.unmodifiableSet(new HashSet<SimpleIndexingAdmin>(mSimpleIndexingAdmins));
    }
  }
  
  public void addSimpleIndexingAdmin( SimpleIndexingAdmin pAdmin )
  {
    mSimpleIndexingAdmins.add(pAdmin);
  }
  
  public void removeSimpleIndexingAdmin( SimpleIndexingAdmin pAdmin )
  {
    mSimpleIndexingAdmins.remove(pAdmin);
  }
  
  /**
   * This method throws a SearchAdminException, as it is not implemented.
   */
  public String executeSynchronizationBySyncTaskDefId(String pSyncTaskDefId) 
    throws SearchAdminException
  {
    throw new SearchAdminException( 
      "Not implementated by ATG Endeca integration.");
  }
  
  /**
   * This method throws a SearchAdminException, as it is not implemented.
   */
  public String executeBasicSynchronization( String pProjectName, 
                                             String pSyncTaskDescription, 
                                             String pType, 
                                             String[] pTargetEnvironmentNames )
    throws SearchAdminException
  {
    throw new SearchAdminException( "Not implementated by ATG Endeca integration.");
  }

  public void executeIndexingJobsFor( String pCATargetName, 
                                      String pIndexingType, 
                                      Map<String, String> pAffectedItemTypes, 
                                      Set<String> pAllIndexingOutputConfigPaths, 
                                      Set<String> pIncrementalIndexingOutputConfigPaths,
                                      Set<String> pAncillaryIndexingOutputConfigPaths)
    throws SearchAdminException
  {
    // With no registered admins, a warning is logged and no indexing is started.
    if (getSimpleIndexingAdmins().isEmpty())
    {
      vlogWarning("executeIndexingJobsFor invoked, but no registered SimpleAdmins.");
      return;
    }
    
    logDebug("AllPaths: " + pAllIndexingOutputConfigPaths +
             ", pIndexingType = " + pIndexingType +
             ", pAffectedItemTypes = " + pAffectedItemTypes + "," +
             ", IncrementalPaths: " + pIncrementalIndexingOutputConfigPaths +
             ", pAncillaryIndexingOutputConfigPaths: " + pAncillaryIndexingOutputConfigPaths);
    
    // Admins handled in the incremental pass are recorded here so the full pass skips them.
    Set<SimpleIndexingAdmin> setAdminsProcessed = new HashSet<SimpleIndexingAdmin>();
        
    // For each SimpleAdmin, determine if it has any IOCs that respond to
    // the partial (i.e., incremental) update items
    if ("incremental".equalsIgnoreCase(pIndexingType))
    {
      // A set, so an admin that owns several of the incremental paths is started only once.
      Set<SimpleIndexingAdmin> setAdmins = new HashSet<SimpleIndexingAdmin>();
      for (SimpleIndexingAdmin adminCur : getSimpleIndexingAdmins())
      {
        for (String strPathCur : pIncrementalIndexingOutputConfigPaths)
        {
          if (adminCur.doesIndexIndexingOutputConfigPath(strPathCur))
          {
            setAdmins.add(adminCur);
          }
        }
      }
      for (SimpleIndexingAdmin adminCur : setAdmins)
      {
        if (adminCur.isOnCADeploymentChangesIndexInBackground())
        {
          // The background job is started with false here and with true in the full pass below.
          adminCur.startIndexingJobInBackground(false);
        }
        else
        {
          try
          {
            adminCur.indexPartial();
          }
          catch (IndexingException e)
          {
            // The failure is only logged, and the admin is still marked processed, so it is not
            // retried as a baseline.
            logError(e);
          }
        }
        setAdminsProcessed.add(adminCur);
      }
    }
    
    // For each SimpleAdmin, determine if it has any IOCs that respond to
    // the full update items.
    Set<SimpleIndexingAdmin> setAdmins = new HashSet<SimpleIndexingAdmin>();
    // Example: admins A and B with an incremental request where only A owns an incremental path. A
    // gets a partial index and is skipped here, while B gets a baseline if it owns any path in the
    // full set.
    for (SimpleIndexingAdmin adminCur : getSimpleIndexingAdmins())
    {
      if (setAdminsProcessed.contains(adminCur))
      {
        // admin has been processed above for some subset of queues
        continue;
      }
      
      // process all of the queues for this admin at once.
      for (String path : pAllIndexingOutputConfigPaths)
      {
        if (adminCur.doesIndexIndexingOutputConfigPath(path))
        {
          setAdmins.add(adminCur);
        }
      }
    }
    
    for (SimpleIndexingAdmin adminCur : setAdmins)
    {
      if (adminCur.isOnCADeploymentChangesIndexInBackground())
      {
        adminCur.startIndexingJobInBackground(true);
      }
      else
      {
        try
        {
          adminCur.indexBaseline();
        }
        catch (IndexingException e)
        {
          logError(e);
        }
      }
      setAdminsProcessed.add(adminCur);
    }
  }

  public void onCADeploymentChanges(Set<String> pAffectedIOCPaths)
  {
    vlogDebug("onCADeploymentChanges({0})", pAffectedIOCPaths);
    if (getSimpleIndexingAdmins().isEmpty())
    {
      // The loop below still runs, and on an empty registry it does nothing.
      vlogError("onCADeploymentChanges invoked, but no registered SimpleAdmins.");
    }
    
    for (SimpleIndexingAdmin adminCur : getSimpleIndexingAdmins())
    {
      // Every admin receives the full set of affected paths and decides for itself what applies.
      adminCur.onCADeploymentChanges(pAffectedIOCPaths);
    }
  }

  public Set<String> getIndexingOutputConfigPaths()
  {
    Set<String> paths = new HashSet<String>();
    // The union of paths across all registered admins, with duplicates removed by the set.
    for (SimpleIndexingAdmin adminCur : getSimpleIndexingAdmins())
    {
      paths.addAll(adminCur.getIndexingOutputConfigPaths());
    }
    return paths;
  }

}
