package atg.endeca.index.submitter;

import atg.endeca.index.RecordSubmitter;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.submitter.RAMDocumentSubmitter;

import java.util.Locale;

/**
 * Represents a RAM-based record submitter.
 */
public class RAMRecordSubmitter extends RAMDocumentSubmitter implements RecordSubmitter {

  /**
   * Definition of the version of this class.
   */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/submitter/RAMRecordSubmitter.java#3 $"
      + "$Change: 1174377 $";

  /**
   * Returns the recommended default locale to use for localizing this submitter's messages.
   * 
   * @return the default locale being used
   */
  @Override
  public Locale getDefaultLocale() {
    // Reads the JVM default at each call, so a later change to the default locale is picked up.
    return Locale.getDefault();
  }

  /**
   * Creates a session representing an indexing job.
   * 
   * @param pIndexingMode The indexing mode, incremental or full.
   * 
   * @return a session, never null.
   */
  @Override
  public DocumentSubmitterSession beginSession(String pIndexingMode) throws IndexingException {
    // Each call makes a new session bound to this submitter, which then receives that session's
    // end and cancel calls.
    return new RAMRecordSubmitterSession(this, pIndexingMode);
  }

}
