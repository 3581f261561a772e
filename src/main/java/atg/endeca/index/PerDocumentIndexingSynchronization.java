package atg.endeca.index;

import atg.endeca.index.admin.IndexingTask;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingSynchronization;

//------------------------------------------------------------------------------

public
interface PerDocumentIndexingSynchronization
    extends IndexingSynchronization
{
    //----------------------------------------
    /** Class version string */
    public static final String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/PerDocumentIndexingSynchronization.java#3 $$Change: 1174377 $";

    //----------------------------------------
    /** Called after a document has been completely processed. */
    void afterDocument(Context pContext)
        throws IndexingException;

    //----------------------------------------
    /** Called for cleanup after indexing. */
    void cleanup(IndexingTask pTask, boolean pSuccess)
        throws IndexingException;
}
