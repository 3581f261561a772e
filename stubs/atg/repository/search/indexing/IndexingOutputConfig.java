// Stand-in for the indexing framework's output configuration component (the host platform is not available).
package atg.repository.search.indexing;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryItemDescriptorContainer;
import atg.repository.RepositoryUtils;
import atg.repository.search.config.Item;
import atg.repository.search.indexing.formatter.PropertyFormatterImpl;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.search.index.IndexInfo;
import atg.search.multisite.SiteIndexInfoService;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.servlet.Servlet;

/**
 * Says which repository items are indexed and how: an indexing definition
 * file (definitionFile, an XML file whose document element is the top-level
 * item element) read at start into an output item specifier, plus the
 * document-level and every-item properties given as "name[:outputName[:flag...]]"
 * strings. The bulk and incremental loaders do the indexing with it.
 */
public class IndexingOutputConfig extends GenericService {

  String mDefinitionFile;
  Repository mRepository;
  DocumentSubmitter mDocumentSubmitter;
  BulkLoaderImpl mBulkLoader;
  IncrementalLoaderImpl mIncrementalLoader;
  PropertyAccessorImpl mDefaultPropertyAccessor = new PropertyAccessorImpl();
  PropertyFormatterImpl mDefaultFormatter = new PropertyFormatterImpl();
  SiteIndexInfoService mSiteIndexInfoService;
  IndexingSynchronization[] mIndexingSynchronizations;
  VariantProducer[] mVariantProducers = new VariantProducer[0];
  DocumentIdGenerator mDocumentIdGenerator;
  int mMaxIndexedItems;
  OutputItemSpecifier mStaticOutputItemSpecifier, mOutputItemSpecifier;
  /** The document-level output properties, "name[:outputName[:flag...]]". */
  protected String[] mDocumentLevelOutputProperties;
  /** The output properties of every item, top-level or nested. */
  protected String[] mEveryItemOutputProperties;

  /** @return the indexing definition file: absolute, or relative to a configuration directory */
  public String getDefinitionFile() { return mDefinitionFile; }
  /** @param pFile the indexing definition file: absolute, or relative to a configuration directory */
  public void setDefinitionFile(String pFile) { mDefinitionFile = pFile; }

  /** @return the definition file found: as given if it exists, else in the last configuration directory holding it */
  protected File findDefinitionFile() {
    File file = new File(mDefinitionFile);
    if (file.exists() || getNucleus() == null) return file;
    for (File dir : getNucleus().getConfigPath()) if (new File(dir, mDefinitionFile).exists()) file = new File(dir, mDefinitionFile);
    return file;
  }
  /** @return the repository of the items, or null to use the definition's repository-path */
  public Repository getRepository() { return mRepository; }
  /** @param pRepository the repository of the items */
  public void setRepository(Repository pRepository) { mRepository = pRepository; }
  /** @return the submitter the documents go to */
  public DocumentSubmitter getDocumentSubmitter() { return mDocumentSubmitter; }
  /** @param pSubmitter the submitter the documents go to */
  public void setDocumentSubmitter(DocumentSubmitter pSubmitter) { mDocumentSubmitter = pSubmitter; }
  /** @return the loader of baselines */
  public BulkLoaderImpl getBulkLoader() { return mBulkLoader; }
  /** @param pLoader the loader of baselines */
  public void setBulkLoader(BulkLoaderImpl pLoader) { mBulkLoader = pLoader; }
  /** @return the loader of partial updates */
  public IncrementalLoaderImpl getIncrementalLoader() { return mIncrementalLoader; }
  /** @param pLoader the loader of partial updates */
  public void setIncrementalLoader(IncrementalLoaderImpl pLoader) { mIncrementalLoader = pLoader; }
  /** @return the accessor of properties that name none */
  public PropertyAccessorImpl getDefaultPropertyAccessor() { return mDefaultPropertyAccessor; }
  /** @return the formatter of properties that name none */
  public PropertyFormatterImpl getDefaultFormatter() { return mDefaultFormatter; }
  /** @param pFormatter the formatter of properties that name none */
  public void setDefaultFormatter(PropertyFormatterImpl pFormatter) { mDefaultFormatter = pFormatter; }
  /** @return the service telling which sites there are, or null */
  public SiteIndexInfoService getSiteIndexInfoService() { return mSiteIndexInfoService; }
  /** @param pService the service telling which sites there are */
  public void setSiteIndexInfoService(SiteIndexInfoService pService) { mSiteIndexInfoService = pService; }
  /** @return the synchronizations told of indexing sessions, or null */
  public IndexingSynchronization[] getIndexingSynchronizations() { return mIndexingSynchronizations; }
  /** @param pSyncs the synchronizations told of indexing sessions */
  public void setIndexingSynchronizations(IndexingSynchronization[] pSyncs) { mIndexingSynchronizations = pSyncs; }
  /** @return the producers of the variants of each item's document (never null) */
  public VariantProducer[] getVariantProducers() { return mVariantProducers; }
  /** @param pProducers the producers of the variants of each item's document */
  public void setVariantProducers(VariantProducer[] pProducers) { mVariantProducers = pProducers == null ? new VariantProducer[0] : pProducers; }
  /** @return the generator of document ids, or null to use the URL */
  public DocumentIdGenerator getDocumentIdGenerator() { return mDocumentIdGenerator; }
  /** @param pGenerator the generator of document ids */
  public void setDocumentIdGenerator(DocumentIdGenerator pGenerator) { mDocumentIdGenerator = pGenerator; }
  /** @return the most items a load indexes, 0 for no limit */
  public int getMaxIndexedItems() { return mMaxIndexedItems; }
  /** @param pMax the most items a load indexes, 0 for no limit */
  public void setMaxIndexedItems(int pMax) { mMaxIndexedItems = pMax; }
  /** @return the document-level output property strings */
  public String[] getDocumentLevelOutputProperties() { return mDocumentLevelOutputProperties; }
  /** @return the every-item output property strings */
  public String[] getEveryItemOutputProperties() { return mEveryItemOutputProperties; }
  /** @return document-level property strings that are always added */
  public String[] getRequiredDocumentOutputProperties() { return new String[0]; }
  /** @return every-item property strings that are always added */
  public String[] getRequiredEveryItemOutputProperties() { return new String[0]; }
  /** @return the locales documents are made for, null for one document without locale */
  public Locale[] getLocales() { return null; }
  /** @return true on a content-publishing server (never here) */
  public boolean isOnPubServer() { return false; }

  /**
   * @param pPath a repository path
   * @return the unversioned and versioned paths of a versioned repository, null as there are none here
   */
  protected String[] getUnversionedVersionedRepositoryPaths(String pPath) { return null; }

  /** @return a new specifier for the top-level item */
  protected OutputItemSpecifier createOutputItemSpecifier() { return new OutputItemSpecifier(); }

  /**
   * Reads the definition file into the static specifier (through
   * createOutputItemSpecifier and setFromItemType, with the document-level and
   * every-item strings plus the required ones), finds its item types in the
   * repository, calculates the output property names and registers with the
   * incremental loader.
   * @throws ServiceException if the definition can't be read
   */
  @Override
  public void doStartService() throws ServiceException {
    if (mDefinitionFile == null) throw new ServiceException("No definitionFile set on " + getAbsoluteName());
    try {
      Item item = Item.parse(findDefinitionFile());
      OutputItemSpecifier spec = createOutputItemSpecifier();
      spec.setFromItemType(item, null,
          addInStrings(nonNull(getDocumentLevelOutputProperties()), getRequiredDocumentOutputProperties()),
          addInStrings(nonNull(getEveryItemOutputProperties()), getRequiredEveryItemOutputProperties()), this);
      if (mRepository == null && item.getAttribute("repository-path") != null)
        mRepository = (Repository) resolveName(item.getAttribute("repository-path"));
      if (mRepository == null) throw new ServiceException("No repository set on " + getAbsoluteName());
      spec.resolveItemDescriptors(mRepository);
      mStaticOutputItemSpecifier = spec;
      mOutputItemSpecifier = null;
      calculateOutputPropertyNames();
    } catch (ServiceException e) {
      throw e;
    } catch (Exception e) {
      throw new ServiceException("Can't read indexing definition " + mDefinitionFile + ": " + e, e);
    }
    if (getIncrementalLoader() != null) getIncrementalLoader().monitor(this);
  }

  static String[] nonNull(String[] pStrings) { return pStrings == null ? new String[0] : pStrings; }

  /**
   * @param pStrings "name[:...]" strings @param pRequiredStrings strings to add
   * @return pStrings plus the required strings whose name none of pStrings has
   */
  protected String[] addInStrings(String[] pStrings, String[] pRequiredStrings) {
    List<String> list = new ArrayList<>(Arrays.asList(nonNull(pStrings)));
    for (String required : nonNull(pRequiredStrings)) {
      String name = required.split(":")[0].trim();
      boolean found = false;
      for (String str : list) found |= str.trim().split(":")[0].trim().equals(name);
      if (!found) list.add(required);
    }
    return list.toArray(new String[0]);
  }

  /**
   * @return "itemType.property" for each repository property read, and for each property leading
   * to nested items, under the item type that has it and under each of its subtypes
   */
  public List<String> getMonitoredItemDescriptorProperties() {
    Set<String> set = new LinkedHashSet<>();
    List<OutputItemSpecifier> specs = new ArrayList<>();
    getAllOutputItemSpecifiers(specs, getOutputItemSpecifier());
    for (OutputItemSpecifier spec : specs) {
      List<String> specTypes = getTypeAndSubtypeNames(spec.getItemDescriptor());
      List<OutputProperty> props = new ArrayList<>(Arrays.asList(spec.getMetaProperties()));
      props.addAll(Arrays.asList(spec.getTextProperties()));
      for (OutputProperty prop : props) {
        if (prop.getPropertyName().startsWith("$") || prop.isNonRepositoryProperty()) continue;
        List<String> types = prop.getSubtypeName() != null ? getTypeAndSubtypeNames(prop.getParentSubtypeItemDescriptor()) : specTypes;
        for (String name : types) set.add(name + "." + prop.getPropertyName().split("\\.")[0]);
      }
      for (OutputItemSpecifier child : spec.getSubItems())
        for (String name : specTypes) set.add(name + "." + child.getPropertyName());
    }
    return new ArrayList<>(set);
  }

  /** @param pType an item type, or null @return its name and those of its subtypes; none for null */
  static List<String> getTypeAndSubtypeNames(RepositoryItemDescriptor pType) {
    List<String> names = new ArrayList<>();
    if (pType == null) return names;
    names.add(pType.getItemDescriptorName());
    if (pType instanceof RepositoryItemDescriptorContainer)
      for (RepositoryItemDescriptor sub : RepositoryUtils.getAllSubtypeItemDescriptors((RepositoryItemDescriptorContainer) pType))
        names.add(sub.getItemDescriptorName());
    return names;
  }

  /** @return the specifier read from the definition, not changed by name calculation */
  public OutputItemSpecifier getStaticOutputItemSpecifier() { return mStaticOutputItemSpecifier; }

  /** @return the specifier in use; the static one until names were calculated */
  public OutputItemSpecifier getOutputItemSpecifier() {
    return mOutputItemSpecifier != null ? mOutputItemSpecifier : mStaticOutputItemSpecifier;
  }

  /** @param pSpecifier the specifier to use from now on */
  protected void updateOutputItemSpecifier(OutputItemSpecifier pSpecifier) { mOutputItemSpecifier = pSpecifier; }

  /** @return the specifiers of the documents: the top-level one */
  public OutputItemSpecifier[] getDocumentLevelSpecifiers() {
    OutputItemSpecifier spec = getOutputItemSpecifier();
    return spec == null ? new OutputItemSpecifier[0] : new OutputItemSpecifier[] {spec};
  }

  /**
   * Gives each property of the specifier in use an output name if it has none
   * (its property path from the top-level item) and resolves the property
   * accessors named by path. Uses a copy of the static specifier if none is in use.
   */
  public synchronized void calculateOutputPropertyNames() {
    if (mOutputItemSpecifier == null) updateOutputItemSpecifier(mStaticOutputItemSpecifier.createDeepCopy());
    for (OutputProperty prop : getOutputProperties(mOutputItemSpecifier, null)) {
      if (prop.getOutputName() == null) prop.setOutputName(prop.getSourcePropertyPath());
    }
    try {
      modifyOutputItemSpecifier(mOutputItemSpecifier);
    } catch (ServiceException e) {
      vlogError(e, "Can't prepare {0}", mOutputItemSpecifier);
    }
  }

  /**
   * Gives the properties without a formatter the default one, and resolves the
   * property accessors that they name by component path.
   * @param pSpecifier the specifier @throws ServiceException if one can't be resolved
   */
  protected void modifyOutputItemSpecifier(OutputItemSpecifier pSpecifier) throws ServiceException {
    for (OutputProperty prop : getOutputProperties(pSpecifier, null)) {
      if (prop.getFormatter() == null) prop.setFormatter(getDefaultFormatter());
      if (prop.getPropertyAccessor() != null || prop.getPropertyAccessorName() == null) continue;
      Object acc = resolveName(prop.getPropertyAccessorName());
      if (!(acc instanceof PropertyAccessorImpl)) throw new ServiceException("No property accessor at " + prop.getPropertyAccessorName());
      prop.setPropertyAccessor((PropertyAccessorImpl) acc);
    }
  }

  /**
   * @param pList gets the specifier and all nested ones, parents first
   * @param pSpecifier the specifier, may be null
   */
  public static void getAllOutputItemSpecifiers(List<OutputItemSpecifier> pList, OutputItemSpecifier pSpecifier) {
    if (pSpecifier == null) return;
    pList.add(pSpecifier);
    for (OutputItemSpecifier child : pSpecifier.getSubItems()) getAllOutputItemSpecifiers(pList, child);
  }

  /**
   * @param pSpecifier a specifier @param pMeta TRUE for meta, FALSE for text, null for both
   * @return the properties of it and its nested specifiers, generated ones included, suppressed ones too
   */
  protected List<OutputProperty> getOutputProperties(OutputItemSpecifier pSpecifier, Boolean pMeta) {
    List<OutputItemSpecifier> specs = new ArrayList<>();
    getAllOutputItemSpecifiers(specs, pSpecifier);
    List<OutputProperty> list = new ArrayList<>();
    for (OutputItemSpecifier spec : specs) {
      if (!Boolean.FALSE.equals(pMeta)) {
        list.addAll(Arrays.asList(spec.getMetaProperties()));
        list.addAll(Arrays.asList(spec.getGenerativeMetaProperties()));
      }
      if (!Boolean.TRUE.equals(pMeta)) {
        list.addAll(Arrays.asList(spec.getTextProperties()));
        list.addAll(Arrays.asList(spec.getGenerativeTextProperties()));
      }
    }
    return list;
  }

  /** @param pMeta TRUE for meta, FALSE for text, null for both @return those of the specifier in use */
  protected List<OutputProperty> getOutputProperties(Boolean pMeta) {
    return getOutputProperties(getOutputItemSpecifier(), pMeta);
  }

  /** @return all properties of the specifier in use */
  public List<OutputProperty> getAllOutputProperties() { return getOutputProperties(getOutputItemSpecifier(), null); }

  /**
   * @param pContext the context @param pSpecifier the specifier @param pItem an item
   * @return true if the item is of the specifier's item type or a subtype of it
   */
  public boolean shouldIncludeItem(Context pContext, OutputItemSpecifier pSpecifier, RepositoryItem pItem) {
    try {
      return pSpecifier.getItemDescriptor() == null || RepositoryUtils.isTypeOfItemDesc(pItem.getItemDescriptor(), pSpecifier.getItemDescriptor());
    } catch (RepositoryException e) {
      vlogError(e, "Can't read the type of {0}", pItem);
      return false;
    }
  }

  /** Tells every indexing synchronization that a session started. @param pContext the context @throws IndexingException if one fails */
  public void afterSessionStart(Context pContext) throws IndexingException {
    if (mIndexingSynchronizations != null) for (IndexingSynchronization sync : mIndexingSynchronizations) sync.afterSessionStart(pContext);
  }

  /** Tells every indexing synchronization that a session ends. @param pContext the context @throws IndexingException if one fails */
  public void beforeSessionEnd(Context pContext) throws IndexingException {
    if (mIndexingSynchronizations != null) for (IndexingSynchronization sync : mIndexingSynchronizations) sync.beforeSessionEnd(pContext);
  }

  /**
   * Indexes all items with the bulk loader.
   * @param pSession the session to submit to, or null for a new one on the document submitter
   * @param pIndexInfo what is indexed @return the results @throws IndexingException if the load fails
   */
  public BulkLoaderResults bulkLoad(DocumentSubmitterSession pSession, IndexInfo pIndexInfo) throws IndexingException {
    return getBulkLoader().bulkLoad(this, pSession, pIndexInfo);
  }

  /** Indexes all items in a session of its own. @return the results @throws IndexingException if the load fails */
  public BulkLoaderResults bulkLoadForDiagnostics() throws IndexingException {
    return bulkLoad(null, createTestIndexInfo());
  }

  /** @return true if a running bulk load was told to stop @throws RemoteException never here */
  public boolean cancelBulkLoad() throws RemoteException { return getBulkLoader() != null && getBulkLoader().cancel(); }

  /** @return true if a running partial update was told to stop @throws RemoteException never here */
  public boolean cancelIncrementalUpdate() throws RemoteException { return getIncrementalLoader() != null && getIncrementalLoader().cancel(); }

  /**
   * Outputs the documents of one item into a session of the given submitter, which is not ended.
   * @param pRepositoryId the item's id @param pSubmitter the submitter
   * @param pIndexInfo what is indexed, or null for the test one
   * @return the session, null if there is no such item @throws IndexingException if it fails
   */
  public DocumentSubmitterSession executeTestDocumentGeneration(String pRepositoryId, DocumentSubmitter pSubmitter, IndexInfo pIndexInfo)
      throws IndexingException {
    return getBulkLoader().executeTestDocumentGeneration(this, pRepositoryId, pSubmitter,
        pIndexInfo == null ? createTestIndexInfo() : pIndexInfo);
  }

  /**
   * Indexes the changes queued for this config by the incremental loader.
   * @param pIndexInfo what is indexed @param pSession the session to submit to, or null for a new one
   * @return the results @throws IndexingException if the update fails
   */
  public LoaderResults processQueuedIncrementalUpdates(IndexInfo pIndexInfo, DocumentSubmitterSession pSession) throws IndexingException {
    notifyIndexingInitialization();
    LoaderResults results = getIncrementalLoader().processQueuedChangesForConfig(this, pSession);
    notifyIndexingTermination(results);
    return results;
  }

  /** Called before a partial update. */
  protected void notifyIndexingInitialization() {
    vlogDebug("Indexing of {0} starts", getAbsoluteName());
  }

  /** Called after a partial update. @param pResults its results */
  protected void notifyIndexingTermination(LoaderResults pResults) {
    vlogDebug("Indexing of {0} ended: {1}", getAbsoluteName(), pResults);
  }

  /**
   * Hands the end of an indexing run to the incremental loader, which records its state.
   * @param pSuccess true if the run succeeded @param pResults its results @throws IndexingException if it fails
   */
  protected void postIndexingCleanup(boolean pSuccess, LoaderResults pResults) throws IndexingException {
    if (getIncrementalLoader() != null) getIncrementalLoader().postIndexingCleanup(this, pSuccess, pResults);
  }

  /** @return a new IndexInfo with the default settings */
  protected IndexInfo createDefaultIndexInfo() { return new IndexInfo(); }

  /** @param pIndexInfo an IndexInfo to complete before use @throws IndexingException if it can't be */
  protected void initializeIndexInfo(IndexInfo pIndexInfo) throws IndexingException {
    if (pIndexInfo.getContentId() == null) pIndexInfo.setContentId("default");
  }

  /** @return an IndexInfo for test and diagnostic runs @throws IndexingException if it can't be made */
  public IndexInfo createTestIndexInfo() throws IndexingException {
    IndexInfo info = createDefaultIndexInfo();
    info.setIncrementalStateAdjustment(IndexInfo.IncrementalStateAdjustment.NOOP);
    initializeIndexInfo(info);
    return info;
  }

  /** @return the admin page of the component */
  @Override
  protected Servlet createAdminServlet() { return new IndexingOutputConfigAdminServlet(this, getNucleus()); }
}
