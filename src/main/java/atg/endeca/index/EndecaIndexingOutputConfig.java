package atg.endeca.index;

import atg.core.util.StringUtils;
import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.endeca.index.formatter.EndecaPropertyFormatter;
import atg.endeca.index.record.Record;
import atg.endeca.index.specifier.EndecaOutputItemSpecifier;
import atg.endeca.index.submitter.RAMRecordSubmitter;
import atg.endeca.index.submitter.RAMRecordSubmitterSession;
import atg.endeca.index.submitter.SubmitRecordAction;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.search.indexing.BulkLoaderImpl;
import atg.repository.search.indexing.BulkLoaderResults;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IncrementalLoaderImpl;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.IndexingSynchronization;
import atg.repository.search.indexing.LoaderImpl;
import atg.repository.search.indexing.LoaderResults;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.search.index.IndexInfo;
import atg.search.multisite.SiteIndexInfo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.validation.constraints.NotNull;

/**
 * <p>
 * Endeca Indexing Output Config Component.
 * </p><p>
 * Extracts the required property values from each ATG repository item and generates a
 * collection of records to be added to the Endeca MDEX Engine index. By default the
 * EndecaPropertyFormatter is used to format the property values.
 * </p>
*/
public class EndecaIndexingOutputConfig
extends IndexingOutputConfig
implements Indexable
{

  //---------------------------------------------------------------------------
  // Constants
  //---------------------------------------------------------------------------


  /** Class version string */
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/EndecaIndexingOutputConfig.java#4 $$Change: 1179550 $";
  
  public static String CONTEXT_STATUS_REPORTER = EndecaIndexingOutputConfig.class.getName() + ".contextStatusReporter";

  /** A list of required output properties for document-level properties. */
  public static String[] ENDECA_REQUIRED_DOCUMENT_OUTPUT_PROPERTIES = new String[] {
    "$url",
    "$baseUrl",
    "$repositoryId",
    "$siteId::index:splitMulti",
    "$docId",
    "$repository.repositoryName",
    "$itemDescriptor.itemDescriptorName"
  };
  
  /** A list of required output properties for every item. */
  public static String[] ENDECA_REQUIRED_EVERY_ITEM_OUTPUT_PROPERTIES = new String[] {
    "$repositoryId"
  };
  


  //---------------------------------------------------------------------------
  // Instance Members
  //---------------------------------------------------------------------------


  //-------------------------------------
  // atgSearchXmlFormat property
  //-------------------------------------

  /**
   * A flag indicating whether the Endeca Formatter should generate records in the same XML format
   * as the atg.search.formatter.XMLFormatter PVS formatter.
   *
   * @beaninfo category: Advanced
   */
  private boolean mUseAtgSearchXmlFormat;

  /**
   * Sets the flag indicating whether the Endeca Formatter should generate records in the same XML format
   * as the atg.search.formatter.XMLFormatter PVS formatter.
   */
  public void setUseAtgSearchXmlFormat(boolean pUseAtgSearchXmlFormat) {
    mUseAtgSearchXmlFormat = pUseAtgSearchXmlFormat;
  }

  /**
   * Gets the flag indicating whether the Endeca Formatter should generate records in the same XML format
   * as the atg.search.formatter.XMLFormatter PVS formatter.
   */
  public boolean isUseAtgSearchXmlFormat() {
    return mUseAtgSearchXmlFormat;
  }

  //-------------------------------------
  // alwaysGenerateXml property
  //-------------------------------------

  /**
   * A flag indicating whether the Endeca Formatter should generate records in XML format even
   * if Endeca is configured to use binary format.
   *
   * @beaninfo category: Advanced
   */
  private boolean mAlwaysGenerateXml;

  /**
   * Sets the flag indicating whether the Endeca formatted should generate records in XML format
   * even if Endeca is configured to use binary format.
   */
  public void setAlwaysGenerateXml(boolean pAlwaysGenerateXml) {
    mAlwaysGenerateXml = pAlwaysGenerateXml;
  }

  /**
   * Gets the flag indicating whether the Endeca formatter should generate records in XML format
   * even if Endeca is configured to use binary format.
   */
  public boolean isAlwaysGenerateXml() {
    return mAlwaysGenerateXml;
  }

  //-------------------------------------
  // addDefaultOutputNameReplacements property
  //-------------------------------------

  /**
   * A flag indicating whether this component should add the default suffix replacement strings for Output Names.
   *
   * @beaninfo category: Advanced
   */
  private boolean mAddDefaultOutputNameReplacements = true;

  /**
   * Sets the flag indicating whether this component should add the default suffix replacement strings for Output Names.
   */
  public void setAddDefaultOutputNameReplacements(boolean pAddDefaultOutputNameReplacements) {
    mAddDefaultOutputNameReplacements = pAddDefaultOutputNameReplacements;
  }

  /**
   * Gets the flag indicating whether this component should add the default suffix replacement strings for Output Names.
   */
  public boolean isAddDefaultOutputNameReplacements() {
    return mAddDefaultOutputNameReplacements;
  }

  //-------------------------------------
  // replaceWithTypePrefixes property
  //-------------------------------------

  /**
   * The prefixes to place in the "replaceWithTypePrefixes" of each OutputProperty added by this
   * component. The default prefixes contain a "." to indicate a path separator.
   *
   * @beaninfo category: Advanced
   */
  private String[] mReplaceWithTypePrefixes = {"."};

  /**
   * Sets the prefixes to place in the "replaceWithTypePrefixes" of each OutputProperty added by this
   * component.
   */
  public void setReplaceWithTypePrefixes(String[] pReplaceWithTypePrefixes) {
    mReplaceWithTypePrefixes = pReplaceWithTypePrefixes;
  }

  /**
   * Gets the prefixes to place in the "replaceWithTypePrefixes" of each OutputProperty added by this
   * component.
   */
  public String[] getReplaceWithTypePrefixes() {
    return mReplaceWithTypePrefixes;
  }

  //-------------------------------------
  // prefixReplacementMap property
  //-------------------------------------

  /**
   * A mapping from prefix Strings to Strings with which the prefix should be replaced in all Output Names. See also: getReplaceWithTypePrefixes.
   *
   * @beaninfo category: Advanced
   */
  private LinkedHashMap<String, String> mPrefixReplacementMap;

  /**
   * Sets A mapping from prefix Strings to Strings with which the prefix should be replaced in all Output Names.
   */
  public void setPrefixReplacementMap(LinkedHashMap<String, String> pPrefixReplacementMap) {
    mPrefixReplacementMap = pPrefixReplacementMap;
  }

  /**
   * Gets A mapping from prefix Strings to Strings with which the prefix should be replaced in all Output Names.
   */
  public LinkedHashMap<String, String> getPrefixReplacementMap() {
    return mPrefixReplacementMap;
  }

  //-------------------------------------
  // suffixReplacementMap property
  //-------------------------------------

  /**
   * A mapping from suffix Strings to Strings with which the suffix should be replaced in all Output Names.
   *
   * @beaninfo category: Advanced
   */
  private LinkedHashMap<String, String> mSuffixReplacementMap;

  /**
   * Sets A mapping from suffix Strings to Strings with which the suffix should be replaced in all Output Names.
   */
  public void setSuffixReplacementMap(LinkedHashMap<String, String> pSuffixReplacementMap) {
    mSuffixReplacementMap = pSuffixReplacementMap;
  }

  /**
   * Gets A mapping from suffix Strings to Strings with which the suffix should be replaced in all Output Names.
   */
  public LinkedHashMap<String, String> getSuffixReplacementMap() {
    return mSuffixReplacementMap;
  }

  //-------------------------------------
  // outputPropertyToTransformations property
  //-------------------------------------

  /**
   * outputPropertyToTransformations is a Map from an OutputProperty instance to
   * a PropertyTransformationRecord instance describing the (required)
   * transformations used when generating the property name of that OutputPropery.
   */
  volatile Map<OutputProperty, PropertyTransformationRecord> mOutputPropertyToTransformations = new HashMap<OutputProperty, PropertyTransformationRecord>();

  /**
   * outputPropertyToTransformations is a Map from an OutputProperty instance to
   * a PropertyTransformationRecord instance describing the (required)
   * transformations used when generating the property name of that OutputPropery.
   *
   * @return a Map from an OutputProperty instance to
   * a PropertyTransformationRecord instance describing the (required)
   * transformations used when generating the property name of that OutputPropery.
   */
  public Map<OutputProperty, PropertyTransformationRecord> getOutputPropertyToTransformations() {
    return mOutputPropertyToTransformations;
  }

  /**
   * Sets outputPropertyToTransformations to the property outputPropertyToTransformations to a PropertyTransformationRecord
   * instance describing the (required) transformations used when generating the
   * property name of that OutputPropery.
   * @param pOutputPropertyToTransformations the value for outputPropertyToTransformations
   * @see #getOutputPropertyToTransformations()
   */
  public void setOutputPropertyToTransformations(Map<OutputProperty, PropertyTransformationRecord> pOutputPropertyToTransformations) {
    mOutputPropertyToTransformations = pOutputPropertyToTransformations;
  }

  //-------------------------------------
  // disallowedRequiredFlags property
  //-------------------------------------

  /**
   * A list of Required Flag names that are not allowed for properties in the Output Item Specifier tree. The default value contains the flags "index" and "docset". These flags are left out when required output properties are added.
   *
   * @beaninfo category: Advanced
   */
  private String[] mDisallowedRequiredFlags = {"index", "docset"};

  /**
   * Sets A list of Required Flag names that are not allowed for properties in the Output Item Specifier tree. The default value contains the flags "index" and "docset". These flags are left out when required output properties are added.
   */
  public void setDisallowedRequiredFlags(String[] pDisallowedRequiredFlags) {
    mDisallowedRequiredFlags = pDisallowedRequiredFlags;
  }

  /**
   * Gets A list of Required Flag names that are not allowed for properties in the Output Item Specifier tree. The default value contains the flags "index" and "docset". These flags are left out when required output properties are added.
   */
  public String[] getDisallowedRequiredFlags() {
    return mDisallowedRequiredFlags;
  }

  //-------------------------------------
  // loggingDebugPropertyMerging property
  //-------------------------------------

  /**
   * Flag indicating whether this component should log at debug when merging properties. Set to true to enable.
   *
   * @beaninfo category: Logging, Debugging
   */
  private boolean mLoggingDebugPropertyMerging;

  /**
   * Sets Flag indicating whether this component should log at debug when merging properties.
   */
  public void setLoggingDebugPropertyMerging(boolean pLoggingDebugPropertyMerging) {
    mLoggingDebugPropertyMerging = pLoggingDebugPropertyMerging;
  }

  /**
   * Gets Flag indicating whether this component should log at debug when merging properties.
   */
  public boolean isLoggingDebugPropertyMerging() {
    return mLoggingDebugPropertyMerging;
  }

  //-------------------------------------
  // idOutputPropertyName property
  //-------------------------------------

  /**
   * ID Output Property Name

   */
  private String mIdOutputPropertyName;

  /**
   * Sets ID Output Property Name

   */
  public void setIdOutputPropertyName(String pIdOutputPropertyName) {
    mIdOutputPropertyName = pIdOutputPropertyName;
  }

  /**
   * Gets ID Output Property Name, defaulting to the record id name of the application configuration.
   */
  public String getIdOutputPropertyName() {
    // The value is resolved lazily and cached. Once set, later changes to the application
    // configuration's record id name are not picked up.
    if(mIdOutputPropertyName == null) {
      mIdOutputPropertyName = getIndexingApplicationConfiguration().getApplicationConfiguration().getRecordIdName();
    }
    return mIdOutputPropertyName;
  }

  //-------------------------------------
  // setOutputProperties property
  //-------------------------------------

  /**
   * All currently known OutputProperty instances known to this OutputConfig.
   */
  protected Set<OutputProperty> mSetOutputProperties;

  /**
   * Returns all OutputProperty instances currently known to this OutputConfig.
   *
   * @return an unmodifiable Set of all currently known OutputProperty instances
   */
  public Set<OutputProperty> getSetOutputProperties() {
    return mSetOutputProperties;
  }


  //-------------------------------------
  // siteIDsToIndex property
  //-------------------------------------

  /**
   * Site IDs to index
   */
  private String[] mSiteIDsToIndex;

  /**
   * Sets Site IDs to index
   */
  public void setSiteIDsToIndex(String[] pSiteIDsToIndex) {
    mSiteIDsToIndex = pSiteIDsToIndex;
  }

  /**
   * Gets Site IDs to index
   */
  public String[] getSiteIDsToIndex() {
    return mSiteIDsToIndex;
  }

  private IndexingApplicationConfiguration mIndexingApplicationConfiguration;

  /**
   * Sets IndexingApplicationConfiguration
   */
  public void setIndexingApplicationConfiguration(IndexingApplicationConfiguration pIndexingApplicationConfiguration) {
    mIndexingApplicationConfiguration = pIndexingApplicationConfiguration;
  }

  /**
   * Gets IndexingApplicationConfiguration
   */
  @NotNull
  public IndexingApplicationConfiguration getIndexingApplicationConfiguration() {
    return mIndexingApplicationConfiguration;
  }


  public Locale[] getLocales() {
    return getIndexingApplicationConfiguration().getApplicationConfiguration().getLocales();
  }


  public boolean getMultiLanguageSynonyms() {
    return getIndexingApplicationConfiguration().getApplicationConfiguration().isMultipleLanguagesInOneApplication();
  }

  private char mSeparator = '|';

  /**
   * Separator
   *
   * @beaninfo category: Advanced
   */

  public void setSeparator(char pSeparator) {
    mSeparator = pSeparator;
  }

  /**
   * Gets Separator
   */

  public char getSeparator() {
    return mSeparator;
  }

  //-------------------------------------
  // excludedItemsAncestorIds property
  //-------------------------------------

  /**
   * excludedItemsAncestorIds
   */
  private List<String> mExcludedItemsAncestorIds;

  /**
   * Sets excludedItemsAncestorIds
   */
  public void setExcludedItemsAncestorIds(String[] pExcludedItemsAncestorIds) {
    // A null argument is ignored and the previous list is kept. Arrays.asList gives a fixed-size
    // view backed by the passed array.
    if(pExcludedItemsAncestorIds != null) {
      mExcludedItemsAncestorIds = Arrays.asList(pExcludedItemsAncestorIds);
    }
  }

  /**
   * Gets excludedItemsAncestorIds
   */
  public String[] getExcludedItemsAncestorIds() {
    if(mExcludedItemsAncestorIds != null) {
      // A new array is returned, so callers cannot change the stored list through it.
      return mExcludedItemsAncestorIds.toArray(new String[0]);
    }
    return null;
  }

  //-------------------------------------
  // ancestorsPropertiesMap property
  //-------------------------------------

  /**
   * ancestorsPropertiesMap
   */
  private Map<String,String> mAncestorsPropertiesMap;

  /**
   * Sets ancestorsPropertiesMap
   */
  public void setAncestorsPropertiesMap(Map<String,String> pAncestorsPropertiesMap) {
    mAncestorsPropertiesMap = pAncestorsPropertiesMap;
  }

  /**
   * Gets ancestorsPropertiesMap
   */
  public Map<String,String> getAncestorsPropertiesMap() {
    return mAncestorsPropertiesMap;
  }




  //-------------------------------------
  // siteRepositoryToQueryOverride property
  // allow clients to explicitly configure the site repository
  //-------------------------------------

  /**
   * The Site reposiotry to query
   *
   * @beaninfo expert: true
   */

  private Repository mSiteRepositoryToQueryOverride;

  /**
   * Sets The Site reposiotry to query
   */

  public void setSiteRepositoryToQueryOverride(Repository pSiteRepositoryToQueryOverride) {
    mSiteRepositoryToQueryOverride = pSiteRepositoryToQueryOverride;
  }

  /**
   * Gets The Site reposiotry to query
   */

  public Repository getSiteRepositoryToQueryOverride() {
    return mSiteRepositoryToQueryOverride;
  }

  /**
   * Returns the site repository to query: the override if one is set, otherwise the site manager's
   * repository, or its unversioned counterpart when running on a publishing server.
   */
  public Repository getSiteRepositoryToQuery() {
      // The override always wins. Off a publishing server, the site manager's repository is used
      // as is.
      if (getSiteRepositoryToQueryOverride() != null) {
        return getSiteRepositoryToQueryOverride();
      } 
    Repository repoSiteManager = getSiteIndexInfoService().getSiteManager().getSiteRepository();
    if (!isOnPubServer() ) {
      return repoSiteManager;
    }

    String strOrigPath = getNucleus().getAbsoluteNameOf(repoSiteManager);
    
    // On a publishing server, element 0 of the tuple is the unversioned repository path. If there
    // is no tuple, or the path does not resolve to a component, this falls back to the site
    // manager's repository.
    String[] unversionedVersionedTuple = getUnversionedVersionedRepositoryPaths(strOrigPath);
    if(unversionedVersionedTuple != null && unversionedVersionedTuple[0] != null) {
      String strUnversioned = unversionedVersionedTuple[0];
      Repository repositoryUnversioned = (Repository)getNucleus().resolveName(strUnversioned);
      if(repositoryUnversioned != null) {
        return repositoryUnversioned;
      }
    }
    return repoSiteManager;
  }

  public RepositoryItem [] getSitesToIndex () throws RepositoryException {
    RepositoryItem [] result;
    // With no site IDs configured, all sites are indexed. The repository-specific lookup is used
    // only on a publishing server or when an override is set.
    if (getSiteIDsToIndex () == null) {
      // If user has not defined site IDs to index, we should index all
      // sites defined in this application
      if (!this.isOnPubServer() && getSiteRepositoryToQueryOverride() == null) {
        result = getSiteIndexInfoService ().getSiteManager().getAllSites ();
      } else {
        Repository repo = getSiteRepositoryToQuery();
        result = getSiteIndexInfoService ().getSiteManager().getAllSites (repo);
      }
    } else {
      // The single value "none" returns null, which callers treat as non-multisite. "none"
      // alongside other IDs is looked up as an ordinary site ID.
      if (getSiteIDsToIndex().length == 1 && "none".equals(getSiteIDsToIndex ()[0])) {
        return null;
      }

      List<RepositoryItem> listSites = new ArrayList<RepositoryItem> ();
      for (String strId:getSiteIDsToIndex ()){
        listSites.add (getSiteIndexInfoService ().getSiteManager().getSite (strId));
      }
      result = listSites.toArray(new RepositoryItem[0]);
    }

    return result;
  }

  private Map<String, OutputProperty> mSourcePropertyPathToOutputProperty;

  /**
   * sourcePropertyPathToOutputProperty is a Map from the absolute source property path of an OutputProperty
   * to the OutputProperty instance that is contained within the absolute OutputProperty path of that OutputProperty.
   *
   * @return a Map from the absolute source property path of an OutputProperty
   * to the OutputProperty instance that is contained within the absolute OutputProperty path of that OutputProperty.
   */
  public Map<String, OutputProperty> getSourcePropertyPathToOutputProperty() {
    return mSourcePropertyPathToOutputProperty;
  }

  /**
   * Sets sourcePropertyPathToOutputProperty
   *
   * @param pSourcePropertyPathToOutputProperty is a Map from the absolute source property path of an OutputProperty
   * to the OutputProperty instance that is contained within the absolute OutputProperty path of that OutputProperty.
   * @see #getSourcePropertyPathToOutputProperty()
   */
  public void setSourcePropertyPathToOutputProperty(
    Map<String, OutputProperty> pSourcePropertyPathToOutputProperty) {
    mSourcePropertyPathToOutputProperty = pSourcePropertyPathToOutputProperty;
  }

  private Map<String, OutputProperty> mOutputNameToOutputProperty;

  /**
   * Sets outputNameToOutputProperty
   *
   * @param pOutputNameToOutputProperty is a Map from the Output Name of an OutputProperty
   * to that OutputProperty instance.
   * @see #getOutputNameToOutputProperty()
   */
  public void setOutputNameToOutputProperty(Map<String, OutputProperty> pOutputNameToOutputProperty) {
    mOutputNameToOutputProperty = pOutputNameToOutputProperty;
  }

  /**
   * outputNameToOutputProperty is a Map from the Output Name of an OutputProperty
   * to that OutputProperty instance.
   */
  public Map<String, OutputProperty> getOutputNameToOutputProperty() {
    return mOutputNameToOutputProperty;
  }

  /**
   * When true, isForceToBaseline reports true while the incremental queue
   * holds changes for the currently recorded incremental generation.
   *
   * @beaninfo category: Debugging, Advanced
   */
  private boolean mForceToBaselineOnChange = false;

  /**
   * Answers whether this component will not be willing to do incremental updates.
   *
   * @return whether this component will not be willing to do incremental updates.
   */
  public boolean isForceToBaselineOnChange() {
    return mForceToBaselineOnChange;
  }

  /**
   * Used to set the forceToBaselineOnChange property. This method sets
   * whether this component will not be willing to do incremental updates.
   *
   * @param pForceToBaselineOnChange  the value for the forceToBaselineOnChange property
   */
  public void setForceToBaselineOnChange(boolean pForceToBaselineOnChange) {
    mForceToBaselineOnChange = pForceToBaselineOnChange;
  }

  //-------------------------------------
  // END OF JAVABEAN PROPERTIES
  //-------------------------------------

  /**
   * Constructor which instantiates the superclass and updates the defaultFormatter property with EndecaPropertyFormatter instance.
   * @throws RemoteException
   */
  public EndecaIndexingOutputConfig()
  throws RemoteException {
    // Property values are formatted with EndecaPropertyFormatter unless another default formatter
    // is configured later.
    setDefaultFormatter(new EndecaPropertyFormatter());
  }



  /**
   * Creates an EndecaOutputItemSpecifier as an OutputItemSpecifier.
   * @see EndecaOutputItemSpecifier
   */
  protected OutputItemSpecifier createOutputItemSpecifier() {
    return new EndecaOutputItemSpecifier();
  }


  /**
   * Merges duplicate properties and munges property names for the properties in the output item specifier.
   * @param pSpecifier
   * @param pOutputPropertyToTransformations
   */
  protected OutputItemSpecifier prepareOutputItemSpecifier(OutputItemSpecifier pSpecifier, Map<OutputProperty, PropertyTransformationRecord> pOutputPropertyToTransformations) {
    // Create transformation records for the meta and non-meta properties,
    // then munge the property names and merge duplicates.
    createEmptyTransformationRecords(true, pSpecifier, pOutputPropertyToTransformations);
    createEmptyTransformationRecords(false, pSpecifier, pOutputPropertyToTransformations);
    mungeAllOutputPropertyNames(pSpecifier, pOutputPropertyToTransformations);
    mergeDuplicateProperties(pSpecifier, pOutputPropertyToTransformations);
    return pSpecifier;
  }


  /**
   * Creates a deep copy of the static output item specifier, prepares it for Endeca indexing and
   * updates this component with it before invoking super.calculateOutputPropertyNames(). Afterwards the
   * output property lookup maps are rebuilt.
   */
  @Override
  public synchronized void calculateOutputPropertyNames() {

    // Build an OutputItemSpecifier designed for this application.
    OutputItemSpecifier specifierNew = prepareOutputItemSpecifier(getStaticOutputItemSpecifier().createDeepCopy(), mOutputPropertyToTransformations);

    // Update the IndexingOutputConfig with the new output item specifier before calculating names.
    updateOutputItemSpecifier(specifierNew);
    super.calculateOutputPropertyNames();
    addDefaultOutputNameReplacements();
    // The lookup maps below are built from this snapshot, so it has to be taken after the names
    // are computed.
    mSetOutputProperties = Collections.unmodifiableSet(new HashSet<OutputProperty>(getAllOutputProperties()));
    calculateSourcePropertyPathToOutputProperty();
    calculateOutputNameToOutputProperty();
  }


  /**
   * Creates empty transformation records for the output item specifier.
   * @param pMeta
   * @param pSpecifier
   */
  protected void createEmptyTransformationRecords(boolean pMeta, OutputItemSpecifier pSpecifier) {
    createEmptyTransformationRecords(pMeta, pSpecifier, getOutputPropertyToTransformations());
  }


  /**
   * Creates a list of PropertyTransformationRecords from the specified output item specifier to transformations.
   * The transMap is a map whose key's are the OutputProperty and whose values are empty transformation records for the specifier.
   * @param pMeta
   * @param pSpecifier
   * @param pTransMap
   */
  protected void createEmptyTransformationRecords(boolean pMeta, OutputItemSpecifier pSpecifier, Map<OutputProperty, PropertyTransformationRecord> pTransMap) {
    List<OutputProperty> listProps = getOutputProperties(pSpecifier, pMeta ? Boolean.TRUE : Boolean.FALSE);
    Map<OutputProperty, PropertyTransformationRecord> mapPropToTrans = pTransMap;
    for(OutputProperty propCur : listProps) {
      // Existing records are kept, so records from an earlier calculation survive when
      // calculateOutputPropertyNames runs again. Only properties new to the map get an empty
      // record.
      if(mapPropToTrans.get(propCur) == null) {
        PropertyTransformationRecord ptr = new PropertyTransformationRecord(propCur);
        ptr.setMeta(pMeta);
        mapPropToTrans.put(propCur, ptr);
      }
    }
  }

  /**
   * This passes a null specifier and a null transformation map to the munger.
   */
  protected void mungeAllOutputPropertyNames() {
    mungeAllOutputPropertyNames(null, null);
  }

  /**
   * Munges all output property names for the specified output item specifier.
   * @param pSpecifier
   */
  protected void mungeAllOutputPropertyNames(OutputItemSpecifier pSpecifier, Map<OutputProperty, PropertyTransformationRecord> pOutputPropertyToTransformations) {
    PropertyNameMunger munger = new PropertyNameMunger(this);
    munger.setOutputPropertyToTransformations(pOutputPropertyToTransformations);
    munger.mungeAllOutputPropertyNames(pSpecifier, null);
  }

  /**
   * Retrieves a property transformation record for the specified output property.
   * @param pProperty
   * @return PropertyTransformationRecord
   */
  public PropertyTransformationRecord getTransformationRecord(OutputProperty pProperty) {
    return getOutputPropertyToTransformations().get(pProperty);
  }

  /**
   * Sets up default output name replacement strings.
   * @throws ServiceException
   */
  @Override
  public void doStartService()
  throws ServiceException {
    // The replacements are added before the superclass starts the service.
    if(isAddDefaultOutputNameReplacements()) {
      addDefaultOutputNameReplacements();
    }
    super.doStartService();
  }

  /**
   * Builds the map of source property paths to output properties, uses the following logic.
   * 1) If the OutputProperty has an absolute property path:
   *    Example: (Property Path: catalogRefs.fixedPriceQuantities, with OutputProperty $quantity)
   *    <NORMALIZED PATH>.<OUTPUTPROPERTYNAME> (Example Result: catalogRefs.fixedPriceQuantities.$quantity)
   * 2) Else the OutputProperty has no absolute property path:
   *    Example: (Property Path: ---, with OutputProperty $quantity)
   *    <OUTPUTPROPERTYNAME> (Example Result: $quantity)
   */
  protected void calculateSourcePropertyPathToOutputProperty() {

		// Each key is the parent's absolute property path, a dot, then the property name.
		// Properties without a parent specifier are logged and left out. If two properties yield
		// the same key, only one is kept, and which one depends on set iteration order.
		Map<String, OutputProperty> mapResult = new HashMap<String, OutputProperty>();

		for(OutputProperty propCur : getSetOutputProperties()) {
			OutputItemSpecifier specParent = propCur.getParentSpecifier();
			if(specParent == null) {
				vlogError("Unable to get parent specifier of {0}", propCur);
				continue;
			}

			StringBuilder strbuf = new StringBuilder();

			// Absolute property path
			if(specParent.getAbsolutePropertyPath() != null) {
				strbuf.append(specParent.getAbsolutePropertyPath());
				strbuf.append(".");
			} // No absolute property path

			// Property name
			strbuf.append(propCur.getPropertyName());

			mapResult.put(strbuf.toString(), propCur);
		}

		setSourcePropertyPathToOutputProperty(Collections.unmodifiableMap(mapResult));
  }

  // Calculates the output name to output property map
  protected void calculateOutputNameToOutputProperty() {
    // If two properties share an output name, only one of them is kept. Which one depends on set
    // iteration order.
    Map<String, OutputProperty> mapResult = new HashMap<String, OutputProperty>();
    for(OutputProperty propCur : getSetOutputProperties()) {
      mapResult.put(propCur.getOutputName(), propCur);
    }
    setOutputNameToOutputProperty(Collections.unmodifiableMap(mapResult));
  }

  /**
   * Adds the default Endeca suffix replacements for Output Names.
   */
  protected void addDefaultOutputNameReplacements() {

    // Nothing to do unless the property is enabled.
    if(!isAddDefaultOutputNameReplacements()) {
      return;
    }

    // Instantiate the suffix map if it was not set.
    if(getSuffixReplacementMap() == null) {
      setSuffixReplacementMap(new LinkedHashMap<String,String>());
    }

    // Apply the default mapping which replaces some standard system defaults.
    Map<String,String> mapSuffixes = getSuffixReplacementMap();
    mapSuffixes.put("$repositoryId", "repositoryId");
    mapSuffixes.put("$siteId", "siteId");
    mapSuffixes.put("$url", "url");
    mapSuffixes.put("$baseUrl", "baseUrl");
  }
  
  /**
   * Performs an incremental update by processing the queued changes for this
   * configuration.
   */
  @Override
  public LoaderResults performPartialUpdate(IndexingTask pTask) throws IndexingException {
    // Partial updates run against the test IndexInfo with a null session.
    return processQueuedIncrementalUpdates(createTestIndexInfo(), null);
  }
  
  public LoaderResults processQueuedIncrementalUpdates(IndexInfo pIndexInfo, DocumentSubmitterSession pSession) throws IndexingException {
    
    // Initialization is notified before the queue is processed, and the loader's results are
    // passed to the termination notification. The incremental loader must be an
    // IncrementalLoaderImpl for this cast.
    notifyIndexingInitialization();
    IncrementalLoaderImpl iloaderImpl = (IncrementalLoaderImpl) getIncrementalLoader();
    
    LoaderResults lr = iloaderImpl.processQueuedChangesForConfig(this,  pSession);
    notifyIndexingTermination (lr);
    
    return lr;
  }

  /**
   * This method initializes the per-document output properties.
   *
   * @return String[]
   */
  public String[] getDocumentLevelOutputProperties() {
    if(mDocumentLevelOutputProperties != null) {
      return mDocumentLevelOutputProperties;
    }

    // The result is cached in mDocumentLevelOutputProperties, so the record id, source and type
    // names are read from the application configuration only on the first call. Entries are
    // rewritten in a copy, so the shared required list and other instances are left as they are.
    mDocumentLevelOutputProperties = ENDECA_REQUIRED_DOCUMENT_OUTPUT_PROPERTIES.clone();

    // For example, with a record id name of "R" this becomes "$docId:R:absolute".
    StringBuilder recordIdOutputProperty = new StringBuilder();
    recordIdOutputProperty.append("$docId");
    recordIdOutputProperty.append(":").append(getIndexingApplicationConfiguration().getApplicationConfiguration().getRecordIdName());
    recordIdOutputProperty.append(":") .append("absolute");
    
    StringBuilder recordSourceOutputProperty = new StringBuilder();
    recordSourceOutputProperty.append("$repository.repositoryName");
    recordSourceOutputProperty.append(":");
    recordSourceOutputProperty.append(getIndexingApplicationConfiguration().getApplicationConfiguration().getRecordSourceName());
    recordSourceOutputProperty.append(":") .append("index");
    recordSourceOutputProperty.append(":") .append("absolute");

    StringBuilder recordTypeOutputProperty = new StringBuilder();
    recordTypeOutputProperty.append("$itemDescriptor.itemDescriptorName");
    recordTypeOutputProperty.append(":").append(getIndexingApplicationConfiguration().getApplicationConfiguration().getRecordTypeName());
    recordTypeOutputProperty.append(":") .append("index");
    recordTypeOutputProperty.append(":") .append("absolute");

    // An entry is rewritten when it equals a required name, ignoring case, or starts with it.
    // Entries such as "$url" and "$siteId::index:splitMulti" pass through unchanged.
    for(int i = 0; i < mDocumentLevelOutputProperties.length; i++) {
      if(
        mDocumentLevelOutputProperties[i].equalsIgnoreCase("$docId") ||
        mDocumentLevelOutputProperties[i].startsWith("$docId")
      ) {
        mDocumentLevelOutputProperties[i] = recordIdOutputProperty.toString();
      }
      
      if(
        mDocumentLevelOutputProperties[i].equalsIgnoreCase("$repository.repositoryName") ||
        mDocumentLevelOutputProperties[i].startsWith("$repository.repositoryName")
      ) {
        mDocumentLevelOutputProperties[i] = recordSourceOutputProperty.toString();
      }
      
      if(
        mDocumentLevelOutputProperties[i].equalsIgnoreCase("$itemDescriptor.itemDescriptorName") ||
        mDocumentLevelOutputProperties[i].startsWith("$itemDescriptor.itemDescriptorName")
      ) {
        mDocumentLevelOutputProperties[i] = recordTypeOutputProperty.toString();
      }
    }
    
    return mDocumentLevelOutputProperties;
  }

  /**
   * This method initializes the output properties required for every item.
   *
   * @return String[]
   */  
  public String[] getEveryItemOutputProperties() {
    if(mEveryItemOutputProperties == null) {
      mEveryItemOutputProperties = ENDECA_REQUIRED_EVERY_ITEM_OUTPUT_PROPERTIES;
    }
    return mEveryItemOutputProperties;
  }

  /**
   * Replace occurences of pMatch with pReplace in pArray, in place.
   *
   * @param pArray the array to modify in place
   * @param pMatch the string to find in pArray
   * @param pReplace the string to replace any matches in pArray
   * @return the modified pArray
   */
  protected String[] stringArrayReplaceString(String[] pArray, String pMatch, String pReplace) {

    // Matching is exact and case-sensitive. Null elements are never matched, but pMatch itself
    // must not be null.
    for(int i = 0; i < pArray.length; i++ ) {
      if(pMatch.equals(pArray[i])) {
        pArray[i] = pReplace;
      }
    }
    return pArray;
  }

  /**
   * Adds in strings not to be excluded.
   *
   * @param pStrings  strings to set
   * @param pRequiredStrings strings to add and avoid excluding
   *
   * @return String[] that includes pequiredStrings
   *
   * @see IndexingOutputConfig
   */
  @Override
  protected String[] addInStrings(String [] pStrings, String [] pRequiredStrings) { 
    // Each required entry has the form name[:action[:flag...]]. It is added only when pStrings has
    // no entry with that name, and flags listed in disallowedRequiredFlags are dropped. For
    // example, "$itemDescriptor.itemDescriptorName:T:index:absolute" is added as
    // "$itemDescriptor.itemDescriptorName:T:absolute" under the default flags.
    if( pRequiredStrings == null || pRequiredStrings.length == 0) {
      return pStrings;
    }

    // Make a copy of the items we need to add.
    List<String> requiredCopy = new ArrayList<String>();
    for(String strRequired : pRequiredStrings) {
      if(strRequired == null) {
        continue;
      }
      strRequired = strRequired.trim();
      if(strRequired.length() == 0) {
        continue;
      }

      String[] parts = StringUtils.splitStringAtCharacter(strRequired, ':');

      // Skip names that are already listed in pStrings.
      String strName = parts[0].trim();
      if((strName != null) && (!stringListContainsName(pStrings, strName))) {
        List<String> listParts = new ArrayList<String>();
        listParts.add(strName);

        // Append the Indexing Action to the list if one was specified. If was not specified leave out the field entirely
        if(parts.length > 1) {
          // The action field is copied untrimmed, whatever it holds, so the flags after it stay in
          // the third field onward.
          listParts.add(parts[1]);
        }

        // Copy all flags from the required definition that are allowed
        if(parts.length > 2) {
          for(int i = 2; i < parts.length; i++) {
            String strPart = parts[i].trim();
            if((strPart.length() > 0) && (!isRequiredFlagDisallowed(strPart))) {
              listParts.add(strPart);
            }
          }
        }

        // Convert listParts to a String
        if(listParts.size() == 1) {
          requiredCopy.add(listParts.get(0));
        } else {
          // Copy to the string buffer
          StringBuilder strbuf = new StringBuilder();
          for(String strCur : listParts) {
            if(strbuf.length() > 0) {
              strbuf.append(":");
            }
            strbuf.append(strCur);
          }
          requiredCopy.add(strbuf.toString());
        }
      }
    }

    // If no valid strings, effectively return pStrings
    if(requiredCopy.isEmpty()) {
      return pStrings;
    }

    return super.addInStrings(pStrings, requiredCopy.toArray(new String[0]));
  }


  /**
   * Determines whether a Required Flag is disallowed or not. If the Required Flag is found in the
   * disallowedRequiredFlags property, it will return true, else it will return false.
   * @param pFlag
   * @return boolean
   */
  protected boolean isRequiredFlagDisallowed(String pFlag) {

    String[] disallowedFlags = getDisallowedRequiredFlags();
    // A null list means no flag is disallowed. The comparison trims the flag and is
    // case-sensitive.
    if(disallowedFlags == null) {
      return false;
    }

    String strFlag = pFlag.trim();

    for(String strDisallowed : disallowedFlags) {
      if(strFlag.equals(strDisallowed)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks to see if the provided list of strings contains the named property (indexing action).
   * @param pList
   * @param pName
   * @return boolean
   */
  protected boolean stringListContainsName(String[] pList, String pName) {
    // The name must match a whole entry or an entry's name field. For "$url", both "$url" and
    // "$url:foo" match, but "$urlx" does not.
    String strPrefix = pName + ":";

    for(String strCur : pList) {
      strCur = strCur.trim();

      if(strCur.equals(pName)) {
        return true;
      } else if(strCur.startsWith(strPrefix)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Merge duplicate properties in the output item specifier. Populates the output item specifier structure with the properties to use when writing
   * the index.
   * @param pSpecifier
   */
  protected void mergeDuplicateProperties(OutputItemSpecifier pSpecifier, Map<OutputProperty, PropertyTransformationRecord> pOutputPropertyToTransformations) {
    OutputPropertyMerger merger = new OutputPropertyMerger(this, pSpecifier);
    merger.setOutputPropertyToTransformations(pOutputPropertyToTransformations);
    merger.mergeDuplicateProperties();
  }


  /**
   * This method calls superclass getOutputProperties.
   * @param pMeta
   * @param pSpecifier
   * @return List of OutputProperty's
   */
  public List<OutputProperty> getOutputPropertiesAccessible(boolean pMeta, OutputItemSpecifier pSpecifier) {
    return super.getOutputProperties(pSpecifier, Boolean.valueOf(pMeta));
  }


  /**
   * This method calls superclass getOutputProperties.
   * @param pMeta
   * @return List of OutputProperty's
   */  
  public List<OutputProperty> getOutputPropertiesAccessible(boolean pMeta) {
    return super.getOutputProperties (Boolean.valueOf(pMeta));
  }


  /**
   * An item is dropped here only when exclusion is fully configured and every ancestor of the item
   * is in excludedItemsAncestorIds. If the exclusion list or the ancestors map is null or empty,
   * the item goes straight on to the superclass check.
   */
  @Override
  public boolean shouldIncludeItem(Context pContext, OutputItemSpecifier pSpecifier, RepositoryItem pItem) {
	  boolean include = false;
	  if (null == mExcludedItemsAncestorIds || mExcludedItemsAncestorIds.size() <= 0 ||
			  getAncestorsPropertiesMap() == null || getAncestorsPropertiesMap().size() <= 0) {
		  include = true;
	  }
	  Object ancestorsObj = null;
	  try {
		  if (!include) {
	    	  // The ancestors map is keyed by item descriptor name. A descriptor with no entry
	    	  // leaves ancestorsObj null, so its items are included.
	    	  String ancestorsPropertyName = getAncestorsPropertiesMap().get(pItem.getItemDescriptor().getItemDescriptorName());
	    	  if (ancestorsPropertyName != null) {
	    		  ancestorsObj = pItem.getPropertyValue(ancestorsPropertyName);
	    	  }
	      }
	  } catch (RepositoryException ex) {
	    	// When the ancestors property cannot be read, ancestorsObj stays null and the item is
	    	// included rather than excluded.
	    	vlogWarning("Exception caught while accessing repository - {0}. Turn on debug logging for exception stack trace.", 
	    			ex.getMessage());
	    	
	    	vlogDebug(ex, "Exception caught while accessing repository");
	  }

      // Only a Collection value is checked against the exclusion list. A single non-collection
      // value is treated as having no ancestors and is included.
      if (ancestorsObj == null || !(ancestorsObj instanceof Collection)) {
    	  include = true;
      }

      if (!include) {
		  Collection<?> ancestorIds = (Collection<?>)ancestorsObj;
		  // One ancestor outside the exclusion list is enough to include the item. An empty
		  // ancestor collection never runs the loop, so include stays false and the item is
		  // excluded.
		  for (Object ancestorIdObj : ancestorIds) {
			  // Ancestors may be given as RepositoryItems, compared by repository id, or as plain
			  // values compared directly. An id of "c1" matches the string "c1" but not an item
			  // whose id is "c2".
			  if (ancestorIdObj instanceof RepositoryItem) {
				  RepositoryItem ancestorRepoItem = (RepositoryItem) ancestorIdObj;
				  if (!mExcludedItemsAncestorIds.contains(ancestorRepoItem.getRepositoryId())) {
					  include = true;
					  break;
				  }
			  } else if (!mExcludedItemsAncestorIds.contains(ancestorIdObj)) {
				  include = true;
				  break;
			  }
		  }
      }
	  
	  if (!include) {
		  vlogDebug("Excluding item {0.itemDescriptor.itemDescriptorName}:{0.repositoryId} from the index", pItem);
		  return false;
	  }
	  return super.shouldIncludeItem(pContext, pSpecifier, pItem);
  }
  
  /**
   * Answers whether this component is willing to accept incremental updates. As a default, this
   * implementation simply always returns "true."
   *
   * @return whether this component is willing to accept incremental
   */
  @Override
  public boolean isNeededForIncremental() {
    return true;
  }

  /**
   * @see IndexingOutputConfig#performBaselineUpdate(IndexingTask)
   */
  @Override
  public BulkLoaderResults performBaselineUpdate(IndexingTask pTask) throws IndexingException {
    return bulkLoadForDiagnostics();
  }

  /**
   * Answers whether information from any incremental indexing session may, at the time of this
   * method's invocation, need to be referenced in order to properly clean up that session. As a default,
   * this implementation simply always returns "true."
   *
   * @return whether information from any incremental indexing session may need to be referenced during a call
   * to postIndexingCleanup.
   */
  @Override
  public boolean mayNeedCleanup() {
    return true;
  }

  /**
   * Cleans up after an indexing operation, unwrapping {@link LoaderResultsWrapper}
   * results, and then invokes cleanup on every registered
   * PerDocumentIndexingSynchronization, also when the cleanup itself failed.
   *
   * @param pTask the indexing task associated with the indexing operation
   * @param pSuccess a boolean indicating whether the indexing operation
   * completed successfully (true) or not (false)
   * @param pResults the {@link LoaderResults} object containing the information
   * about the indexing results
   *
   * @throws IndexingException in the case where the operation failed for some
   * reason
   */
  @Override
  public void postIndexingCleanup(IndexingTask pTask, boolean pSuccess, LoaderResults pResults)
  throws IndexingException {
    // bCompleted records whether the wrapped cleanup finished. The
    // PerDocumentIndexingSynchronization cleanups receive pSuccess && bCompleted, so they see
    // false whenever the cleanup threw.
    boolean bCompleted = false;
    try {
      // LoaderResultsWrapper results are unwrapped so the superclass cleanup sees the inner
      // LoaderResults.
      if(pResults instanceof LoaderResultsWrapper) {
        postIndexingCleanup(pSuccess, ((LoaderResultsWrapper)pResults).getInnerResults());
      } else {
        postIndexingCleanup(pSuccess, pResults);
      }
      bCompleted = true;
    } catch(Throwable t) {
      // If cleanup fails, the per-document synchronizations are still cleaned up with success
      // false before the original Throwable is rethrown.
      if(getIndexingSynchronizations() != null) {
        for(IndexingSynchronization syncCur : getIndexingSynchronizations()) {
          if(syncCur instanceof PerDocumentIndexingSynchronization) {
            try {
              ((PerDocumentIndexingSynchronization)syncCur).cleanup(pTask, pSuccess && bCompleted);
            } catch(ThreadDeath td) {
              throw td;
            } catch(Throwable t2) {
              logError(t2);
            }
          }
        }
      }
      throw t;
    }

    if(getIndexingSynchronizations() != null) {
      for(IndexingSynchronization syncCur : getIndexingSynchronizations()) {
        if(syncCur instanceof PerDocumentIndexingSynchronization) {
          try {
            ((PerDocumentIndexingSynchronization)syncCur).cleanup(pTask, pSuccess && bCompleted);
          } catch(ThreadDeath td) {
            throw td;
          } catch(Throwable t) {
            logError(t);
          }
        }
      }
    }
  }

  /**
   * Responds to a cancellation request by cancelling the bulk load or the
   * incremental update.
   *
   * @param pTask the indexing task that should be associated in any way with
   * the overall indexing operation, if one is in progress
   * @param pBaseline a flag indicating whether the baseline (true) or incremental (false) indexing operation
   * is that being cancelled    
   *
   * @return true if the operation has been cancelled, false otherwise
   *
   * @throws IndexingException if operation's cancellation could not be accomplished
   */
  @Override
  public boolean cancel(IndexingTask pTask, boolean pBaseline) throws IndexingException {
    // A RemoteException from either cancel path is rethrown as an IndexingException.
    try {
      if(pBaseline) {
        return cancelBulkLoad();
      }
      return cancelIncrementalUpdate();
    } catch(RemoteException e) {
      throw new IndexingException(e);
    } 
  }

  /**
   * Handles the setup of a new indexing session. If an indexing task is current,
   * a {@link ContextStatusReporter} for the session context is registered with it.
   *
   * @param pContext the indexing session context for this session
   *
   * @throws IndexingException in the case where an error is encountered with the new session
   * which would warrant terminating it
   */
  @Override
  public void afterSessionStart(Context pContext)
  throws IndexingException {
    super.afterSessionStart(pContext);
    // A status reporter is registered only when an indexing task is current. The superclass setup
    // runs first.
    IndexingTask taskCur = IndexingTask.getCurrentIndexingTask();
    if(taskCur != null) {        
      ContextStatusReporter reporter = new ContextStatusReporter(pContext);
      taskCur.addActiveStatusReporter(reporter);
    }
  }

  /**
   * This method is created to set flag for supporting status counts. It's responsibility is to supply per instance (per queue instance, that is output
   * configuration) number of successes and failures.
   * @return boolean
   */
  @Override
  public boolean isSupportsStatusCounts() {
    return true;
  }

  /**
   * Returns a Set containing the absolute path of this component.
   *
   * @return a Set containing the absolute path of this component.
   */
  @Override
  public Set<String> getIndexingOutputConfigPaths() {
    Set<String> setResult = new HashSet<String>();
    // A new single-element set is returned on each call, holding only this component's absolute
    // name.
    setResult.add(getAbsoluteName());
    return setResult;
  }

  /**
   * {@inheritDoc}
   *
   * @return whether "forced to baseline" this method invocation
   */
  @Override
  public boolean isForceToBaseline() {
    // This reports true only when forceToBaselineOnChange is set, an incremental generation is
    // recorded, and the queue holds at least one change for this config and generation.
    if(isForceToBaselineOnChange()) {
      String strConfigPath = getAbsoluteName();
      String contentId = new IndexInfo().getContentId();
      LoaderImpl loader = (LoaderImpl) getIncrementalLoader();
      int generation = loader.getConfigStatePersister().getGenerationForIncremental(this, contentId);
      // A negative generation means no incremental is recorded, which gives false.
      if(generation >= 0) {
        // There is a currently recorded incremental. See if there are items changed yet.
        try {
          int numItemsChanged = loader.getIncrementalItemQueue().getNumChangesForConfigAndGeneration(strConfigPath, contentId, generation);
          if(numItemsChanged <= 0) {
            return false;
          }
          return true; // There are updates.

        } catch(IndexingException e) {
          // A failure reading the queue answers false, so no baseline is forced.
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Returns an IndexInfo instance embodying the appropriate values for the
   * settable properties.
   *
   * This makes sure we set the site information to those of the
   * site Id's specified by the current user.
   *
   * @return the IndexInfo that serves as the default for this component
   */
  @Override
  protected IndexInfo createDefaultIndexInfo() {
    IndexInfo info = super.createDefaultIndexInfo();
    if (getSiteIndexInfoService () != null)
      {
      try {
        SiteIndexInfo siteInfo = info.getSiteIndexInfo ();
        getSiteIndexInfoService ().populateSiteIndexInfo (siteInfo);
        // If getSiteIndexInfoService() indicated that the application is multi
        // site-aware, but didn't populate the siteIds, fill in the sites to index
        if (siteInfo.isMultisite () && siteInfo.getSiteIDs ().isEmpty ())
          {
          RepositoryItem [] sites = getSitesToIndex ();
          if (sites == null) {
            info.getSiteIndexInfo ().setMultisite (false);
          } else {
            for (RepositoryItem site:sites) {
              siteInfo.getSiteIDs ().add (site.getRepositoryId ());
            }
          }
            }

          } catch (RepositoryException re) {
      // On a repository failure the IndexInfo is still returned, with whatever site data was
      // populated before the error.
      vlogError (re,"Unable to initialize SiteIndexInfo");
          }
        }
    vlogDebug("createDefaultIndexInfo() = \"{0}\"", info);
        return info;
      }


  /**
   * Creates an IndexInfo instance to use internally when testing the content
   * through the "Generate docuemnts" action. As such, the return value from
   * calling this method should not be treated much differently than the return
   * value from {@link #createDefaultIndexInfo}, but the return from this
   * instance should be known to not "represent" any content state.
   *
   * In addition, this method will set the incremental state adjustment to
   * {@link IndexInfo.IncrementalStateAdjustment#NOOP}.
   *
   * @return an IndexInfo instance to use internally when testing the content
   * through the "Generate docuemnts" action.
   *
   * @throws IndexingException if the test IndexInfo could not be constructed.
   */
  @Override
  public IndexInfo createTestIndexInfo()
  throws IndexingException {
    IndexInfo ii = createDefaultIndexInfo();
    // NOOP keeps test runs from adjusting the recorded incremental state.
    ii.setIncrementalStateAdjustment(IndexInfo.IncrementalStateAdjustment.NOOP);
    initializeIndexInfo(ii);

    try {
      // With no sites to index and no site IDs, multisite is turned off so nothing is split per
      // site.
      if (getSitesToIndex () == null && ii.getSiteIndexInfo () != null && ii.getSiteIndexInfo ().getSiteIDs ().isEmpty() )  {
        ii.getSiteIndexInfo ().setMultisite (false); // no need to split multi when there aren't any sites.
      }
    } catch (RepositoryException e) {
      throw new IndexingException (e);
    }

    vlogDebug("createTestIndexInfo() = \"{0}\"", ii);
    return ii;
  }

  protected Servlet createAdminServlet() {
    return new EndecaIndexingOutputConfigAdminServlet(this, getNucleus());
  }
  
  public Context createTestContext()
  throws IndexingException {
    return ((BulkLoaderImpl)getBulkLoader()).createTestContext(this, createTestIndexInfo());
  }
  
  /**
   * This always reads null, because the property acts as a trigger: setting it generates and logs
   * records for that id.
   */
  public String getTestRecordId() {
    return null;
  }
  
  // Generates and logs the test records for the given id.
  public void setTestRecordId(String pId)
  throws IndexingException {
    List<Record> records =  generateTestRecords(pId); 
    vlogInfo("records {0}", generateTestRecords(pId) );
    for (Record r: records) {
      vlogInfo("multiValueMap: {0}", r.getNameToValuesMap() ); 
    }
    
        
  }
  
  /**
   * Generate test records for any item based on current properties configuration.
   * 
   * @param pId the repository id of the item
   * @return the generated records
   * @throws IndexingException if the records could not be generated
   */
  public List<Record> generateTestRecords(String pId) throws IndexingException {
    List<Record> result = new ArrayList<Record>();
    // A blank id is rejected before the try block, so it surfaces as an IllegalArgumentException
    // rather than an IndexingException.
    if (StringUtils.isBlank(pId)) throw new IllegalArgumentException("pId: " + pId);
    
    try {
      RepositoryView view = getOutputItemSpecifier().getItemDescriptor().getRepositoryView();
      
      RepositoryItem[] items = view.executeQuery(view.getQueryBuilder().createIdMatchingQuery(new String[] {pId}));
      if (isLoggingDebug()) logDebug("Found: " + (items == null ? null : items.length) + " items for ID: " + pId);
      
      RAMRecordSubmitter rds = new RAMRecordSubmitter();
      // A null session is reported as no item found. That exception, like every other failure in
      // this block, is wrapped once more by the catch below.
      RAMRecordSubmitterSession rdss = (RAMRecordSubmitterSession) executeTestDocumentGeneration(pId, rds, null);
      if (null!=rdss) {
        for (Object obj : rdss.getActions()) {
          logDebug("obj: " + obj);
          // Only SubmitRecordAction entries carry records. Other actions in the session are logged
          // and skipped.
          if (obj instanceof SubmitRecordAction) {
            SubmitRecordAction sda = (SubmitRecordAction) obj;
            result.add(sda.getRecord());
          }
        }
      } else {
        throw new IndexingException("No item found for ID: " + pId);
      }
    } catch (Exception e) {
      throw new IndexingException("Error encountered generating test document: " + e, e);
    } 
        
    return result;
  }
  
  public String[] getRequiredDocumentOutputProperties() {
    return ENDECA_REQUIRED_DOCUMENT_OUTPUT_PROPERTIES;
  }

  public String[] getRequiredEveryItemOutputProperties() {
    return ENDECA_REQUIRED_EVERY_ITEM_OUTPUT_PROPERTIES;
  }

  /**
   * Interface for implementing special IndexingOutputConfig specific Loader results.
   */
  public interface LoaderResultsWrapper {
    public LoaderResults getInnerResults();
  }
  
  public class ContextStatusReporter implements IndexingTask.StatusReporter {
    /**
     * Counts are read from the context on every call, so they track the live session.
     */
    Context mContext;
    public ContextStatusReporter(Context pContext) {
      mContext = pContext;
    }
    
    @Override
    public int getSuccessCount() { return mContext.getNumSuccesses(); }
    @Override
    public int getFailureCount() { return mContext.getNumFailures(); }

  }

}
