// Stand-in for the search framework's meta property (the host platform is not available).
package atg.repository.search;

/** A property of the search index, by name. */
public class MetaProperty {

  String mName;

  /** @return the property name */
  public String getName() { return mName; }

  @Override
  public String toString() { return "MetaProperty[" + mName + "]"; }
}
