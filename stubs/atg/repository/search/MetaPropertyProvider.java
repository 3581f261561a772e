// Stand-in for the search framework's meta property provider (the host platform is not available).
package atg.repository.search;

/** Gives meta properties of the search index. */
public interface MetaPropertyProvider {

  /** @return the properties it provides */
  MetaProperty[] getMetaProperties();
}
