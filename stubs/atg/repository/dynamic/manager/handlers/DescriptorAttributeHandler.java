// Stand-in for the platform's property attribute handler interface (the host platform is not available).
package atg.repository.dynamic.manager.handlers;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.RepositoryException;

/** Reads one named attribute of property descriptors. */
public interface DescriptorAttributeHandler {

  /** @return the name of the attribute this handler reads */
  public String getAttributeName();

  /**
   * @param pDescriptor a property descriptor
   * @return the attribute's value for it, or null if it has none
   * @throws RepositoryException if the value can't be read
   */
  public Object getDescriptorAttributeValue(DynamicPropertyDescriptor pDescriptor) throws RepositoryException;
}
