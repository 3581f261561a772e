// Stand-in for the search admin's synchronization invoker interface (the host platform is not available).
package atg.search.core;

import atg.search.SearchAdminException;

/** Starts search synchronizations (indexing) on request. */
public interface SynchronizationInvoker {

  /**
   * @param pSyncTaskDefId the id of a synchronization task definition
   * @return the id of the started synchronization
   * @throws SearchAdminException if it can't start
   */
  public String executeSynchronizationBySyncTaskDefId(String pSyncTaskDefId) throws SearchAdminException;

  /**
   * @param pProjectName the project
   * @param pSyncTaskDescription a description
   * @param pType the kind of synchronization
   * @param pTargetEnvironmentNames the target environments
   * @return the id of the started synchronization
   * @throws SearchAdminException if it can't start
   */
  public String executeBasicSynchronization(String pProjectName, String pSyncTaskDescription, String pType,
      String[] pTargetEnvironmentNames) throws SearchAdminException;
}
