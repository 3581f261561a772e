package atg.endeca.index;

import atg.endeca.index.admin.IndexingJob;

/**
 * An Indexable that can tell whether an indexing job should be forced to a
 * baseline.
 */
public interface ExtendedIndexable extends Indexable{
    String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/ExtendedIndexable.java#1 $";
    /**
     * Returns true when the given job must be forced to run as a baseline.
     */
    boolean isForceToBaseline(IndexingJob pJob);
}
