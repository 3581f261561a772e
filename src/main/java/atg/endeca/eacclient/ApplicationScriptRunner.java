/*
 * Declares two operations that report success or failure as a boolean and may throw
 * IndexingException: running an update script by name, and promoting content.
 */
package atg.endeca.eacclient;

import atg.repository.search.indexing.IndexingException;

public interface ApplicationScriptRunner {
    public static String CLASS_VERSION =
            "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/eacclient/ApplicationScriptRunner.java#3 $$Change: 1174377 $";

    public boolean runUpdateScript(String pScriptName) throws IndexingException;
    
    public boolean promoteContent() throws IndexingException;
    
}
