// Stand-in for the platform's repository helper methods (the host platform is not available).
package atg.repository;

import atg.adapter.gsa.GSAItemDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Helpers over item types and repository URIs. */
public class RepositoryUtils {

  /** The scheme of repository URIs: <code>atgrep:/repositoryName/itemType/id</code>. */
  public static final String URI_PREFIX = "atgrep:/";

  /**
   * @param pDesc an item type
   * @return its super-type, or null
   */
  public static RepositoryItemDescriptor getParentItemDescriptor(RepositoryItemDescriptor pDesc) {
    return pDesc instanceof GSAItemDescriptor ? ((GSAItemDescriptor) pDesc).getParentItemDescriptor() : null;
  }

  /**
   * @param pDesc an item type
   * @param pAncestor another item type
   * @return true if pDesc is pAncestor or one of its subtypes, at any depth
   */
  public static boolean isTypeOfItemDesc(RepositoryItemDescriptor pDesc, RepositoryItemDescriptor pAncestor) {
    for (RepositoryItemDescriptor cur = pDesc; cur != null; cur = getParentItemDescriptor(cur)) {
      if (cur == pAncestor) return true;
    }
    return false;
  }

  /**
   * @param pContainer an item type with subtypes
   * @return all its subtypes, at any depth, parents before children
   */
  public static Collection<RepositoryItemDescriptor> getAllSubtypeItemDescriptors(RepositoryItemDescriptorContainer pContainer) {
    List<RepositoryItemDescriptor> result = new ArrayList<RepositoryItemDescriptor>();
    for (RepositoryItemDescriptor sub : pContainer.getSubTypeItemDescriptors()) {
      result.add(sub);
      if (sub instanceof RepositoryItemDescriptorContainer) {
        result.addAll(getAllSubtypeItemDescriptors((RepositoryItemDescriptorContainer) sub));
      }
    }
    return result;
  }

  /**
   * Adds an item type and all its subtypes to a list.
   * @param pDesc the item type
   * @param pList the list to add to
   * @throws RepositoryException if the types can't be read
   */
  public static void addItemDescriptors(RepositoryItemDescriptor pDesc, List<RepositoryItemDescriptor> pList)
      throws RepositoryException {
    pList.add(pDesc);
    if (pDesc instanceof RepositoryItemDescriptorContainer) {
      pList.addAll(getAllSubtypeItemDescriptors((RepositoryItemDescriptorContainer) pDesc));
    }
  }

  /**
   * @param pRepositoryName a repository name
   * @param pDescriptorName an item type
   * @param pId a repository id
   * @return the URI <code>atgrep:/repositoryName/itemType/id</code>
   */
  public static String createRepositoryURI(String pRepositoryName, String pDescriptorName, String pId) {
    return URI_PREFIX + pRepositoryName + "/" + pDescriptorName + "/" + pId;
  }

  /**
   * @param pURI a URI <code>atgrep:/repositoryName/itemType/id</code>, maybe followed by <code>?params</code>
   * @return repository name, item type and id, or null if the URI has another form
   */
  public static String[] getPartsOfRepositoryURI(String pURI) {
    if (pURI == null || !pURI.startsWith(URI_PREFIX)) return null;
    String path = pURI.substring(URI_PREFIX.length());
    int query = path.indexOf('?');
    if (query >= 0) path = path.substring(0, query);
    String[] parts = path.split("/", 3);
    return parts.length == 3 && !parts[2].isEmpty() ? parts : null;
  }
}
