/*
 * Bulk loader that builds RecordStoreOutputDocumentContent documents and keeps a new EndecaContext
 * registered in CurrentContext for as long as that context is in use. After each document is
 * output and submitted, it runs the per-document synchronizations of the context's output config.
 */
package atg.endeca.index;

import atg.repository.search.indexing.BulkLoaderImpl;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingSynchronization;
import atg.repository.search.indexing.OutputDocumentContent;

public class RecordStoreBulkLoaderImpl extends BulkLoaderImpl {
    
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/RecordStoreBulkLoaderImpl.java#3 $$Change: 1174377 $";

    protected OutputDocumentContent createEmptyOutputDocumentContent() {
        RecordStoreOutputDocumentContent odcNew = new RecordStoreOutputDocumentContent();
        // Passes the loader's pretty-print setting to the new content so its writer formats output
        // the same way.
        odcNew.setPrettyPrint(isPrettyPrint());
        return odcNew;
    }
    protected Context createContext() {
        EndecaContext context = new EndecaContext();
        // Registers the context so it can be reached through CurrentContext; releaseContext clears
        // it again.
        CurrentContext.INSTANCE.setCurrentContext(context);
        return context;
    }
    @Override
    protected void releaseContext(Context pContext) {
        super.releaseContext(pContext);
        // clear the current context
        if (pContext != CurrentContext.INSTANCE.setCurrentContext(null))
            if (isLoggingError()) logError(new RuntimeException("Released context does not match current context."));
    }

    @Override
    protected void outputAndSubmitDocument(Context pContext) throws IndexingException {
        super.outputAndSubmitDocument(pContext);
        // run all per-document IndexingSynchronizations of the output config
        IndexingSynchronization[] syncs = pContext.getIndexingOutputConfig().getIndexingSynchronizations();
        // Only PerDocumentIndexingSynchronization entries run; ThreadDeath is rethrown, while
        // other failures are logged so the remaining synchronizations still run.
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

}
