// Stand-in for the platform's dynamic bean access (the host platform is not available).
package atg.beans;

import atg.nucleus.Nucleus;
import atg.repository.RepositoryItem;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;

/** Reads and writes properties of beans, maps and repository items by name. */
public class DynamicBeans {

  /**
   * @param pBean a bean, a Map or a RepositoryItem
   * @param pName the property name
   * @return the value
   * @throws PropertyNotFoundException if a bean has no such property
   */
  public static Object getPropertyValue(Object pBean, String pName) throws PropertyNotFoundException {
    if (pBean instanceof Map) return ((Map<?, ?>) pBean).get(pName);
    if (pBean instanceof RepositoryItem) return ((RepositoryItem) pBean).getPropertyValue(pName);
    try {
      for (PropertyDescriptor pd : Introspector.getBeanInfo(pBean.getClass()).getPropertyDescriptors()) {
        if (pd.getName().equals(pName) && pd.getReadMethod() != null) {
          pd.getReadMethod().setAccessible(true);
          return pd.getReadMethod().invoke(pBean);
        }
      }
    } catch (Exception e) {
      throw new PropertyNotFoundException(pName, e);
    }
    throw new PropertyNotFoundException(pName);
  }

  /**
   * @param pBean the bean
   * @param pPath a dotted path such as <code>a.b.c</code>
   * @return the value at the end of the path, or null if a step gives null
   * @throws PropertyNotFoundException if a step has no such property
   */
  public static Object getSubPropertyValue(Object pBean, String pPath) throws PropertyNotFoundException {
    Object value = pBean;
    for (String name : pPath.split("\\.")) {
      if (value == null) return null;
      value = getPropertyValue(value, name);
    }
    return value;
  }

  /**
   * Sets a property from text, converted as in a component's configuration.
   * @param pBean the bean
   * @param pName the property name
   * @param pText the text
   * @throws PropertyNotFoundException if the bean has no such property or the text does not fit it
   */
  public static void setPropertyValueFromString(Object pBean, String pName, String pText) throws PropertyNotFoundException {
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    try {
      (nucleus != null ? nucleus : new Nucleus(List.of())).setProperty(pBean, pName, pText, "/");
    } catch (Exception e) {
      throw new PropertyNotFoundException(pName, e);
    }
  }
}
