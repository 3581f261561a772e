package atg.endeca.index.dimension;

import atg.adapter.gsa.EnumPropertyDescriptor;
import atg.adapter.gsa.EnumPropertyDescriptor.EnumeratedOption;
import atg.beans.DynamicPropertyDescriptor;
import atg.endeca.index.EndecaContext;
import atg.endeca.index.Indexable;
import atg.endeca.index.PerApplicationExporter;
import atg.endeca.index.dimension.RepositoryTypeHierarchyExporter.OutputPropertyWrapper;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.endeca.index.schema.DimensionNameProvider;
import atg.nucleus.ServiceException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This is an exporter that exports information about
 * properties that are enumerated properties (via the ATG property descriptor).
 * <p>
 * Only properties that have enumerated value lists will be considered as
 * candidate properties, and the choice of the property name as the dimension
 * name means that each output item <em>type</em> (subtype or top level item
 * descriptor) must have a unique enumerated property name. If two item
 * subtypes' enumerated properties have the same output name, then only one
 * dimension will be generated from the property.
 * 
 */
public class EnumeratedTypeDimensionExporter
  extends PerApplicationExporter
  implements DimensionNameProvider
{
  //---------------------------------------------------------------------------
  // C O N S T A N T S
  //---------------------------------------------------------------------------
  /**
  *   The version string for this class.
  **/
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/dimension/EnumeratedTypeDimensionExporter.java#4 $$Change: 1179550 $";
  
  //---------------------------------------------------------------------------
  // P R O P E R T I E S
  //---------------------------------------------------------------------------
  //---------------------------------------------------------------------------
  // property: EnumeratedOutputProperties
  //--------------------------------------------------------------------------
  private volatile Set<OutputPropertyWrapper> mEnumeratedOutputProperties =
    new HashSet<OutputPropertyWrapper>();

  /**
   * Gets the set of {@link OutputProperty} objects which represent
   * enumerations.
   * <p>
   * If this property is set while records are exporting or getting submitted,
   * values may be retrieved that are not quite what was expected.
   * </p>
   *
   * @return The set of {@link OutputProperty} objects which represent
   * enumerations.
   */
  public Set<OutputPropertyWrapper> getEnumeratedOutputProperties ()
  {
    return mEnumeratedOutputProperties;
  }

  /**
   * Sets the <code>EnumeratedOutputProperties</code> property.
   * 
   * @see #getEnumeratedOutputProperties()
   * 
   * @param pEnumeratedOutputProperties
   */
  protected void internalSetEnumeratedOutputProperties (Set<OutputPropertyWrapper> pEnumeratedOutputProperties)
  {
    // The volatile field is replaced as a whole: readers see either the previous set or the
    // complete new one, never a partially filled set.
    mEnumeratedOutputProperties = pEnumeratedOutputProperties;
  }

  //---------------------------------------------------------------------------
  // M E T H O D S
  //---------------------------------------------------------------------------

  //---------------------------------------------------------------------------
  //     M E T H O D: createExportRecords
  //---------------------------------------------------------------------------
  /**
   * Create an export records object by walking the item descriptor
   * configuration in a recursive manner. This method also gets called during
   * service start.
   * 
   * @param pContext - Used to get handle on the current application
   * @param pLocale - Properties are looked up using the locale. When exporting
   *   via the start task, there is no context, so we have to specify what
   *   locale we want.
   * @return A Records object containing records of with the following
   *   properties: 
   *   <ul>
   *    <li>
   *      <code>dimval.dimension_spec</code>: The dimension spec of the record.
   *    </li>
   *    <li>
   *      <code>dimval.spec</code>: The spec of this record in the dimension.
   *    </li>
   *    <li>
   *      <code>dimval.qualified_spec</code>: The qualified spec of the record.
   *    </li>
   *    <li>
   *      <code>dimval.display_name</code>: The display name of the record.
   *    </li>
   *    <li><code>dimval.parent_spec</code>: The spec of the parent node
   *      this value will "hang" from (only for the enumerated values).
   *    </li>
   *   </ul>
   * @throws IndexingException 
   */
  @Override
  protected Records createExportRecords (EndecaContext pContext, Locale pLocale)
    throws IndexingException {
    Records records = new Records();
    // Records are named by qualified spec, which for a root node equals the output name;
    // addRecordsForEnumeratedProperty relies on this to find an existing dimension by output name.
    records.setNamePropertyName("dimval.qualified_spec");
    
    // Built in a local set and published only after the whole walk, so lookups during an export
    // still see the previous complete set. If the walk throws, the previous set stays in place.
    Set<OutputPropertyWrapper> setProperties = new HashSet<OutputPropertyWrapper>( ); 
    addEnumeratedTypeRecords( getIndexingOutputConfig().getOutputItemSpecifier( ), records,
        setProperties, pLocale);
    // The set is replaced on every export, so properties no longer in the output config stop
    // resolving to a dimension.
    internalSetEnumeratedOutputProperties(setProperties);
    return records;
  }
  
  //---------------------------------------------------------------------------
  //   METHOD: addEnumeratedTypeRecords
  //--------------------------------------------------------------------------- 
  /**
   * Adds records for the given {@link OutputItemSpecifier} object and all of
   * its properties and sub-items.
   * 
   * @param pSpecifier - The {@link OutputItemSpecifier} whose properties are
   *   to be generated dimension records.
   * @param pRecords - The accumulating records to which we append any new
   *   records for this level of item specifier.
   * @param pEnumProperties - We fill this set with wrapper objects for any
   *   enumerated output properties that we encounter. They are used later on
   *   to look up dimension names for properties.
   * @param pLocale - Properties are looked up using the locale. When exporting
   *   via the start task, there is no context, so we have to specify what
   *   locale we want.
   * @throws IndexingException
   */
  protected void addEnumeratedTypeRecords (
    OutputItemSpecifier pSpecifier,
    Records pRecords,
    Set<OutputPropertyWrapper> pEnumProperties,
    Locale pLocale) throws IndexingException {
    
    // First get the item descriptor for this specifier. If we can't find
    // it, log a debug message and skip this specifier.
    
    RepositoryItemDescriptor itemDesc = pSpecifier.getItemDescriptor( );
    // A missing item descriptor skips the whole specifier, including its sub-items, not just its
    // own properties.
    if( itemDesc == null ) {
      vlogDebug( "Failed to find item descriptor on {0.absolutePropertyPath}", pSpecifier );
      return;
    }
    
    // Start with the meta properties.
    
    addEnumeratedTypeRecords( pSpecifier, pRecords, pEnumProperties,
        pSpecifier.getMetaProperties( ), pLocale);
    
    // Add any generated meta data properties.
    
    addEnumeratedTypeRecords( pSpecifier, pRecords, pEnumProperties,
        pSpecifier.getGenerativeMetaProperties( ), pLocale);
    
    // Add the text properties
    
    addEnumeratedTypeRecords( pSpecifier, pRecords, pEnumProperties,
        pSpecifier.getTextProperties( ), pLocale);
    
    // And the generated text properties
    
    addEnumeratedTypeRecords( pSpecifier, pRecords, pEnumProperties,
        pSpecifier.getGenerativeTextProperties( ), pLocale);
    
    // And finally any sub-items
    
    OutputItemSpecifier[] subItems = pSpecifier.getSubItems( );
    // Sub-items are walked depth-first after this level's properties, so a parent's output names
    // create their dimensions before a sub-item using the same name.
    if( subItems != null ) {
      for( OutputItemSpecifier subItemCur : subItems ) {
        // Recur
        
        addEnumeratedTypeRecords( subItemCur, pRecords, pEnumProperties, pLocale);
        
      } // for( OutputItemSpecifier subItemCur : )
    } // if( subItems != null )
    
  } // method addEnumeratedTypeRecords
    //---------------------------------------------------------------------------
    
  //---------------------------------------------------------------------------
  //   METHOD:  addEnumeratedTypeRecords
  //--------------------------------------------------------------------------- 
  /**
   * Adds records for the properties in the <code>pProperties</code>. Typically
   * this is called on an array of {@link OutputProperty}s. Will return without
   * generating anything if the given {@link OutputItemSpecifier} does not have
   * an associated {@link RepositoryItemDescriptor} or the property array is
   * null or is empty.
   * <p>
   * If any of the property values are enumerated, the property will be
   * converted to a dimension type
   * 
   * @param pSpecifier - The {@link OutputItemSpecifier} whose properties are
   *   generated as dimension records.
   * @param pRecords - The accumulating records to which we append any new
   *   records for this level of item specifier.
   * @param pEnumProperties - We fill this set with wrapper objects for any
   *   enumerated output properties that we encounter. They are used later on
   *   to look up dimension names for properties.
   * @param pProperties - If present, the array of properties from which we
   *   should search out and create dimension values. 
   * @param pLocale - Properties are looked up using the locale. When exporting
   *   via the start task, there is no context, so we have to specify what
   *   locale we want.
   * @throws IndexingException 
   */
  protected void addEnumeratedTypeRecords (
    OutputItemSpecifier pSpecifier,
    Records pRecords,
    Set<OutputPropertyWrapper> pEnumProperties,
    OutputProperty[] pProperties,
    Locale pLocale) throws IndexingException {
    
    RepositoryItemDescriptor itemDesc = pSpecifier.getItemDescriptor( );
    // A null item descriptor or a null property array adds nothing.
    if ((itemDesc == null) || (pProperties == null))
    {
      return;
    }

    // A property declared on a subtype is looked up on that subtype's descriptor; names starting
    // with "$" are skipped before any descriptor lookup.
    for( OutputProperty propCur : pProperties ) {
      
      // Use the incoming item descriptor, then see if we can find a parent type
      // sub type item descriptor for this property, which means it could come
      // from a more specialized type.
      
      RepositoryItemDescriptor itemDescCur =
        propCur.getParentSubtypeItemDescriptor( ) != null ?
        propCur.getParentSubtypeItemDescriptor( ) :
        itemDesc;

      // generated properties may not have property descriptors.
      if (propCur.getPropertyName().startsWith("$")) continue;

      // Get the property descriptor object from the item
      
      DynamicPropertyDescriptor propDesc =
        itemDescCur.getPropertyDescriptor(propCur.getPropertyName());
      
      // In the message pattern the doubled single quote prints as one apostrophe.
      vlogDebug( "Looking at {1.propertyName}''s property descriptor {0}, instance of {0.class}",
          propDesc, propCur );
          
      // A missing descriptor is only logged; the property then adds no records and is not
      // registered as enumerated.
      if( propDesc == null ) {
        vlogDebug( "Failed to find property descriptor for {0.propertyName} ({0.outputName})",
            propCur );
      }
      
      //---------------------------------------------------------------------
      // Figure out if this property should be used as a dimension. This is
      // determined by whether it is an enumerated property.
      //---------------------------------------------------------------------
      
      EnumPropertyDescriptor enumDesc = null;

      // Only EnumPropertyDescriptor instances count as enumerated; any other descriptor type is
      // passed over.
      if( ( propDesc != null ) && ( propDesc instanceof EnumPropertyDescriptor == true ) ) {
        enumDesc = (EnumPropertyDescriptor) propDesc;
      }

      // For enumerations, add records
      
      if (enumDesc != null) {
        // The wrapper is added even when a dimension already existed under the same output name,
        // so every enumerated property sharing that name resolves to the one dimension.
        addRecordsForEnumeratedProperty (enumDesc, propCur, pLocale, pRecords);
        pEnumProperties.add(new OutputPropertyWrapper( propCur ) );
      }
    } // for( OutputProperty propCur : pProperties )
  } // method addEnumeratedTypeRecords
  //---------------------------------------------------------------------------

  //---------------------------------------------------------------------------
  //     M E T H O D: addRecordsForEnumeratedProperty
  //---------------------------------------------------------------------------
  /**
   * Adds entries for a given enumerated property type. There is one dimension
   * for each enumerated property type, and the name is based on the output
   * name.
   * 
   * @param pPropDesc - An enumerated property descriptor
   * @param pProperty -The output property corresponding to the property
   *   descriptor object
   * @param pRecords - The accumulating Records object
   */
  protected void addRecordsForEnumeratedProperty(EnumPropertyDescriptor pPropDesc,
      OutputProperty pProperty, Locale pLocale, Records pRecords) {

    // Create the dimension for this enumerated type
       
    String strName = pProperty.getOutputName(); 
    
    // if the record already exists, we dont need to do anything more...
    Record recExisting = pRecords.getOnlyRecordByName(strName);
    // The first property with a given output name wins; later ones with that name add no records,
    // even if their options differ.
    if (recExisting == null) {
      // Need to make a root node

      pRecords.addRecord(createRootNode(strName, pPropDesc, pLocale));
      
      // Now add the records for the enumerated values
      
      EnumeratedOption[] options = pPropDesc.getEnumeratedOptions();
      // Values follow the descriptor's option order. For output name "status" and option "active":
      // spec "active", qualified spec "status:active", parent spec "status".
      for( EnumeratedOption optionCur : options ) {
        
        Record recCur = new Record();
        recCur.setPropertyValue( "dimval.dimension_spec", strName );
        recCur.setPropertyValue("dimval.spec", optionCur.getValue());
        recCur.setPropertyValue("dimval.qualified_spec", strName+":"+optionCur.getValue());
        
        // get localized value, if not localized just use the enumeration value present
        if(null != optionCur.getLocalizedValue(pLocale)){
          // Localized for pLocale when available; otherwise the raw option value is shown.
          recCur.setPropertyValue("dimval.display_name", optionCur.getLocalizedValue(pLocale));
        }else{
          recCur.setPropertyValue("dimval.display_name", optionCur.getValue());
        }
        // Each value hangs directly below the root, whose spec is the output name.
        recCur.addPropertyValue("dimval.parent_spec", strName);
      
        pRecords.addRecord(recCur);
      }
    }
  } // method addRecordsForEnumeratedProperty
  //---------------------------------------------------------------------------
  
  //---------------------------------------------------------------------------
  // METHOD: createRootNode
  //--------------------------------------------------------------------------- 
  /** 
   * Creates the root node for a set of enumerated values.
   *   
   * @param pName
   * @param pDescriptor
   */
  protected Record
    createRootNode (
      String pName, EnumPropertyDescriptor pDescriptor, Locale pLocale)
    {  
      // Create a record for the local application.
  
      Record record = new Record();
      // The root carries no parent spec, unlike the value records, and its display name comes from
      // the property descriptor rather than from pLocale.
      record.addPropertyValue("dimval.dimension_spec", pName);
      record.addPropertyValue("dimval.display_name", pDescriptor.getDisplayName( ) );
      record.addPropertyValue("dimval.qualified_spec", pName);
      record.addPropertyValue("dimval.spec", pName);
  
      return( record );
    } // createRootNode
    //---------------------------------------------------------------------------

  /**
   * Return the output name as dimension name if the property is one of the
   * enumerated output properties, otherwise return null
   * @param pProperty
   * @return
   */
  @Override
  public String getDimensionNameForProperty (OutputProperty pProperty) {
    // A fresh wrapper is built for the lookup, so a match depends on the wrapper's equals and
    // hashCode. Non-enumerated properties give null.
    OutputPropertyWrapper wrapper = new OutputPropertyWrapper(pProperty);
    if (getEnumeratedOutputProperties().contains(wrapper)) {
      return pProperty.getOutputName();
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getIndexingOutputConfigPaths(){
    Set<String> setPaths = new HashSet<String>();
    IndexingOutputConfig config = getIndexingOutputConfig();

    // An Indexable config reports its own set of paths; otherwise the config's single Nucleus
    // absolute name is used.
    if (config instanceof Indexable){
      setPaths.addAll(((Indexable)config).getIndexingOutputConfigPaths());
    } else {
      setPaths.add(getNucleus().getAbsoluteNameOf(config));
    }

    return setPaths;
  }
  
  /**
   * Do an initial call to create properties, so we can see if there are any property errors at
   * service start.
   */
  @Override
  public void doStartService () throws ServiceException
  {
    super.doStartService();
    try
    {
      // Runs a full export with no context and the default locale, so a configuration error fails
      // service start as a ServiceException, and the enumerated property set is populated before
      // the first indexing run.
      createExportRecords(null, Locale.getDefault());
    }
    catch (IndexingException e)
    {
      throw new ServiceException(e);
    }
  }

}  // EnumeratedTypeDimensionExporter
