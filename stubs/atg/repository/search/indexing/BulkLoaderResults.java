// Stand-in for the indexing framework's baseline load results (the host platform is not available).
package atg.repository.search.indexing;

/** The outcome of a baseline load: success, generation and counts. */
public class BulkLoaderResults implements LoaderResults {
  boolean mSuccessful;
  int mGeneration;
  int mNumDocuments;
  int mNumFailures;

  /** An unsuccessful result. */
  public BulkLoaderResults() {
  }

  /** @param pSuccessful the outcome @param pGeneration the generation loaded */
  public BulkLoaderResults(boolean pSuccessful, int pGeneration, int pNumDocuments, int pNumFailures) {
    mSuccessful = pSuccessful;
    mGeneration = pGeneration;
    mNumDocuments = pNumDocuments;
    mNumFailures = pNumFailures;
  }

  public boolean isSuccessful() { return mSuccessful; }
  /** @return the incremental generation the baseline covers */
  public int getGeneration() { return mGeneration; }

  public String toString() {
    return "BulkLoaderResults[successful=" + isSuccessful() + ", documents=" + mNumDocuments
      + ", failures=" + mNumFailures + "]";
  }
}
