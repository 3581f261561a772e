/*
 * Maps between index output property names and repository item property paths, using the indexing
 * output config as its source of truth. doStartService builds the output-name lookup, the
 * source-path-to-specifier map, default value fetchers, two map builders and the identifying
 * output property, and later calls read that state. getValueByOutputPropertyName resolves an
 * output name, checking fixed names first and then dynamic ones through a shared cache, and walks
 * its source path from a repository item using fetchers or bean property access. Flattened records
 * become maps keyed by repository property names through the builders, or are wrapped as entities,
 * optionally by a subclass wrapper factory. Several setters act as test triggers that generate
 * records for an id and log or print them.
 */
package atg.endeca.index.mapping;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.endeca.index.EndecaIndexingOutputConfig;
import atg.endeca.index.record.Record;
import atg.endeca.mapping.RepositorySourcedEntity;
import atg.endeca.mapping.RepositorySourcedEntityFactory;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.DynamicPropertyPropertyAccessor;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.VariantProducer;
import atg.repository.search.indexing.producer.UpdateFromRequestVariantProducer;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides both introspection and wrapping functionality. If IndexingOutputConfig is configured, a wrappingMapper can be
 * asked to provide a map of Endeca PropertyName to RepositoryItemPropertyName, by analyzing the output specifiers.
 *
 * Given a document representation (Map of Endeca PropertyName to List of values), the WrappingMapper can turn the map into a
 * Map of RepositoryItemPropertyName to values. This map can have sub-maps.
 *
 * A WrappingMapper also provides a createRepositorySourcedEntity method which can wrap a document or record representation and
 * provide access to objects by RepositoryItemPropertyName.
 *
 * Subclass wrappers are created by the configured subclassWrapperFactories.
 */
public class WrappingMapper extends GenericService implements RepositorySourcedEntityFactory
{
  public static String
    CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/mapping/WrappingMapper.java#3 $$Change: 1174377 $";
  
  /**
   * Joined with this component's name to form the request attribute key under which getContext
   * keeps one Context per request, so each configured instance has its own.
   */
  static public String CONTEXT_ATTRIBUTE_NAME_PREFIX = "atg.endeca.index.mapping.WrappingMapper.";
  /**
   * Request attribute flag: when it holds Boolean.TRUE, getContext skips updateContextForRequest
   * and returns the context only as reset or newly created.
   */
  static public String SUSPEND_CONTEXT_UPDATES_ATTRIBUTE_NAME= "atg.endeca.index.mapping.WrappingMapper.suspendContextUpdates";
   
  /**
   * Sentinel cached for names that no dynamic property owns, because ConcurrentHashMap cannot hold
   * null values; getOutputPropertyForOutputPropertyName turns it back into null.
   */
  private static final OutputProperty NULL_OUTPUT_PROPERTY = new OutputProperty();

  /**
   * Caches Endeca dynamic output property names to their OutputProperty representation
  {@link atg.repository.search.indexing.specifier.OutputProperty}.
   */
  protected ConcurrentHashMap<String, OutputProperty> mOutputNameToDynamicOutputProperty = new ConcurrentHashMap<>(); 

  protected List<OutputProperty> mRepositoryIdentifyingProperties;
  /**
   * Raw-typed builder used by createValuesByRepositoryNameMapAny; the next field is the
   * Object-typed one used by createValuesByRepositoryNameMap.
   */
  protected ByRepositoryPropertyNameMapBuilder mAnyByRepositoryPropertyNameMapBuilder;
  protected ByRepositoryPropertyNameMapBuilder<Object> mObjectByRepositoryPropertyNameMapBuilder;

  /**
   * Output property identifying the repository item; calculated at startup.
   */
  private OutputProperty mRepositoryItemIdentifyingOutputProperty;

  /**
   * @param pRepositoryItemIdentifyingOutputProperty the repositoryItemIdentifyingOutputProperty to set
   */
  public void setRepositoryItemIdentifyingOutputProperty( OutputProperty pRepositoryItemIdentifyingOutputProperty)
  {
    mRepositoryItemIdentifyingOutputProperty = pRepositoryItemIdentifyingOutputProperty;
  }

  /**
   * @return the mRepositoryItemIdentifyingOutputProperty
   */
  public OutputProperty getRepositoryItemIdentifyingOutputProperty()
  {
    return mRepositoryItemIdentifyingOutputProperty;
  }

  /**
   * Configuration for Endeca Indexing.
   */
  private EndecaIndexingOutputConfig mIndexingOutputConfig;

  /**
   * @param pIndexingOutputConfig the IndexingOutputConfig to set
   */
  public void setIndexingOutputConfig( EndecaIndexingOutputConfig pIndexingOutputConfig)
  {
    mIndexingOutputConfig = pIndexingOutputConfig;
  }

  /**
   * @return indexingConfig 
   */
  public EndecaIndexingOutputConfig getIndexingOutputConfig()
  {
    return mIndexingOutputConfig;
  }
  /**
   * Delegates straight to the config, so it throws NullPointerException when no config is set;
   * doStartService only calls it when a config is present.
   */
  public Map<String, OutputProperty> getSourcePropertyPathToOutputProperty() 
  {
    return getIndexingOutputConfig().getSourcePropertyPathToOutputProperty();
  }
  /**
   * Map Endeca output property name to output property.
   */
  Map<String, OutputProperty> mOutputPropertyNameToOutputProperty;
  
    /**
   * Map Endeca output property name to output property.
   */
  public Map<String, OutputProperty> getOutputPropertyNameToOutputProperty() 
  {
    return mOutputPropertyNameToOutputProperty;
  }

  /**
   * Map source property path to output item specifier. 
   */
  private Map<String, OutputItemSpecifier> mSourcePropertyPathToItemSpecifier;

  /**
   * Map source property path to output item specifier. 
   */
  public Map<String, OutputItemSpecifier> getSourcePropertyPathToItemSpecifier()
  {
    return mSourcePropertyPathToItemSpecifier;
  }

  /**
   * Fallback used for a path step on a repository item when no fetcher is registered under that
   * step's property name.
   */
  private RepositoryItemValueFetcher mDefaultRepositoryItemValueFetcher = new RepositoryItemValueFetcher.RepositoryItemValueFetcherImpl();

  public void setDefaultRepositoryItemValueFetcher(RepositoryItemValueFetcher pDefaultRepositoryItemValueFetcher)
  {
    mDefaultRepositoryItemValueFetcher = pDefaultRepositoryItemValueFetcher;
  }

  public RepositoryItemValueFetcher getDefaultRepositoryItemValueFetcher()
  {
    return mDefaultRepositoryItemValueFetcher;
  }
   /**
    * When set, explicitly names the identifying output property. Surrounding whitespace is trimmed
    * at startup, and a name that doesn't match fails startup.
    */
   private String mRepositoryItemIdentifyingOutputPropertyName;

 
  public void setRepositoryItemIdentifyingOutputPropertyName(String pRepositoryItemIdentifyingOutputPropertyName)
  {
      mRepositoryItemIdentifyingOutputPropertyName = pRepositoryItemIdentifyingOutputPropertyName;
  }

  public String getRepositoryItemIdentifyingOutputPropertyName()
  {
    return mRepositoryItemIdentifyingOutputPropertyName;
  }
  /**
   * Keyed by a single source path part, not by a whole path. At startup, defaults for
   * $repositoryId, $itemDescriptor and $repository are added without replacing fetchers configured
   * here.
   */
  private Map<String, RepositoryItemValueFetcher> mRepositoryPropertyNameToFetcher = new HashMap<>();
  private String mDocumentLevelPropertyNameOverride;
  /**
   * Lazy caches that are computed on first use and never cleared, so later changes to the config's
   * output properties are not reflected.
   */
  volatile OutputProperty[] mDynamicOutputProperties;
  volatile OutputProperty[] mRepositoryIdentifyingOutputProperties;

  /**
   * @param pRepositoryPropertyNameToFetcher the repositoryPropertyNameToFetcher to set
   */
  public void setRepositoryPropertyNameToFetcher( Map<String, RepositoryItemValueFetcher> pRepositoryPropertyNameToFetcher)
  {
    mRepositoryPropertyNameToFetcher = pRepositoryPropertyNameToFetcher;
  }

  /**
   * @return the repositoryPropertyNameToFetcher
   */
  public Map<String, RepositoryItemValueFetcher> getRepositoryPropertyNameToFetcher()
  {
    return mRepositoryPropertyNameToFetcher;
  }

  /**
   * @param pDocumentLevelPropertyNameOverride the document Level Property Name Override to set
   */
  public void setDocumentLevelPropertyNameOverride( String pDocumentLevelPropertyNameOverride)
  {
    mDocumentLevelPropertyNameOverride = pDocumentLevelPropertyNameOverride;
  }

  /**
   * @return the document Level Property Name Override
   */
  public String getDocumentLevelPropertyNameOverride()
  {
    return mDocumentLevelPropertyNameOverride;
  }

  /**
   * Return properties that are dynamic, i.e. can have an open ended variation in their name.
   */
  public OutputProperty[] getDynamicPropertyOutputProperties()
  {
    // Reads the volatile field once into a local, so the null check and the return use the same
    // array.
    OutputProperty[] dynamicProperties = mDynamicOutputProperties;
    if (dynamicProperties == null) {
      List<OutputProperty> listProps = new ArrayList<>();
      List<OutputProperty> props = getIndexingOutputConfig().getAllOutputProperties();
      for (OutputProperty prop : props) {
        // A property counts as dynamic when its accessor is a DynamicPropertyPropertyAccessor;
        // that accessor's ownsDynamicPropertyName decides which concrete names it answers for.
        if ((prop.getPropertyAccessor() instanceof DynamicPropertyPropertyAccessor))
          listProps.add(prop);

      }
      // When nothing matches, an empty array rather than null is stored, so the scan is not
      // repeated.
      mDynamicOutputProperties = dynamicProperties = listProps.toArray(new OutputProperty[0]);
    }
    return dynamicProperties;
  }

  /**
   * @return an array of OutputProperty objects that are part of or equivalent to the repository id.
   * These are output properties that are mapped to repository id properties (including $repositoryId, $baseUrl and $url).
   */
  public OutputProperty[] getRepositoryIdentifyingOutputProperties()
  {
    if (mRepositoryIdentifyingOutputProperties == null) {
      List<OutputProperty> listIdentifying = new ArrayList<>();

      List<OutputProperty> props = getIndexingOutputConfig().getAllOutputProperties();

      for (OutputProperty opropCur : props) {
        // The pseudo-properties $repositoryId, $baseUrl and $url count whatever their descriptor
        // is.
        if (isRepositoryIdEquivalentPropertyName(opropCur.getPropertyName())) {
          listIdentifying.add(opropCur);
          continue;
        }
        if ((opropCur.getPropertyDescriptor() instanceof RepositoryPropertyDescriptor)) {
          RepositoryPropertyDescriptor riDesc = (RepositoryPropertyDescriptor)opropCur.getPropertyDescriptor();
          // Only single-key ids qualify. An id property whose item descriptor has a composite key
          // is skipped, as is one with no item descriptor.
          if ((riDesc.isIdProperty()) && (riDesc.getItemDescriptor() != null) && (!riDesc.getItemDescriptor().hasCompositeKey()))

            listIdentifying.add(opropCur);
        }
      }
      mRepositoryIdentifyingOutputProperties = listIdentifying.toArray(new OutputProperty[0]);
    }
    return mRepositoryIdentifyingOutputProperties;
  }

  private RepositorySourcedEntityFactory.SubclassWrapperFactory[] mSubclassWrapperFactories;

  public void setSubclassWrapperFactories(RepositorySourcedEntityFactory.SubclassWrapperFactory[] pSubclassWrapperFactories)
  {
    mSubclassWrapperFactories = pSubclassWrapperFactories;
  }

  public RepositorySourcedEntityFactory.SubclassWrapperFactory[] getSubclassWrapperFactories()
  {
    return mSubclassWrapperFactories;
  }

  /**
   * Applied at startup to the configured map, so fetchers configured under these names take
   * precedence over the defaults.
   */
  protected void addDefaultRepositoryItemValueFetchers(Map<String, RepositoryItemValueFetcher> pMap)
  {
    addFetcherIfMissing(pMap, "$repositoryId", new RepositoryItemValueFetcher.RepositoryIdFetcher());
    addFetcherIfMissing(pMap, "$itemDescriptor", new RepositoryItemValueFetcher.ItemDescriptorFetcher());
    addFetcherIfMissing(pMap, "$repository", new RepositoryItemValueFetcher.RepositoryFetcher());
  }

  private void addFetcherIfMissing(Map<String, RepositoryItemValueFetcher> pMap, String pName, RepositoryItemValueFetcher pFetcher)
  {
    // A key mapped to null also counts as missing and is replaced.
    if (pMap.get(pName) == null)
      pMap.put(pName, pFetcher);
  }

  /**
   * Get a Context.
   */
  protected Context getContext()
    throws IndexingException
  {
    // With a current request, one Context is created from the config's test context on the first
    // call and stored on the request; later calls in the same request reset and reuse it. Without
    // a request, every call creates a fresh context and stores nothing.
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    Context context = null;
    String strAttrName = null;
    if (request != null) {
      strAttrName = CONTEXT_ATTRIBUTE_NAME_PREFIX+getName();
      context = (Context)request.getAttribute(strAttrName);
    }

    // The reset clears per-document state left by an earlier use in the same request.
    if (context != null)
      resetContext(context);
    else {
      context = getIndexingOutputConfig().createTestContext();
      if (request != null) {
        request.setAttribute(strAttrName, context);
      }
    }
    // Boolean.TRUE.equals treats a missing attribute as false, so updates run unless they are
    // explicitly suspended.
    if ((request != null) && (!Boolean.TRUE.equals(request.getAttribute(SUSPEND_CONTEXT_UPDATES_ATTRIBUTE_NAME)))) {
      updateContextForRequest(context, request);
    }
    return context;
  }

  protected void updateContextForRequest(Context pContext, DynamoHttpServletRequest pRequest)
  {
    // Every UpdateFromRequestVariantProducer, in configured order, writes into one TreeMap kept
    // sorted by key, and that map is then set on the context as its iteration unique params.
    Map mapUniqueParams = new TreeMap();
    for (VariantProducer vpCur : getIndexingOutputConfig().getVariantProducers())
    {
      if ((vpCur instanceof UpdateFromRequestVariantProducer)) {
        ((UpdateFromRequestVariantProducer)vpCur).updateContextToReflectRequest(pContext, pRequest, mapUniqueParams);
      }
    }

    pContext.setIterationUniqueParams(mapUniqueParams);
  }

  protected void resetContext(Context pContext)
  {
    // Only parents, current URL, base URL and document ids are cleared; any other state on the
    // context is kept.
    pContext.clearParents(); pContext.setCurrentURL(null); pContext.setCurrentBaseURL(null); pContext.setDocumentId(null); pContext.setDocumentRepositoryId(null);
  }

  /**
   * Lookup order is the fixed output names first, then the dynamic cache, then a linear scan of
   * dynamic properties. For an unknown name X, the first call scans, caches the first owning
   * property or the sentinel, and returns it or null; a second call for X is answered from the
   * cache without scanning.
   */
  public OutputProperty getOutputPropertyForOutputPropertyName(String pOutputPropertyName)
  {
    OutputProperty oprop = getOutputPropertyNameToOutputProperty().get(pOutputPropertyName);
    if (oprop != null) return oprop;

    oprop = mOutputNameToDynamicOutputProperty.get(pOutputPropertyName);

    if (oprop == null)
    {
      for (OutputProperty dynProp : getDynamicPropertyOutputProperties()) {
        DynamicPropertyPropertyAccessor acc = (DynamicPropertyPropertyAccessor)dynProp.getPropertyAccessor();

        if (acc.ownsDynamicPropertyName(pOutputPropertyName, getIndexingOutputConfig(), dynProp)) {
          // If another thread cached X first, putIfAbsent keeps that entry, and this call still
          // returns the property it found itself.
          this.mOutputNameToDynamicOutputProperty.putIfAbsent(pOutputPropertyName, dynProp);
          oprop = dynProp;
          break;
        }
      }
      if (oprop == null) {
        // remember misses so the dynamic properties aren't searched again
        this.mOutputNameToDynamicOutputProperty.putIfAbsent(pOutputPropertyName, NULL_OUTPUT_PROPERTY);
      }
    }
    // Identity comparison against the sentinel, so a cached miss is reported as null.
    if (oprop == NULL_OUTPUT_PROPERTY) return null;
    return oprop;
  }

  public Object getValueByOutputPropertyName(RepositoryItem pItem, String pOutputPropertyName, boolean pUseContext)
    throws PropertyNotFoundException
  {
    // When pUseContext is true, getContext runs and caches or updates the request's Context. An
    // IndexingException there is logged, not thrown.
    OutputProperty oprop = getOutputPropertyForOutputPropertyName(pOutputPropertyName);

    Context context =null;
    try {
      context = pUseContext ? getContext() : null;
    } catch (IndexingException e) {
      logError(e);
    }
    // An unknown name throws PropertyNotFoundException, and only after the context step has run.
    if (oprop == null) {
      throw new PropertyNotFoundException(pOutputPropertyName);
    }

    Object objValue = pItem;
    // The walk starts at the item, and each path part is read off the current value. For example,
    // with parts [a, b], step a on the item uses a's fetcher with a null type, and step b on the
    // result uses b's fetcher with the output property's type.
    String[] propNames = oprop.getSourcePropertyPathParts();

    for (int i = 0; i < propNames.length; i++) {
      String strPropName = propNames[i];

      if (!(objValue instanceof RepositoryItem)) {
        // Values that are not repository items, such as beans or maps, are read through
        // DynamicBeans.
        objValue = DynamicBeans.getPropertyValue(objValue, strPropName);
      }
      else {
        RepositoryItem item = (RepositoryItem)objValue;

        // The fetcher is chosen by the part name alone, so a $repositoryId part uses the id
        // fetcher at any depth.
        RepositoryItemValueFetcher valueFetcher = getRepositoryPropertyNameToFetcher().get(strPropName);

        if (valueFetcher == null) {
          valueFetcher = getDefaultRepositoryItemValueFetcher();
        }
        // Only the final step passes the output property type, so any type handling applies to the
        // end value; intermediate steps pass null.
        if (i == propNames.length - 1)
          objValue = valueFetcher.getValue(item, strPropName, oprop.getPropertyType());
        else {
          objValue = valueFetcher.getValue(item, strPropName, null);
        }
      }
    }
    return objValue;
  }

  @Override
  public void doStartService()
    throws ServiceException
  {
    if (getIndexingOutputConfig() != null) {
      Map<String, OutputProperty> outNameToProp = new HashMap<>();
      for (OutputProperty outputProp : getSourcePropertyPathToOutputProperty().values()) {
        // A null output name is only warned about; the property is still stored under the null
        // key, which HashMap permits.
        if (outputProp.getOutputName() == null) {
          vlogWarning("No output name for {0}", outputProp);
        }
        // When two properties share an output name, the one seen later in the map's iteration
        // replaces the earlier one.
        outNameToProp.put(outputProp.getOutputName(), outputProp);
      }
      // Wrapped as unmodifiable so callers of the getter cannot alter the lookup.
      mOutputPropertyNameToOutputProperty = Collections.unmodifiableMap(outNameToProp);
      mSourcePropertyPathToItemSpecifier = calculateSourcePropertyNameToItemSpecifier();
    }
    // Runs whether or not a config is set, and before the builders are created.
    addDefaultRepositoryItemValueFetchers(getRepositoryPropertyNameToFetcher());

    createMapBuilders();

    // Must run after the output-name map is built, because an explicit identifying name is looked
    // up there. A ServiceException here fails startup.
    this.mRepositoryItemIdentifyingOutputProperty = calculateRepositoryItemIdentifyingOutputProperty();
  }

  /**
   * Calculate map of source property path to output specifier.
   */
  protected Map<String, OutputItemSpecifier> calculateSourcePropertyNameToItemSpecifier()
  {
    // The static helper flattens the specifier tree into this list. Entries are then keyed by
    // absolute path, so when two specifiers share a path the later one wins.
    List<OutputItemSpecifier> specifiers = new ArrayList<>();

    EndecaIndexingOutputConfig.getAllOutputItemSpecifiers(specifiers, getIndexingOutputConfig().getOutputItemSpecifier());

    Map<String, OutputItemSpecifier> mapResult = new HashMap<>();
    for (OutputItemSpecifier specCur : specifiers) {
      mapResult.put(specCur.getAbsolutePropertyPath(), specCur);
    }
    return mapResult;
  }

  protected void createMapBuilders()
  {
    // Both builders receive this mapper for their configuration lookups and differ only in generic
    // typing.
    mAnyByRepositoryPropertyNameMapBuilder = new ByRepositoryPropertyNameMapBuilder(this);

    mObjectByRepositoryPropertyNameMapBuilder = new ByRepositoryPropertyNameMapBuilder(this);
  }

  /**
   * Takes a record-like source and converts to a map by repository item property names, based on the configuration.
   * Allows for sub-maps.
   *
   * @param pFlattened - Map from source property path to list of values for that property
   * @param pBuildSubMaps - whether sub-maps should be built
   * @return the map representation built by the map builder
   */
  public Map<String, Object> createValuesByRepositoryNameMapAny(Map<String, List<?>> pFlattened, boolean pBuildSubMaps)
  {
    return this.mAnyByRepositoryPropertyNameMapBuilder.buildMapRepresention(pFlattened, pBuildSubMaps);
  }

  public Map<String, Object> createValuesByRepositoryNameMap(Map<String, List<Object>> pFlattened, boolean pBuildSubMaps)
  {
    return this.mObjectByRepositoryPropertyNameMapBuilder.buildMapRepresention(pFlattened, pBuildSubMaps);
  }

  /**
   * @return true if the property name represents an equivalent of repository id.
   */
  public boolean isRepositoryIdEquivalentPropertyName(String pPropertyName)
  {
    // Exact, case-sensitive comparison; a null name throws NullPointerException.
    if ((pPropertyName.equals("$repositoryId")) || (pPropertyName.equals("$baseUrl")) || (pPropertyName.equals("$url")))

      return true;
    return false;
  }

  public boolean isUrlPropertyName(String pPropertyName)
  {
    // Excludes $repositoryId, which isRepositoryIdEquivalentPropertyName accepts.
    return (pPropertyName.equals("$url")) || (pPropertyName.equals("$baseUrl"));
  }

  /**
   * Returns null for null values. Otherwise values are turned into ids and wrapped lazily for the
   * item descriptor of the property's parent specifier.
   */
  public List<RepositoryItem> createLazyRepositoryItemListForValues(OutputProperty pOutputProperty, List<Object> pValues)
  {
    if (pValues == null) return null;

    List<String> listRepoIds = new ArrayList<>();

    boolean bUrls = isUrlPropertyName(pOutputProperty.getPropertyName());

    for (Object valueCur : pValues) {
      if (valueCur == null)
      {
        // Null values keep their position as null ids.
        listRepoIds.add(null);
      }
      else
      {
        if (!bUrls) {
          listRepoIds.add(valueCur.toString());
          continue;
        }

        String strURI = valueCur.toString();

        // For URL properties, each value is parsed as a repository URI and part 2 is taken as the
        // id. Unparsable URIs are logged and dropped, so [uri1, null, bad] gives [id1, null], a
        // list shorter than the input.
        String[] uriParts = RepositoryUtils.getPartsOfRepositoryURI(strURI);
        if (uriParts == null) {
          vlogWarning("Unable to parse atgrep URI: {0}", strURI);
        }
        else
          listRepoIds.add(uriParts[2]);
      }
    }
    // The descriptor is checked after the loop, so a missing descriptor throws even for an empty
    // value list.
    RepositoryItemDescriptor itemDesc = pOutputProperty.getParentSpecifier().getItemDescriptor();
    if (itemDesc == null) {
      throw new RuntimeException("Missing item descriptor for property " + 
        pOutputProperty.getSourcePropertyPath());
    }
    return new LazyRepositoryItemList(itemDesc.getRepository(), itemDesc.getItemDescriptorName(), listRepoIds);
  }

  /**
   * An explicit name wins and must exist. Otherwise the first document-level specifier is
   * searched, meta properties before text properties, and an exact $repositoryId is preferred
   * anywhere: with meta [$url] and text [$repositoryId], the first loop returns $repositoryId.
   * Only when no exact match exists does the first $baseUrl or $url in that order win.
   */
  public OutputProperty calculateRepositoryItemIdentifyingOutputProperty()
    throws ServiceException
  {
    String strExplicitPropName = getRepositoryItemIdentifyingOutputPropertyName();

    if (strExplicitPropName != null) {
      strExplicitPropName = strExplicitPropName.trim();
      OutputProperty oprop = getOutputPropertyNameToOutputProperty().get(strExplicitPropName);

      if (null != oprop) return oprop;

      throw new ServiceException("Failed to find output property specified from repositoryItemIdentifyingOutputPropertyName: " + 
        strExplicitPropName + " in " + getOutputPropertyNameToOutputProperty().keySet());
    }

    OutputItemSpecifier[] docSpecs = getIndexingOutputConfig().getDocumentLevelSpecifiers();
    if (docSpecs.length == 0) {
      throw new ServiceException("No document level specifiers found.");
    }
    // Only the first document-level specifier is consulted; any others are ignored.
    OutputItemSpecifier itemSpec = docSpecs[0];

    List<OutputProperty> listSubProps = new ArrayList<>();
    if (itemSpec.getMetaProperties() != null) {
      listSubProps.addAll(Arrays.asList(itemSpec.getMetaProperties()));
    }
    // Null arrays are skipped, so a specifier with neither meta nor text properties falls through
    // to the final exception.
    if (itemSpec.getTextProperties() != null) {
      listSubProps.addAll(Arrays.asList(itemSpec.getTextProperties()));
    }
    for (OutputProperty propCur : listSubProps) {
      if ("$repositoryId".equals(propCur.getPropertyName()))
      {
        return propCur;
      }
    }

    for (OutputProperty propCur : listSubProps) {
      if (isRepositoryIdEquivalentPropertyName(propCur.getPropertyName()))
      {
        return propCur;
      }
    }
    throw new ServiceException("Failed to find identifying output property.");
  }

  public RepositorySourcedEntity createRepositorySourcedEntity(Map<String, List<Object>> pMap, Object pSourceObject)
  {
    return new RepositorySourcedEntityImpl(this, pMap, null, pSourceObject);
  }

  public RepositorySourcedEntity createRepositorySourcedEntityWrapperSubclass(Map<String, List<Object>> pMap, Object pSourceObject, Class pParentClass)
  {
    // Factories are checked first, so an unsupported class logs an error and returns null without
    // building the inner entity.
    if (!canWrapWithSubClass(pParentClass)) {
      vlogError("Cannot wrap {0} with parent class {1}", pMap, pParentClass);
      return null;
    }
    RepositorySourcedEntity entityInner = createRepositorySourcedEntity(pMap, pSourceObject);
    return wrapWithSubClass(entityInner, pParentClass);
  }

  /**
   * Write-only trigger: the getter always returns null, and assigning an id runs the test in the
   * setter below.
   */
  public String getTestRecordId()
  {
    return null;
  }

  /**
   * Generates test records for the given id and logs their value maps.
   * @param pId
   * @throws IndexingException
   */
  public void setTestRecordId(String pId)
    throws IndexingException
  {
    // For each generated record, logs the raw multi-value map, the map coerced to output property
    // types, and a single-value view of the coerced map.
    List<Record> records = getIndexingOutputConfig().generateTestRecords(pId);

    vlogInfo("records {0}", records);
    RepositorySourcedEntityComparer comparer = new RepositorySourcedEntityComparer(this);

    for (Record recordCur : records) {
      vlogInfo("multiValueMap: {0}", recordCur.getNameToValuesMap());

      Map mapCoerced = comparer.coerceToOutputPropertyTypes(recordCur.getNameToValuesMap());

      vlogInfo("coercedMap: {0}", mapCoerced);

      vlogInfo("singleValueMap: {0}", new SingleValueMapWrapper(mapCoerced));
    }
  }

  public String getFakeTestRecordId()
  {
    return null;
  }

  public void setFakeTestRecordId(String pId)
    throws IndexingException
  {
    // Each generated record is handed to the comparer, which wraps it and compares it with the
    // repository item.
    List<Record> records = getIndexingOutputConfig().generateTestRecords(pId);

    vlogInfo("records {0}", records);
    RepositorySourcedEntityComparer comparer = new RepositorySourcedEntityComparer(this);

    for (Record recordCur : records) {
      comparer.wrapRecordAndCompareToRepositoryItem(recordCur);
    }
  }

  public String getTestByRepositoryNamesRecordId()
  {
    return "Tests generating a reverse-flattened map by repository property names.. ";
  }

  /**
   * Generates test records for the given id and prints their maps by repository property names.
   * @param pId
   * @throws IndexingException
   */
  public void setTestByRepositoryNamesRecordId(String pId)
    throws IndexingException
  {
    // Each record's values are coerced to output property types, reverse-flattened with sub-maps,
    // then logged and printed to standard output.
    List<Record> records = getIndexingOutputConfig().generateTestRecords(pId);

    vlogInfo("records {0}", records);
    RepositorySourcedEntityComparer comparer = new RepositorySourcedEntityComparer(this);

    for (Record recordCur : records) {
      Map mapCoerced = comparer.coerceToOutputPropertyTypes(recordCur.getNameToValuesMap());
      Map mapByRepositoryName = createValuesByRepositoryNameMap(mapCoerced, true);

      vlogInfo("byRepositoryName: {0}", mapByRepositoryName);

      printNestedMap(mapByRepositoryName, "  ");
    }
  }

  /**
   * Recurses into Map values with a prefix two spaces deeper, starting a new line after the key.
   * Keys are cast to String, and a null map prints null.
   */
  protected void printNestedMap(Map<String, Object> pMap, String pPrefix)
  {
    String newPrefix = pPrefix + "  ";

    if (pMap == null) {
      System.out.println("null");
    } else {
      System.out.println();

      for (Map.Entry entryCur : pMap.entrySet()) {
        System.out.print(pPrefix + (String)entryCur.getKey() + ": ");

        if ((entryCur.getValue() instanceof Map))
          printNestedMap((Map)entryCur.getValue(), newPrefix);
        else {
          System.out.println(entryCur.getValue());
        }
      }
    }
  }

  /**
   * True when any factory accepts the class; false when no factories are configured.
   */
  protected boolean canWrapWithSubClass(Class pParentClass)
  {
    RepositorySourcedEntityFactory.SubclassWrapperFactory[] factories = getSubclassWrapperFactories();

    if (factories == null) return false;

    for (RepositorySourcedEntityFactory.SubclassWrapperFactory factoryCur : factories) {

      if (factoryCur.canCreateSubclassWrapper(pParentClass)) return true; }
    return false;
  }

  /**
   * The first factory that accepts the class decides, and later ones are not tried. Its result
   * must be assignable to pParentClass or a ClassCastException is thrown; a null result is
   * returned as null.
   */
  protected RepositorySourcedEntity wrapWithSubClass(RepositorySourcedEntity pEntity, Class pParentClass)
  {
    RepositorySourcedEntityFactory.SubclassWrapperFactory[] factories = getSubclassWrapperFactories();

    if (factories == null) return null;

    for (RepositorySourcedEntityFactory.SubclassWrapperFactory factoryCur : factories) {

      if (factoryCur.canCreateSubclassWrapper(pParentClass)) {
        RepositorySourcedEntity result = factoryCur.createSubclassWrapper(pEntity, pParentClass);

        if ((result != null) && (!pParentClass.isAssignableFrom(result.getClass())))
        {
          throw new ClassCastException(pParentClass.getName());
        }return result;
      } }
    return null;
  }
}
