// Stand-in for the platform's registry of property attribute handlers (the host platform is not available).
package atg.repository.dynamic.manager.handlers;

import atg.nucleus.GenericService;

/** Finds the handler of an attribute name among the configured <code>handlers</code>. */
public class DescriptorAttributeHandlerManager extends GenericService {

  DescriptorAttributeHandler[] mHandlers = new DescriptorAttributeHandler[0];

  /** @return the handlers */
  public DescriptorAttributeHandler[] getHandlers() { return mHandlers; }
  /** @param pHandlers the handlers, each reading its own attribute name */
  public void setHandlers(DescriptorAttributeHandler[] pHandlers) {
    mHandlers = pHandlers == null ? new DescriptorAttributeHandler[0] : pHandlers;
  }

  /**
   * @param pAttributeName an attribute name
   * @return the handler reading that attribute, or null if none does
   */
  public DescriptorAttributeHandler getHandler(String pAttributeName) {
    for (DescriptorAttributeHandler handler : mHandlers) {
      if (handler != null && handler.getAttributeName() != null && handler.getAttributeName().equals(pAttributeName)) {
        return handler;
      }
    }
    return null;
  }
}
