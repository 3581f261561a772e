package atg.endeca.index.dimension;

import atg.core.i18n.LocaleUtils;
import atg.core.util.MapSet;
import atg.core.util.ResourceUtils;
import atg.core.util.StringUtils;
import atg.core.util.concurrent.AtomicDouble;
import atg.endeca.index.EndecaContext;
import atg.endeca.index.PerApplicationExporter;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.endeca.index.schema.DimensionNameProvider;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An exporter designed to export Endeca Range dimension values.
 */
public class RangedValuesExporter extends PerApplicationExporter implements
    DimensionNameProvider
{
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/dimension/RangedValuesExporter.java#3 $$Change: 1174377 $";

  /*
   * The default ranger, created from the default facet definition range tiers
   * string.
   */
  Ranger mDefaultRanger;

  //---------------------------------------------------------
  // property: CreateRootNode
  private boolean mCreateRootNode = true;

  /**
   * Set to true to create a RootNode record for this dimension name
   * 
   * @param pCreateRootNode
   */
  public void setCreateRootNode( boolean pCreateRootNode )
  {
    mCreateRootNode = pCreateRootNode;
  }

  /**
   * Gets the CreateRootNode property.
   * 
   * @return true if a root node record will be created for each dimension.
   */
  public boolean isCreateRootNode()
  {
    return mCreateRootNode;
  }

  //---------------------------------------------------------
  // property: DimvalNameComparisonType
  private String mDimvalNameComparisonType = "decimal";

  /**
   * Sets whether a decimal or text comparison should be used. Valid values are
   * "text" or "decimal".
   * 
   * @param pDimvalNameComparisonType
   *          The dimvalNameComparisonType to set.
   */
  public void setDimvalNameComparisonType( String pDimvalNameComparisonType )
  {
    mDimvalNameComparisonType = pDimvalNameComparisonType;
  }

  /**
   * Gets the dimval name comparison type. This will usually be either "text"
   * or "decimal".
   * 
   * @return The dimvalNameComparisonType.
   */
  public String getDimvalNameComparisonType()
  {
    return mDimvalNameComparisonType;
  }

  //--------------------------------------------
  // property: TestMaxValue
  /** The mock maximum range value */
  private double mTestMaxValue = 2000.0;

  /**
   * Maps a language (such as "en", "fr") to a list of locales. During test
   * generation, these locales are used in place of the language.
   */
  private Map<Locale, List<Locale>> mTestLanguageToLocales;

  /**
   * Maps a language (such as "en", "fr") to a list of locales that are used in
   * place of the language.
   */
  private Map<Locale, List<Locale>> mLanguageToLocales;

  /** The names of the sourceOutputProperties we're interested in */
  private String[] mSourceOutputPropertyNames;

  /**
   * Sets the value used as a mock maximum range value, for generating test
   * data.
   * 
   * @param pTestMaxValue
   *          The value to set
   */
  public void setTestMaxValue( double pTestMaxValue )
  {
    mTestMaxValue = pTestMaxValue;
  }

  /**
   * Gets the mock maximum range value used when generating test data.
   * @return The double to be used as a test max value
   */
  public double getTestMaxValue()
  {
    return mTestMaxValue;
  }

  public void setTestLanguageToLocales( String pTestLanguageToLocale )
  {
    mTestLanguageToLocales = parseLocaleToLocalesMap( pTestLanguageToLocale );
  }

  public String getTestLanguageToLocale()
  {
    return localeToLocalesMapAsString( mTestLanguageToLocales );
  }

  public Map<Locale, List<Locale>> getTestLanguageToLocalesMap()
  {
    return mTestLanguageToLocales;
  }
  
  public void setLanguageToLocales( String pLanguageToLocales )
  {
    mLanguageToLocales = parseLocaleToLocalesMap( pLanguageToLocales );
  }
  
  public String getLanguageToLocales()
  {
    return localeToLocalesMapAsString( mLanguageToLocales );
  }

  public Map<Locale, List<Locale>> getLanguageToLocalesMap()
  {
    return mLanguageToLocales;
  }

  /**
   * Set the names of output properties that this exporter provides the
   * dimension name for.
   * 
   * @param pSourceOutputPropertyNames
   *          The sourceOutputPropertyNames to set
   */
  public void setSourceOutputPropertyNames( String[] pSourceOutputPropertyNames )
  {
    mSourceOutputPropertyNames = pSourceOutputPropertyNames;
  }

  /**
   * Gets the value for the <code>sourceOutputPropertyNames</code> property.
   * @return The array of String of the source output property names.
   */
  public String[] getSourceOutputPropertyNames()
  {
    return mSourceOutputPropertyNames;
  }

  //------------------------------------------------------------------------
  /** True if displayed dimval names should use a currency formatter. */
  private boolean mUseCurrencyNumberFormat = true;

  public void setUseCurrencyNumberFormat( boolean pUseCurrencyNumberFormat )
  {
    mUseCurrencyNumberFormat = pUseCurrencyNumberFormat;
  }

  public boolean isUseCurrencyNumberFormat()
  {
    return mUseCurrencyNumberFormat;
  }

  //------------------------------------------------------------------------
  /**
   * Subtract the smallest currency increment from the upper bound of a range
   * when generating dimvals
   */
  private boolean mSubtractSmallestIncrementFromUpperBound;

  /**
   * For ranges like "5-10" (with display name of "5 - 10"), if this value is
   * true then the upper bound of a range is reduced by the smallest currency
   * amount for a locale. A range of "5-10" will result in dimval names such as
   * "5 - 9.99" and "5.00 - 9.99".
   */
  public void setSubtractSmallestIncrementFromUpperBound( boolean pSubtractSmallestIncrementFromUpperBound )
  {
    mSubtractSmallestIncrementFromUpperBound = pSubtractSmallestIncrementFromUpperBound;
  }

  /**
   * For ranges like "5-10" (with display name of "5 - 10"), if this value is
   * true then the upper bound of a range is reduced by the smallest currency
   * amount for a locale. A range of "5-10" will result in dimval names such as
   * "5 - 9.99" and "5.00 - 9.99".
   */
  public boolean isSubtractSmallestIncrementFromUpperBound()
  {
    return mSubtractSmallestIncrementFromUpperBound;
  }

  //------------------------------------------------------------------------
  /**
   * The smallest increment. If set, it is used instead of the increment
   * derived from the currency format.
   */
  private Double mSmallestIncrement;

  /**
   * Specifies the smallest increment of stuff, which may be a penny.
   * @param pSmallestIncrement
   */
  public void setSmallestIncrement( Double pSmallestIncrement )
  {
    mSmallestIncrement = pSmallestIncrement;
  }

  /**
   * @return The smallest increment of stuff that is used in calculations.
   */
  public Double getSmallestIncrement()
  {
    return mSmallestIncrement;
  }
  
  //------------------------------------------------------------------------
  /**
   * The parent specifier is usually the same as the dimension name. However an
   * identifier such as multistart may be desired so this overrides this default
   * value.
   */
  private String mRootParentSpecifier;

  /**
   * Sets the rootParentSpecifier property.
   * @param pRootParentSpecifier
   */
  public void setRootParentSpecifier( String pRootParentSpecifier )
  {
    mRootParentSpecifier = pRootParentSpecifier;
  }
  
  /**
   * Gets the rootParentSpecifier property, which may be set by
   * the {@link #setRootParentSpecifier} method.
   * @return The root parent specifier, or the dimension name if not set.
   */
  public String getRootParentSpecifier()
  {
    // Falling back to the dimension name matches the spec written by createRootNode, so top-level
    // ranges hang under the root record.
    if (mRootParentSpecifier == null)
    {
      return getDimensionName();
    }

    return mRootParentSpecifier;
  }
  
  //------------------------------------------------------------------------
  /** The display name, in absence of ResourceBundle-based name lookup */
  private String mDimensionDisplayName;

  /**
   * Gets the dimension display name, used in absence of a ResourceBundle-based
   * name.
   * 
   * @return The display name for the facet
   */
  public String getDimensionDisplayName()
  {
    return mDimensionDisplayName;
  }

  /**
   * Set the display name for the facet
   * 
   * @param pDimensionDisplayName
   */
  public void setDimensionDisplayName( String pDimensionDisplayName )
  {
    mDimensionDisplayName = pDimensionDisplayName;
  }

  /**
   * Gets the dimension display name from the resource bundle for the default
   * locale.
   * @return Dimension display name
   */
  public String getDimensionDisplayNameFromResource()
  {
    return getDimensionDisplayNameFromResource( Locale.getDefault() );
  }

  /**
   * Get display name of a dimension for a given locale (may be used to provide
   * localized dimension names)
   * 
   * @param pLocale
   *          Current locale, used to determine title localization
   * @return Dimension display name
   */
  protected String getDimensionDisplayNameFromResource( Locale pLocale )
  {
    String strResourceName = getDimensionName();
    return getResource( pLocale, strResourceName );
  }

  //------------------------------------------------------------------------
  /**
   * Key used to load format, such as "{0}-{1}".
   */
  private String mRangeResourceKey = "rangeFromToFormatString";

  /**
   * Gets the key used to find a String-format for a range of
   * "lower-bound" to "upper-bound".
   * 
   * @return The resource key.
   */
  public String getRangeResourceKey()
  {
    return mRangeResourceKey;
  }

  /**
   * Sets the key used to find a String-format for a range of
   * "lower-bound" to "upper-bound".
   * @param pRangeResourceKey
   */
  public void setRangeResourceKey( String pRangeResourceKey )
  {
    this.mRangeResourceKey = pRangeResourceKey;
  }

  //------------------------------------------------------------------------
  /** Key used for "and over" resource string */
  private String mAndUpResourceKey = "rangeAndUpFormatString";

  /**
   * Gets key used to obtain a string format of "and higher/over" from a
   * resource bundle. For example, "over 100 dollars".
   * @return The AndUp ResourceKey
   */
  public String getAndUpResourceKey()
  {
    return mAndUpResourceKey;
  }

  /**
   * Sets key used to obtain a string format of "and higher/over" from a
   * resource bundle. For example, "over 100 dollars".
   * @param pAndUpResourceKey
   */
  public void setAndUpResourceKey( String pAndUpResourceKey )
  {
    this.mAndUpResourceKey = pAndUpResourceKey;
  }

  //------------------------------------------------------------------------
  /**
   * If enabled, this additional bucket will be a dimension value covering "and
   * over".
   */
  private boolean mAddAndUpDimensionValue = true;

  /**
   * Gets the addAndUpDimensionValue property. If set, this additional bucket
   * covers "and over".
   * 
   * @return The property value.
   */
  public boolean isAddAndUpDimensionValue()
  {
    return mAddAndUpDimensionValue;
  }

  /**
   * Turn on the addAndUpDimensionValue property. If set, this additional bucket
   * covers "and over".
   * 
   * @param pAddAndUpDimensionValue
   *          The value of the property.
   */
  public void setAddAndUpDimensionValue( boolean pAddAndUpDimensionValue )
  {
    this.mAddAndUpDimensionValue = pAddAndUpDimensionValue;
  }

  //------------------------------------------------------------------------
  /** Key used for "and below" resource string */
  private String mAndBelowResourceKey = "rangeAndBelowFormatString";

  /**
   * Gets key used to obtain a string format of "and lower/below" from a
   * resource bundle. For example, "under 100 pounds".
   * @return The AndBelow ResourceKey
   */
  public String getAndBelowResourceKey()
  {
    return mAndBelowResourceKey;
  }

  /**
   * Sets key used to obtain a string format of "and lower/below" from a
   * resource bundle. For example, "under 100 pounds".
   * @param pAndBelowResourceKey
   */
  public void setAndBelowResourceKey( String pAndBelowResourceKey )
  {
    this.mAndBelowResourceKey = pAndBelowResourceKey;
  }

  //------------------------------------------------------------------------
  /**
   * If enabled, this additional bucket will be a dimension value covering "and
   * below".
   */
  private boolean mAddAndBelowDimensionValue;

  /**
   * Gets the addAndBelowDimensionValue property. If set, this additional bucket
   * covers "and below".
   * 
   * @return The property value.
   */
  public boolean isAddAndBelowDimensionValue()
  {
    return mAddAndBelowDimensionValue;
  }

  /**
   * Sets the addAndBelowDimensionValue property. If set, this additional bucket
   * covers "and below".
   * 
   * @param pAddAndBelowDimensionValue
   *          The value of the property.
   */
  public void setAddAndBelowDimensionValue( boolean pAddAndBelowDimensionValue )
  {
    this.mAddAndBelowDimensionValue = pAddAndBelowDimensionValue;
  }

  //------------------------------------------------------------------------
  /**
   * Gets the name of the resource bundle used for various resources such as
   * display names for the "and under" and dimension name.
   * 
   * @return The resource bundle name
   */
  public String getResourceBundleName()
  {
    return mResourceBundleName;
  }

  /**
   * Sets the name of the resource bundle used for various resources such as
   * display names for the "and under" and dimension name.
   * 
   * @param pResourceBundleName
   *          The resource bundle name
   */
  public void setResourceBundleName( String pResourceBundleName )
  {
    mResourceBundleName = pResourceBundleName;
  }

  /** Name of the resource bundle used for localization */
  private String mResourceBundleName =
    "atg.endeca.index.dimension.Resources";

  //------------------------------------------------------------------------
  // property: DimensionName
  /** Dimension name */
  private String mDimensionName;

  /**
   * Gets the name of the range dimension.
   * 
   * @return The dimension name.
   */
  public String getDimensionName()
  {
    return mDimensionName;
  }

  /**
   * Sets the name of the range dimension.
   * @param pDimensionName
   */
  public void setDimensionName( String pDimensionName )
  {
    mDimensionName = pDimensionName;
  }

  //------------------------------
  // property: UseLanguageSuffix

  /** True if the two-letter language suffix should be used. */
  private boolean mUseLanguageSuffix;

  /**
   * For dimension-name matching, if this value is true then the two-letter
   * language code is used as a suffix when generating dimension value property
   * names. For example, "displayName_en". If not set then locale suffixes
   * (such as "en_US") will be used, "displayName_en_US".
   */
  public void setUseLanguageSuffix( boolean pUseLanguageSuffix )
  {
    mUseLanguageSuffix = pUseLanguageSuffix;
  }

  /**
   * For dimension-name matching, if this value is true then the two-letter
   * language code is used as a suffix when generating dimension value property
   * names. For example, "displayName_en". If not set then locale suffixes
   * (such as "en_US") will be used, "displayName_en_US".
   */
  public boolean isUseLanguageSuffix()
  {
    return mUseLanguageSuffix;
  }

  /**
   * If set to true, additional properties beginning with 'dimval.prop.displayName_'
   * followed by the suffix for each locale are added for each facet's dimension value
   * record.
   * 
   * <p>Default is true.
   */
  private boolean mAddAdditionalLocalizedDisplayNames = true;

  public void setAddAdditionalLocalizedDisplayNames( boolean pAddAdditionalLocalizedDisplayNames )
  {
    mAddAdditionalLocalizedDisplayNames = pAddAdditionalLocalizedDisplayNames;
  }

  public boolean isAddAdditionalLocalizedDisplayNames()
  {
    return mAddAdditionalLocalizedDisplayNames;
  }

  //----------------------
  // property: MinimumFacetsValue
  public void setMinimumFacetsValue( Double pMinimumFacetsValue )
  {
    mMinimumFacetsValue = pMinimumFacetsValue;
  }

  public Double getMinimumFacetsValue()
  {
    return mMinimumFacetsValue;
  }

  /**
   * Overrides the facet's product min in order to set the minimum range displayed.
   * If {@link #mMinimumFacetsValue} is null, no minimum will be enforced.
   * 
   * By default, a minimum is enforced of a value of 0.0.
   */
  private Double mMinimumFacetsValue = 0.0;

  //----------------------
  // property: MaximumFacetsValue
  public void setMaximumFacetsValue( Double pMaximumFacetsValue )
  {
    mMaximumFacetsValue = pMaximumFacetsValue;
  }

  public Double getMaximumFacetsValue()
  {
    return mMaximumFacetsValue;
  }

  /**
   * Overrides the facet's product max in order to set the maximum range displayed.
   * If {@link #mMaximumFacetsValue} is null, the facet's maximum is intact.
   * 
   * By default, there is no maximum enforced
   */
  private Double mMaximumFacetsValue;

  /**
   * When there is no specified price range, this value defines the number of
   * auto-generated price range levels.
   */
  private int mNumAutogenerateFacetLevels = 3;

  //----------------------
  // property: NumAutogenerateFacetLevels
  /**
   * When there is no specified price range, this value defines the number of
   * auto-generated price range levels. This is calculated only if the default
   * facet definition range tiers is not set.
   * 
   * @return The number of levels to generate.
   */
  public int getNumAutogenerateFacetLevels()
  {
    return mNumAutogenerateFacetLevels;
  }

  /**
   * When there is no specified price range, this value defines the number of
   * auto-generated price range levels.
   * 
   * @param pNumAutogenerateFacetLevels
   *          The number of levels to set.
   */
  public void setNumAutogenerateFacetLevels( int pNumAutogenerateFacetLevels )
  {
    mNumAutogenerateFacetLevels = pNumAutogenerateFacetLevels;
  }
  
  public void setDefaultFacetDefinitionRangeTiersString( String pFacetDefinitionRangeTiersString )
  {
    // Each call builds a fresh ranger, replacing any earlier one. Until it is called,
    // getDefaultFacetDefinitionRangeTiersString returns null.
    mDefaultRanger = createRanger();
    mDefaultRanger.setFacetDefinitionRangeTiersString( pFacetDefinitionRangeTiersString );
  }
  
  public String getDefaultFacetDefinitionRangeTiersString()
  {
    if ( mDefaultRanger == null )
      return null;
    
    return mDefaultRanger.getFacetDefinitionRangeTiersString();
  }
  
  public Ranger getDefaultRanger()
  {
    return mDefaultRanger;
  }
  
  
  //---------------------------------
  // property: MultiLanguageSynonyms
  /**
   * Synonyms for dimension values may be generated for each available locale
   * if this value is true. For example, this will create two synonyms for a
   * price range such as "5 bis 10", or "5 to 10".
   */
  private boolean mMultiLanguageSynonyms;

  /**
   * Gets the multiLanguageSynonyms property. If set, synonyms are created for
   * each locale defined.
   * 
   * @return true if multi-language synonyms are enabled.
   */
  public boolean getMultiLanguageSynonyms()
  {
    return mMultiLanguageSynonyms;
  }

  /**
   * Turns on the multiLanguageSynonyms property. If set, synonyms are created
   * for each locale defined.
   * 
   * @param pMultiLanguageSynonyms true if synonyms are created for locales
   */
  public void setMultiLanguageSynonyms( boolean pMultiLanguageSynonyms )
  {
    this.mMultiLanguageSynonyms = pMultiLanguageSynonyms;
  }
  
  //----------------------
  // property: UseLanguageLocaleForDisplayName
  
  /**
   * Display names can use the context's document locale exactly (such as fr),
   * or the first locale with the same language (such as fr_FR) from the
   * locales being exported. Default is false, meaning that the matching
   * locale is used.
   */
  private boolean mUseLanguageLocaleForDisplayName;
  
  /**
   * Display names can use the context's document locale exactly (such as fr),
   * or the first locale with the same language (such as fr_FR) from the
   * locales being exported. Default is false, meaning that the matching
   * locale is used.
   */
  public void setUseLanguageLocaleForDisplayName( boolean pUseLanguageLocaleForDisplayName )
  {
    mUseLanguageLocaleForDisplayName = pUseLanguageLocaleForDisplayName;
  }
  
  public boolean isUseLanguageLocaleForDisplayName()
  {
    return mUseLanguageLocaleForDisplayName;
  }
  
  //----------------------------------------------------------------------------------------------
  // property: StopExactlyAtMaxValue
  public void setStopExactlyAtMaxValue( boolean pStopExactlyAtMaxValue )
  {
    mStopExactlyAtMaxValue = pStopExactlyAtMaxValue;
  }
  
  public boolean isStopExactlyAtMaxValue()
  {
    return mStopExactlyAtMaxValue;
  }
  /** var holding value for this property */
  private boolean mStopExactlyAtMaxValue;
  //----------------------------------------------------------------------------------------------
  
  /**
   * Gets the saved range application data (minimum and maximum values and
   * locales), keyed by application key. Subclasses override this; this
   * implementation returns null.
   * 
   * @return The map, or null.
   */
  protected Map<String,RangeApplicationData> getSavedRangedApplicationData()
  {
    return null;
  }
  
  protected String getExplicitRangeTierStringForLocales( Set<Locale> pLocales )
  {
    return null;
  }
  
  @Override
  protected Records createExportRecords( EndecaContext pContext,
                                         Locale pLocale )
                                           throws IndexingException
  {

    // This map will hold the saved min/max prices
    Map<String,RangeApplicationData> mapKeyToRangedApplicationData = getSavedRangedApplicationData();

    String strAppKey = getIndexingApplicationConfiguration()
      .getApplicationKeyFromContext( pContext );

    RangeApplicationData rad = null;

    // Only Boolean.TRUE in this global attribute selects test generation; a missing or non-Boolean
    // value means normal export.
    boolean bIsTest = Boolean.TRUE.equals( pContext
      .getGlobalAttribute( TEST_GENERATION_CONTEXT_ATTRIBUTE ) );

    // This class returns null for the saved data, so outside test generation it exports nothing
    // unless a subclass supplies the map.
    if ( mapKeyToRangedApplicationData != null )
    {
      // Find the RangedApplicationData for the given Application Key
      rad = mapKeyToRangedApplicationData.get( strAppKey );

      if ( rad == null )
      {
        vlogDebug( "No min/max values and/or locales found for app key {0}",
                   strAppKey );
      }
    }
    else if ( !bIsTest )
    {
      vlogDebug( "No saved map range application data, will only create range dimension values if DynamicRangeDimensionValuesSynchronization is configured." );
    }
    
    // If we are in test mode, and there is NOT an entry in mapKeyToRangedApplicationData
    // for the given app key, just create a RangedApplicationData for the locales we care about
    // and use mTestMaxValue to set the max price.
    if ( rad == null && bIsTest )
    {
      rad = createTestRangeApplicationData( pContext );
    }

    // If we've got a RangedApplicationData, then generate the Dimension Values.
    if ( rad != null )
    {
      return createExportRecords( pContext, rad );
    }

    // Null means no dimension values for this application and locale.
    return null;
  }
  
  /**
   * Test data spans minimumFacetsValue (or 0.0 when that is null) up to testMaxValue, which
   * defaults to 2000.0.
   */
  protected RangeApplicationData createTestRangeApplicationData( EndecaContext pContext )
  {
    RangeApplicationData rad = new RangeApplicationData();
    
    // Set minimum
    if ( getMinimumFacetsValue() != null )
      rad.setMinimum( getMinimumFacetsValue() );
    else
      rad.setMinimum( 0.0 );

    // Set maximum
    rad.setMaximum( getTestMaxValue() );

    // Without the single-language override only the document locale is expanded. With it, every
    // configured locale is expanded through the language and test maps.
    if ( isSingleLanguageOverride() == false )
    {
      // Single language override is not true, so just use the current context document locale.
      rad.getLocales().addAll( localeOrTestReplacements( pContext.getCurrentDocumentLocale() ) );
    }
    else
    {
      for ( Locale localeCur : getLocales() )
        rad.getLocales().addAll( localeOrTestReplacements( localeCur ) );
    }
    
    vlogDebug( "Generated test RangedApplicationData: {0}", rad );
    return rad;
  }
  
  protected Set<Locale> addLocales( Set<Locale> pExisting, Collection<Locale> pLocales )
  {
    // A null or empty pLocales returns pExisting unchanged, which may itself be null. Otherwise a
    // null pExisting is replaced by a new set, so callers must use the returned set.
    Set<Locale> result = pExisting;
    
    if ( pLocales != null && !pLocales.isEmpty() )
    {
      if ( result == null )
        result = new HashSet<Locale>();
      result.addAll( pLocales );
    }
    
    return result;
  }
  
  /**
   * This combines the language map and the test language map. For example, fr=fr_FR in one and
   * fr=fr_CA in the other give {fr_FR, fr_CA} for fr. When neither map has an entry, the set holds
   * just pLocale.
   */
  Set<Locale> localeOrTestReplacements( Locale pLocale )
  {
    Set<Locale> localesResult = new HashSet<Locale>();
    
    if ( getLanguageToLocalesMap() != null )
    {
      localesResult = addLocales( localesResult, getLanguageToLocalesMap().get( pLocale ) );
    }

    if ( getTestLanguageToLocalesMap() != null )
    {
      localesResult = addLocales( localesResult, getTestLanguageToLocalesMap().get( pLocale ) );
    }

    if ( localesResult.isEmpty() )
      localesResult.addAll( Arrays.asList( pLocale ) );

    return localesResult;
  }
  
  /**
   * Gets the locales mapped to the given locale, or the locale itself if none
   * are mapped.
   */
  Set<Locale> localeOrReplacements( Locale pLocale )
  {
    Set<Locale> localesResult = new HashSet<Locale>();
    
    if ( getLanguageToLocalesMap() != null )
    {
      localesResult = addLocales( localesResult, getLanguageToLocalesMap().get( pLocale ) );
    }

    if ( localesResult.isEmpty() )
      localesResult.addAll( Arrays.asList( pLocale ) );
    
    return localesResult;
  }
  
  public Records createExportRecords( EndecaContext pContext,
                                      RangeApplicationData pRangedApplicationData )
                                        throws IndexingException
  {
    return createExportRecords( pContext, pRangedApplicationData.getLocales(),
                                pRangedApplicationData.getMinimum(),
                                pRangedApplicationData.getMaximum() );
  }
  
  public Ranger getRanger( EndecaContext pContext,
                           Set<Locale> pLocales,
                           double pMax )
  {
    // Use the facet definition string if defined, otherwise "auto-generate" the facet
    // definitions.
    Ranger rangerResult;

    // Explicit range tier string
    String strExpicitRangeTierString = getExplicitRangeTierStringForLocales( pLocales );

    // The order of choice is an explicit tier string for these locales, then the default ranger,
    // then a tier string generated from pMax. The default ranger is the same instance on every
    // call, while the other two paths build a new Ranger each time.
    if ( strExpicitRangeTierString != null )
    {
      rangerResult = createRanger();
      rangerResult.setFacetDefinitionRangeTiersString( strExpicitRangeTierString );
    }
    // Otherwise use the default ranger, if set.
    else if (  getDefaultRanger() != null )
    {
      rangerResult = getDefaultRanger();
    }
    else
    {
      String strRangeTierString = createAutoRangeTierString( pMax, pLocales );
      vlogDebug( "Calculated range string: {0}", strRangeTierString );
      rangerResult = createRanger();
      rangerResult.setFacetDefinitionRangeTiersString( strRangeTierString );
    }
    
    return rangerResult;
  }
  
  /**
   * Test impl.
   * @return Always 0.0.
   */
  public double getTestCreateAutoRangeTierString()
  {
    return 0.0;
  }

  /**
   * Test impl. Prints the auto-generated range tier string for the given
   * maximum value.
   */
  public void setTestCreateAutoRangeTierString( double pMaxValue )
  {
    // With an empty locale set, the increment is smallestIncrement if set, else 0.0.
    Set<Locale> locales = new HashSet<Locale>();
    String strResult = createAutoRangeTierString( pMaxValue, locales );
    System.out.println( "Created range tier string of " + strResult );
  }
  
  /**
   * Calculates a smallest increment for a locale. 
   * Returns {@link #getSmallestIncrement} if it is set; otherwise, if
   * {@link #isUseCurrencyNumberFormat} is true, the smallest amount of the
   * locale's currency format, else 0. Subclasses SHOULD override this method
   * to provide a better result for a non-currency (or more detailed currency)
   * handled values such as weight.
   * 
   * @param pLocale The locale to use when attempting to determine a smallest increment.
   * @return The smallest increment, or 0.0.
   */
  protected double calculateSmallestIncrementForLocale( Locale pLocale )
  {
    // An explicit smallestIncrement wins for every locale. Without currency formatting the result
    // is 0.0, so upper bounds are not reduced.
    if ( getSmallestIncrement() != null )
      return getSmallestIncrement();
    if ( isUseCurrencyNumberFormat() )
    {
      NumberFormat currency = NumberFormat.getCurrencyInstance( pLocale );
      int digits = currency.getMaximumFractionDigits();
      // Two currency fraction digits give 10^-2 = 0.01. A currency with no fraction digits gives
      // 1.0.
      return Math.pow( 10.0, 0 - digits );
    }

    return 0.0;
  }
  
  /**
   * Gets the smallest increment for a range of values.
   * This calls {@link #calculateSmallestIncrementForLocale}
   * for all locales. Subclasses may override this for detailed locale handling,
   * or to properly handle non-currency (or detailed currency) handling of values 
   * such as weight.
   * 
   * @param pLocales The locales to examine.
   * @return The smallest currency value found, or 0.0 if there are no locales.
   */
  protected double calculateSmallestIncrementForLocales( Set<Locale> pLocales )
  {
    // The smallest increment across the locales wins, so {0.01, 1.0} gives 0.01. Double.MAX_VALUE
    // survives only when pLocales is empty, and is then reported as 0.0.
    double result = Double.MAX_VALUE;
    
    for ( Locale localeCur : pLocales )
    {
      result = Math.min( 
        result, 
        calculateSmallestIncrementForLocale( localeCur ));
    }
    
    return result == Double.MAX_VALUE ? 0.0 : result;
  }
  
  /**
   * Creates an auto-generated range tier string based on the given maximum price.
   * 
   * @param pMaxPrice The maximum price to be used for range calculations.
   * @param pLocales The locales to be used in formatting.
   * @return The string, such as "20:70:200:500".
   */
  protected String createAutoRangeTierString( double pMaxPrice, Set<Locale> pLocales )
  {
    double dSmallestIncrement = calculateSmallestIncrementForLocales( pLocales );
    // The generated string depends on the smallest increment across pLocales and on
    // numAutogenerateFacetLevels.
    return createRanger().generateFacetDefinitionRangeTiersString( 
      pMaxPrice, 
      dSmallestIncrement,
      getNumAutogenerateFacetLevels());
  }
  
  protected Records createExportRecords( EndecaContext pContext,
                                         Set<Locale> pLocales,
                                         double pMin,
                                         double pMax )
                                           throws IndexingException
  {
    Records records = new Records();


    /* #1. Determine the value bounds and the ranger */

    double minValue = pMin;
    double maxValue = pMax;
    // The configured minimum can only lower the observed minimum and the configured maximum can
    // only raise the observed maximum. For example, observed 3.5-480 with minimumFacetsValue 0.0
    // gives 0.0-480. A null setting leaves its bound as observed.
    if ( getMinimumFacetsValue() != null )
      minValue = Math.min( minValue, getMinimumFacetsValue());
    if ( getMaximumFacetsValue() != null )
      maxValue = Math.max( maxValue, getMaximumFacetsValue());
    
    Ranger ranger = getRanger( pContext, pLocales, maxValue );
    
    /*
     * #2. Generate the facet ranges. The root range is the parent of all
     * others; "and below" and "and up" ranges are added if enabled.
     */

    Ranger.FacetRange rootFacetRange = ranger.generateFacetRanges( minValue, maxValue,
                                                                   !isStopExactlyAtMaxValue());

    // A copy of the generated ranges, so that the "and up" range below is taken from them and
    // not from the "and below" range appended to the live list.
    List<Ranger.FacetRange> rootChildren = new ArrayList<Ranger.FacetRange>( rootFacetRange.getChildren() );
    
    // The extra ranges are added only when the ranger produced at least one range. They are
    // appended after the generated ranges and so take the last display orders. The "and below"
    // range runs from the Double.MIN_VALUE marker up to the lower bound of the first entry.
    if ( isAddAndBelowDimensionValue() && !rootChildren.isEmpty())
    {
      double dAndBelow = rootChildren.get( 0 ).getLowerBound();
      rootFacetRange.getChildren().add( new Ranger.FacetRange( Double.MIN_VALUE, dAndBelow ));
    }
    
    if ( isAddAndUpDimensionValue() && !rootChildren.isEmpty())
    {
      // The "and up" range starts at the upper bound of the last generated range and ends at the
      // Double.MAX_VALUE marker.
      double dAndAbove = rootChildren.get( rootChildren.size() - 1 ).getUpperBound();
      rootFacetRange.getChildren().add( new Ranger.FacetRange( dAndAbove, Double.MAX_VALUE ));
    }
    

    /* #3. Create a root node if needed */

    if ( isCreateRootNode())
    {
      // The root record is localized with the document locale, not with the exported locale set.
      Record recRootNode = createRootNode( pContext.getCurrentDocumentLocale());
      records.addRecord( recRootNode );
    }

    // Top-level ranges are numbered 0, 1, 2 in list order; createRecordsFromRange recurses into
    // nested ranges itself.
    int displayOrder = 0;
    for ( Ranger.FacetRange childCur : rootFacetRange.getChildren())
    {
      createRecordsFromRange( pContext, records, childCur, displayOrder++,
                              null, pLocales );
    }

    return records;
  }
  
  @Override
  public String getDimensionNameForProperty( OutputProperty pProperty )
  {

    String[] sourceNames = getSourceOutputPropertyNames();
    if ( sourceNames != null )
    {
      for ( String strName : sourceNames )
      {
        // Only an exact output-name match counts. The result is null when no names are configured
        // or none match.
        if ( strName.equals( pProperty.getOutputName()))
        {
          return getDimensionName();
        }
      }
    }

    return null;
  }
  
  @Override
  public boolean mayNeedCleanup()
  {
    return true;
  }
  
  /**
   * Formats as a currency value if {@link #isUseCurrencyNumberFormat} is true,
   * or a generic number otherwise.
   * 
   * @param pLocale
   */
  protected String formatAmount( Locale pLocale, double pValue )
  {
    // Currency formatting adds the locale's currency symbol and fraction digits, so 5 becomes
    // "$5.00" for en_US; the plain format prints "5".
    NumberFormat formatter = 
      isUseCurrencyNumberFormat() ?
      NumberFormat.getCurrencyInstance(pLocale) : 
      NumberFormat.getInstance( pLocale );
    return formatter.format( pValue );
  }
  
  protected String getDisplayName( Ranger.FacetRange pRange, Locale pLocale )
  {
    String strKey;
    // The upper bound is tested first, so a range open at both ends gets the "and up" key.
    if ( pRange.getUpperBound() == Double.MAX_VALUE )
      strKey = getAndUpResourceKey();
    else if ( pRange.getLowerBound() == Double.MIN_VALUE )
      strKey = getAndBelowResourceKey();
    else
      strKey = getRangeResourceKey();
    
    String strRangeFormat = getResource( pLocale, strKey );
    if ( strRangeFormat != null )
    {
      double lowerBound = pRange.getLowerBound();
      double upperBound = pRange.getUpperBound();
      // Only the resource-format path subtracts the increment. With an increment of 0.01, a 5-10
      // range has its upper amount formatted from 9.99. Subtracting from Double.MAX_VALUE leaves
      // it unchanged at double precision.
      if ( isSubtractSmallestIncrementFromUpperBound())
        upperBound -= calculateSmallestIncrementForLocale( pLocale );
      
      // The format receives the formatted lower bound as {0} and the formatted upper bound as {1}.
      return MessageFormat.format( strRangeFormat, 
                                   formatAmount( pLocale, lowerBound ), 
                                   formatAmount( pLocale, upperBound ));
    }

    // This fallback is used when no bundle name is set or the bundle lacks the key. It prints raw
    // bounds with no subtraction, and an open end is printed as the Double.MIN_VALUE or
    // Double.MAX_VALUE amount.
    StringBuilder strbuf = new StringBuilder( 20 );
    strbuf.append( formatAmount( pLocale, pRange.getLowerBound() ));
    strbuf.append( " - " );
    strbuf.append( formatAmount( pLocale, pRange.getUpperBound() ));
    return strbuf.toString();
  }
  
  /**
   * Gets a dimvals item specifier based on a range.
   * 
   * @param pRange The range to examine.
   * @return A string, such as "r100-200"
   */
  protected String getItemSpecifier( Ranger.FacetRange pRange )
  {
    NumberFormat df = NumberFormat.getInstance( Locale.US );

    StringBuilder strbuf = new StringBuilder( 20 );
    strbuf.append( "r" );
    // With Locale.US, a range from 1234.5 to 2000 first formats as "r1,234.5-2,000". The
    // replacements below turn that into "r1234_5-2000". An "and below" range up to 20 gives
    // "runbounded-20". Using Locale.US keeps the spec the same whatever locale is being exported.
    if ( pRange.getLowerBound() == Double.MIN_VALUE )
    {
      strbuf.append( "unbounded" );
    }
    else
    {
      strbuf.append( df.format( pRange.getLowerBound() ));
    }

    strbuf.append( "-" );
    if ( pRange.getUpperBound() == Double.MAX_VALUE )
    {
      strbuf.append( "unbounded" );
    }
    else
    {
      strbuf.append( df.format( pRange.getUpperBound() ));
    }

    String strResult = strbuf.toString();

    // Replace instances of "." with "_" to avoid endeca errors,
    // such as
    // [ERROR] Skipping invalid id:
    // r24.0-49.0
    // [ERROR] Note: Invalid ID format: must start
    // with alphabetic character, underscore, or
    // colon.
    strResult = strResult.replace( ".", "_" );
    // This drops the grouping separators the US format inserts for values of 1,000 and above.
    strResult = strResult.replace( ",", "" );

    return strResult;
  }
  
  /**
   * Gets the suffix string to use when creating dimension-value display name property names.
   * 
   * @param pLocale The locale to respect.
   * @return A string such as "en", or "en_US", according to {@link #isUseLanguageSuffix}
   */
  protected String getDisplayNameSuffixFromLocale( Locale pLocale )
  {
    // For en_US this gives "en" with the language suffix and "en_US" without it.
    if ( isUseLanguageSuffix())
      return pLocale.getLanguage();
    
    return pLocale.toString();
  }
  
  /**
   * Creates a record and its children records from a range.
   * 
   * @param pContext The context to use.
   * @param pRecords The records to search/add to.
   * @param pRangeCur The current facet range to create records for.
   * @param pDisplayOrder The display order of this range when compared with its
   * siblings.
   * @param pParentSpecifier The parent specifier, if any.
   * @param pLocales The locales to respect.
   */
  protected Record createRecordsFromRange( EndecaContext pContext,
                                        Records pRecords,
                                        Ranger.FacetRange pRangeCur,
                                        int pDisplayOrder,
                                        String pParentSpecifier,
                                        Set<Locale> pLocales )
  {
    Record record = new Record();

    record.addPropertyValue( "dimval.dimension_spec", getDimensionName() );
    
    // Determine the locale to use for the default display name.
    Locale localeForDisplayName = pContext.getCurrentDocumentLocale();
    if ( isUseLanguageLocaleForDisplayName() == false )
    {
      // This picks the first locale in pLocales, in the set's iteration order, that shares the
      // document locale's language. For example, document locale fr with {fr_FR, en_US} gives
      // fr_FR. With no match, the document locale itself is used.
      for ( Locale localeCur : pLocales )
      {
        if ( localeCur.getLanguage().equals( localeForDisplayName.getLanguage()))
        {
          localeForDisplayName = localeCur;
          break;
        }
      }
    }
    
    String strDisplayName = getDisplayName( pRangeCur, localeForDisplayName );
    record.addPropertyValue( "dimval.display_name", strDisplayName );

    // The bounds should be written only if they're not infinite
    if ( pRangeCur.getLowerBound() != Double.MIN_VALUE )
    {
      record.addPropertyValue( "dimval.range.lower_bound",
                               String.format( "%f", pRangeCur.getLowerBound() ) );
      record.addPropertyValue( "dimval.range.lower_bound_inclusive", "true" );
    }

    if ( pRangeCur.getUpperBound() != Double.MAX_VALUE )
    {
      record.addPropertyValue( "dimval.range.upper_bound",
                               String.format( "%f", pRangeCur.getUpperBound() ) );
      record.addPropertyValue( "dimval.range.upper_bound_inclusive", "false" );
    }

    // Always a range match
    record.addPropertyValue( "dimval.match_type", "range" );
    record.addPropertyValue( "dimval.range.comparison_type", getDimvalNameComparisonType() );
    
    record.addPropertyValue( "dimval.display_order", String.format( "%d",
                                                                 pDisplayOrder ) );
    
    // Add a display name per locale suffix,
    // such as displayName_en_US, displayName_en_UK, etc.
    if ( isAddAdditionalLocalizedDisplayNames())
    {
      Object objRestore = null;
      boolean bRestore = false;
      try
      {
        for ( Locale localeCur : pLocales )
        {
          // Only the first return value of setDynamoRequestLocale is kept, so the finally block
          // restores the request locale from before the loop rather than one of the loop's own
          // locales, a null locale included.
          if ( !bRestore )
          {
            objRestore = setDynamoRequestLocale( localeCur );
            bRestore = true;
          }
          else
            setDynamoRequestLocale( localeCur );
          
          String strLocalizedDisplayPropName = 
            "dimval.prop.displayName_" + 
            getDisplayNameSuffixFromLocale( localeCur );
          strDisplayName = getDisplayName( pRangeCur, localeCur );
          
          // Only the first locale with a given suffix sets the name
          if ( null == record.getOnlyValueForPropertyName( strLocalizedDisplayPropName ))
          {
            record.addPropertyValue( strLocalizedDisplayPropName, strDisplayName );
          }
          
          if ( mMultiLanguageSynonyms )
          {
            // A synonym is added for every locale, so locales that format a range identically add
            // the same synonym more than once.
            record.addPropertyValue( "dimval.search_synonym", strDisplayName );
          }
        }
      }
      finally
      {
        // This runs even when formatting or a record update throws, so a failure part way through
        // the locales does not leave the request on a loop locale.
        if ( bRestore )
          restoreDynamoRequestLocale( objRestore );
      }
    }
    
    // build paths
    String strSpec = getItemSpecifier( pRangeCur );
    // The qualified spec is the dimension name, a colon and the item specifier, such as
    // "price:r20-50" for a dimension named price.
    record.addPropertyValue( "dimval.qualified_spec",
                             getDimensionName() + ":" + strSpec );
    record.addPropertyValue( "dimval.spec", strSpec );
    // Top-level ranges hang under getRootParentSpecifier. Nested ranges hang under the spec of
    // their parent, which the recursive call below passes in.
    String strParentSpec = (pParentSpecifier != null) ? pParentSpecifier : getRootParentSpecifier();
    record.addPropertyValue( "dimval.parent_spec", strParentSpec );

    pRecords.addRecord( record );

    // Create child records if there are any.
    if ( pRangeCur.getChildren().isEmpty() == false )
    {
      // Display order restarts at 0 within each group of siblings.
      int displayOrder = 0;
      for ( Ranger.FacetRange childCur : pRangeCur
        .getChildren() )
      {
        // Children are added after their parent, so a parent record always precedes the records
        // that name it as parent_spec.
        createRecordsFromRange( pContext,
                                pRecords,
                                childCur,
                                displayOrder++,
                                strSpec,
                                pLocales );
      }
    }

    return record;
  }

  /**
   * Creates the top level dimension record.
   * 
   * @param pLocale
   *          The locale used for localization of the root dimension record.
   * @return The constructed record.
   */
  protected Record createRootNode( Locale pLocale )
  {
    Record record = new Record();

    // add properties
    record.addPropertyValue( "dimval.dimension_spec", getDimensionName() );
    // The display name falls back from the bundle entry keyed by the dimension name, to
    // dimensionDisplayName, to the dimension name itself.
    record.addPropertyValue( "dimval.display_name",
      or(
        getDimensionDisplayNameFromResource( pLocale ),
        getDimensionDisplayName(),
        getDimensionName() ) );

    record.addPropertyValue( "dimval.qualified_spec", getDimensionName() );
    record.addPropertyValue( "dimval.spec", getDimensionName() );

    // "/" puts this record at the top of the hierarchy. By default top-level ranges use the
    // dimension name, which is this record's spec, as their parent.
    record.addPropertyValue( "dimval.parent_spec", "/" );

    return record;
  }

  /**
   * Returns the first non-null string.
   * 
   * @return first string in array that is not null.
   */
  protected String or( String... pStrings )
  {
    // A null array, or arguments that are all null, give null.
    if ( pStrings != null )
    {
      for ( String strCur : pStrings )
      {
        if ( strCur != null )
          return strCur;
      }
    }
    return null;
  }

  /**
   * Parses a LanguageToLocales map from a comma-separated list of entries such
   * as "fr=fr_FR".
   * 
   * @param pString The string to parse.
   * @return Null or the map.
   */
  protected Map<Locale, List<Locale>> parseLocaleToLocalesMap( String pString )
  {
    // Blank or null input returns null rather than an empty map, which switches the mapping off in
    // the lookup methods.
    String strSrc = StringUtils.trimToNull( pString );
    if ( strSrc == null )
      return null;

    String[] strEntries = StringUtils.splitStringAtCharacterWithQuoting( pString, ',' );
    Map<Locale, List<Locale>> result = new HashMap<Locale, List<Locale>>();

    for ( String strCur : strEntries )
    {
      strCur = StringUtils.trimToNull( strCur );
      if ( strCur == null )
        continue;

      int idxEquals = strCur.indexOf( "=" );
      // A non-blank entry with no "=" or with an empty key aborts the whole parse with
      // IllegalArgumentException.
      if ( idxEquals == -1 )
        throw new IllegalArgumentException( "Entry missing equals: " + strCur );
      String strKey = strCur.substring( 0, idxEquals ).trim();
      String strValues = strCur.substring( idxEquals + 1 );
      if ( strKey.length() == 0 )
        throw new IllegalArgumentException( "Missing key:  " + strCur );

      String[] values = StringUtils.splitStringAtCharacter( strValues, ',' );

      List<Locale> listLocales = new ArrayList<Locale>();
      for ( String strValue : values )
      {
        strValue = StringUtils.trimToNull( strValue );
        if ( strValue != null )
          listLocales.add( LocaleUtils.getCachedLocale( strValue ) );
      }

      // Entries with no locales after the "=" are dropped, and a repeated key replaces the earlier
      // entry. "fr=fr_FR" gives {fr=[fr_FR]}.
      if ( listLocales.isEmpty() == false )
      {
        result.put( LocaleUtils.getCachedLocale( strKey ), listLocales );
      }
    }

    return result;
  }
  
  protected String localeToLocalesMapAsString( Map<Locale, List<Locale>> pMap )
  {
    if ( pMap == null )
      return null;
    
    StringBuilder strbuf = new StringBuilder();

    // Entries appear in the map's iteration order, separated by a comma.
    for ( Map.Entry<Locale, List<Locale>> entryCur : pMap.entrySet() )
    {
      if ( strbuf.length() != 0 )
        strbuf.append( "," );

      strbuf.append( entryCur.getKey().toString());
      strbuf.append( "=" );
      
      boolean bFirst = true;
      for ( Locale localeCur : entryCur.getValue() )
      {
        if ( bFirst )
          bFirst = false;
        else
          strbuf.append( ",," );
        
        strbuf.append( localeCur.toString());
      }
    }

    return strbuf.toString();
  }

  /**
   * Obtain the resource-based value for the given key.
   * 
   * @param pLocale
   *          The desired locale.
   * @param pResourceKey
   *          The desired key.
   * @return The found string, or null.
   */
  protected String getResource( Locale pLocale, String pResourceKey )
  {
    // A null key, a null bundle name or a key absent from the bundle all give null. containsKey is
    // checked first so a missing key never reaches getString, which would throw.
    if ( pResourceKey == null )
      return null;

    // Do we have a ResourceBundle?
    if ( getResourceBundleName() != null )
    {
      ResourceBundle bundleFound = ResourceUtils.getBundle( getResourceBundleName(),
                                                            pLocale );
      if ( bundleFound.containsKey( pResourceKey ))
      {
        return bundleFound.getString( pResourceKey );
      }
    }

    return null;
  }
  
  /**
   * Creates a ranger or one of its subclasses. Subclasses of {@link RangedValuesExporter} 
   * may override this method to create a specific {@link Ranger}.
   * 
   * @return A new ranger.
   */
  protected Ranger createRanger()
  {
    return new Ranger();
  }
  
  
  /**
   * Contains price min/max values, and the locales involved with
   * those prices.
   * 
   */
  public static class RangeApplicationData
  {
    /** Lowest known price */
    final AtomicDouble mMinimum = new AtomicDouble( Double.MAX_VALUE );
    
    /** Highest known price */
    final AtomicDouble mMaximum = new AtomicDouble( Double.MIN_VALUE );
    
    /** Locales for these prices */
    final Set<Locale> mLocales = new MapSet( new ConcurrentHashMap<Locale,Locale>()); 
    

    public void reset()
    {
      // Starting at Double.MAX_VALUE and Double.MIN_VALUE lets the first adjustMaxAndMin call set
      // both bounds. After reset, adjustMaxAndMin(12.5) leaves min 12.5 and max 12.5.
      mMinimum.set( Double.MAX_VALUE );
      mMaximum.set( Double.MIN_VALUE );
      mLocales.clear();
    }
    
    public Set<Locale> getLocales()
    {
      return mLocales;
    }

    /**
     * Interlocked max/min adjustments.
     */
    public void adjustMaxAndMin( double pValue )
    {
      // Each loop retries its compare-and-set only while pValue still beats the stored bound. It
      // stops once the set succeeds or another thread has stored a value at least as extreme.
      // Through this method the minimum only ever decreases and the maximum only ever increases.
      double fMin = getMinimum();
      while ( pValue < fMin )
      {
        if ( mMinimum.compareAndSet( fMin, pValue ) )
          break;
        fMin = getMinimum();
      }

      // Double.MIN_VALUE is the smallest positive double. While the maximum still holds its
      // starting value, a value of 0.0 or below does not replace it.
      double fMax = getMaximum();
      while ( pValue > fMax )
      {
        if ( mMaximum.compareAndSet( fMax, pValue ) )
          break;
        fMax = getMaximum();
      }
    }

    public double getMinimum()
    {
      return mMinimum.get();
    }

    public void setMinimum( double pDouble )
    {
      mMinimum.set( pDouble );
    }

    public double getMaximum()
    {
      return mMaximum.get();
    }

    public void setMaximum( double pDouble )
    {
      mMaximum.set( pDouble );
    }
    
    @Override
    public String toString()
    {
      StringBuilder strbuf = new StringBuilder( getClass().getName());
      strbuf.append( "(max=").append( getMaximum());
      strbuf.append( ", min=").append( getMinimum());
      strbuf.append( ", locales=").append( getLocales());
      strbuf.append( ")" );
      return strbuf.toString();
    }
  }
}
