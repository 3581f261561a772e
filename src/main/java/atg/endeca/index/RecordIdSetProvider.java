package atg.endeca.index;

import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;

import java.util.Set;

/**
 * Interface for providing ways of retrieving collections of record ids by property values.
 */
public interface RecordIdSetProvider {
    /**
     * Returns the ids of records whose property at the given path has the given value.
     */
    Set<String> getRecordIdSetByProperty(Context pContext, String pPropertyPath, String pValue) throws
        IndexingException;
}
