// Stand-in for the indexing framework's thread that carries a context (the host platform is not available).
package atg.repository.search.indexing;

/** A thread that knows the indexing context it works for. */
public class ContextPropertiedThread extends Thread {
  Context mContext;

  /** @param pContext the context the thread works for */
  public void setContext(Context pContext) { mContext = pContext; }
}
