package atg.endeca.index.schema;

import atg.core.io.FileUtils;
import atg.endeca.index.EndecaContext;
import atg.endeca.index.EndecaIndexingOutputConfig;
import atg.endeca.index.Indexable;
import atg.endeca.index.PerApplicationExporter;
import atg.endeca.index.PropertyTransformationRecord;
import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.repository.search.MetaPropertiesHelper;
import atg.repository.search.MetaProperty;
import atg.repository.search.MetaPropertyProvider;
import atg.repository.search.indexing.BulkLoaderImpl;
import atg.repository.search.indexing.BulkLoaderResults;
import atg.repository.search.indexing.ConfigStatePersister;
import atg.repository.search.indexing.GenerativePropertyAccessor;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingPropertyProvider;
import atg.repository.search.indexing.LoaderResults;
import atg.repository.search.indexing.XMLWriterException;
import atg.repository.search.indexing.accessor.AllMapPropertiesPropertyAccessor;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;
import atg.xml.XMLFile;
import atg.xml.XMLFileException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A PerApplicationExporter which writes out the Endeca schema records.  
 *  <p>
 *  The Endeca schema defines the properties that exist in the
 *  data that is loaded into Endeca.  This includes the type of data 
 *  stored in the property, whether the property is a dimension,
 *  the property is searched by the search engine, and the name of the property.
 *  <p>
 *  This SchemaExporter may be used in conjunction with other PerApplicationExporters
 *  <p>
 *  This SchemaExporter generates records for standard fields on the 
 *  fly, and merges in the supplemental schema records (see parseSupplementalRecords()) 
 *  for filling in values for these fields. Additional supplementary fields can be included in the 
 *  supplemental data. 
 *  (There should be one record per Endeca property). 
 *  The baseline configuration includes:
 *  <ul>
 *  <li> attribute.name -- the name of the property
 *  <li> attribute.source_name -- a valid source-name that is used to 
 *       categorize properties
 *  <li> attribute.display_name -- the name of the property that is displayed
 *       on the site
 *  <li> attribute.type -- type, either 'dimension' for dimensions, or 'property'
 *       for all other attributes.
 *  <li> attribute.property.data_type - data type for each attribute (not
 *       set for dimensions)
 *  <li> attribute.dimension.autogen -- whether or not this attribute is
 *       auto-generated (true | false).
 *  <li> attribute.dimension.display_order
 *  <li> attribute.search.searchable
 * </ul>
 *
 *  Note: Rollup properties are drawn from SchemaExporter processing.
 *
 */
public class SchemaExporter
  extends PerApplicationExporter
{

  //-------------------------------------
  // Constants
  //-------------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/schema/SchemaExporter.java#4 $$Change: 1179550 $";

  /** The name of a dimension (or property). */
  public static final String ATTRIBUTE_NAME = "attribute.name";

  /** The name of a source attribute. */
  public static final String ATTRIBUTE_SOURCE_NAME = "attribute.source_name";

  /** The dimension display name (for UI). */
  public static final String ATTRIBUTE_DISPLAY_NAME = "attribute.display_name";

  /** The type (dimension or property). */
  public static final String ATTRIBUTE_TYPE = "attribute.type";

  /** The data_type of a property */
  public static final String ATTRIBUTE_PROPERTY_DATA_TYPE =
    "attribute.property.data_type";

  /** Whether or not to automatically generate values for a dimension. */
  public static final String ATTRIBUTE_DIMENSION_AUTOGEN =
    "attribute.dimension.autogen";
  public static final String ATTRIBUTE_DIMENSION_DISPLAY_ORDER =
    "attribute.dimension.display_order";
  public static final String ATTRIBUTE_DIMENSION_MULTISELECT_TYPE =
    "attribute.dimension.multiselect_type";
  public static final String ATTRIBUTE_DIMENSION_RANGE_COMPARISON_TYPE =
    "attribute.dimension.range_comparison_type";

  /** Whether or not this is searchable in text searches. */
  public static final String ATTRIBUTE_SEARCH_SEARCHABLE =
    "attribute.search.searchable";

  /** The source of a derived property */
  public static final String ATTRIBUTE_PROPERTY_DERIVED_PROPERTY_SOURCE =
    "attribute.property.derived_property_source";
  
  public static final String ATTRIBUTE_PROPERTY_DERIVED_PROPERTY_FUNCTION =
    "attribute.property.derived_property_function";
    
  /**
   * The task attribute key is this prefix plus the exporter's absolute name. It is read back in
   * postIndexingCleanup with the same key.
   */
  public String SCHEMA_CHECKSUM_TASK_ATTRIBUTE_NAME_PREFIX = 
    "SchemaExporter.checksum-";

  /** Whether or not wildcard search is enabled. */
  public static final String ATTRIBUTE_SEARCH_WILDCARD =
    "attribute.search.wildcard";

  public static final String ATTRIBUTE_ROLLUP_KEY =
    "attribute.rollup_key";
  
  /** This tells the ExtensionUtil.readRecordsFromXML() method to handle all
   * RecordSpecs of this type as records */
  public static final String RECORD_SPEC = "record.spec";
  
  /** the record key for the schema checksum config state property */
  public final String SCHEMA_CHECKSUM_CONFIG_STATE_PROPERTY_NAME =
      "schemaChecksum";

  //-----------------------------------------------------
  // Properties
  //-----------------------------------------------------

  // property: SupplementalSchemaRecords
  private XMLFile mSupplementalSchemaRecords;

  /**
   * Sets property SupplementalSchemaRecords.
   * 
   * @param pSupplementalSchemaRecords a <code>XMLFile</code> value
   */
  public void setSupplementalSchemaRecords(XMLFile pSupplementalSchemaRecords)
  {
    mSupplementalSchemaRecords = pSupplementalSchemaRecords;
  }

  /**
   * Returns property SupplementalSchemaRecords.
   * 
   * @return a <code>XMLFile</code> value.
   */
  public XMLFile getSupplementalSchemaRecords()
  {
    return mSupplementalSchemaRecords;
  }


  // -------------------------------------
  private DimensionNameProvider[] mDimensionNameProviders;

  /**
   * Sets property DimensionNameProvider.
   * 
   * @param pDimensionNameProviders the new value
   */
  public void setDimensionNameProviders(DimensionNameProvider[] pDimensionNameProviders)
  {
    mDimensionNameProviders = pDimensionNameProviders;
  }

  /**
   * Returns property DimensionNameProviders.
   * 
   * @return a <code>DimensionNameProvider[]</code>
   */
  public DimensionNameProvider[] getDimensionNameProviders()
  {
    return mDimensionNameProviders;
  }


  // ---------------------------------------
  private MetaPropertiesHelper mMetaPropertiesHelper;

  /**
   * Returns property MetaPropertiesHelper.
   * 
   * @return a <code>MetaPropertiesHelper</code> value
   */
  public MetaPropertiesHelper getMetaPropertiesHelper()
  {
    return mMetaPropertiesHelper;
  }

  /**
   * Sets property MetaPropertiesHelper.
   * 
   * @param pMetaPropertiesHelper a <code>MetaPropertiesHelper</code> value
   */
  public void setMetaPropertiesHelper(MetaPropertiesHelper pMetaPropertiesHelper)
  {
    mMetaPropertiesHelper = pMetaPropertiesHelper;
  }

  
  // ------------------------------------
  private Map<String,String> mPropertyNameToDimensionName;

  public void setPropertyNameToDimensionName(Map<String, String> pPropertyNameToDimensionName) {
    mPropertyNameToDimensionName = pPropertyNameToDimensionName;
  }

  public Map<String, String> getPropertyNameToDimensionName() {
    return mPropertyNameToDimensionName;
  }
  
  // property: AddNewSupplementalRecords
  private boolean mAddNewSupplementalRecords = true;

  /**
   * Sets property AddNewSupplementalRecords.
   * 
   * @param pAddNewSupplementalRecords a <code>boolean</code> value
   */
  public void setAddNewSupplementalRecords(boolean pAddNewSupplementalRecords)
  {
    mAddNewSupplementalRecords = pAddNewSupplementalRecords;
  }

  /**
   * Returns property AddNewSupplementalRecords.
   * 
   * @return a <code>boolean</code> value
   */
  public boolean isAddNewSupplementalRecords()
  {
    return mAddNewSupplementalRecords;
  }

  
  // ---------------------------------------
  private boolean mSkipPropertiesWithGenerativePropertyAccessors;
  
  public void setSkipPropertiesWithGenerativePropertyAccessors(boolean pSkipPropertiesWithGenerativePropertyAccessors) {
    mSkipPropertiesWithGenerativePropertyAccessors = pSkipPropertiesWithGenerativePropertyAccessors;
  }
  
  public boolean isSkipPropertiesWithGenerativePropertyAccessors() {
    return mSkipPropertiesWithGenerativePropertyAccessors;
  }

  
  // --------------------------------------------
  private boolean mGenerateDisplayNames;

  /**
   * Sets property GenerateDisplayNames.
   * 
   * @param pGenerateDisplayNames a <code>boolean</code> value
   */
  public void setGenerateDisplayNames(boolean pGenerateDisplayNames)
  {
    mGenerateDisplayNames = pGenerateDisplayNames;
  }

  /**
   * Returns property GenerateDisplayNames.
   * 
   * @return a <code>boolean</code> value
   */
  public boolean isGenerateDisplayNames()
  {
    return mGenerateDisplayNames;
  }


  // --------------------------------------------
  private Set<String> mPropertiesNamesToIgnore = new HashSet<>();

  /**
   * Sets property PropertiesNamesToIgnore.
   * 
   * @param pPropertiesNamesToIgnore a <code>String[]</code> value
   */
  public void setPropertiesNamesToIgnore(String[] pPropertiesNamesToIgnore)
  {
    // The setter replaces the whole set. Names are trimmed, so " foo " matches "foo". A null array
    // leaves the set empty.
    mPropertiesNamesToIgnore.clear();
    if (pPropertiesNamesToIgnore != null) 
      for (String strPropName : pPropertiesNamesToIgnore) 
      {
        mPropertiesNamesToIgnore.add(strPropName.trim());
      }
  }

  /**
   * Returns property PropertiesNamesToIgnore.
   * 
   * @return a <code>String[]</code> value
   */
  public String[] getPropertiesNamesToIgnore()
  {
    return mPropertiesNamesToIgnore.toArray(new String[0]);
  }

  
  // --------------------------------------------
  private Set<String> mNonAutogenDimensionPropertyNames = new HashSet<>();

  /**
   * Sets property NonAutogenDimensionPropertyNames.
   * 
   * @param pNonAutogenDimensionPropertyNames a <code>String[]</code> value
   */
  public void setNonAutogenDimensionPropertyNames(String[] pNonAutogenDimensionPropertyNames)
  {
    // The setter replaces the whole set, trimming each name. A null array leaves the set empty.
    mNonAutogenDimensionPropertyNames.clear();
    if (pNonAutogenDimensionPropertyNames != null) 
      for (String strPropName : pNonAutogenDimensionPropertyNames) 
      {
        mNonAutogenDimensionPropertyNames.add(strPropName.trim());
      }
  }

  /**
   * Returns property NonAutogenDimensionPropertyNames.
   * 
   * @return a <code>String[]</code> value
   */
  public String[] getNonAutogenDimensionPropertyNames()
  {
    return mNonAutogenDimensionPropertyNames.toArray(new String[0]);
  }
  
  
  // ------------------------------------
  private String mRecordIdName;

  /**
   * Returns property RecordIdName.
   * 
   * @return a <code>String</code> value
   */
  public String getRecordIdName()
  {
    // The value is resolved once from the application configuration and cached. A value from
    // setRecordIdName takes precedence.
    if (mRecordIdName == null) 
       mRecordIdName = getIndexingApplicationConfiguration().getApplicationConfiguration().getRecordIdName(); 
    
    return mRecordIdName;
  }
  
  
  // property: ForceToBaselineOnChange
  private boolean mForceToBaselineOnChange;

  /**
   * Returns property ForceToBaselineOnChange.
   * 
   * @return a <code>boolean</code> value
   */
  public boolean isForceToBaselineOnChange()
  {
    return mForceToBaselineOnChange;
  }

  /**
   * Sets property ForceToBaselineOnChange.
   * 
   * If this is turned on, when the *export* of the schema records (the result 
   * of the exportRecords() method, which includes all inputs: e.g. supplemental records xml) 
   * changes since the last baseline run, the indexing is forced to run a baseline. 
   * 
   * @param pForceToBaselineOnChange a <code>boolean</code> value 
   */
  public void setForceToBaselineOnChange(boolean pForceToBaselineOnChange)
  {
    mForceToBaselineOnChange = pForceToBaselineOnChange;
  }

  // param RecordIdName
  /**
   * Sets property RecordIdName.
   * 
   * @param pRecordIdName a <code>String</code> value
   */
  public void setRecordIdName(String pRecordIdName)
  {
    mRecordIdName = pRecordIdName;
  }


  // property: SchemaExporters
  private List<SchemaExporter> mSchemaExporters;

  /**
   * Returns property SchemaExporters.
   * 
   * @return a <code>List</code> value
   */
  public List<SchemaExporter> getSchemaExporters()
  {
    return mSchemaExporters;
  }

  /**
   * Sets property SchemaExporters.
   * 
   * @param pSchemaExporters a <code>List</code> value
   */
  public void setSchemaExporters(List<SchemaExporter> pSchemaExporters)
  {
    mSchemaExporters = pSchemaExporters;
  }


  // property: OutputPropertyCollisionCheckEnabled
  private boolean mOutputPropertyCollisionCheckEnabled = false;

  /**
   * @return the OutputPropertyCollisionCheckEnabled.
   */
  public boolean isOutputPropertyCollisionCheckEnabled()
  {
    return mOutputPropertyCollisionCheckEnabled;
  }

  /**
   * @param pOutputPropertyCollisionCheckEnabled the OutputPropertyCollisionCheckEnabled to set.
   */
  public void setOutputPropertyCollisionCheckEnabled(boolean pOutputPropertyCollisionCheckEnabled)
  {
    mOutputPropertyCollisionCheckEnabled = pOutputPropertyCollisionCheckEnabled;
  }

  
  //-----------------------------------------------------
  // Methods
  //-----------------------------------------------------
  
 
  @Override
  protected Records createExportRecords(EndecaContext pContext, Locale pLocale)
  {    
    // The context and locale are not used; the merged records are always built the same way.
    return createMergedSchemaRecords(pLocale);
  }

  /**
   * A helper method that generates the Raw Endeca schema XML
   * 
   * @return the actual Endeca schema XML
   * @throws XMLWriterException 
   * @throws IOException 
   */
  public String generateDebugBaselineSchemaAsXML() throws IOException, XMLWriterException
  {
    // Debug output uses a null locale for display names.
    StringWriter writer = new StringWriter();
    Records records = createBaselineSchemaRecords(null);
    records.writeAsXML(writer, true, true, false);
    return writer.toString();
  }
  
  /**
   * Creates and returns an empty Records with the name property name set to attribute.name.
   * 
   * @return a <code>Records</code> object
   */
  public Records createEmptyRecords() 
  {
    Records recsSchema = new Records();
    recsSchema.setNamePropertyName(ATTRIBUTE_NAME);
    return recsSchema;
  }

  
  
  /**
   * Retrieves the supplemental records from the configured file using the
   * parseSupplementalRecords() XML parsing method and merges them with the baseline
   * records as defined by the configured IndexingOutputConfig.
   * <p>
   * 
   * @return the records that are to be written to the schema
   */
  public Records createMergedSchemaRecords(Locale pLocale) 
  {
    Records recordsResult;
    
    // The baseline is built with a null locale, so pLocale does not reach the display name lookup.
    recordsResult = createBaselineSchemaRecords(null);

    // The merge runs after the baseline is built, so supplemental values override generated ones
    // for the same attribute.name.
    mergeSupplementalIntoSchemaRecords(recordsResult, isAddNewSupplementalRecords());
    
    return recordsResult;
  }

  /**
   * Retrieves the baseline schema records  
   * <p>
   * 
   * @return the records that are to be written to the schema
   */
  public Records createBaselineSchemaRecords(Locale pLocale)
  {
    Records recsSchema;
    
    // create schema records from the configuration output
    recsSchema = createEmptyRecords();
    // Meta properties are added before text properties. A later property whose output name is
    // already present is skipped, so a meta property wins over a text property with the same
    // output name.
    addBaselineSchemaRecords(recsSchema, pLocale, true);
    addBaselineSchemaRecords(recsSchema, pLocale, false);
    
    return recsSchema;
  }


  /**
   * Parses the supplemental schema records (if configured as not null) and 
   * merges them into the records passed in (into the baseline schema records).
   *
   * @param pRecords the original records generated from the configured IndexingOutputConfig
   * @param pAddNewRecords <code>true</code> if you want to add new records found in the 
   *        supplemental records that were not in the original records.  Most of the time
   *        this should be true.
   */
  public void mergeSupplementalIntoSchemaRecords(Records pRecords, boolean pAddNewRecords)
  {
    Records recordsSupplemental;
    
    // apply overrides from the supplemental schema records, if any
    recordsSupplemental = parseSupplementalRecords();
    if (recordsSupplemental == null)
      return;

    // loop through records parsed from the supplemental schema records
    for (Record recordSup : recordsSupplemental.getRecords())
    {
      /*
       * MERGE:
       * 1. Any records in the supplemental data are merged with the baseline schema records
       *    based on attribute.name.
       *    a. If the same schema property is found in both the supplemental data and the baseline
       *       schema records (i.e. it means same attribute name), the property's values from the
       *       supplemental data override those in the baseline schema records.
       *    b. If any schema properties are found in the supplemental data, but not in the baseline
       *       schema, the addition of those records depends on pAddNewRecords
       */
      String strName = recordSup.getOnlyValueForPropertyName(ATTRIBUTE_NAME);
      if (strName == null) {
        vlogError("Supplemental schema missing {0}: {1}", ATTRIBUTE_NAME, recordSup.getAsXMLString(this));
        continue;
      }
      
      Record recordExisting;
      // Records are looked up by attribute.name, the name property set in createEmptyRecords.
      recordExisting = pRecords.getOnlyRecordByName(strName);
      if (recordExisting != null)
      {
        // if the record exists already in our schema records (baseline + previous merged supplemental),
        // simply override the property values
        for (String strPropName : recordSup.getPropertyNames())
        {
          String strValue = recordSup.getOnlyValueForPropertyName(strPropName);
          // A supplemental property without a single value leaves the baseline value untouched; it
          // never clears it.
          if (strValue != null)
            recordExisting.setPropertyValue(strPropName, strValue);  // override value
        }
      }
      else
      {
        // if the record does not exist in our schema records yet, add it as a new record
        if (pAddNewRecords)
          pRecords.addRecord(recordSup);   // add schema record from supplemental data
      }
    }
  }


  /**
   * Provides the procedure for getting the properties defined by the
   * IndexingOutputConfig and converting them into records as appropriate for
   * the schema file.
   * <p>
   * If overriding, override addSchemaRecordsForProperties().
   * <p>
   * NOTE: this one only adds the records that are parsed directly by the configured
   *       IndexingOutputConfig.
   * 
   * @param pRecords the set of records that can be added to
   */
  protected void addBaselineSchemaRecords(Records pRecords, Locale pLocale, boolean pAddMeta)
  {
    List<OutputProperty> listProperties;
    
    listProperties = getIndexingOutputConfig().getOutputPropertiesAccessible(pAddMeta);
    
    addSchemaRecordsForProperties(listProperties, pRecords, pLocale, pAddMeta);
  }

  
  /**
   * Adds the schema records for the specific properties provided.
   * 
   * @param pOutputProperties the properties to add
   * @param pRecords the records to add these records to
   * @param pLocale the locale used for display names
   * @param pAddMeta <code>true</code> if adding properties that are marked as meta in the OutputProperty
   */
  public void addSchemaRecordsForProperties(List<OutputProperty> pOutputProperties, 
                                            Records pRecords, Locale pLocale, boolean pAddMeta)
  {
    addSchemaRecordsForProperties(pOutputProperties, pRecords, pLocale, pAddMeta, false);
  }

  /**
   * Adds the schema records for the specific properties provided.
   * 
   * @param pOutputProperties the properties to add
   * @param pRecords the records to add these records to
   * @param pLocale the locale used for display names
   * @param pAddMeta <code>true</code> if adding properties that are marked as meta in the OutputProperty
   * @param pAddGenerative Used/parameter relevant only when isSkipPropertiesWithGenerativePropertyAccessors() is true;  if true, skipping generative properties is turned off (that is, won't be skipped)
   */
  public void addSchemaRecordsForProperties(List<OutputProperty> pOutputProperties, 
                                            Records pRecords, Locale pLocale, boolean pAddMeta, boolean pAddGenerative)
  {
    Records recsSchema = pRecords;

    // The other exporters' meta and text properties are gathered once per call and reused for
    // every property in the loop.
    Map<SchemaExporter, List<OutputProperty>> otherSchemaProperties = null;
    if (isOutputPropertyCollisionCheckEnabled())
    {
      otherSchemaProperties = new HashMap<>();
      for (SchemaExporter otherSchemaExporter : getSchemaExporters())
      {
        // get the meta and text properties of the other output config
        List<OutputProperty> otherProperties = otherSchemaExporter.getIndexingOutputConfig().getOutputPropertiesAccessible(true);
        otherProperties.addAll(otherSchemaExporter.getIndexingOutputConfig().getOutputPropertiesAccessible(false));
        // store them to our locally-scoped map as maps as values, by the other SchemaExporter
        otherSchemaProperties.put(otherSchemaExporter, otherProperties);
      }          
    }
    
    for (OutputProperty propCur : pOutputProperties)
    {
      // skip suppressed
      if (propCur.isSuppress())
      {
        vlogDebug("Not adding suppressed property {0}", propCur);
        continue;
      }
      
      // pAddGenerative only matters when generative skipping is enabled. Passing true keeps
      // generative properties anyway.
      if (!pAddGenerative && isSkipPropertiesWithGenerativePropertyAccessors())
      {
        if (propCur.getPropertyAccessor() instanceof GenerativePropertyAccessor)
        {
          vlogDebug("Not adding generative property {0}", propCur);
          continue;
        }
      }
      
      // A "*" property under an all-map-properties accessor gets no schema record. This matches
      // the output title, which excludes dynamically named properties.
      if ("*".equals(propCur.getPropertyName()) && propCur.getParentSpecifier() != null)
      {
        if (propCur.getParentSpecifier().getPropertyAccessor() instanceof AllMapPropertiesPropertyAccessor)
        {
          vlogDebug("Not adding \"*\" map iterator property {0}", propCur);
          continue;
        }
      }
      
      String strName = propCur.getOutputName();
      // The output name is checked here; the dimension name is checked separately once it differs.
      if (shouldIgnoreProperty(strName))
        continue;

      // check for duplicates.  Note, we actually see the "attribute.name" as the overall key
      // for these records, so they can override or be added to.  It does mean that we need to
      // check for conflicts in the case of duplicates in the final loaded index
      List<Record> listRecords = recsSchema.getRecordsByName(strName);
      // The first property with a given name wins; any later one with the same name is dropped
      // with a warning.
      if ((listRecords != null) && !listRecords.isEmpty())
      {
        if (pAddMeta)
          vlogWarning("Warning, duplicate meta OutputProperty with name {0} found, ignoring duplicate.", strName);
        else
          vlogWarning("Warning, duplicate text OutputProperty with name {0} found, ignoring duplicate.", strName);
        continue;
      }
      
      String strDimension = getDimensionNameForProperty(propCur);

      // this is the case where OutputProperty A$A already exists, then we
      // try to add the second OutputProperty A$B.  In that case, we want to
      // simply append the dimension A$B to the "attribute.source_name" of the
      // original record.  This ensures that the record with nounNameA$A will
      // have "attribute.source_name" entries for both A$A and A$B meta
      // records, allowing the appropriate dimensions to be loaded for the
      // properties as well (Endeca loader will fail unless A$A or A$B is
      // configured to be a dimension (or neither A$A nor A$B is configured as
      // a dimension (i.e. both text)
      boolean bIsDimension = false;
      Record recCur = null;
      
      // Collisions with other exporters are only logged. The property is still added.
      if (isOutputPropertyCollisionCheckEnabled())
      {
        // note, we only need to check duplicates for the dimensions, not
        // properties

        /*
         * TODO: verify all properties from other schema exporters (needs to be configured
         *       to the SchemaExporter by CONFIG)
         *       a. check dimension collisions, aka. *these* property dimension's name equals *other*
         *          property dimension's name, but *other* property isn't construed as a dimension (isDimension may 
         *          be false - the "isDimension" flag may be left null if it's not a meta type, for instance)
         *       b. check different names
         *   
         */
        for (SchemaExporter otherSchemaExporter : otherSchemaProperties.keySet())
        {
          List<OutputProperty> otherOutputProperties = otherSchemaProperties.get(otherSchemaExporter);
          for (OutputProperty otherOutputProperty : otherOutputProperties)
          {
            String sOtherOutputName = otherSchemaExporter.getDimensionNameForProperty(otherOutputProperty);
            if (!otherSchemaExporter.shouldIgnoreProperty(sOtherOutputName) &&
                !otherSchemaExporter.shouldIgnoreProperty(otherOutputProperty.getOutputName())) 
            {
              // Names are compared case-insensitively, so "Color" and "color" in two exporters
              // count as a collision.
              if (strDimension.equalsIgnoreCase(sOtherOutputName)) {
                vlogWarning("Output Name ({0}) of Output Property {1} conflicts with Output Name of Output Property {2} from SchemaExporter {3}",strDimension, propCur.getPropertyName(), otherOutputProperty.getPropertyName(), otherSchemaExporter.getAbsoluteName());
              }
            }
          }
        }
      }          

      // A dimension name that differs from the output name marks the property as a dimension. For
      // example, output property A$B mapped to dimension A$A gives strDimension "A$A" and strName
      // "A$B". If record A$A already exists, "A$B" is appended to its source names below;
      // otherwise a new record named A$A is created.
      if (!strDimension.equals(strName))
      {
        // we're a dimension in the case where there are *two* or more output properties
        // that result in having a different *output* name due to how they are mapped to dimensions
        // in the schema.  If there is only one for a dimension, then the source-name has only
        // one value and we don't put it out.
        
        // ensure at least that the dimension record is not excluded.
        if (shouldIgnoreProperty(strDimension))
          continue;
        
        bIsDimension = true;  // definitely is, due to this case
        
        // This is null when no record for the dimension exists yet. In that case the code falls
        // through and creates a record named after the dimension rather than after the output
        // name.
        recCur = recsSchema.getOnlyRecordByName(strDimension);
      }
      
      if (recCur != null)
      {
        // in this case (where the record already exists for the A$A dimension of a second
        // property A$B), we simply add a new source_name value to the record that exists for
        // the first "A$A" source_name
        List<String> sourceNames = recCur.getValueListForPropertyName(ATTRIBUTE_SOURCE_NAME, true);
        // The contains check keeps each output name at most once in source_name when the same
        // property is seen again.
        if (!sourceNames.contains(strName))
          sourceNames.add(strName);
        continue;
      }
      
      recCur = new Record();
      recCur.setPropertyValue(ATTRIBUTE_NAME, strDimension);

      // source_name is set only when the property is explicitly flagged as a dimension; a null
      // flag counts as false. A record created through a dimension mapping alone gets no
      // source_name from its first property.
      if (Boolean.TRUE.equals(propCur.isDimension()))
        recCur.setPropertyValue(ATTRIBUTE_SOURCE_NAME, strName);

      // The display name falls back in three steps: the dimension name's meta property, then the
      // output name's meta property, then the bare dimension name.
      if (isGenerateDisplayNames())
      {
        String displayName = strDimension;

        // first let's try using the displayName of the dimension
        String displayNameFromHelper = getDisplayNameForMetaProperty(strDimension, pLocale);

        // If there was no display name for the dimension name
        // try using the original property name
        if (displayNameFromHelper == null && !strDimension.equals(propCur.getOutputName())) {
          displayNameFromHelper = getDisplayNameForMetaProperty(propCur.getOutputName(), pLocale);
        }
        if (displayNameFromHelper != null) {
          displayName = displayNameFromHelper;
        }

        recCur.setPropertyValue(ATTRIBUTE_DISPLAY_NAME, displayName);
      }

      // A property is a dimension either because it maps to a different name or through its own
      // flags. Only non-dimensions get a data type.
      bIsDimension = bIsDimension ||
                     isEndecaDimensionProperty(propCur);
      if (!bIsDimension)
        recCur.setPropertyValue(ATTRIBUTE_PROPERTY_DATA_TYPE, getEndecaDataTypeForProperty(propCur));

      // Rollup is written only for plain properties. A dimension flagged as a rollup key keeps no
      // rollup value and only logs a warning.
      if (isEndecaRollUpProperty(propCur))
      {
        if (bIsDimension)
        {
          // this is an error, we can't set a dimension to rollup.  Ignore but log a warning.
          vlogWarning("Ignoring rollup, because a dimension cannot be a rollup property: {0}", strName);
        }
        else
        {
          recCur.setPropertyValue(ATTRIBUTE_ROLLUP_KEY, "true");
        }
      }

      recCur.setPropertyValue(ATTRIBUTE_TYPE, bIsDimension ? "dimension" : "property");

      // autogen is only set to true in the case where it's a dimension, the property allows
      // autogen dimension values, and it hasn't been listed in the exporter's
      // non-autogen dimension property names.
      if (bIsDimension && 
          propCur.isAutogenDimensionValues() &&
          !mNonAutogenDimensionPropertyNames.contains(strName))
        recCur.setPropertyValue(ATTRIBUTE_DIMENSION_AUTOGEN, "true");

      // multiselect/multiselect type, range comparisons type
      if (propCur.getMultiselectType() != null)
        recCur.setPropertyValue(ATTRIBUTE_DIMENSION_MULTISELECT_TYPE, propCur.getMultiselectType());
      if (propCur.getRangeComparisonType() != null)
        recCur.setPropertyValue(ATTRIBUTE_DIMENSION_RANGE_COMPARISON_TYPE, propCur.getRangeComparisonType());
      
      if (isTextSearchable(propCur))
        recCur.setPropertyValue(ATTRIBUTE_SEARCH_SEARCHABLE, "true");

      if (Boolean.TRUE.equals(propCur.isWildcardSearchable()))
        recCur.setPropertyValue(ATTRIBUTE_SEARCH_WILDCARD, "true");

      recsSchema.addRecord(recCur);
    }
  }
  
  
  /**
   * Retrieves the display name for a specific meta property.
   * This implementation uses the Spi Property Providers from the MetaPropertiesHelper,
   * and will only consult IndexingPropertyProviders.
   * 
   * @param pPropertyName the Endeca property name (key value to use for getProperty() calls)
   * @param pLocale the locale
   * @return the display name for the property name and locale, or null if none can be determined
   */
  public String getDisplayNameForMetaProperty(String pPropertyName, Locale pLocale)
  {
    String displayName = null;
    
    MetaPropertiesHelper helper = getMetaPropertiesHelper();
    if (helper != null)
    {
      MetaProperty metaProperty = helper.getMetaProperty(pPropertyName);
      MetaPropertyProvider[] propertyProviders = helper.getPropertyProviders();
      if (metaProperty != null && propertyProviders != null)
      {
        // The first IndexingPropertyProvider decides, even when it returns null; later providers
        // are not asked. A provider that throws is logged and the loop moves on to the next one.
        for (int i = 0; i < propertyProviders.length; i++)
        {
          try
          {
            if (propertyProviders[i] instanceof IndexingPropertyProvider)
            {
              displayName = ((IndexingPropertyProvider)propertyProviders[i]).formatDisplayName(metaProperty, pLocale);
              vlogDebug("Display name translation: {0} - {1}", pPropertyName, displayName);
              break;
            }
          }
          catch (Exception e) 
          {
            vlogWarning(e,"Error getting property name for {0} for locale {1}", pPropertyName, pLocale);
          }
        }
      }      
    }
    
    return displayName;
  }
  
  
  /**
   * Retrieves the dimension name for the property that it maps to in the case
   * of loading it into Endeca's bulk loader.
   * <p>
   * This implementation will iterate all of the configured
   * DimensionNameProviders and use the first value it receives (if not null).
   * <p>
   * For non-dimensions, just use the output property name.
   * 
   * @param pProperty the output property whose key is to be retrieved
   * 
   * @return the dimension name
   */
  protected String getDimensionNameForProperty(OutputProperty pProperty)
  {
    // Providers are consulted in array order and the first non-null name wins. The map is keyed by
    // output name and is used only when no provider answers. The output name itself is the last
    // fallback.
    String strSourceName = null;
    
    // optional configured dimension name providers
    if (getDimensionNameProviders() != null)
    {
      for (DimensionNameProvider providerCur : getDimensionNameProviders())
      {
        strSourceName = providerCur.getDimensionNameForProperty(pProperty);
        if (strSourceName != null)
          break;
      }
    }

    // fall back to the configured property name to dimension name map
    if (strSourceName == null && getPropertyNameToDimensionName() != null)
      strSourceName = getPropertyNameToDimensionName().get(pProperty.getOutputName());
    
    // if we still don't have a source name, just use the same name as the property
    if (strSourceName == null)
      strSourceName = pProperty.getOutputName();
    
    return strSourceName;
  }


  /**
   * Is this records a dimension?  This is true in the case of any property that is
   * flagged as a dimension or, if unflagged, that will map to Endeca's dimension in
   * bulkload (i.e. collection, docset or meta index properties).
   * 
   * @param pProperty the property to check
   * @return true if the property is configured to be a dimension in the schema records
   */
  @Override
  protected boolean isEndecaDimensionProperty(OutputProperty pProperty)
  {
    // An explicit dimension flag wins, even when FALSE. Only a null flag falls back to the
    // collection, docset and meta index storage flags.
    Boolean storeAsDim = pProperty.isDimension();
    if (storeAsDim == null)
    {
      storeAsDim =  pProperty.isStoreAsCollection() ||
                    pProperty.isStoreAsDocset() ||
                    pProperty.isStoreAsMetaIndex();
    }
    
    return storeAsDim;
  }

  protected boolean isEndecaRollUpProperty(OutputProperty pProperty)
  {
    // A null rollup flag means not a rollup key.
    Boolean storeAsRollup = pProperty.isRollupKey();
    if (storeAsRollup == null) {
      return false;
    } else {
      return storeAsRollup;
    }
  }

  /**
   * Is this a property that should be used for text search?  An explicit setting on the
   * OutputProperty wins.  If the value is null, then the decision is made based on the
   * property's TransformationRecord.
   * 
   * @param pProperty the property to check
   * @return true if the property is configured to be text searchable
   */
  protected boolean isTextSearchable(OutputProperty pProperty)
  {
    // An explicit setting wins. Without one, a property needs a transformation record. In ATG
    // search XML format any non-meta property is searchable; otherwise only text merged into the
    // record is searchable.
    if (pProperty.isTextSearchable() != null)
      return pProperty.isTextSearchable();
    
    PropertyTransformationRecord transRec = getIndexingOutputConfig().getTransformationRecord(pProperty);
    if (transRec == null) 
      return false;
    
    if (getIndexingOutputConfig().isUseAtgSearchXmlFormat())
    {
      if (!transRec.isMeta()) 
        return true;
    }
      
    return transRec.isTextPropertyMergedIn();
  }
  

  /**
   * Checks to see if this output property should be ignored in the output of
   * the data.
   * <p>
   * This method will return true if any of the following are true :
   * <ul>
   * <li>the property has the record ID name (getRecordIdName())
   * <li>the property is in the list of property names to ignore
   * </ul>
   * 
   * @param pPropertyName a <code>String</code> value
   * @return a <code>boolean</code> value
   */
  public boolean shouldIgnoreProperty(String pPropertyName)
  {
    // The record id property never gets a schema record. getRecordIdName resolves lazily from the
    // application configuration.
    if (pPropertyName.equals(getRecordIdName())) 
      return true;

    return mPropertiesNamesToIgnore.contains(pPropertyName);
  }


  /**
   * Maps the property type to an Endeca data type (default is string). 
   * 
   * @return a <code>String</code> value
   */
  protected String getEndecaDataTypeForProperty(OutputProperty pProperty)
  {
    // A missing or unmapped type gives "string". BOOLEAN is exported as "integer".
    PropertyTypeEnum propType = pProperty.getPropertyType();
    if (propType == null)
      return "string";
    
    if (propType.equals(PropertyTypeEnum.BOOLEAN))
      return "integer";
    
    if (propType.equals(PropertyTypeEnum.DATE))
      return "datetime";

    if (propType.equals(PropertyTypeEnum.FLOAT))
      return "decimal";

    if (propType.equals(PropertyTypeEnum.INTEGER))
      return "integer";

    if (propType.equals(PropertyTypeEnum.GEOCODE))
      return "geocode";
    
    return "string";
  }


  /**
   * A helper method to get the Endeca schema XML for the parsed supplemental schema 
   * records.
   * 
   * @return the supplemental schema records XML or null if no supplemental schema records file is configured
   */
  public String generateDebugSupplementalSchemaAsXML() 
  {
    Records recs = parseSupplementalRecords();
    // Null means no supplemental file is configured, or the stream could not be opened.
    if (recs == null)
      return null;
    
    return recs.getAsXMLString(this);
  }
  
  
  /**
   * A helper method that generates the Endeca schema records from this exporter
   * 
   * @return the merged Endeca schema Records XML
   */
  public String generateDebugMergedSchemaAsXML()
  {
    // createMergedSchemaRecords always returns a Records object, so the result here is never null.
    Records recs = createMergedSchemaRecords(null);
    if (recs == null)
      return null;
    
    return recs.getAsXMLString(this);
  }

  

  /**
   * Parses the supplemental records from the configured XMLFile.
   * 
   * @return a <code>Records</code> object with Records matching the records in the supplemental schema records
   */
  public Records parseSupplementalRecords()
  {
    if (getSupplementalSchemaRecords() == null)
      return null;

    Records recordsNew = null;

    InputStream istrm = null;
    try {
      istrm = getSupplementalSchemaRecords().getAsStream();
      // The Records object is created before reading. A failure while reading therefore returns an
      // empty or partly filled Records, while a failure opening the stream returns null.
      recordsNew = createEmptyRecords();
      recordsNew.readFromXML(istrm);
    } catch (XMLFileException e) {
      if (isLoggingError()) {
        logError(e);
      }
    } catch (IOException e) {
      if (isLoggingError()) {
        logError(e);
      }
    } finally {
      // The stream is closed on every path; a failed close is only logged.
      if (istrm != null) {
        try {
          istrm.close();
        } catch (IOException e1) {
          if (isLoggingError()) {
            logError(e1);
          }
        }
      }
    }
    return recordsNew;
  }

  /**
   * Scan for and store any SchemaExporters we find for our collision detection
   */
  @Override
  public void setIndexables(Indexable[] pIndexables) {
    // Each exporter lists every other SchemaExporter but never itself. This replaces any list set
    // through setSchemaExporters.
    List<SchemaExporter> schemaExporters = new ArrayList<>();
    for (Indexable indexable : pIndexables) {
      if (indexable instanceof SchemaExporter && indexable != this) {
        schemaExporters.add((SchemaExporter)indexable);
      }
    }
    setSchemaExporters(schemaExporters);
  }
  
  
  @Override
  protected String getXmlOutputTitle()
  {
    return "Schema Records XML (does not include dynamically named properties)";
  }

  /**
   * Returns true if this has been configured to check for changes via config state and if its export records have changed
   */
  @Override
  public boolean isForceToBaseline() {
    // A missing stored checksum forces a baseline, an unchanged checksum allows an incremental,
    // and a changed one forces a baseline. If there is no persister, or reading or computing the
    // checksum throws IndexingException or IOException, no baseline is forced.
    if (isForceToBaselineOnChange()) {
      try {
        // Fetch the checksum information from config state for this record exporter
        EndecaIndexingOutputConfig ioc = getIndexingOutputConfig();
        // This content id must match the one used when the checksum is persisted in
        // postIndexingCleanup.
        String contentId = ioc.createTestIndexInfo().getContentId();
        ConfigStatePersister persister = getConfigStatePersister();
        // Without a BulkLoaderImpl there is no persister, and no checksum is ever stored.
        if (persister == null) {
          return false;
        }
        Long longChecksum = (Long)persister.getConfigStateProperty(
            ioc.getAbsoluteName(), contentId, 
            SCHEMA_CHECKSUM_CONFIG_STATE_PROPERTY_NAME);
        
        if (longChecksum == null) {
          // If there is no checksum in config state we assume things have change
          vlogInfo("Forcing index to baseline because no previous schema checksum.");
          return true;
        }
        
        String strExportRecords = createExportRecordsAsXML();
        long checksum = FileUtils.computeStringChecksum(strExportRecords);
        
        // longChecksum is unboxed here; the null case has already returned above.
        if (checksum == longChecksum) {
          // If the checksums are the same we know that we can allow an incremental
          return false;
        } else {
          // If they aren't the same we know there have been changes
          vlogInfo("Forcing index to baseline because schema checksum has changed.");
          return true;
        }
      } catch (IndexingException | IOException e) {
        if (isLoggingError()) {
          logError(e);
        }
        // If we can't determine if this has changed we assume it hasn't
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public BulkLoaderResults performBaselineUpdate(IndexingTask pTask)
      throws IndexingException {
    // The checksum is computed from the current export before the baseline runs. It is only parked
    // in the task under this exporter's absolute name, so several exporters sharing one task do
    // not overwrite each other. It reaches config state only in postIndexingCleanup, after a
    // successful baseline.
    if (isForceToBaselineOnChange() && pTask != null) {
      // Calculate the current checksum of this record exporter's output
      String strExportRecords = createExportRecordsAsXML();
      
      try {
        long checksum = FileUtils.computeStringChecksum(strExportRecords);
  
        // Store the current checksum in our indexing task so it can be persisted once this baseline completes
        pTask.getAttributes().put(SCHEMA_CHECKSUM_TASK_ATTRIBUTE_NAME_PREFIX + getAbsoluteName(), checksum);
      } catch (IOException e) {
        throw new IndexingException(e);
      }
    }
    
    // Call the super's behaviour which should actually run the baseline
    return super.performBaselineUpdate(pTask);
  }

  @Override
  public boolean mayNeedCleanup() {
    // Cleanup is only needed to persist the schema checksum.
    return isForceToBaselineOnChange();
  }

  
  @Override
  public void postIndexingCleanup(IndexingTask pTask, boolean pSuccess,
      LoaderResults pResults) {
    // First, call the super's behaviour
    super.postIndexingCleanup(pTask, pSuccess, pResults);
    
    // Determine if this is a baseline indexing job
    boolean bBaseLine = (pTask == null) ? false : pTask.getIndexingJob().isBaseline();
        
    // If we have performed a baseline, successfully, and we've been told to 
    // force this on change, we should persist the checksum we got from our task
    if (bBaseLine && 
        isForceToBaselineOnChange() && 
         pSuccess) {
      
      try {
        // Do we have a checksum?
        Long longChecksum = (Long)pTask.getAttributes().get(SCHEMA_CHECKSUM_TASK_ATTRIBUTE_NAME_PREFIX + getAbsoluteName());
        
        // If we have a checksum then we will record it into config state
        if (longChecksum != null) {
          ConfigStatePersister persister = getConfigStatePersister();
          // Without a BulkLoaderImpl there is no persister and nothing is stored.
          if (persister != null) {
            
            EndecaIndexingOutputConfig ioc = getIndexingOutputConfig();
            // This is the same content id that isForceToBaseline reads from.
            String contentId = ioc.createTestIndexInfo().getContentId();
            persister.setConfigStateProperty(
                ioc.getAbsoluteName(), contentId, 
                SCHEMA_CHECKSUM_CONFIG_STATE_PROPERTY_NAME, longChecksum);
          }
        }
      } catch (IndexingException e) {
        if (isLoggingError()) {
          logError(e);
        }
      }
    }
  }

  @Override
  public LoaderResults performPartialUpdate(IndexingTask pTask)
      throws IndexingException 
  {
    // We don't need to perform an update when doing an incremental, so return a dummy result that says we're done
    return new MinimalIncrementalLoaderResults(true);
  }

  @Override
  public boolean isNeededForIncremental() {
    // If updates to the schema should force the indexing to baseline we need to be processed in the incremental
    // index operation because this is when we will get our tasks called, otherwise we do not need to take part
    // in incrementals
    return isForceToBaselineOnChange();
  }

  /**
   * Returns the {@link ConfigStatePersister} that is used to retrieve our checksum in the event
   * that we've been set to always baseline if schema changes.
   * @return
   *      The Config State Persister or <code>null</code> if it cannot be accessed.
   */
  protected ConfigStatePersister getConfigStatePersister() {
    EndecaIndexingOutputConfig ioc = getIndexingOutputConfig();
    if (ioc != null) {
      // Only a BulkLoaderImpl exposes a persister; any other loader yields null.
      if (ioc.getBulkLoader() instanceof BulkLoaderImpl) {
        return ((BulkLoaderImpl)ioc.getBulkLoader()).getConfigStatePersister();
      }
    }
    
    return null;
  }
}
