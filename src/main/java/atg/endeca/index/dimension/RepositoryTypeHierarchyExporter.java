package atg.endeca.index.dimension;

import atg.core.util.ResourceUtils;
import atg.endeca.index.EndecaContext;
import atg.endeca.index.EndecaIndexingOutputConfig;
import atg.endeca.index.PerApplicationExporter;
import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.endeca.index.schema.DimensionNameProvider;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.LoaderResults;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * This is a specialized version of <code>PerApplicationExporter</code> designed
 * to export the types used in a document structure as a dimension hierarchy.
 * <p>
 * Each type is exported as a member of the dimension.  All types referenced by the index
 * structure are exported as members of the dimension.  Additionally, parent types of those
 * types are exported, so the hierarchy is made available when displaying the dimension.
 * <p>
 * In the typical case, you would export the type of the all items with a single
 * instance of this export to a global dimension.  Supplementary types could be
 * added to the indexing output configuration to force the export of dimension members
 * for those types as well.
 * <p>
 * Example Nucleus setup:
 * <pre>
 * $class=atg.endeca.index.dimension.RepositoryTypeHierarchyExporter
 * indexingOutputConfig=&lt;ordered list of indexingOutputConfig&gt;
 *  <i># the dimension name</i>
 * dimensionName=&lt;name of dimension&gt;
 * resourceBundleName=&lt;resource bundle name&gt;
 *  <i># if enabled we will generate additional fields</i>
 * multiLanguageSynonyms=&lt;bool&gt;
 *  <i># force it to the baseline instead of dynamic updates</i>
 * forceToBaselineOnChange=&lt;bool&gt;
 * </pre>
 */
@SuppressWarnings("unchecked")
public class RepositoryTypeHierarchyExporter extends PerApplicationExporter
  implements DimensionNameProvider
{
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/dimension/RepositoryTypeHierarchyExporter.java#4 $$Change: 1179550 $";
  //---------------------------------------------------------------------------
  // PROPERTIES
  //---------------------------------------------------------------------------

  //---------------------------------------------------------------------------
  // property: CreateRootNode

  private boolean mCreateRootNode = true;

  /**
   * A root node is generally required in order to create hierarchies of more
   * than one level.
   * DEFAULT: true */
  public void setCreateRootNode(boolean pCreateRootNode) {
    mCreateRootNode = pCreateRootNode;
  }

  /** @see #setCreateRootNode */
  public boolean isCreateRootNode() {
    return mCreateRootNode;
  }

  //---------------------------------------------------------------------------
  // property: ResourceBundleName
  private String mResourceBundleName;

  public void setResourceBundleName(String pResourceBundleName){
    mResourceBundleName= pResourceBundleName;
  }

  public String getResourceBundleName(){
    return mResourceBundleName;
  }

  //---------------------------------------------------------------------------
  // property: DimensionName

  private String mDimensionName;

  /**
   * The name of the dimension to be exported.
   * DEFAULT: no default value */
  public void setDimensionName(String pDimensionName) {
    mDimensionName = pDimensionName;
  }

  /** @see #setDimensionName */
  public String getDimensionName() {
    return mDimensionName;
  }

  //---------------------------------------------------------------------------
  // property: DimensionDisplayName

  private String mDimensionDisplayName;

  /**
   * What to display in the dimension list, instead of the dimension name as
   * defined in the indexing config.
   * DEFAULT: same as dimension name */
  public void setDimensionDisplayName(String pDimensionDisplayName) {
    mDimensionDisplayName = pDimensionDisplayName;
  }

  /**
   * @see #setDimensionDisplayName
   */
  public String getDimensionDisplayName() {
    return mDimensionDisplayName;
  }

  //---------------------------------------------------------------------------
  // property: TypeOutputProperties

  private volatile Set<OutputPropertyWrapper> mTypeOutputProperties;

  /**
   * The output properties of this indexing output config that correspond to
   * this particular dimension.  Typically there will be a single output
   * property for this dimension, but multiple could be defined.  If not set,
   * this is filled in by getAllReferencedTypes().
   */
  public void setTypeOutputProperties(Set<OutputPropertyWrapper> pTypeOutputProperties) {
    mTypeOutputProperties = pTypeOutputProperties;
  }

  /**
   * @see #setTypeOutputProperties
   */
  public Set<OutputPropertyWrapper> getTypeOutputProperties() {
    // The lazy fill runs only once the config and its item specifier exist; if they are absent or
    // reading fails, this still returns null.
    if (mTypeOutputProperties == null) {
      EndecaIndexingOutputConfig ioc = getIndexingOutputConfig();
      if (ioc != null && ioc.getOutputItemSpecifier() != null) {
        try {
          getAllReferencedTypes();
        }
        catch (IndexingException e) {
          logError(e); 
        }
      }
    }
    
    return mTypeOutputProperties;
  }

  /**
   * Looks up the dimension display name in the resource bundle for the
   * default locale.
   * @return String name
   */
  public String getDimensionDisplayNameFromResource(){
    return getDimensionDisplayNameFromResource(Locale.getDefault());
  }

  /**
   * Return the name of the Dimension from the resource bundle.
   * @param pLocale
   * @return the display name, or null if none is found
   */
  protected String getDimensionDisplayNameFromResource(Locale pLocale){
    
    if(getResourceBundleName() != null){
      ResourceBundle bundleFound =  ResourceUtils.getBundle(getResourceBundleName(),pLocale ); 
      // Checking the key first avoids the MissingResourceException that ResourceBundle.getString
      // throws for an absent key; a missing bundle name or key yields null.
      if(bundleFound.containsKey(getDimensionName())){
        return bundleFound.getString(getDimensionName());
      }
    }
    return null;   
  }
  //---------------------------------------------------------------------------
  // property: MultiLanguageSynonyms
  private boolean mMultiLanguageSynonyms = false;
  
  /**
   * Produce Synonym fields
   * @param pMultiLanguageSynonyms
   */
  public void setMultiLanguageSynonyms(boolean pMultiLanguageSynonyms){
    mMultiLanguageSynonyms = pMultiLanguageSynonyms;
  }
  
  /**
   * 
   * @return multi language synonyms
   */
  public boolean getMultiLanguageSynonyms(){
    return mMultiLanguageSynonyms;
  }

  //---------------------------------------------------------------------------
  // property: RootParentSpecifier

  private String mRootParentSpecifier;

  /**
   * This property allows you to override the parent specifier of the root
   * dimval.  By default the dimension name is used.  But it may be useful to
   * create a root specifier node with a value that has spaces or other
   * problematic value.  Or, in some cases, nesting the dimension hierarchy
   * within another hierarchy.
   * DEFAULT: dimension name */
  public void setRootParentSpecifier(String pRootParentSpecifier) {
    mRootParentSpecifier = pRootParentSpecifier;
  }

  /** @see #setRootParentSpecifier */
  public String getRootParentSpecifier() {
    // An unset override falls back to the dimension name, so the result is null only when the
    // dimension name is null too.
    if (mRootParentSpecifier == null) {
      return getDimensionName();
    } else {
      return mRootParentSpecifier;
    }
  }

  //---------------------------------------------------------------------------
  // property: ForceToBaselineOnChange

  private boolean mForceToBaselineOnChange = false;

  /**
   * This indicates whether or not we should force to baseline on changes to
   * the repository type dimension hierarchy.  This is done by checking for
   * differences (if any) between the current set of all referenced types, from
   * those that were the last complete set of all referenced types.  If
   * the set is different, it does not perform a partial update and just goes
   * to baseline.
   *
   * The default value is false.
   */
  public boolean isForceToBaselineOnChange() {
    return mForceToBaselineOnChange;
  }

  public void setForceToBaselineOnChange(boolean pForceToBaselineOnChange) {
    mForceToBaselineOnChange = pForceToBaselineOnChange;
  }

  /** Returns the value of forceToBaselineOnChange */
  public boolean isNeededForIncremental() {
    // A partial update is needed exactly when changes in the type set may force a baseline.
    return isForceToBaselineOnChange();
  }

  /**
   * Does nothing, essentially.  We may be needed for an incremental if
   * 'forceToBaselineOnChange' is set, so the typical partial-update mechanism
   * is overridden so that createExportRecords(), below, will get called.
   */
  public LoaderResults performPartialUpdate(IndexingTask pTask) throws IndexingException {
    return new MinimalIncrementalLoaderResults(true);
  }

  //---------------------------------------------------------------------------
  // OTHER PROTECTED METHODS
  //---------------------------------------------------------------------------

  /** The cached set of all referenced types used by this indexing config */
  private Set<RepositoryItemDescriptor> mAllReferencedTypes = null;

  /**
   * Returns the set of all types referenced by the indexing output config used
   * as the basis for the indexing, together with their parent and child types.
   *
   * This method also sets the list of output properties that are used by this
   * dimension, so be sure to call it before calling
   * getTypeOutputProperties().
   */
  protected Set<RepositoryItemDescriptor> getAllReferencedTypes() throws IndexingException {

    EndecaIndexingOutputConfig ioc = getIndexingOutputConfig();

    Set<RepositoryItemDescriptor> setExplicit = new HashSet<RepositoryItemDescriptor>();
    addReferencedTypes(setExplicit, ioc.getOutputItemSpecifier());

    Set<OutputPropertyWrapper> setTypeOutputProperties = new HashSet<OutputPropertyWrapper>();
    for (OutputProperty propCur : ioc.getAllOutputProperties()) {

      // Subtypes named by output properties count as explicitly referenced, even if the item
      // specifier tree does not mention them.
      if (propCur.getParentSubtypeItemDescriptor() != null) {
        setExplicit.add(propCur.getParentSubtypeItemDescriptor());
      }

      // Only properties exporting the item descriptor name feed this dimension; the match is an
      // exact string comparison.
      if (propCur.getPropertyName().equals("$itemDescriptor.itemDescriptorName")) {
        setTypeOutputProperties.add(new OutputPropertyWrapper(propCur));
      }
    }

    // The type output properties are replaced on every call, not merged, so a removed property
    // stops mapping to this dimension.
    setTypeOutputProperties(setTypeOutputProperties);

    Set<RepositoryItemDescriptor> setAll = new HashSet<RepositoryItemDescriptor>();
    for (RepositoryItemDescriptor typeCur : setExplicit) {
      try {
        addParentAndChildTypes(setAll, typeCur);
      }
      catch (RepositoryException e) {
        throw new IndexingException(e);
      }
    }

    // The cached set is what isForceToBaseline compares against on the next run.
    mAllReferencedTypes = setAll;
    return setAll;
  }

  /**
   * Adds all type referenced in the given output item specifier to the set.
   * Does not include parent types, just directly referenced types.
   */
  protected void addReferencedTypes(Set<RepositoryItemDescriptor> pTypes,
                                    OutputItemSpecifier pSpecifier) {
    // Recurses over the whole sub-item tree; a specifier without a descriptor still has its
    // sub-items visited.
    if (pSpecifier.getItemDescriptor() != null) {
      pTypes.add(pSpecifier.getItemDescriptor());
    }

    if (pSpecifier.getSubItems() != null) {
      for (OutputItemSpecifier subItemCur : pSpecifier.getSubItems())
        addReferencedTypes(pTypes, subItemCur);
    }
  }

  /**
   * Gets all super-types and subtypes of the given type in the
   * context of the repository. These parent and children will all be added to
   * the given collection, including the given type.
   */
  protected void addParentAndChildTypes(Set<RepositoryItemDescriptor> pTypes,
                                        RepositoryItemDescriptor pType) throws RepositoryException {

    // add the given type
    pTypes.add(pType);

    // then, all the types scaled up the tree
    RepositoryItemDescriptor typeAncestor = RepositoryUtils.getParentItemDescriptor(pType);
    // Walks up to the top-level type, adding every ancestor so the hierarchy has no gaps.
    while (typeAncestor != null) {
      pTypes.add(typeAncestor);
      typeAncestor = RepositoryUtils.getParentItemDescriptor(typeAncestor);
    }

    // then, all the types scaled down the tree
    Repository repo = pType.getRepository();
    // Each call scans every descriptor in the repository, so cost grows with repository size times
    // the number of referenced types.
    String[] astrTypeNames = repo.getItemDescriptorNames();
    if (astrTypeNames != null) {
      for (String strTypeNameCur : astrTypeNames) {
        RepositoryItemDescriptor typeCur = repo.getItemDescriptor(strTypeNameCur);
        // The given type itself may match here as well; the set keeps a single copy.
        if (RepositoryUtils.isTypeOfItemDesc(typeCur, pType))
          pTypes.add(typeCur);
      }
    }
  }

  //---------------------------------------------------------------------------
  // ABSTRACT METHOD IMPLEMENTATIONS
  //---------------------------------------------------------------------------

  /**
   * Generates the records for exporting.
   */
  @Override
  protected Records createExportRecords(EndecaContext pContext, Locale pLocale)
      throws IndexingException {

    // This also refreshes the cached type set and the type output properties, even when the check
    // below ends up exporting nothing.
    Set<RepositoryItemDescriptor> setReferencedTypes = getAllReferencedTypes();

    if (!isTypeEndecaDimensionProperty()) {
      if (isLoggingWarning()) {
        logWarning("Not exporting type dimension hierarchy because all repository type "
            + "properties are configured as non-dimensions");
      }
      return new Records();
    }

    Set<RepositoryItemDescriptor> setOutputTypes = new HashSet<RepositoryItemDescriptor>();

    // Re-expanding an already expanded set can only add descendants of newly added ancestors;
    // duplicates collapse in the HashSet, so each type yields one record.
    for (RepositoryItemDescriptor typeReffed : setReferencedTypes) {
      try {
        addParentAndChildTypes(setOutputTypes, typeReffed);
      }
      catch (RepositoryException e) {
        throw new IndexingException(e);
      }
    }

    Records recordsResult = new Records();
    // Records are keyed by the same qualified spec each node writes below, which is unique per
    // type within a dimension.
    recordsResult.setNamePropertyName("dimval.qualified_spec");

    if (isCreateRootNode()) {
      recordsResult.addRecord(createRootNode(pLocale));
    }

    // With no default record-store language, one record per type is built for the given locale;
    // otherwise per-language display name fields are added to each record.
    if (getDefaultLanguageForRecordStores() == null) {
      for (RepositoryItemDescriptor typeCur : setOutputTypes) {
        recordsResult.addRecord(createNodeFromType(typeCur, pLocale));
      }
    } else {
      for (RepositoryItemDescriptor typeCur : setOutputTypes) {
        recordsResult.addRecord(createMultiLanguageNodeFromType(typeCur));
      }
      
    }
    return recordsResult;
  }

  //---------------------------------------------------------------------------
  // PUBLIC METHOD OVERRIDES
  //---------------------------------------------------------------------------

  /**
   * This checks whether or not
   * 'forceToBaselineOnChange' is set and, if set, it checks to see if a change
   * has occurred.  If a change on the set of types in the dimension tree has
   * occurred, it returns true.  Otherwise, no change has occured, or
   * 'forceToBaselineOnChange' is not set to true, so it just asks the super.
   */
  @Override
  public boolean isForceToBaseline() {
    if (isForceToBaselineOnChange()) {
      // The field must be read before getAllReferencedTypes runs, because that call replaces the
      // cached set; reading it afterwards would compare the new set with itself and never force a
      // baseline.
      Set<RepositoryItemDescriptor> oldReferencedTypes = mAllReferencedTypes;

      Set<RepositoryItemDescriptor> newReferencedTypes = null;
      try {
        newReferencedTypes = getAllReferencedTypes();
        
        // With no cached set there is nothing to compare with, so the types count as changed.
        if(oldReferencedTypes == null || oldReferencedTypes.size() != newReferencedTypes.size())
        {
          return true;
        }
        // For two sets, equal sizes with nothing left after removeAll means equal contents. For
        // example, old {a,b} and new {a,c} have the same size, but {b} remains, so a baseline is
        // forced. Emptying the old set here does not touch the cache, which already holds the new
        // set.
        oldReferencedTypes.removeAll( newReferencedTypes);
        //any old type left over is missing from the new set, so force baseline
        if(oldReferencedTypes.size() > 0)
        {
          return true;
        }
        //nothing has changed, no need to force a baseline.
        return false;

      }
      catch (IndexingException ex) {
        // the referenced types could not be read, so do not force a baseline
        vlogWarning("Unable to get all referenced type - {0}", ex.getMessage());
        // A failure to read the types never forces a baseline by itself; it only logs a warning.
        return false;
      }
    } else {
      return super.isForceToBaseline();
    }
  }

  //---------------------------------------------------------------------------
  // RECORD GENERATION METHODS
  //---------------------------------------------------------------------------

  /**
   * Generates a Endeca node from the given repository item descriptor. This
   * instance of the Node will have its parent specifier set to the parent type
   * if there is one.
   */
  protected Record createNodeFromType(RepositoryItemDescriptor pItemDescriptor, Locale pLocale) {

    Record record = new Record();

    record.addPropertyValue("dimval.dimension_spec",
        getDimensionName());

    record.addPropertyValue("dimval.display_name",
        or(pItemDescriptor.getBeanDescriptor().getDisplayName(),
            pItemDescriptor.getItemDescriptorName()));

    record.addPropertyValue("dimval.qualified_spec", getDimensionName()
        + ":" + pItemDescriptor.getItemDescriptorName());

    record.addPropertyValue("dimval.spec",
        pItemDescriptor.getItemDescriptorName());

    String strParentSpec = getRootParentSpecifier();

    RepositoryItemDescriptor itemDescParent = RepositoryUtils
        .getParentItemDescriptor(pItemDescriptor);

    // A type with no parent hangs under the root parent specifier, which is the root node's
    // dimval.spec unless that specifier is "/". For dimension "type", a descriptor "book" whose
    // parent is "product" gets qualified spec "type:book" and parent spec "product".
    if (itemDescParent != null) {
      strParentSpec = itemDescParent.getItemDescriptorName();
    }

    record.addPropertyValue("dimval.parent_spec", strParentSpec);

    return record;
  }
  
  /**
   * Generates a Endeca node from the given repository item descriptor. This
   * instance of the Node will have its parent specifier set to the parent type
   * if there is one.
   */
  protected Record createMultiLanguageNodeFromType(RepositoryItemDescriptor pItemDescriptor)
  {
    Record record = new Record();

    record.addPropertyValue("dimval.dimension_spec",
        getDimensionName());

    record.addPropertyValue("dimval.display_name",
        or(pItemDescriptor.getBeanDescriptor().getDisplayName(),
            pItemDescriptor.getItemDescriptorName()));

    Object objRestore = null;
    boolean bRestore = false;
    
    // add display name properties for each language
    try 
    {
      for (Locale localeCur : getLocales())
      {
        // Only the first locale switch keeps its restore handle, so the finally block restores the
        // locale that was active before the loop, a null one included, rather than an intermediate
        // one. With no locales nothing is restored.
        if (!bRestore)
        {
          objRestore = setDynamoRequestLocale(localeCur);
          bRestore = true;
        }
        else
          setDynamoRequestLocale(localeCur);
        
        //display name per lang
        String strDisplayName = or(pItemDescriptor.getBeanDescriptor().getDisplayName(),
              pItemDescriptor.getItemDescriptorName());
        
        // One field per language code, for example Locale.FRENCH gives
        // "dimval.prop.displayName_fr"; two locales sharing a language write to the same field
        // name.
        String strFieldName = "dimval.prop.displayName_" + localeCur.getLanguage();
        record.addPropertyValue(strFieldName, strDisplayName);
        
        // One synonym value is added per locale, so identical names across locales give repeated
        // synonym values.
        if(mMultiLanguageSynonyms)
        {
          //search synonym per lang
          record.addPropertyValue("dimval.search_synonym", strDisplayName);
        }
      }
    }
    finally 
    {
      if (bRestore)
        restoreDynamoRequestLocale(objRestore);
    }
    
    // qualified spec
    record.addPropertyValue("dimval.qualified_spec", getDimensionName()
        + ":" + pItemDescriptor.getItemDescriptorName());
    
    // itemdescriptorname
    record.addPropertyValue("dimval.spec",
        pItemDescriptor.getItemDescriptorName());
    
    // root parent spec
    String strParentSpec = getRootParentSpecifier();

    RepositoryItemDescriptor itemDescParent = RepositoryUtils
        .getParentItemDescriptor(pItemDescriptor);

    if (itemDescParent != null) {
      strParentSpec = itemDescParent.getItemDescriptorName();
    }

    record.addPropertyValue("dimval.parent_spec", strParentSpec);
    
    return record;
  }

  /**
   * Creates the hierarchy root node for this dimension, if configured to do
   * so. This node will act as a pseudo-top-level node so that things can be
   * re-categorized under it in situations where it is unknown how nodes like
   * "Specialized Types" will ever be moved under a more meaningful category.
   */
  protected Record createRootNode(Locale pLocale) {
    Record record = new Record();

    record.addPropertyValue("dimval.dimension_spec", getDimensionName());

    // If the root parent is "/", the root node is the dimension itself and its
    // display name is looked up in the resource bundle; otherwise it is named
    // by the root parent specifier.
    if(getRootParentSpecifier().equalsIgnoreCase("/")){
      record.addPropertyValue("dimval.spec", getDimensionName());
      record.addPropertyValue("dimval.qualified_spec", getDimensionName());
      record.addPropertyValue("dimval.display_name",
          or(getDimensionDisplayNameFromResource(pLocale),
              getDimensionDisplayName(), getDimensionName()));
    } else{
      record.addPropertyValue("dimval.spec", getRootParentSpecifier());
      record.addPropertyValue("dimval.qualified_spec", getDimensionName()  + ":" + getRootParentSpecifier());
      record.addPropertyValue("dimval.display_name", getRootParentSpecifier());
    }

    // The root always sits directly under "/", whatever branch was taken above.
    record.addPropertyValue("dimval.parent_spec", "/");

    return record;
  }

  /** Given a list of strings, returns the first that is non-null */
  protected String or(String... pStrings) {
    // Returns the first non-null argument; an empty string counts as a value and stops the search.
    if (pStrings != null) {
      for (String strCur : pStrings) {
        if (strCur != null)
          return strCur;
      }
    }
    return null;
  }

  //---------------------------------------------------------------------------
  // SERVICE METHOD OVERRIDES
  //---------------------------------------------------------------------------

  /**
   * Initialize dimension record processing and make sure the
   * indexing output config is valid for dimension generation from repository
   * types.
   */
  @Override
  public void doStartService() throws ServiceException {
    super.doStartService();
    try {
      EndecaIndexingOutputConfig ioc = getIndexingOutputConfig();
      // do nothing if it isn't initialized yet, it should be when it runs
      if (ioc != null && ioc.getOutputItemSpecifier() != null) {
        getAllReferencedTypes();
      }
      return;
    }
    catch (IndexingException e) {
      // Any failure to read the referenced types stops the service from starting.
      throw new ServiceException();
    }
  }

  //---------------------------------------------------------------------------
  // DIMENSION SETTINGS METHODS
  //---------------------------------------------------------------------------

  /**
   * Returns the dimension name for the given output property, only if that
   * property happens to be a $itemDescriptor.itemDescriptorName property.
   */
  public String getDimensionNameForProperty(OutputProperty pProperty) {
    // Matching goes through the wrapper, so a different OutputProperty instance with the same
    // property and output name still maps to this dimension.
    if (getTypeOutputProperties().contains(new OutputPropertyWrapper(pProperty)))
      return getDimensionName();
    else
      return null;
  }

  /**
   * Returns true if the type of the item is a dimension property.
   */
  protected boolean isTypeEndecaDimensionProperty() {

    boolean isDimension = true;
    // Returns true at the first item descriptor name property that is a dimension, false if other
    // properties were seen but none matched, and true when there are no output properties at all.
    for (OutputProperty propCur : getIndexingOutputConfig()
        .getAllOutputProperties()) {
      if (propCur.getPropertyName().equals("$itemDescriptor.itemDescriptorName")
          && isEndecaDimensionProperty(propCur)) {
        return true;
      }
      if (isLoggingDebug())
        logDebug("Repository type property is not configured as a dimension. Property="
            + propCur.toString());
      isDimension = false;
    }

    return isDimension;
  }

  //---------------------------------------------------------------------------
  // INNER CLASSES
  //---------------------------------------------------------------------------

  /**
   * This class wraps an <code>OutputProperty</code> and provides
   * a custom <code>equals()</code> and <code>hashCode()</code> method,
   * so two instances of output properties representing
   * the same output property with the same output name can be detected as
   * equal.
   */
  public static class OutputPropertyWrapper {
    String mIdString;

    OutputPropertyWrapper(OutputProperty pProperty) {
      // Identity is property name plus output name, for example
      // "$itemDescriptor.itemDescriptorName->type"; the leading "" turns a null part into "null"
      // rather than failing.
      mIdString = "" + pProperty.getPropertyName() + "->" + pProperty.getOutputName();
    }

    public int hashCode() {
      return mIdString == null ? 0 : mIdString.hashCode();
    }

    public boolean equals(Object pObject) {
      if (!(pObject instanceof OutputPropertyWrapper))
        return false;
      return mIdString.equals(((OutputPropertyWrapper)pObject).mIdString);
    }
  } // END: inner class

} // END: class
