// Stand-in for the platform's dynamic bean property descriptor (the host platform is not available).
package atg.beans;

import java.beans.FeatureDescriptor;
import java.util.Locale;

/**
 * Describes one property of a dynamic bean: its name, display name, type
 * (and component type for multi-valued properties) and named attributes
 * (the FeatureDescriptor value map, read with getValue).
 */
public class DynamicPropertyDescriptor extends FeatureDescriptor {

  Class<?> mPropertyType = Object.class;
  Class<?> mComponentPropertyType;

  /** @param pName the property name */
  public DynamicPropertyDescriptor(String pName) {
    setName(pName);
  }

  /** @return the class of the property's values */
  public Class<?> getPropertyType() { return mPropertyType; }
  /** @param pPropertyType the class of the property's values */
  public void setPropertyType(Class<?> pPropertyType) { mPropertyType = pPropertyType; }

  /** @return the class of the elements of a multi-valued property, or null */
  public Class<?> getComponentPropertyType() { return mComponentPropertyType; }
  /** @param pType the class of the elements of a multi-valued property */
  public void setComponentPropertyType(Class<?> pType) { mComponentPropertyType = pType; }

  /** @return true if the property holds a collection or array of values */
  public boolean isMultiValued() {
    return mComponentPropertyType != null || mPropertyType.isArray()
      || java.util.Collection.class.isAssignableFrom(mPropertyType)
      || java.util.Map.class.isAssignableFrom(mPropertyType);
  }

  /**
   * @param pLocale the locale (display names here are not localized)
   * @return the display name
   */
  public String getDisplayName(Locale pLocale) {
    return getDisplayName();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getName() + "]";
  }
}
