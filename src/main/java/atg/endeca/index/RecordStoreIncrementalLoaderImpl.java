/*
 * Incremental loader that builds RecordStoreOutputDocumentContent documents, registers a non-bulk
 * EndecaContext in CurrentContext and runs the output config's per-document synchronizations after
 * each document is submitted. When processing queued changes fails but there were no queued
 * changes, the result is wrapped so that it reports success while the other results data is read
 * from the original result.
 */
package atg.endeca.index;

import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IncrementalLoaderImpl;
import atg.repository.search.indexing.IncrementalLoaderResults;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.IndexingSynchronization;
import atg.repository.search.indexing.LoaderResults;
import atg.repository.search.indexing.OutputDocumentContent;
import atg.search.index.IndexInfo;

import java.util.Set;

public class RecordStoreIncrementalLoaderImpl extends IncrementalLoaderImpl {
    
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/RecordStoreIncrementalLoaderImpl.java#3 $$Change: 1174377 $";

    protected OutputDocumentContent createEmptyOutputDocumentContent() {
        RecordStoreOutputDocumentContent odcNew = new RecordStoreOutputDocumentContent();
        odcNew.setPrettyPrint(isPrettyPrint());
        return odcNew;
    }

    protected Context createContext() {
        EndecaContext context = new EndecaContext();
        // Marks the context as incremental rather than bulk for code that reads it.
        context.setBulkLoad(false);
        CurrentContext.INSTANCE.setCurrentContext(context);
        return context;
    }

    /**
     * This override only clears the CurrentContext slot and logs if the released context is not
     * the one that was registered.
     */
    protected void releaseContext(Context pContext) {
        // clear the current context
        if (pContext != CurrentContext.INSTANCE.setCurrentContext(null))
            if (isLoggingError()) logError(new RuntimeException("Released context does not match current context."));
    }

    @Override
    protected void outputAndSubmitDocument(Context pContext) throws IndexingException {
        super.outputAndSubmitDocument(pContext);
        // run all per-document IndexingSynchronizations of the output config
        IndexingSynchronization[] syncs = pContext.getIndexingOutputConfig().getIndexingSynchronizations();
        // Each PerDocumentIndexingSynchronization runs in turn; ThreadDeath is rethrown, and other
        // errors are logged without stopping the loop.
        if (syncs != null)for (IndexingSynchronization syncCur : syncs) {
            if (!(syncCur instanceof PerDocumentIndexingSynchronization)) continue;
            try { ((PerDocumentIndexingSynchronization) syncCur).afterDocument(pContext); }
            catch (ThreadDeath e) { throw e; }
            catch (IndexingException e) { logError(e); }
            catch (Throwable e) {
                vlogError(e, "Error while executing {0}", syncCur);
            }
        }
    }

    
    /**
     * Failed results are wrapped as successful results when there were no queued changes.
     */
    protected LoaderResults processQueuedChangesForConfig(IndexingOutputConfig pOutputConfig,
    DocumentSubmitterSession pDocSubSession,
    Set<java.lang.Integer> pGenerations, IndexInfo pIndexInfo) throws IndexingException {
        // The cast expects the superclass to return an IncrementalLoaderResults here.
        IncrementalLoaderResults results
            = (IncrementalLoaderResults) super.processQueuedChangesForConfig(
                pOutputConfig, pDocSubSession, pGenerations, pIndexInfo);
        // For example, a failed result with hadNoQueuedChanges true is returned as a wrapper whose
        // isSuccessful is true, while a failed result that did have queued changes is returned
        // unchanged.
        if ((!results.isSuccessful()) && results.isHadNoQueuedChanges()) {
            vlogDebug("Wrapping failure results with successful result.");
            results = new IncrementalLoaderResultsWrapper(results);
        }
        return results;
    }

    /**
     * Forces success while forwarding generations, index info, the queued-changes flag and
     * toString to the wrapped result; getInnerResults returns the original result for callers of
     * the LoaderResultsWrapper interface.
     */
    public static class IncrementalLoaderResultsWrapper extends IncrementalLoaderResults
        implements EndecaIndexingOutputConfig.LoaderResultsWrapper
    {
        IncrementalLoaderResults mWrapped;
        public IncrementalLoaderResultsWrapper(IncrementalLoaderResults pResults) {
            // The superclass is given true and the wrapped generations, but the overridden getters
            // read from mWrapped, so later changes to the wrapped result show through the wrapper.
            super(true, pResults.getGenerations());
            mWrapped = pResults;
        }
        public LoaderResults getInnerResults() { return mWrapped; }
        public boolean isSuccessful() { return true; }
        /**
         * Setters forward to the wrapped result so that both objects hold the same values.
         */
        public void setIndexInfo(IndexInfo pIndexInfo) { mWrapped.setIndexInfo(pIndexInfo); }
        public IndexInfo getIndexInfo() { return mWrapped.getIndexInfo(); }
        public String toString() { return mWrapped.toString(); }
        public Set<Integer> getGenerations() { return mWrapped.getGenerations(); }
        public boolean isHadNoQueuedChanges() { return mWrapped.isHadNoQueuedChanges(); }
        public void setHadNoQueuedChanges(boolean pHadNoQueuedChanges) {
            mWrapped.setHadNoQueuedChanges(pHadNoQueuedChanges);
        }
    }

}
