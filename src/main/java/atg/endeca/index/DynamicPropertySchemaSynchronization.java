package atg.endeca.index;

import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.endeca.index.schema.SchemaExporter;
import atg.nucleus.PostStartupAction;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.AdditionalPropertiesPropertyAccessor;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingSynchronization;
import atg.repository.search.indexing.ProcessingPropertiesCallback;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This extension to {@link ExporterHelperIndexingSynchronization} publishes the schemas for the dynamic properties
 * bound to {@link OutputProperty}.
 * <p>
 * As a {@link ProcessingPropertiesCallback} it remembers, during a bulk load, which output properties were
 * produced by property generators or by an {@link AdditionalPropertiesPropertyAccessor}, together with the
 * applications they were seen for, and keeps them in a global map on the {@link Context}. Afterwards schema
 * records for these properties are created per application using the configured {@link SchemaExporter}.
 * <p>
 * Only indexing runs whose IndexingOutputConfig is the one of the schema exporter are handled.
 */
public class DynamicPropertySchemaSynchronization extends ExporterHelperIndexingSynchronization<SchemaExporter>
  implements IndexingSynchronization, ProcessingPropertiesCallback
{
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/DynamicPropertySchemaSynchronization.java#4 $$Change: 1179550 $";
  
  
  //-------------------------------------
  // Constants
  //-------------------------------------  
  
  public static final String ATTR_DYNAMIC_PROPERTIES =
    DynamicPropertySchemaSynchronization.class.getName() + ".dynamicProperties";  

  //-------------------------------------
  // Properties
  //-------------------------------------

  //-------------------------------------
  // property: everyDynamicSchemaRecordProperties
  private Map<String, String> mEveryDynamicSchemaRecordProperties;
  /**
   * 
   * @param pEveryDynamicSchemaRecordProperties any configure property attributes to add every schema record of dynamic properties
   */
  public void setEveryDynamicSchemaRecordProperties(Map<String, String> pEveryDynamicSchemaRecordProperties)
    { mEveryDynamicSchemaRecordProperties = pEveryDynamicSchemaRecordProperties; }
  /** @return any configure property attributes to add every schema record of dynamic properties */
  public Map<String, String> getEveryDynamicSchemaRecordProperties() { return mEveryDynamicSchemaRecordProperties; }
  
  //-------------------------------------
  // property: schemaExporter
  /** 
   * the SchemaExporter to use for this exporter.
   * @param pSchemaExporter
   */
  public void setSchemaExporter(SchemaExporter pSchemaExporter) { setExporter(pSchemaExporter); }
  /** @return the SchemaExporter to use for this exporter. */
  public SchemaExporter getSchemaExporter() { return getExporter(); }
  
  /**
   * If we're configured as a POGO, this is the path to the schemaExporter given as a nucleus path.
   * @param pSchemaExporterPath 
   * @beaninfo
   *     description: If we're configured as a POGO, this is the path to the schemaExporter given as a nucleus path.
   */
  public void setSchemaExporterPath(String pSchemaExporterPath) { mSchemaExporterPath = pSchemaExporterPath; }
  /** @return If we're configured as a POGO, this is the path to the schemaExporter given as a nucleus path. */
  public String getSchemaExporterPath() { return mSchemaExporterPath; }
  private String mSchemaExporterPath;
  
  /**
   * Constructor.
   */
  public DynamicPropertySchemaSynchronization() {}

  //-------------------------------------
  // method: afterSessionStart
  @Override
  public void afterSessionStart(Context pContext) throws IndexingException
  {
    // Only bulk loads collect dynamic properties. For incremental runs no map is created, so no
    // schema records follow.
    if (!pContext.isBulkLoad()) return;
    // The configs are compared by reference, not with equals. A run that uses a different config
    // instance is rejected even if it is configured the same way.
    if (pContext.getIndexingOutputConfig() != getSchemaExporter().getIndexingOutputConfig()) {
      vlogError("IndexingOutputConfig of current indexing run != IndexingOutputConfig of the schema exporter ({0.absoluteName} != {1.absoluteName}.",
        pContext.getIndexingOutputConfig(), getSchemaExporter().getIndexingOutputConfig());
      // No map is stored for this run. processingProperties applies the same config check, so it
      // will not create one later either.
      return;
    }
    
    // set up a systemwide set in the contxt to publish prop defns after bulkexport
    pContext.setGlobalAttribute(ATTR_DYNAMIC_PROPERTIES, new ConcurrentHashMap<String, DynamicOutputPropertyInfo>());
  }

  //-------------------------------------
  // method: shouldSubmitAdditionalRecords
  @Override
  protected boolean shouldSubmitAdditionalRecords(EndecaContext pEndecaContext)
  {
    // This mirrors afterSessionStart: schema records are only added after a bulk load.
    if (!pEndecaContext.isBulkLoad()) return false;
    
    // look across dynamic properties and determine if any have any applications to process.
    Set<String> applications = new HashSet<String>();  // OK slow, but simple.
    
    @SuppressWarnings("unchecked")
    ConcurrentHashMap<String,DynamicOutputPropertyInfo> nameToPropertyInfo = (ConcurrentHashMap<String, DynamicOutputPropertyInfo>)pEndecaContext.getGlobalAttribute(ATTR_DYNAMIC_PROPERTIES);

    vlogDebug("nameToPropertyInfo: {0}", nameToPropertyInfo);
    
    // The attribute is absent when afterSessionStart rejected the run and no properties were
    // recorded.
    if (nameToPropertyInfo != null)
    {
      for (DynamicOutputPropertyInfo infoCur : nameToPropertyInfo.values())
      {
        if (infoCur != null)
          applications.addAll(infoCur.getApplications());
      }
    }
    
    // Returns true as soon as any recorded property carries at least one application. For example,
    // {a=[App1], b=[]} gives true.
    return !applications.isEmpty();
  }

  //-------------------------------------
  // method: createAdditionalRecordsForCurrentApplication
  @SuppressWarnings("unchecked")
  @Override
  protected Records createAdditionalRecordsForCurrentApplication(EndecaContext pContext)
  {
    // The map is expected to be present. shouldSubmitAdditionalRecords returns false when it is
    // absent.
    ConcurrentHashMap<String,DynamicOutputPropertyInfo> nameToPropertyInfo =
      (ConcurrentHashMap<String, DynamicOutputPropertyInfo>)pContext.getGlobalAttribute(ATTR_DYNAMIC_PROPERTIES);

    // now, select only those which apply to the given application
    String strAppName = getCurrentApplicationName(pContext);
    List<OutputProperty> listOutputProps = 
      getOutputPropertiesForApplication(nameToPropertyInfo.values(), strAppName);
      
    // When no dynamic property was seen for this application, the result is null rather than an
    // empty Records.
    if (listOutputProps.isEmpty()) return null;
    
    // create schema records just for these properties, as other schemas would, then add the
    // configured properties to all of these records.
    Records records = getSchemaExporter().createEmptyRecords();
    getSchemaExporter().addSchemaRecordsForProperties(
        listOutputProps, records, pContext.getCurrentDocumentLocale(), false, true);
    
    // The configured attributes are added after the schema records are built, so every created
    // record gets them. For example, 3 records and 2 entries give 6 addPropertyValue calls.
    modifyRecords(listOutputProps, records, pContext.getCurrentDocumentLocale());
    return records;
  }
  
  /**
   * Apply additional properties to all records, such as the value of {@link #getEveryDynamicSchemaRecordProperties()}.
   * 
   * @param pSourceProperties the list of source properties.
   * @param pRecords the target set of records.
   * @param pLocale the locale.
   */
  protected void modifyRecords(List<OutputProperty> pSourceProperties, Records pRecords, Locale pLocale)
  {
    // With a null map, the records stay exactly as the schema exporter created them.
    if (getEveryDynamicSchemaRecordProperties() != null)
    {
      for (Record recordCur : pRecords.getRecords())
        for (Map.Entry<String, String> entryCur : getEveryDynamicSchemaRecordProperties().entrySet())
          recordCur.addPropertyValue(entryCur.getKey(), entryCur.getValue());
    }
  }

  //-------------------------------------
  // helpers
  protected List<OutputProperty> getOutputPropertiesForApplication(
    Collection<DynamicOutputPropertyInfo> pInfos, String pApplicationName)
  {
    List<OutputProperty> listNew = new ArrayList<OutputProperty>();
    // The result order follows the map's iteration order, not the order in which the properties
    // were recorded.
    for (DynamicOutputPropertyInfo infoCur : pInfos)
      if (infoCur.getApplications().contains(pApplicationName))
        listNew.add(infoCur.getOutputProperty());
    return listNew;
  }

  
  //-------------------------------------
  // method: processingProperties
  @SuppressWarnings("unchecked")
  @Override
  public void processingProperties(Context pContext, RepositoryItem pItem,
    OutputItemSpecifier pSpecifier, OutputProperty[] pProperties, boolean pIsMeta,
    Map<OutputProperty, Object> pGeneratorMap)
  {
    // This callback runs for every item, so the bulk-load and config checks are repeated here.
    if (!pContext.isBulkLoad() || pContext.getIndexingOutputConfig() != getSchemaExporter().getIndexingOutputConfig())
    {
      vlogDebug("Not a bulk loader or SchemaExporter doesn't match the one for IOC.");
      return;
    }
    
    // Deal with changes from PropertyGenerators as well as those produced elsewhere.
    if (pGeneratorMap != null && !pGeneratorMap.isEmpty())
    {
      ConcurrentHashMap<String,DynamicOutputPropertyInfo> nameToPropertyInfo =
        (ConcurrentHashMap<String, DynamicOutputPropertyInfo>)pContext.getGlobalAttribute(ATTR_DYNAMIC_PROPERTIES);
      // The map is created lazily, so output from generators is recorded even if the attribute was
      // never set for this context.
      if (nameToPropertyInfo == null)
      {
        nameToPropertyInfo = new ConcurrentHashMap<String, DynamicOutputPropertyInfo>();
        pContext.setGlobalAttribute(ATTR_DYNAMIC_PROPERTIES, nameToPropertyInfo);
      }
      
      // Only the generated OutputProperty keys are recorded; the generated values are ignored.
      processDynamicOutputProperties(pContext, pItem, pSpecifier,
        pGeneratorMap.keySet(), pIsMeta);
    }

    // Also deal with properties that are provided through an AdditionalPropertiesPropertyAccessor.
    // Let's put these into the global combined set.

    if (pSpecifier.getPropertyAccessor() instanceof AdditionalPropertiesPropertyAccessor
      && pProperties != null && pProperties.length!=0)
    {
      // Let's only take properties when they are not just the specifier's own explicit properties
      OutputProperty[] propsExplicit = pIsMeta ? pSpecifier.getMetaProperties() : pSpecifier.getTextProperties();
      // This is a reference comparison. If the accessor hands back the specifier's own explicit
      // array, those properties are not dynamic and are skipped. A copy with the same content
      // would still be recorded.
      if (propsExplicit != pProperties)
        processDynamicOutputProperties(pContext, pItem, pSpecifier, Arrays.asList(pProperties), pIsMeta);
    }
  }
  
  //-------------------------------------
  /**
   * @param pContext Indexing context.
   * @param pItem the repository item being processed
   * @param pSpecifier The output item specifier for the item being processed.
   * @param pOutputProperties the output properties previously resulting from the Property Accessor invoking CallBack.
   * @param pIsMeta true if the properties were for meta-data.
   */
  @SuppressWarnings("unchecked")
  protected void processDynamicOutputProperties(Context pContext, RepositoryItem pItem, OutputItemSpecifier pSpecifier,
    Collection<OutputProperty> pOutputProperties, boolean pIsMeta)
  {
    vlogDebug("Processing properties, {0} of {1.absolutePropertyPath}.",
      pOutputProperties, pSpecifier);
      
    ConcurrentHashMap<String,DynamicOutputPropertyInfo> nameToPropertyInfo =
      (ConcurrentHashMap<String, DynamicOutputPropertyInfo>)pContext.getGlobalAttribute(ATTR_DYNAMIC_PROPERTIES);

    if (nameToPropertyInfo == null)
    {
      nameToPropertyInfo = new ConcurrentHashMap<String, DynamicOutputPropertyInfo>();
      pContext.setGlobalAttribute(ATTR_DYNAMIC_PROPERTIES, nameToPropertyInfo);
    }

    for (OutputProperty outputProp : pOutputProperties)
    {
      // in here we store the OP away for use by schema export later.
      DynamicOutputPropertyInfo infoNew = new DynamicOutputPropertyInfo(pSpecifier, outputProp);
      // The key is the case-sensitive output name. The first OutputProperty seen for a name is
      // kept; later ones with the same name only add their application to it.
      DynamicOutputPropertyInfo infoExisting = nameToPropertyInfo.putIfAbsent(outputProp.getOutputName(), infoNew);
      if (infoExisting == null)
        vlogDebug("Added dynamic OutputProperty {0.outputName}.", outputProp);

      // add the application name to the set that is the value in the map.
      Set<String> setApplications = infoExisting!=null ? infoExisting.getApplications() : infoNew.getApplications();
      // The application name comes from the schema exporter's configuration for this context.
      // Recording it is what later selects the property in
      // createAdditionalRecordsForCurrentApplication.
      IndexingApplicationConfiguration indexAppConfig = getSchemaExporter().getIndexingApplicationConfiguration();
      String strAppName = indexAppConfig.getApplicationName(pContext);
      if (!setApplications.contains(strAppName))
        setApplications.add(strAppName);
    }
  }

  //-------------------------------------
  // method: doStartService
  @Override
  public void doStartService()
    throws ServiceException
  {
    super.doStartService();
    // The exporter path is resolved only after Nucleus startup. An exporter set directly takes
    // precedence and the path is then ignored.
    getNucleus().addPostStartupAction(new PostStartupAction()
    {
      @Override
      public void performAction()
      {
        // we only work with a schema exporter, and this may have been configured by path rather than object.
        if (getSchemaExporter() == null && getSchemaExporterPath() != null)
        {
          setSchemaExporter(
            (SchemaExporter)getNucleus().resolveName(getSchemaExporterPath(), getNameContext(), true));
          // A failed resolution is only logged and does not stop startup. The exporter stays null.
          if (getSchemaExporter() == null)
            vlogError("Failed to resolve schemaExportPath {0}", getSchemaExporterPath());
        }     
      }
    });
  }

  //-------------------------------------
  // class: DynamicOutputPropertyInfo
  /**
   * A class that remembers a dynamic OutputProperty together with the OutputItemSpecifier it was
   * seen with. This class is allowed to remember multiple applications that may use this property.
   *
   * This is used as the "value" in the map from output-property-name (case-sensitive) to this object.
   *
   */
  public static class DynamicOutputPropertyInfo
  {
    /**
     * These are the specifier and property from the call that first registered this output name.
     */
    OutputItemSpecifier mSpecifier;
    OutputProperty      mOutputProperty;
    /**
     * This set is shared through the global map and may be updated while
     * shouldSubmitAdditionalRecords iterates it. Iteration sees a snapshot.
     */
    Set<String>         mApplications = new CopyOnWriteArraySet<String>();
    
    /**
     * Constructor
     * @param pSpecifier the specifier passed when the property was defined.
     * @param pOutputProperty the created property
     */
    public DynamicOutputPropertyInfo(OutputItemSpecifier pSpecifier, OutputProperty pOutputProperty)
    {
      mSpecifier = pSpecifier;
      mOutputProperty = pOutputProperty;
    }
    
    /** @return the specifier passed when the property was defined. */
    public OutputItemSpecifier getSpecifier() { return mSpecifier; }
    /** @return the created output property. */
    public OutputProperty getOutputProperty() { return mOutputProperty; }
    /** @return the set of applications.  This set is thread-safe. */
    public Set<String> getApplications() { return mApplications; }
    
    @Override
    public String toString()
    {
      // The output starts with Object.toString, which is the class name and identity hash.
      StringBuilder strbuf = new StringBuilder(super.toString());
      strbuf.append("[");
      strbuf.append("outputProperty=").append(getOutputProperty());
      strbuf.append(",applications=").append(getApplications());
      strbuf.append("]");
      return strbuf.toString();
    }
  }
}
