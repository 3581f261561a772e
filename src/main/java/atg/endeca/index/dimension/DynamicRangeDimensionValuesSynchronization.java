package atg.endeca.index.dimension;

import atg.endeca.index.EndecaContext;
import atg.endeca.index.ExporterHelperIndexingSynchronization;
import atg.endeca.index.PerDocumentIndexingSynchronization;
import atg.endeca.index.RecordStoreOutputDocumentContent;
import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.dimension.RangedValuesExporter.RangeApplicationData;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.nucleus.ServiceException;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.validation.constraints.NotNull;

/**
 * Collects the minimum and maximum numeric values of the source output
 * properties of each indexed document, per application, and the locales they
 * were seen in.
 * <p>
 * Uses a delegate {@link RangedValuesExporter} to do the actual
 * record creation.
 * 
 * @see RangedValuesExporter
 * 
 */
public class DynamicRangeDimensionValuesSynchronization
  extends ExporterHelperIndexingSynchronization<RangedValuesExporter>
  implements PerDocumentIndexingSynchronization
{
  //---------------------------------------------------------------------------
  // C O N S T A N T S
  //---------------------------------------------------------------------------
  /**
  *   The version string for this class.
  **/
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/dimension/DynamicRangeDimensionValuesSynchronization.java#4 $$Change: 1179550 $";
  
  public final String DEFAULT_RANGE_STRING = "*:1000,*:100,*:10,*:1";

  //---------------------------------------------------------------------------
  // V A R I A B L E S
  //---------------------------------------------------------------------------

  Ranger mRanger = new Ranger();

  /**
   * Name of the context global attribute holding the map of
   * {@link RangeApplicationData} objects, keyed by application key.
   */
  String mRadMapKey;

  //---------------------------------------------------------------------------
  // P R O P E R T Y: delegate RangedValuesExporter
  //---------------------------------------------------------------------------

  /**
   * Gets the value of the {@link RangedValuesExporter} that provides
   * information about the naming of the properties we process and is used to
   * actually create the records.
   * 
   * @see RangedValuesExporter
   * 
   * @return
   */
  @NotNull
  public RangedValuesExporter getRangedValuesExporter ()
  {
    return getExporter();
  }
  
  /**
   * Sets the value of the {@link RangedValuesExporter} that provides
   * information about the naming of the properties we process and is used to
   * actually create the records.
   * 
   * @see RangedValuesExporter
   * @param pRangedValuesExporter
   */
  public void setRangedValuesExporter (RangedValuesExporter pRangedValuesExporter)
  {
    setExporter(pRangedValuesExporter);
  }
  
  /**
   * Delegates to the {@link RangedValuesExporter} value.
   */
  public String[] getSourceOutputPropertyNames ()
  {
    return getRangedValuesExporter().getSourceOutputPropertyNames();
  }

  //---------------------------------------------------------------------------
  // M E T H O D S
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  //     M E T H O D:  getRangeApplicationData
  //---------------------------------------------------------------------------

  /**
   * Gets the {@link RangeApplicationData} for the current application,
   * creating it if it does not exist yet.
   * 
   * @param pContext
   * @return
   */
  RangeApplicationData getRangeApplicationData (Context pContext)
  {
    // The attribute stored under mRadMapKey must be a ConcurrentMap. mRadMapKey is assigned only
    // in doStartService, so this must not run before the service has started.
    ConcurrentMap<String, RangeApplicationData> map = (ConcurrentMap<String, RangeApplicationData>) pContext.getGlobalAttribute(mRadMapKey);
    
    // Range data is kept per application key, so each application gets its own minimum, maximum
    // and locale set.
    String strAppKey = 
      getRangedValuesExporter()
      .getIndexingApplicationConfiguration()
        .getApplicationKeyFromContext(pContext);
    
    // Normally afterSessionStart has already registered the map; this path covers a context where
    // it has not.
    if (map == null)
    {
      // lazily create the map of range application data items, keeping
      // whichever map got registered first.
      
      synchronized(this)
      {
        map = new ConcurrentHashMap<String, RangedValuesExporter.RangeApplicationData>();
        // Re-reading after the set-if-absent makes every caller use whichever map was registered
        // first, even if another component registered one between the null check and here. The
        // lock only serializes callers on this instance.
        pContext.setGlobalAttributeIfAbsent(mRadMapKey, map);
        map = (ConcurrentMap<String, RangeApplicationData>) pContext.getGlobalAttribute(mRadMapKey);
      }
    }
    
    
    RangeApplicationData rad = map.get(strAppKey);
    if (rad == null)
    {
      RangeApplicationData radNew = new RangedValuesExporter.RangeApplicationData();
      // putIfAbsent returns the existing entry when another thread won, so threads indexing the
      // same application share one entry.
      rad = map.putIfAbsent(strAppKey, radNew);
      if (rad == null) rad = radNew;  // otherwise another thread added one first
    }
    // Never null: either the entry found or the one just added.
    return rad;
  }

  /**
   * result will be used as the dimension's locale. Can override to completely
   * ignore document already indexing locale if that is appropriate.
   */
  protected Locale getLocaleAssociatedWithValue( Context pContext, String pPropertyName ) {
    // Every property of a document gets the document's current locale by default. Overrides can
    // choose the locale per property name.
    return pContext.getCurrentDocumentLocale();
  }

  //---------------------------------------------------------------------------
  //     M E T H O D:  afterDocument
  //---------------------------------------------------------------------------

  /** @copydoc PerDocumentIndexingSynchronization#afterDocument(Context) */
  @Override
  public void afterDocument (Context pContext) throws IndexingException
  {
    // The output content must be a RecordStoreOutputDocumentContent; any other content type throws
    // ClassCastException here.
    RecordStoreOutputDocumentContent rsDocumentContent = 
      (RecordStoreOutputDocumentContent) pContext.getOutputDocumentContent();
    final Record record = rsDocumentContent.getRecord();

    // Calling this creates the application's entry even when the document has no parsable value,
    // so a non-empty map does not imply any collected range.
    RangedValuesExporter.RangeApplicationData rad = getRangeApplicationData(pContext);
    Set<Locale> setLocales = rad.getLocales();

    // The locale is recorded at most once per document, on the first value that parses, using that
    // value's property name.
    boolean bAddedLocale = false;

    for (String strPropName: getSourceOutputPropertyNames()) {
      List<String> values = record.getValueListForPropertyName(strPropName);
      if (values != null && !values.isEmpty()) {
        for( String strValue: values ) {
          try
          {
            // Double.valueOf also accepts exponent forms and surrounding whitespace, so " 1e3 "
            // counts as 1000.0.
            double doubleValue = Double.valueOf(strValue);
            rad.adjustMaxAndMin(doubleValue);

            if (!bAddedLocale) {
              
              Locale localeCur = getLocaleAssociatedWithValue(pContext, strPropName);
              
              if (!setLocales.contains(localeCur)) {
                setLocales.add(localeCur);
              }
              bAddedLocale = true;
            }
          }
          catch (NumberFormatException e)
          {
            // A value that does not parse is logged and skipped; the remaining values and
            // properties of the document are still processed.
            vlogError(e, "Error converting property {0}'s value \"{1}\" to a double", strPropName, strValue);
          }
        }
      }
    }
  }
  
  //---------------------------------------------------------------------------
  //     M E T H O D:  cleanup
  //---------------------------------------------------------------------------

  /** Does nothing. */
  @Override
  public void cleanup (IndexingTask pTask, boolean pSuccess) throws IndexingException
  {
  }
  
  //---------------------------------------------------------------------------
  //     M E T H O D:  afterSessionStart
  //---------------------------------------------------------------------------

  /** @copydoc PerDocumentIndexingSynchronization#afterSessionStart(Context) */
  @Override
  public void afterSessionStart (Context pContext) throws IndexingException
  {
    // create a new context-session wide map for the RangeApplicationData, if none exists yet
    pContext.setGlobalAttributeIfAbsent(mRadMapKey, new ConcurrentHashMap<String, RangeApplicationData>());
  }

  //---------------------------------------------------------------------------
  //     M E T H O D:  shouldSubmitAdditionalRecords
  //---------------------------------------------------------------------------
  
  /**
   * Only output this during a bulk load when we have some range data.
   * 
   * @see ExporterHelperIndexingSynchronization#shouldSubmitAdditionalRecords(EndecaContext)
   * 
   * @param pEndecaContext
   * @return
   */
  @Override
  protected boolean shouldSubmitAdditionalRecords (EndecaContext pEndecaContext)
  {
    // Range records are produced only for bulk loads; other loads never submit them.
    if (!pEndecaContext.isBulkLoad())
      return false;
    
    ConcurrentMap<String, RangeApplicationData> map = (ConcurrentMap<String, RangeApplicationData>) pEndecaContext.getGlobalAttribute(mRadMapKey);
    
    // A non-empty map only means some application was seen;
    // createAdditionalRecordsForCurrentApplication still requires locales before building records.
    if (map != null && !map.isEmpty())
    {
      return true;
    }    
    return false;
  }

  //---------------------------------------------------------------------------
  //     M E T H O D:  createAdditionalRecordsForCurrentApplication
  //---------------------------------------------------------------------------
  /**
   * Create the additional records by delegating to the
   * {@link RangedValuesExporter} for the current application.
   * 
   * @see ExporterHelperIndexingSynchronization#createAdditionalRecordsForCurrentApplication(EndecaContext)
   * 
   * @param pContext
   * @return Records object to be submitted, or null if there is no range data
   * @throws IndexingException
   */
  @Override
  protected Records createAdditionalRecordsForCurrentApplication (EndecaContext pContext) throws IndexingException
  {
    RangeApplicationData rad = getRangeApplicationData( pContext );
    // An empty locale set means no value for this application parsed as a number, so nothing is
    // submitted for it. This call also creates the entry if it is missing.
    if ((rad != null) && (!rad.getLocales().isEmpty()))
    {
      return getRangedValuesExporter().createExportRecords(pContext, rad);
    }
      
    return null;
  }
  
  //---------------------------------------------------------------------------
  // S E R V I C E   M E T H O D S
  //---------------------------------------------------------------------------
  
  //---------------------------------------------------------------------------
  // METHOD: doStartService
  //---------------------------------------------------------------------------
  /** Builds the global attribute key from this component's absolute name. **/
  @Override
  public void doStartService () throws ServiceException
  {
    super.doStartService();
    
    // Set after super.doStartService() and unique per component, e.g. a component named /a/Ranges
    // uses "/a/Ranges-rangeApplicationDataMap", so two instances never share range data within one
    // context.
    mRadMapKey = getAbsoluteName() + "-rangeApplicationDataMap";
  }

}  // DynamicRangeDimensionValuesSynchronization
