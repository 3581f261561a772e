/*
 * Document submitter that also provides a default Locale.
 */
package atg.endeca.index;

import atg.repository.search.indexing.DocumentSubmitter;

import java.util.Locale;

public interface RecordSubmitter extends DocumentSubmitter {
    
    /**
     * As an interface field it is implicitly final.
     */
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/RecordSubmitter.java#3 $$Change: 1174377 $";

    /**
     * Get the default Locale.
     */
    public Locale getDefaultLocale();

}
