// Stand-in for the search framework's meta property (the host platform is not available).
package atg.repository.search;

/** A property of the search index, by name, with a resource key for its display name. */
public class MetaProperty {

  String mName;
  String mDisplayNameResource;

  /** @param pName the property name @param pDisplayNameResource the resource key of its display name, or null */
  public MetaProperty(String pName, String pDisplayNameResource) {
    mName = pName;
    mDisplayNameResource = pDisplayNameResource;
  }

  /** @return the property name */
  public String getName() { return mName; }
  /** @return the resource key of the display name, or null */
  public String getDisplayNameResource() { return mDisplayNameResource; }

  @Override
  public String toString() { return "MetaProperty[" + mName + "]"; }
}
