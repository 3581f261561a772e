// Stand-in for the search module's meta-property helper (the host platform is not available).
package atg.repository.search;

import atg.nucleus.GenericService;

/** Finds the meta properties that its providers describe. */
public class MetaPropertiesHelper extends GenericService {
  private MetaPropertyProvider[] mPropertyProviders;

  /** @return the providers of meta properties, in order */
  public MetaPropertyProvider[] getPropertyProviders() { return mPropertyProviders; }

  /** @param pName a property name @return the first provider's meta property of that name, or null */
  public MetaProperty getMetaProperty(String pName) {
    if (mPropertyProviders == null) return null;
    for (MetaPropertyProvider provider : mPropertyProviders) {
      MetaProperty[] properties = provider.getMetaProperties();
      if (properties == null) continue;
      for (MetaProperty property : properties) {
        if (property.getName().equals(pName)) return property;
      }
    }
    return null;
  }
}
