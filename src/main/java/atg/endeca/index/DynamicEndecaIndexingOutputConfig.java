package atg.endeca.index;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSAPropertyDescriptor;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryItemDescriptorContainer;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.dynamic.manager.DynamicPropertyDescriptorManager;
import atg.repository.dynamic.manager.handlers.DescriptorAttributeHandler;
import atg.repository.dynamic.manager.handlers.DescriptorAttributeHandlerManager;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This implementation of an indexing output configuration supports both static
 * properties (added in the configuration) and dynamic properties (from the repository).
 * 
 * The properties are chosen and configured via attributes in the property descriptor,
 * which are read through the configured descriptor attribute handlers.
 * 
 * 
 * @see atg.beans.DynamicPropertyDescriptor#getPropertyAttributes
 */
public class DynamicEndecaIndexingOutputConfig extends EndecaIndexingOutputConfig{
  
  public static final String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/DynamicEndecaIndexingOutputConfig.java#1 $";
  
  //---------------------------------------------------------------------
  // property: DynamicPropertyDescriptorManager
  private DynamicPropertyDescriptorManager mDynamicPropertyDescriptorManager;

  /**
   * Set the new DynamicPropertyDescriptorManager for this component.
   * 
   * @param pDynamicPropertyDescriptorManager
   */
  public void setDynamicPropertyDescriptorManager(
      DynamicPropertyDescriptorManager pDynamicPropertyDescriptorManager) {
    mDynamicPropertyDescriptorManager = pDynamicPropertyDescriptorManager;
  }

  /**
   * Get the current DynamicPropertyDescriptorManager for this component.
   * @return the DynamicPropertyDescriptorManager
   */
  public DynamicPropertyDescriptorManager getDynamicPropertyDescriptorManager() {
    return mDynamicPropertyDescriptorManager;
  }

  //---------------------------------------------------------------------
  // property: DescriptorAttributeHandlerManager
  private DescriptorAttributeHandlerManager mDescriptorAttributeHandlerManager;

  /**
   * Set the property mDescriptorAttributeHandlerManager for
   * this component.
   * @param pDescriptorAttributeHandlerManager
   */
  public void setDescriptorAttributeHandlerManager(
      DescriptorAttributeHandlerManager pDescriptorAttributeHandlerManager) {
    mDescriptorAttributeHandlerManager = pDescriptorAttributeHandlerManager;
  }

  /**
   * Get the property mDescriptorAttributeHandlerManager for
   * this component.
   * @return the mDescriptorAttributeHandlerManager property for this component.
   */
  public DescriptorAttributeHandlerManager getDescriptorAttributeHandlerManager() {
    return mDescriptorAttributeHandlerManager;
  }

  //---------------------------------------------------------------------
  // property: searchableAttributeName
  private String mSearchableAttributeName = "searchable";

  /**
   * Set the name of the attribute that is used for the property to be searchable or not.
   * @param pSearchableAttributeName
   */
  public void setSearchableAttributeName(String pSearchableAttributeName) {
    mSearchableAttributeName = pSearchableAttributeName;
  }

  /**
   * Get the name of the attribute that is used for the property to be searchable or not.
   * @return the searchable attribute name
   */
  public String getSearchableAttributeName() {
    return mSearchableAttributeName;
  }

  //---------------------------------------------------------------------
  // property: textSearchableAttributeName
  private String mTextSearchableAttributeName = "textSearchable";

  /**
   * Set the name of the attribute that is used for setting a property as text-searchable.
   * @param pTextSearchableAttributeName
   */
  public void setTextSearchableAttributeName(String pTextSearchableAttributeName) {
    mTextSearchableAttributeName = pTextSearchableAttributeName;
  }

  /**
   * Get the name of the attribute that is used for setting a property as text-searchable.
   * @return the text-searchable attribute name
   */
  public String getTextSearchableAttributeName() {
    return mTextSearchableAttributeName;
  }

  //---------------------------------------------------------------------
  // property: wildcardSearchableAttributeName
  private String mWildcardSearchableAttributeName = "textSearchable";

  /**
   * Set the name of the attribute that is used for setting a property as wildcard searchable.
   * @param pWildcardSearchableAttributeName
   */
  public void setWildcardSearchableAttributeName(String pWildcardSearchableAttributeName) {
    mWildcardSearchableAttributeName = pWildcardSearchableAttributeName;
  }

  /**
   * Get the name of the attribute that is used for setting a property as wildcard searchable.
   * @return the wildcard-searchable attribute name
   */
  public String getWildcardSearchableAttributeName() {
    // By default this reads the same attribute name as text-searchable, so both flags follow one
    // attribute unless configured apart.
    return mWildcardSearchableAttributeName;
  }

  //---------------------------------------------------------------------
  // property: dimensionAttributeName
  private String mDimensionAttributeName = "dimension";

  /**
   * Set the name of the attribute that is used for setting a property as a dimension.
   * @param pDimensionAttributeName
   */
  public void setDimensionAttributeName(String pDimensionAttributeName) {
    mDimensionAttributeName = pDimensionAttributeName;
  }

  /**
   * Get the name of the attribute that is used for setting a property as a dimension.
   * @return the dimension attribute name
   */
  public String getDimensionAttributeName() {
    return mDimensionAttributeName;
  }

  //---------------------------------------------------------------------
  // property: OutputNameAttributeName
  private String mOutputNameAttributeName = "outputName";

  /**
   * Get the name of the attribute that is used for setting a property output name in the Endeca Output.
   * @return outputNameAttributeName 
   */
  public String getOutputNameAttributeName() {
    return mOutputNameAttributeName;
  }

  /** 
   * Set the name of the attribute that is used for setting a property output name in the Endeca Output.
   * @param pOutputNameAttributeName
   */
  public void setOutputNameAttributeName(String pOutputNameAttributeName) {
    mOutputNameAttributeName = pOutputNameAttributeName;
  }


  //=================================================================================
  // Constructors
  //=================================================================================
  
  /**
   * Default constructor for the dynamic endeca indexing output config.
   * @throws RemoteException
   */
  public DynamicEndecaIndexingOutputConfig() throws RemoteException {
    super();
  }
  
  //=================================================================================
  // Methods
  //=================================================================================
  
  //---------------------------------------------------------------------
  public synchronized void recalculateDynamicProperties() {
    // Synchronized with prepareOutputItemSpecifier so a recalculation cannot interleave with a
    // specifier rebuild.
    calculateOutputPropertyNames();
    
    // The incremental loader is optional here. When present, it is registered again after the
    // recalculation.
    if (getIncrementalLoader() != null) {
      getIncrementalLoader().monitor(this);
    }
  }
  
  
  /**
   * Create a map of names to output properties from the list given.
   * @param pOutputProperties
   * @return map of property names to the repository-backed output properties
   */
  @SuppressWarnings("deprecation")
  protected Map<String, OutputProperty> createNameToOutputPropertyMap(OutputProperty[] pOutputProperties) {
    // Keeps array order. Non-repository properties are left out, so only repository-backed ones
    // can match descriptor names. With duplicate names, the later entry wins.
    Map<String, OutputProperty> result = new LinkedHashMap<String, OutputProperty>();
    if (pOutputProperties != null) {
      for (OutputProperty outProp : pOutputProperties) {
        if(! (outProp.isNonRepositoryProperty()) ){
        result.put(outProp.getPropertyName(), outProp);
      }
    }
    }
        
    return result;
  }

  //---------------------------------------------------------------------
  @Override
  protected void updateOutputItemSpecifier(OutputItemSpecifier pOutputItemSpecifier) {
    
    super.updateOutputItemSpecifier(pOutputItemSpecifier);
    
    // Registered with the incremental loader, if there is one, again after every specifier update.
    if (getIncrementalLoader() != null) {
      getIncrementalLoader().monitor(this);
    }
  }
  
  /**
   * {@inheritDoc}
   * The overridden method includes a code block which appends any dynamic repository properties if it is present.
   */
  @Override
  protected synchronized OutputItemSpecifier prepareOutputItemSpecifier(OutputItemSpecifier pSpecifier,
                                                                       Map<OutputProperty, PropertyTransformationRecord> pOutputPropertyToTransformations) {
    // Work on a deep copy, because the dynamic update below replaces meta property arrays in place
    // and would otherwise change the specifier passed in.
    OutputItemSpecifier specNew = pSpecifier.createDeepCopy();

    Map<OutputProperty, PropertyTransformationRecord> outputPropertyToTransformations = pOutputPropertyToTransformations;
    // The caller may pass the map this instance already holds. Building into a fresh map keeps
    // that stored map unchanged while the new specifier is being prepared; it is replaced as a
    // whole at the end.
    if (pOutputPropertyToTransformations == this.getOutputPropertyToTransformations()) {
      outputPropertyToTransformations = new HashMap<OutputProperty, PropertyTransformationRecord>();
    }
    
    try {
      // A null parent prefix marks the top level, where the prefix starts from the specifier's own
      // property name.
      updateSpecifierForDynamicProperties(null, specNew, outputPropertyToTransformations);
    } catch (RepositoryException e) {
      // A repository failure is only logged, so preparation continues with whatever dynamic
      // properties were added before the failure.
      this.vlogError(e, "Failed to update specifier for dynamic properties: {0}", specNew);
    }

    // Runs after the dynamic update so the base preparation sees the added properties and uses the
    // same transformations map.
    specNew = super.prepareOutputItemSpecifier(specNew, outputPropertyToTransformations);

    // The stored map is replaced only after the base preparation has finished with it.
    setOutputPropertyToTransformations(outputPropertyToTransformations);

    try {
      // A ServiceException here is logged, and the specifier is still returned and its
      // transformations kept.
      modifyOutputItemSpecifier(specNew);
    } catch (ServiceException e) {
      this.logError(e);
    }
  
    return specNew;
  }
  
  //---------------------------------------------------------------------
  /**
   * Modifies the given output item specifier to reflect dynamic properties.
   * @param pParentPrefix the parent prefix.
   * @param pSpecifier the current specifier for the repository items that we are considering;
   * at the top-level this is the repository item that we are indexing (the top level content item)
   * @param pOutputPropertyToTransformations the map of OutputProperty objects to their PropertyTransformationRecord objects;
   * we add newly-created OutputProperty objects (corresponding to dynamic properties)
   * to this map, as well as creating the PropertyTransformationRecord and noting the creation of the new OutputProperty;
   * we eventually save this Map in the outputPropertyToTransformations instance variable
   * @return the updated specifier
   * @throws RepositoryException
   */
  protected OutputItemSpecifier updateSpecifierForDynamicProperties(String pParentPrefix,
                                                                    OutputItemSpecifier pSpecifier,
                                                                    Map<OutputProperty, PropertyTransformationRecord> pOutputPropertyToTransformations)
    throws RepositoryException
  {
    OutputItemSpecifier spec = pSpecifier;
    
    // Prefixes accumulate down the specifier tree. For example, a top specifier "product" gives
    // "product.", and its child "childSKUs" gives "product.childSKUs.", so a new property "color"
    // there is output as "product.childSKUs.color".
    String strParentPrefix = StringUtils.isEmpty(pParentPrefix) ? pSpecifier.getPropertyName() : pParentPrefix + pSpecifier.getPropertyName();
    strParentPrefix = strParentPrefix + ".";

    RepositoryItemDescriptor desc = spec.getItemDescriptor();
    if (desc == null) {
      this.vlogWarning("No item descriptor found for output item specifier " + spec.getAbsolutePropertyPath());
    }
    else {
      // The descriptor comes first and its subtypes follow, so properties declared only on a
      // subtype are also picked up.
      Collection<RepositoryItemDescriptor> listItemDescriptors = new ArrayList<RepositoryItemDescriptor>();
      listItemDescriptors.add(desc);
      
      if (desc instanceof RepositoryItemDescriptorContainer) {
        RepositoryItemDescriptorContainer container = (RepositoryItemDescriptorContainer) desc;
        // Subtypes are gathered only for container descriptors. A null result adds nothing.
        Collection<RepositoryItemDescriptor> subItemDescriptors = RepositoryUtils.getAllSubtypeItemDescriptors(container);
        if (subItemDescriptors != null) {
          listItemDescriptors.addAll(subItemDescriptors);
        }
      }

      // Lookup is by simple property name, not by the prefixed output name.
      Map<String, OutputProperty> mapNameToOutputProperty = createNameToOutputPropertyMap(spec.getMetaProperties());
      
      // Now loop through the known properties and see if there are new dynamic properties
      // to be included. Note that we have to clone the metaProperty array as it may not be
      // mutable for the Specifier.
      //
      List<OutputProperty> metaProperties = new ArrayList<OutputProperty>();
      // The specifier may have no meta properties. A null array starts an empty list.
      if (spec.getMetaProperties() != null) {
        metaProperties.addAll(Arrays.asList(spec.getMetaProperties()));
      }

      // for each repository item descriptor (the descriptor itself plus any subtypes)
      for (RepositoryItemDescriptor descCur : listItemDescriptors) {
        DynamicPropertyDescriptor[] propDescs = descCur.getPropertyDescriptors();
      
        // Each dynamic property must either have the additional Property Attributes *or*
        // there is already a static...
        for (DynamicPropertyDescriptor propDescCur : propDescs) {    
          String strName = propDescCur.getName();
  
          Boolean boolSearchable = isSearchable(propDescCur);
          OutputProperty outPropExisting = mapNameToOutputProperty.get(strName);
      
          this.vlogDebug("Looking at property descriptor {0} to see if searchable and should be added", propDescCur);
      
          // Only consider properties that are marked searchable or are already configured
          if ((boolSearchable != null && boolSearchable) || outPropExisting != null) {
            // A property explicitly marked not searchable but already configured is only dropped
            // from the name lookup here; it does not go through updateOutputPropertyFromAttributes
            // on this path.
            if ((boolSearchable != null && !boolSearchable) && outPropExisting != null) {
              if (outPropExisting != null) {
                mapNameToOutputProperty.remove(strName); 
              }
            }
            else {

              // update an already configured property, otherwise create a new one
              if (outPropExisting != null) {
                updateOutputPropertyFromAttributes(outPropExisting, propDescCur, pOutputPropertyToTransformations);
              }
              else {
                // For this one we have to create a new OutputProperty that contains...
                OutputProperty outPropNew = createOutputPropertyForDescriptor(strParentPrefix, propDescCur, spec);
                // Record the new property under its simple name. A later subtype that declares the
                // same property name then finds this entry and updates it instead of creating a
                // duplicate.
                mapNameToOutputProperty.put(strName, outPropNew);
                metaProperties.add(outPropNew);
                  
                // Every created property gets a transformation record so its origin shows up
                // alongside configured ones.
                PropertyTransformationRecord ptr = new PropertyTransformationRecord(outPropNew);
                pOutputPropertyToTransformations.put(outPropNew, ptr);
                String strMessage = MessageFormat.format("Created dynamic OutputProperty for {0}", strName);
                ptr.addTransformationMessage(strMessage);
              }
            }
          }
        }
      }
          
      // Meta properties are replaced only when an item descriptor was found. Sub-items are still
      // visited in either case.
      pSpecifier.setMetaProperties(metaProperties.toArray(new OutputProperty[0]));
    }
    
    // Sub-properties
    for (OutputItemSpecifier specChildCur : pSpecifier.getSubItems()) {
      // Children get this specifier's prefix and share the same transformations map.
      updateSpecifierForDynamicProperties(strParentPrefix, specChildCur, pOutputPropertyToTransformations);
    }

    return spec;
  }

  /**
   * This method associates a given property descriptor with an output property so that any repository attribute information
   * can be taken into account on the output.
   * @param pParentPrefix the parent prefix to apply to names...
   * @param pPropertyDescriptor
   * @param pParentSpecifier the specifier that owns the new property
   * @return the new output property
   * @throws RepositoryException 
   */
  protected OutputProperty createOutputPropertyForDescriptor(String pParentPrefix, DynamicPropertyDescriptor pPropertyDescriptor,
                                                             OutputItemSpecifier pParentSpecifier) 
    throws RepositoryException
  {
    // Name and flags come from the base descriptor, so a property inherited through subtypes is
    // keyed by its root declaration.
    DynamicPropertyDescriptor propDesc = getBasePropertyDescriptor(pPropertyDescriptor);

    OutputProperty outProp = new OutputProperty();
    
    String strName = propDesc.getName();
    outProp.setPropertyName(strName);
    
    // The output name is read from the descriptor as passed, not the base one.
    String outputName = getOutputName(pPropertyDescriptor);
    
    if (outputName != null) {
      outProp.setOutputName(outputName);
      outProp.setOutputNameIsFromConfig(true);
    } else {
      // Without a configured name, the output name is the accumulated prefix plus the property
      // name, for example "product." + "displayName" → "product.displayName".
      outProp.setOutputName(pParentPrefix + strName);
    }
    
    // Only an explicit true sets a flag here. False or unset leaves the new property's defaults.
    if (Boolean.TRUE.equals(isTextSearchable(propDesc))) {
      outProp.setTextSearchable(true);
    }
    
    if (Boolean.TRUE.equals(isWildcardSearchable(propDesc))) {
      outProp.setWildcardSearchable(true);
    }
    
    if (Boolean.TRUE.equals(isDimension(propDesc))) {
      outProp.setDimension(true);
    }
    
    // Determine the type of the property, which has special handling for various simple types.
    outProp.setPropertyType(calculateDynamicPropertyType(propDesc, pParentSpecifier));
    
    outProp.setPropertyAccessor(this.getDefaultPropertyAccessor());
    
    RepositoryPropertyDescriptor repoPropDesc = (RepositoryPropertyDescriptor) propDesc;
    outProp.setPropertyDescriptor(repoPropDesc);

    // The owning item descriptors are compared by identity. Subtype details are recorded only when
    // the descriptor belongs to a different item descriptor than the parent specifier.
    if (repoPropDesc.getItemDescriptor() != null &&
        pParentSpecifier.getItemDescriptor() != repoPropDesc.getItemDescriptor()) {
      outProp.setSubtypeName(repoPropDesc.getItemDescriptor().getItemDescriptorName());
      outProp.setParentSubtypeItemDescriptor(repoPropDesc.getItemDescriptor());
    }

    // Configuration may supply a PropertyAccessor too, so we need to make that Happen...
    outProp.setPropertyAccessor(this.getDefaultPropertyAccessor());

    // Finally label it with the "parent" specifier so in debugging we can see the
    // context of the property...
    //
    outProp.setParentSpecifier(pParentSpecifier);
    
    return outProp;
  }
  
  /**
   * When a existing OutputProperty entry is discovered, then we need to make
   * sure that its settings reflect the repository attributes.
   * @param pOutputProperty
   * @param pDescriptor
   * @param pTransformationsMap a map of output properties to their output property transformation records
   * @throws RepositoryException 
   */
  protected void updateOutputPropertyFromAttributes(OutputProperty pOutputProperty,
                                                    DynamicPropertyDescriptor pDescriptor,
                                                    Map<OutputProperty, PropertyTransformationRecord> pTransformationsMap)
    throws RepositoryException
  {
    if (pOutputProperty == null) {
      return;
    }

    // Already configured - so what is the state of the category/texthandling
    // For text handling, we have rules that say:
    //  if property not configured to be searchable, then remove from output
    //  if property is currently on output, but now should not be, then remove it
    //  if property is searchable, but not currently in output config, then add it
    //  if property is in output config, and should be - then update property settings.

    DynamicPropertyDescriptor propDesc = getBasePropertyDescriptor(pDescriptor);

    Boolean boolSearchable = isSearchable(propDesc);
    Boolean boolTextSearchable = null;
    Boolean boolWildcardSearchable = null;
    Boolean boolDimension = null;

    // Statically configured properties may have no record yet. One is created so the messages
    // below have somewhere to go.
    PropertyTransformationRecord ptr = pTransformationsMap.get(pOutputProperty);
    if (ptr == null) {
      ptr = new PropertyTransformationRecord(pOutputProperty);
      pTransformationsMap.put(pOutputProperty, ptr);
    }

    // An explicit false suppresses the property and returns early, so the text, wildcard,
    // dimension and output-name attributes are not applied. A property that is already suppressed
    // gets no new message.
    if (null != boolSearchable && Boolean.FALSE.equals(boolSearchable)) {
      // this is not searchable, so just exit after suppression
      if (pOutputProperty.isSuppress()) {
        return; // no changes requried
      }

      pOutputProperty.setSuppress(true);

      String strMessage = MessageFormat.format("Suppressed OutputProperty {0} because of repository attribute.",
                                               pOutputProperty.getPropertyName()
                                               );
      ptr.addTransformationMessage(strMessage);
      
      return;
    }

    // Otherwise, we have an output property that we need to reinstate...
    if (Boolean.TRUE.equals(boolSearchable) && pOutputProperty.isSuppress()) {
      pOutputProperty.setSuppress(false);
      
      String strMessage = MessageFormat.format("Unsuppressed OutputProperty {0} because of repository attribute.",
                                               pOutputProperty.getPropertyName()
                                               );
      ptr.addTransformationMessage(strMessage);
    }

    boolTextSearchable = isTextSearchable(propDesc);
    // Changes are made only when the attribute is set and differs from the current value, so each
    // transformation message reflects a real change.
    if (null != boolTextSearchable && pOutputProperty.isTextSearchable() != boolTextSearchable) {
      pOutputProperty.setTextSearchable(boolTextSearchable);
      String strMessage = MessageFormat.format("Set text searchable on {0} to {1} as  because of repository attribute.",
                                               pOutputProperty.getPropertyName(),
                                               boolTextSearchable
                                               );
      ptr.addTransformationMessage(strMessage);
    }
          
    boolWildcardSearchable = isWildcardSearchable(propDesc);
    if (null != boolWildcardSearchable && pOutputProperty.isWildcardSearchable() != boolWildcardSearchable) {
      pOutputProperty.setWildcardSearchable(boolWildcardSearchable);
      String strMessage = MessageFormat.format("Set wildcard searchable on {0} to {1} as  because of repository attribute.",
                                               pOutputProperty.getPropertyName(),
                                               boolWildcardSearchable
                                               );
      ptr.addTransformationMessage(strMessage);
    }
          
    boolDimension = isDimension(propDesc);
    if (null != boolDimension && boolDimension != pOutputProperty.isDimension()) {
      pOutputProperty.setDimension(boolDimension);
      String strMessage = MessageFormat.format("Set dimension on {0} to {1} because of repository attribute.",
                                               pOutputProperty.getPropertyName(),
                                               boolDimension
                                               );
      ptr.addTransformationMessage(strMessage);
    }
    
    // The output name is read from the base descriptor here, while
    // createOutputPropertyForDescriptor reads it from the descriptor it was given. Whenever a name
    // is present, it overwrites the current one and adds a message on every pass.
    String outputName = getOutputName(propDesc);
    if (outputName != null) {
      pOutputProperty.setOutputName(outputName);
      pOutputProperty.setOutputNameIsFromConfig(true);
      String strMessage = MessageFormat.format("Set Output Name on {0} to {1} because of repository attribute.",
                                               pOutputProperty.getPropertyName(),
                                               outputName
                                               );
      ptr.addTransformationMessage(strMessage);
    }
      
  }

  //---------------------------------------------------------------------
  /** 
   * Traces the most basic property descriptor for a given dynamic property descriptor...
   * Returns the root/base property descriptor for this descriptor; only GSA property
   * descriptors are followed up their inheritance chain.
   * @param pDescriptor
   * @return the base property descriptor
   */
  protected DynamicPropertyDescriptor getBasePropertyDescriptor(DynamicPropertyDescriptor pDescriptor) {
    
    DynamicPropertyDescriptor propDesc = pDescriptor;
    
    // Only GSA descriptors carry inheritance information. Any other descriptor is treated as its
    // own base.
    if (! (propDesc instanceof GSAPropertyDescriptor)) {
      return propDesc;
    }
    
    GSAPropertyDescriptor gpropDesc = (GSAPropertyDescriptor) propDesc;
    
    // Walks up the parent item descriptors while the property is inherited. The loop stops when a
    // parent lacks the property or its descriptor is not a GSA one, and the last descriptor found
    // is returned.
    while ( gpropDesc != null && gpropDesc.isInherited()) {
      // See if we can get a parent item descriptor from the property
      
      RepositoryItemDescriptor parentItemDesc = ((GSAItemDescriptor)(gpropDesc.getItemDescriptor())).getParentItemDescriptor();
      DynamicPropertyDescriptor parentPropDesc = (parentItemDesc != null) ?
        parentItemDesc.getPropertyDescriptor(gpropDesc.getName())
        : null;
        
      // If the parent has no descriptor of that name, the last one found is kept as the base.
      if (parentPropDesc != null) {
        propDesc = parentPropDesc;
      }
      
      // Then try again
      if (parentPropDesc instanceof GSAPropertyDescriptor) {       
         gpropDesc = (GSAPropertyDescriptor) parentPropDesc;
      }
      else {
        gpropDesc  = null;
      }
    }
    
    return propDesc;
  }
  
  //---------------------------------------------------------------------
  /**
   * Calculate the property type of this property.
   * @param pPropertyDescriptor
   * @param pParentSpecifier
   * @return the property type
   */
  protected PropertyTypeEnum calculateDynamicPropertyType(DynamicPropertyDescriptor pPropertyDescriptor,
                                                          OutputItemSpecifier pParentSpecifier)
  {
    Class classType = pPropertyDescriptor.getPropertyType();
    Class classCmpn = pPropertyDescriptor.getComponentPropertyType();
    
    // If we have a component type then we work off that type...
    Class classUsed = (classCmpn != null) ? classCmpn : classType;

    // They may not be equal...
    if (Date.class.isAssignableFrom(classUsed)) {
      return PropertyTypeEnum.DATE;
    }
    if (Boolean.class.isAssignableFrom(classUsed)) {
      return PropertyTypeEnum.BOOLEAN;
    }

    if (Float.class.isAssignableFrom(classUsed)) {
      return PropertyTypeEnum.FLOAT;
    }

    // Only Float and Integer map to numeric types. Long, Double and any other class, including
    // primitive classes, fall through to STRING.
    if (Integer.class.isAssignableFrom(classUsed)) {
      return PropertyTypeEnum.INTEGER;
    }
    
    return PropertyTypeEnum.STRING;
  }

  //---------------------------------------------------------------------
  /**
   * Get a boolean property from a named attribute handler.
   * @param pDescriptor    Dynamic property descriptor to pass to the attribute handler
   * @param pName the name of the attribute handler
   * @return The boolean or null if none specified.
   * @throws RepositoryException as submitted by the attribute handler
   */
  protected Boolean getBooleanAttributeValue(DynamicPropertyDescriptor pDescriptor, String pName)
    throws RepositoryException
  {

    // A null attribute name yields null, so setting one of the attribute names to null turns that
    // attribute off.
    if (pName == null) {
      return null;
    }

    DescriptorAttributeHandler handler =
      getDescriptorAttributeHandlerManager().getHandler(pName);

    // A missing handler is logged and treated as an unset attribute, not as an error.
    if (handler == null) {
      this.vlogWarning("Failed to find attribute handler {0}", pName);
      return null;
    }
    
    // Handlers come from a shared manager, so this config is attached before every read to make
    // the handler resolve against it.
    if (handler instanceof EndecaDescriptorAttributeHandler) {
      ((EndecaDescriptorAttributeHandler) handler).setIndexingOutputConfig(this);
    }
    
    Object objResult = handler.getDescriptorAttributeValue(pDescriptor);

    if (objResult == null) {
      return null;
    }
    
    if (objResult instanceof Boolean) {
      return (Boolean) objResult;
    }
    
    if (objResult instanceof String) {
      // Boolean.valueOf is true only for "true", ignoring case. Any other text, such as "yes" or
      // "1", reads as false rather than as unset.
      return Boolean.valueOf((String) objResult);
    }
    
    // Any other value type throws an unchecked exception. It is not a RepositoryException, so the
    // catch in prepareOutputItemSpecifier does not stop it.
    throw new IllegalArgumentException("Don't know how to convert to boolean: " + objResult);
  }

  //---------------------------------------------------------------------
  /**
   * Determine if a property is searchable by reading an property attribute
   * from the dynamic descriptor.
   * @param pDescriptor
   * @return boolean of whether or not the property is searchable
   * @throws RepositoryException based on getBooleanAttributeValue
   * @see #getBooleanAttributeValue
   */
  protected Boolean isSearchable(DynamicPropertyDescriptor pDescriptor) throws RepositoryException {
    return getBooleanAttributeValue(pDescriptor, getSearchableAttributeName());
  }

  //---------------------------------------------------------------------
  /**
   * Determine if a property is text searchable by reading an property attribute
   * from the dynamic descriptor.
   * @param pDescriptor
   * @return boolean of whether or not the property is text searchable
   * @throws RepositoryException based on getBooleanAttributeValue
   * @see #getBooleanAttributeValue
   */
  protected Boolean isTextSearchable(DynamicPropertyDescriptor pDescriptor) throws RepositoryException {
    return getBooleanAttributeValue(pDescriptor, getTextSearchableAttributeName());
  }
  
  //---------------------------------------------------------------------
  /**
   * Determine if a property is wildcard searchable by reading an property attribute
   * from the dynamic descriptor.
   * @param pDescriptor
   * @return boolean of whether or not the property is wildcard searchable
   * @throws RepositoryException based on getBooleanAttributeValue
   * @see #getBooleanAttributeValue
   */
  protected Boolean isWildcardSearchable(DynamicPropertyDescriptor pDescriptor) throws RepositoryException {
    return getBooleanAttributeValue(pDescriptor, getWildcardSearchableAttributeName());
  }

  //---------------------------------------------------------------------
  /**
   * Determine if a property is to be used for dimensions by reading an property attribute
   * from the dynamic descriptor.
   * @param pDescriptor
   * @return boolean of whether or not the property is dimension or not
   *  or null if unknown.
   * @throws RepositoryException based on getBooleanAttributeValue
   * @see #getBooleanAttributeValue
   */
  protected Boolean isDimension(DynamicPropertyDescriptor pDescriptor) throws RepositoryException {
    return getBooleanAttributeValue(pDescriptor, getDimensionAttributeName());
  }

  /**
   * Get a string property from a named attribute handler.
   * @param pDescriptor    Dynamic property descriptor to pass to the attribute handler
   * @return The String or null if none specified in the dynamic descriptor
   * @throws RepositoryException
   */
  protected String getOutputName(DynamicPropertyDescriptor pDescriptor) throws RepositoryException
  {
    // The attribute name is not checked for null here, unlike getBooleanAttributeValue.
    DescriptorAttributeHandler handler =
      getDescriptorAttributeHandlerManager().getHandler(getOutputNameAttributeName());

    if (handler == null) {
      this.vlogWarning("Failed to find attribute handler {0}", getOutputNameAttributeName());
      return null;
    }
    
    if (handler instanceof EndecaDescriptorAttributeHandler) {
      ((EndecaDescriptorAttributeHandler) handler).setIndexingOutputConfig(this);
    }
    
    Object objResult = handler.getDescriptorAttributeValue(pDescriptor);

    // No value means no configured name, and callers then fall back to the prefixed property name
    // or keep the current one.
    if (objResult == null) {
      return null;
    }
    else
      return objResult.toString();
  }

  // ---------------------------------------------------------------------
  /**
   * Start the Dynamic Endeca Indexing Output Configuration component.
   */
  @Override
  public void doStartService() throws ServiceException {

    super.doStartService();

  }
  
}
