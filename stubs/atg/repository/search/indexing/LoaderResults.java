// Stand-in for the indexing framework's load results (the host platform is not available).
package atg.repository.search.indexing;

/** The outcome of a baseline or partial load. */
public interface LoaderResults {
  /** @return true if the load succeeded */
  boolean isSuccessful();
}
