// Stand-in for the platform's attribute handler reading descriptor attribute values (the host platform is not available).
package atg.repository.dynamic.manager.handlers;

import atg.beans.DynamicPropertyDescriptor;
import atg.nucleus.GenericService;
import atg.repository.RepositoryException;

/**
 * Reads the attribute <code>attributeName</code> from a property descriptor's
 * value map (<code>getValue</code>), where the repository definition's
 * <code>&lt;attribute name=.. value=../&gt;</code> tags put them.
 */
public class DescriptorValueMapAttributeHandler extends GenericService implements DescriptorAttributeHandler {

  String mAttributeName;

  /** @return the name of the attribute read */
  public String getAttributeName() { return mAttributeName; }
  /** @param pAttributeName the name of the attribute read */
  public void setAttributeName(String pAttributeName) { mAttributeName = pAttributeName; }

  /**
   * @param pDescriptor a property descriptor
   * @return the attribute's value, or null if the descriptor or attribute is missing
   * @throws RepositoryException never here
   */
  public Object getDescriptorAttributeValue(DynamicPropertyDescriptor pDescriptor) throws RepositoryException {
    return pDescriptor == null || mAttributeName == null ? null : pDescriptor.getValue(mAttributeName);
  }
}
