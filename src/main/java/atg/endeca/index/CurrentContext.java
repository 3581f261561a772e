/*
 * Keeps one indexing Context per thread behind a shared singleton, so code on that thread can find
 * its context without it being passed in.
 */
package atg.endeca.index;

import atg.repository.search.indexing.Context;

/**
 * Holds the indexing context of the current thread.
 */
public class CurrentContext {
    public static String CLASS_VERSION =
        "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/CurrentContext.java#3 $$Change: 1174377 $";

    public static CurrentContext INSTANCE = new CurrentContext();
    
    protected ThreadLocal<Context> mCurrentContext = new ThreadLocal<Context>();
    
    /**
     * Returns the previous value so that a caller can restore it afterwards. Values set on one
     * thread are not seen by other threads.
     */
    public Context setCurrentContext(Context pContext) {
        Context contextOld = mCurrentContext.get();
        mCurrentContext.set(pContext);
        return contextOld;
    }
    
    public Context getCurrentContext() {
        return mCurrentContext.get();
    }
}
