package atg.endeca.index;

import atg.core.util.StringUtils;
import atg.endeca.index.record.Record;
import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.OutputDocumentContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the special purpose DocumentSubmitterSession used by the abstract
 * {@link atg.endeca.index.RecordSubmitterImpl RecordSubmitterImpl}
 * class.  You should not use it externally. In other words, don't try to
 * bypass the normal Forge reindexing process. It is intended for
 * internal use only, by classes like
 * {@link atg.endeca.index.RecordStoreIncrementalLoaderImpl} and
 * {@link atg.endeca.index.RecordStoreBulkLoaderImpl}.
 *
 */
public abstract class RecordSubmitterSessionImpl
   extends LoggingFormatter
   implements RecordSubmitterSession
{
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/RecordSubmitterSessionImpl.java#4 $$Change: 1179550 $";

  /**
   * Our submitter, from which we have been created.
   */
  RecordSubmitter mSubmitter;

  /**
   * The indexing mode (incremental or complete).
   */
  String mIndexingMode;
  
  /** Default locale to use for a content item without a language specified. */
  private Locale mLocale;
  
  /**
   * If true, the submitter will submit only the first value found to properties.
   */
  private boolean mSubmitOnlyFirstValueForProperty;
  
  /**
   * Return our parent
   */
  public RecordSubmitter getSubmitter() {
    return mSubmitter;
  }

  /**
   * @param pSubmitOnlyFirstValueForProperty the submitOnlyFirstValueForProperty to set
   */
  public void setSubmitOnlyFirstValueForProperty(
      boolean pSubmitOnlyFirstValueForProperty) {
    mSubmitOnlyFirstValueForProperty = pSubmitOnlyFirstValueForProperty;
  }
  
  public boolean isSubmitOnlyFirstValueForProperty() {
    return mSubmitOnlyFirstValueForProperty;
  } 
  
  /** Default locale to use for a content item without a language specified. */
  public Locale getLocale() {
    return mLocale;
  }

  /** Return our indexing mode */
  public String getIndexingMode() {
    return mIndexingMode;
  }
  
  public RecordSubmitterSessionImpl(RecordSubmitter pSubmitter, String pIndexingMode, Locale pLocale) {
    // The submitter must also implement ApplicationLogging, or the constructor throws
    // ClassCastException; this session's log output then follows that submitter's logging
    // settings.
    super((ApplicationLogging) pSubmitter);
    mSubmitter = pSubmitter;
    mIndexingMode = pIndexingMode;
    mLocale = pLocale;
  } 
  
  /**
   * See
   * {@link RecordSubmitterSession#beginSession}
   * for details.
   */
  public abstract void beginSession() throws IndexingException;

   /**
   * See
   * {@link RecordSubmitterSession#submitRecord}
   * for details.
   */
  public abstract void submitRecord(Context pContext, Record pRecord)
    throws IndexingException;

  /**
   * See
   * {@link atg.repository.search.indexing.DocumentSubmitterSession#submitDocument}
   * for details.
   * The content of the context must be a RecordStoreOutputDocumentContent;
   * its record is passed on to submitRecord.
   */
  public void submitDocument(Context pContext, String pContent)
    throws IndexingException
  {
    vlogDebug("submitDocument({0.currentURL})", pContext);

    OutputDocumentContent content = pContext.getOutputDocumentContent();

    // instanceof is also false for null content, so a context without output content throws here
    // as well.
    if (!(content instanceof RecordStoreOutputDocumentContent))
    {
      // Not good, the content is all wrong
      throw new IndexingException("Content not RecordStoreOutputDocumentContent. "
                + "Be sure you are using RecordStoreBulkLoaderImpl and "
                + "RecordStoreIncrementalLoaderImpl");
    }

    RecordStoreOutputDocumentContent rscontent = (RecordStoreOutputDocumentContent) content;
    
    Record record = rscontent.getRecord();
 
    // When a default language for record stores is set and multi-language
    // synonyms are enabled, synonym values are split at the configured
    // separator into separate values.
    String defaultLanguageForRecordStores = null;
    
    // Only RecordSubmitterImpl submitters supply a default language. For any other submitter it
    // stays null and synonyms are never split.
    if (getSubmitter() instanceof RecordSubmitterImpl) 
       defaultLanguageForRecordStores = ((RecordSubmitterImpl) getSubmitter()).getDefaultLanguageForRecordStores();  
       
    // The output config is read from the current context rather than from pContext. Without an
    // EndecaIndexingOutputConfig there, the record is submitted unchanged.
    Context context =  CurrentContext.INSTANCE.getCurrentContext();
    EndecaIndexingOutputConfig config = null;
    
    if (context != null  && context.getIndexingOutputConfig() instanceof EndecaIndexingOutputConfig) {
      config = (EndecaIndexingOutputConfig) context.getIndexingOutputConfig();
           
       if (config != null) {
          boolean multiLanguageSynonyms = config.getMultiLanguageSynonyms();
          char separator = config.getSeparator();
          vlogDebug("defaultLanguageForRecordStores: {0} multiLanguageSynonyms: {1} synonyms separator: {2}", 
                      defaultLanguageForRecordStores, multiLanguageSynonyms, separator);
          for (Map.Entry<String, List<String>> entryCur : record.getNameToValuesMap().entrySet()) {
            String strName = entryCur.getKey();
            // The pieces of all the values, set once after the loop, so that the pieces of one
            // value do not overwrite those of another.
            List<String> listPieces = new ArrayList<String>();
            for (String valueCur : entryCur.getValue()) {
              // Splitting needs both a default language for record stores and
              // multiLanguageSynonyms; either one alone leaves values as they are.
              if (defaultLanguageForRecordStores != null && multiLanguageSynonyms) {
                // check for synonym property
                if (strName.equals("dimval.search_synonym")) {
                   // Empty synonym values are not split and are left in the record as they are.
                   if (valueCur.length()>0) {
                     // split at the separator into a list
                    String[] values = StringUtils.splitStringAtCharacterWithQuoting( valueCur, separator);
                    // Each value is replaced by its pieces. For example, with separator ',' the
                    // values "a,b" and "c" become the three values "a", "b" and "c".
                    listPieces.addAll(Arrays.asList(values));

                   } else listPieces.add(valueCur);
                }
              }
            }
            if (!listPieces.isEmpty())
              record.setPropertyValue(strName, listPieces);

          }
        }
     }


    // Now submit it
    submitRecord(pContext, record);
  }

  /**
   * See
   * {@link atg.repository.search.indexing.DocumentSubmitterSession#deleteDocument}
   * for details.
   */
  public abstract void deleteDocument(String pDocumentId, String pRepositoryId)
    throws IndexingException;

  /**
   * See
   * {@link atg.repository.search.indexing.DocumentSubmitterSession#deleteDocumentByProperty}
   * for details.
   */
  public abstract void deleteDocumentByProperty(String pPropertyName,
                                                String pValue)
    throws IndexingException;

  /**
    * See
    * {@link atg.repository.search.indexing.DocumentSubmitterSession#deleteDocumentByProperties}
    * for details.
    * @throws IndexingException if more than one property is given
    */
  public void deleteDocumentByProperties(Map pProperties)
    throws IndexingException
  {
    vlogDebug("deleteDocumentByProperties({0})", pProperties);
    // Exactly one entry is supported. An empty map or a map with several entries throws. Key and
    // value must be Strings, or passing them on fails with ClassCastException.
    if (pProperties.size()==1) {
      Map.Entry<String, String> entry = (Map.Entry<String, String>) pProperties.entrySet().iterator().next();
      deleteDocumentByProperty(entry.getKey(),entry.getValue());
    } else     
      throw new IndexingException("deleteDocumentByProperties() not supported by " 
	                            + this.getClass());
  }

  /**
   * 
   * TODO implement it
   * @throws IndexingException if this method cannot be called
   */
  public void submitRefinementConfig(String pRefinementXML)
    throws IndexingException
  {
    vlogInfo("submitRefinementConfig({0})", pRefinementXML);
    // This method always throws; callers must not depend on refinement config being submitted
    // through this session.
    throw new IndexingException("submitRefinementConfig() not supported by " 
	  	                             + this.getClass());
  }

  /**
   * See
   * {@link atg.repository.search.indexing.DocumentSubmitterSession#deleteRefinementConfig}
   * for details.
   * @throws IndexingException if this method cannot be called
   */
  public void deleteRefinementConfig(String pName)
    throws IndexingException
  {
    vlogInfo("deleteRefinementConfig({0})", pName);
    // This method always throws, for every name.
    throw new IndexingException("deleteRefinementConfig() not supported by " 
	  	                        + this.getClass());
  }

  /**
   * See
   * {@link atg.repository.search.indexing.ContextAwareDocumentSubmitterSession#setContext}
   * for details.
   */
  public void setContext(Context pContext) {
    // Not something we care about right now.
  }

  public abstract void endSession() throws IndexingException;

  public abstract void cancelSession() throws IndexingException;
}
