package atg.endeca.index.mapping;

import atg.beans.DynamicPropertyDescriptor;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.search.indexing.PropertyValuesFilter;
import atg.repository.search.indexing.ValueAndSecurity;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class used by WrappingMapper to calculate and store Maps that allow
 * indexing of a wrapped item as if it were represented and indexed as its
 * repository item form.
 * <p>
 * 
 */
public class ByRepositoryPropertyNameMapBuilder<T> 
  extends LoggingFormatter
{
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/mapping/ByRepositoryPropertyNameMapBuilder.java#3 $$Change: 1174377 $";
  //-------------------------------------

  //-------------------------------------
  /**
   * The wrapping mapper whose configuration defines the mapping.
   */
  WrappingMapper mWrappingMapper;
  /**
   * Maps output property names to the output properties identifying a
   * repository item.
   */
  Map<String, OutputProperty> mOutputNameToRepositoryIdentifier;
  /**
   * Maps repository property types to their value coercers.
   */
  Map<Class, RepositoryTypeCoercer>  mTypeToCoercer =
      buildClassToCoercerMap();
  /**
   * Maps item descriptors to the name of their id property.
   */
  Map<RepositoryItemDescriptor, String> mItemDescriptorToIdPropertyName;

  //-------------------------------------
  /**
   * @return the wrapping mapper
   */
  public WrappingMapper getWrappingMapper() {
    return mWrappingMapper;
  }


  public ByRepositoryPropertyNameMapBuilder(WrappingMapper pWrappingMapper) {
    super(pWrappingMapper);
    // This must be assigned before the calculations below, which read it through
    // getWrappingMapper().
    mWrappingMapper = pWrappingMapper;
    // The order matters because the descriptor-to-id map is derived from this map's values. Both
    // maps are computed once, so later changes to the mapper's output config are not reflected.
    mOutputNameToRepositoryIdentifier = calculateOutputNameToRepositoryIdentifier();
    mItemDescriptorToIdPropertyName =
        calculateRepositoryItemDescriptorToIdPropertyName(
          mOutputNameToRepositoryIdentifier.values());
  }

  /**
   * Determine the output properties that identify the repository item of
   * their parent item path.  The first repository id equivalent property
   * of each item path is used; further $repositoryId properties are added
   * as well.
   * 
   * @return map from output name to the identifying output property
   */
  protected Map<String, OutputProperty> calculateOutputNameToRepositoryIdentifier() { 
    Map<String, OutputProperty>  mapResult =  new HashMap<String, OutputProperty> ();
    //-- other property paths we have set.
    Set<String>setItemPaths =  new HashSet<String> ();
    List<OutputProperty>  props = 
        getWrappingMapper().getIndexingOutputConfig().getAllOutputProperties();    

    // The list order decides which id-equivalent property claims an item path: the first one wins,
    // and later ones are kept only if named $repositoryId.
    for (OutputProperty propCur : props) {
      // Suppressed properties never identify an item.
      if (propCur.isSuppress()) 
        continue;
      String  strItemPath = propCur.getParentSpecifier().getAbsolutePropertyPath();
      String  strPropNameCur = propCur.getPropertyName();
      //-- if we have already set  parent's repositoryid or  identifier, then skip.
      if (setItemPaths.contains(strItemPath) &&  !strPropNameCur.equals("$repositoryId"))
        continue;
      //-- see if it is identifier or repositoryId that corresponds to output property's parent.
      if (!getWrappingMapper().isRepositoryIdEquivalentPropertyName(strPropNameCur))
        continue;
      // This is keyed by output name, so two properties sharing an output name leave only the
      // later one.
      mapResult.put(propCur.getOutputName(), propCur);
      setItemPaths.add(strItemPath);
    }
    return mapResult;
  }
  /**
   * Given the values of the output identity properties, determine which are
   * actually the identity property for a repository item descriptor.  This
   * is used to be able to set on a repository item wrapper the identity
   * of the repository object it represents, that lazy repository property
   * points to.
   * 
   * @param pIdentifyingOutputProperties
   */
  protected Map<RepositoryItemDescriptor, String> 
    calculateRepositoryItemDescriptorToIdPropertyName(Collection<OutputProperty> pIdentifyingOutputProperties) {
    //-- the identifier property name of each item descriptor passed in as
    //-- well as its inherited types.
    Map<RepositoryItemDescriptor, String> mapResult =  
        new HashMap<RepositoryItemDescriptor, String> ();

    //-- if we can't determine identity or if none defined, then result will
    //-- return null in that case.
    for (OutputProperty oprop: pIdentifyingOutputProperties) {
      // Both the subtype descriptor and the specifier's descriptor are registered, so a lookup
      // succeeds whichever of them is resolved later.
      if (oprop.getParentSubtypeItemDescriptor() !=  null) {
        addIdPropertiesOfRelatedTypes(oprop.getParentSubtypeItemDescriptor(), 
                                      mapResult);
      }
      if (oprop.getParentSpecifier().getItemDescriptor() != null) {
        addIdPropertiesOfRelatedTypes(oprop.getParentSpecifier().getItemDescriptor(), 
                                      mapResult);
      }
    }
    return mapResult;
  }

  /**
   * Used within calculateRepositoryItemDescriptorToIdPropertyName() to also
   * add the id properties of the subtypes and supertypes of pItemDescriptor.
   * 
   * @param pItemDescriptor
   * @param pMap mutated
   */
  protected void addIdPropertiesOfRelatedTypes(RepositoryItemDescriptor pItemDescriptor, 
                                               Map<RepositoryItemDescriptor, String> pMap) {
    //-- add the id property for subtypes
    List<RepositoryItemDescriptor> itemDescAndSubTypes = 
        new ArrayList<RepositoryItemDescriptor> ();
    // A failure to list the related descriptors is logged rather than thrown, and the supertype
    // walk below still runs.
    try {
      RepositoryUtils.addItemDescriptors(pItemDescriptor, itemDescAndSubTypes);
    } catch (RepositoryException e) {
      vlogError(e, "Unabled to get related item descriptors of {0}", pItemDescriptor);
    }
    
    for (RepositoryItemDescriptor itemDesc: itemDescAndSubTypes) {
      addIdPropertyOfType(itemDesc, pMap);
    }
    //-- add the supertypes' id property (which may  add the same).
    for (RepositoryItemDescriptor ancestorCur = pItemDescriptor; ancestorCur != null;
         ancestorCur = RepositoryUtils.getParentItemDescriptor(ancestorCur)) {
      // The walk stops when getParentItemDescriptor returns null. pItemDescriptor itself is
      // visited again here, and addIdPropertyOfType skips it once present.
      addIdPropertyOfType(ancestorCur, pMap);
    }

  }

  /**
   * Add the id property of pItemDescriptor to the map if not already present
   * and not null.
   * 
   * @param pItemDescriptor
   * @param pMap
   */
  protected void addIdPropertyOfType(RepositoryItemDescriptor pItemDescriptor,
                                     Map<RepositoryItemDescriptor, String> pMap) {
    // The first writer wins, so a descriptor reached from several identifying properties keeps the
    // id name recorded first. A descriptor without an id property stays absent and is recomputed
    // on each visit.
    if (null != pMap.get(pItemDescriptor))
      // it is already added.
      return;
    String strId = getIdPropertyForType(pItemDescriptor);
    if (strId != null) {
      pMap.put(pItemDescriptor, strId);
    }
  }

  /**
   * Get the property of pItemDec that is its id property, or null if not 
   * applicable(such as composite keys).
   * 
   * @param pItemDesc
   * @return
   */
  protected String getIdPropertyForType(RepositoryItemDescriptor pItemDesc) {
    // Composite keys have no single id property, so such descriptors get no entry and only
    // repositoryId is set for their items.
    if (pItemDesc.hasCompositeKey()) {
      return null;
    }
    DynamicPropertyDescriptor[] propDescs = pItemDesc.getPropertyDescriptors();
    // The first RepositoryPropertyDescriptor flagged as the id property is returned, in descriptor
    // array order.
    for (DynamicPropertyDescriptor propDesc : propDescs) { 
      if (propDesc instanceof RepositoryPropertyDescriptor  &&
          ((RepositoryPropertyDescriptor)propDesc).isIdProperty()) {
        return propDesc.getName();
      }
    }
    return null;
  }

  /**
   * Build a Map that represents a wrapped item in the form of its
   * repository item.
   * 
   * @param pSourceValues maps from output name to list of values.
   * @param pBuildSubMaps true if we build Map objects that represent
   * hierarchy directly instead of just being keyed by property path.
   * @return
   */
  public Map<String, Object> buildMapRepresention(Map<String, List<T>> pSourceValues,
                                                  boolean pBuildSubMaps) {
    Map<String, Object> mapResult =  new HashMap<String, Object> ();
    // Lazy lists and repositoryId values are placed first, so the parent maps they create are
    // reused below rather than replaced.
    if (pBuildSubMaps)
      //-- lazy repository items/lists
      populateLazyRepositoryLists(pSourceValues, mapResult);
    for (Map.Entry<String, List<T>> entryCur: pSourceValues.entrySet()) {
      String strFlattenedName = entryCur.getKey();
      List<T> objValues =  entryCur.getValue();
      // Keys are flattened output names, and each is resolved back to its output property to find
      // its source path.
      OutputProperty  oprop =  mWrappingMapper.getOutputPropertyForOutputPropertyName(strFlattenedName);
      if (oprop == null) {
        System.out.println("Failed to find source property for " + strFlattenedName);
        continue;
      }
      if (oprop == null) {
        // failed to find source property for strFlattenedName.
        vlogWarning("Failed do find source property for {0}", strFlattenedName);
        continue;
      }
      System.out.println("Putting flattened " + strFlattenedName + ": " + objValues);
      putPropertyValues(mapResult, oprop, objValues, pBuildSubMaps);
    }
    return mapResult;
  }

  /**
   * Puts the pValues into their corresponding property path under pMap.
   *
   * @param pMap
   * @param pOutputProperty
   * @param pValues
   */
  protected void putPropertyValues(Map<String, Object> pMap, 
                                   OutputProperty pOutputProperty,
                                   List<T> pValues, 
                                   boolean pBuildSubMaps) {
    // Flat mode keys the raw, uncoerced value list by the full source path, such as "a.b.c".
    if (!pBuildSubMaps) {
      pMap.put(pOutputProperty.getSourcePropertyPath(), pValues);
    }
    else {
      // A null result means an existing value on the path is neither a map nor a SingleMapList.
      // The property is then dropped without logging.
      Map<String,Object> mapToAddTo = 
          createParentMaps(pOutputProperty, pMap, false);
      if (mapToAddTo != null) {
        String[] parts = pOutputProperty.getSourcePropertyPathParts();
        //-- the property name, with repositoryId and itemDescriptor special
        //-- cased, gets the value coerced to the repository type.
        String strName =  getReplacementPropertyName(parts[parts.length - 1]);
        // Only the last path part is used as the key, with values coerced to the property
        // descriptor's type.
        mapToAddTo.put(strName, coerceToRepositoryType(pOutputProperty, pValues));
      }
    }
  }
  
  /**
   * get the name to use for pPropertyName, replacing the special
   * $repositoryId and $itemDescriptor names.
   * 
   * @return
   */
  String  getReplacementPropertyName(String pPropertyName) {
    // The match is exact and case-sensitive; any other name is returned unchanged.
    if (pPropertyName.equals("$repositoryId"))
      return "repositoryId";
    if (pPropertyName.equals("$itemDescriptor"))
      return "itemDescriptor";
    else
      return pPropertyName;
  }

  /**
   * @param pOutputProperty
   * @param pValues value of pOutputProperty indexed by the product.
   * @return
   */
  public Object coerceToRepositoryType(OutputProperty pOutputProperty,
                                       List<T> pValues) {
    // The result is null for no values. Without a descriptor it is the lone value or the list; for
    // a multi-valued descriptor it is a collection. A single-valued descriptor given more than one
    // value also yields null.
    List<T> values = pValues;
    DynamicPropertyDescriptor propDesc =  pOutputProperty.getPropertyDescriptor();

    PropertyValuesFilter.ReversiblePropertyValuesFilter[]  reverseFilters = null;
    // Reversal is skipped for an empty list, so no filter ever receives a zero-length array.
    if (pOutputProperty.getReversibleFilters() != null &&  pValues.size() > 0) {
      //-- we have to perform the reverse of the filters to get back the 
      //-- orignal value.
      ValueAndSecurity[] vacArray =  new ValueAndSecurity[pValues.size()];
      for (int i = 0; i < vacArray.length; i++) {
        // Values are wrapped with null security because only the values are carried back.
        vacArray[i] =  new ValueAndSecurity(pValues.get(i), null);
      }
      //-- call the reverse of the filters in the reverse of the order
      //-- they were used.
      reverseFilters = pOutputProperty.getReversibleFilters();
      for  (int i = reverseFilters.length - 1; i >= 0; i--) {
        // Each filter's returned array replaces the input, so the final value count comes from the
        // last filter, not from pValues.
        vacArray =  reverseFilters[i].reverseFilter(pOutputProperty.getPropertyName(), vacArray);
      }
      //-- now convert values to the objects and continue processing 
      //-- the property type as if it were just the input.
      List<T> valuesNew = new ArrayList<T> (vacArray.length); 
      for (ValueAndSecurity vacCur: vacArray) {
        valuesNew.add((T)vacCur.getValue());
      }
      values =  valuesNew;
    }

    if (propDesc ==  null) {
      //-- we don't do any further coercion.
      if (values.size() ==  0)
        return null;
      // more than one or size == 1.
      if (values.size() == 1)
        return values.get(0);
      else
        return values;
    }
    if (propDesc.isMultiValued()) {
      if (Map.class.isAssignableFrom(propDesc.getPropertyType())) {
        //-- assumed to be properly converted to the filtered value and
        //-- was assigned at a higher level.
        System.out.println("Map here, values = " + values + ", "  + pValues);
        return values;
      }
      Collection collCopy;
      // Set-typed properties collect into a HashSet, so duplicate coerced values collapse and
      // order is lost. Other types get an ArrayList that keeps order and duplicates.
      if (Set.class.isAssignableFrom(propDesc.getPropertyType()))
        collCopy = new HashSet ();
      else
        collCopy = new ArrayList ();

      // Each element is coerced to the component type; the strings "1" and "2" for a list of
      // Integer become 1 and 2.
      Class typeComponent = propDesc.getComponentPropertyType();
      for (Object valueCur: values) {
        collCopy.add(coerceSingleValueToRepositoryType(valueCur, typeComponent, 
                                                             pOutputProperty.getOutputName()));
      }
      return collCopy;
    }
    else {
      //-- case of single value, we make null if size is 0
      if (values.size() == 0)
        return null;
      else if (values.size() ==  1) {
        return coerceSingleValueToRepositoryType(values.get(0),  
                                                 propDesc.getPropertyType(),  
                                                 pOutputProperty.getOutputName());
      }
      else {
        // -- more than one value, illegal.
        return null;
      }
    }
  }
  /**
   * coerce pValue to pType into a value that would be set,  pOutputName is
   * used for error messaging only.
   * 
   * @param pValue
   * @param pType
   * @param pOutputName
   * @return
   */
  public Object coerceSingleValueToRepositoryType(Object pValue, Class pType, String pOutputName) {
    // A null element stays null and is never coerced.
    if (pValue == null)
      return null;
    // Coercers are looked up by exact class and only wrapper classes are keys. A primitive type
    // such as int.class finds none and falls to the checks below.
    RepositoryTypeCoercer coercer = mTypeToCoercer.get(pType);
    if (coercer != null)
      return coercer.coerceToType(pValue);
    // A String target accepts any value through toString; a Long of 42 becomes "42".
    if (pType == String.class)
      return pValue.toString();
    //-- values that already are timestamps are passed through.
    if (Timestamp.class.isAssignableFrom(pValue.getClass())) {
      // we have to do the order this way so that if it is a Timestamp
      // instance, that we don't accidentally convert/truncate the extra
      // resolution of a java.util.Date.
     if (pValue instanceof Timestamp)
       return pValue;
     else if (pValue instanceof Date)
       return new Timestamp(((Date)pValue).getTime());
     else throw new IllegalArgumentException("Can't coerce value for " + pOutputName + " to Timestamp: " + 
                                           pValue + (pValue == null ? "" : "(instance of " + pValue.getClass().getName() + ")"));
    }
    // otherwise, we can convert/truncate from Date pValue.
    if (Date.class.isAssignableFrom(pValue.getClass())) {
     // This tests the value's class, not pType, so a Date value is returned unchanged for any
     // target not handled above.
     if (pValue instanceof Date)
       return pValue;
     throw new IllegalArgumentException("Can't coerce value for " + pOutputName + " to Date: " + 
                                        pValue + (pValue == null ? "" : "(instance of " + pValue.getClass().getName() + ")"));
    }
    //-- a string value for a timestamp holds seconds.
    if (Timestamp.class.isAssignableFrom(pType) && pValue instanceof String) {
      // Zero seconds maps to null rather than the epoch, and "1500" gives 1,500,000 ms. A
      // non-numeric string throws NumberFormatException.
      long value = Long.parseLong((String)pValue);
      if (value == 0) {
        return null;
      } else {
        return new Date(value * 1000);
      }
    }
    // The output name is included in the message so the offending property can be found.
    throw new IllegalArgumentException("Can't coerce value for " + pOutputName + " to " + pType + ": " + 
                                       pValue + (pValue == null ? "" : "(instance of " + pValue.getClass().getName() + ")"));
  }

  /**
   * Makes the sub-maps necessary to contain the the property represented
   * by pOutputProperty, inserting them into pDestination.  This includes
   * making constructing maps and lists where needed for multi-type properties,
   * and catching cases where the type of the output property is different
   * and a consistent list/map hierarchy cannot be maintained.
   * The map returned is of type Map<String, Object>, where the Object values
   * are either of type Map<String, Object>, Collection<Map<String, Object>>,
   * or null.
   * 
   * @param pOutputProperty the output property whose parent maps are made
   * @param pDestination the top map to insert into
   * @param pCreateGrandParent if true then the maps are created only up to
   * the grandparent of the property, which is returned.  If false, then
   * the maps are created up to the parent of the property, which is returned.
   * @return null if an existing value on the path is neither a map nor a
   * list holding a single map, otherwise the submap for pOutputProperty.
   */
  Map<String, Object>  createParentMaps(OutputProperty pOutputProperty, 
                                        Map  pDestination, 
                                        boolean pCreateGrandParent) {
    // For a.b.c, the parents are a and b (lenParents 2), or only a when pCreateGrandParent is
    // true. A one-part path creates nothing and returns pDestination itself.
    String[]  pathParts = pOutputProperty.getSourcePropertyPathParts();
    //-- number of parent maps we create.
    int  lenParents =  pathParts.length - (pCreateGrandParent ? 2 : 1);
    //-- we start at the top.
    Map<String, Object> mapCur =  pDestination;
    if (lenParents > 0) {
      StringBuilder  strbuf =  new StringBuilder ();
      // strbuf grows the dotted prefix, "a" then "a.b". It names each new map and is the key for
      // the specifier lookup.
      for (int i = 0; i  <  lenParents;  i++) {
        String  strPathPart =  pathParts[i];
        if (strbuf.length() != 0)
          strbuf.append(".");
        strbuf.append(strPathPart);
        Object  objExisting =  mapCur.get(strPathPart);
        if (objExisting == null) {
          Map<String, Object>  mapNew =  
              new PropertyPathEquivalentMapImpl<String, Object>(strbuf.toString());

          // A prefix with no specifier is stored as a plain map and a warning is logged.
          OutputItemSpecifier  spec = 
              getWrappingMapper().getSourcePropertyPathToItemSpecifier().get(strbuf.toString());

          //-- determine if it is multi or not based on its property
          //-- descriptor.

          if (spec != null && isMultiValued(spec)) {
            //-- the map is wrapped in a list if multi.
            mapCur.put(getReplacementPropertyName(strPathPart), new SingleMapList(mapNew));
          }
          else {
            if (spec == null)
              vlogWarning("Unable to find specifier for {0}", strbuf.toString());
            //-- add just the map.
            mapCur.put(getReplacementPropertyName(strPathPart), mapNew);
          }
          //-- now our parent is the new map.
          mapCur =  mapNew;
        }
        else if (objExisting instanceof Map) {
          mapCur =  (Map<String, Object>)objExisting;
        }
        else if (objExisting instanceof SingleMapList)  {
          // A multi-valued path shares the one map inside its SingleMapList, so every property
          // below it lands in that same element.
          mapCur =  (Map<String, Object>)((SingleMapList)objExisting).get(0);
        }
        else {
          // the value is not a map or a list with a single map.
          // we should return null.
          return null;
        }
      }
    }
    return mapCur;
  }

//-- END createParentMaps

  /**
   * get if pSpecifier is a multi type property supporting multiplicity.
   * The property descriptor is used to determine if item specifier logically
   * should be a multi, so you don't have to specify that its a multi.
   * 
   * @param pSpecifier
   * @return
   */
  protected boolean isMultiValued(OutputItemSpecifier pSpecifier) {
    // An explicit multi flag on the specifier wins. Otherwise the descriptor must be multi-valued
    // and Collection-typed, so array- or Map-typed properties do not count as multi here.
    boolean bResult = pSpecifier.isMulti();
    if (!bResult && pSpecifier.getPropertyDescriptor() != null) {
      RepositoryPropertyDescriptor  rpd =  pSpecifier.getPropertyDescriptor();
      //-- if pSpecifier.isMulti() then its a multi regardless of proeprty
      //-- descriptor.
      bResult  =  rpd.isMultiValued()  && Collection.class.isAssignableFrom(rpd.getPropertyType());
    }
    return bResult;
  }

  /**
   * For pFlattenedSource,  all lazy RepositoryItem and List<RepositoryItem>
   * properties are added to pDestination using their property paths in the
   * non flattened source.
   * Also repositoryId properties are added as specified for their repository items,
   * using pDestination as the output.
   * 
   * @param pFlattenedSource
   * @param pDestination mutated by adding maps or collections of maps as 
   *      needed.
   */
  protected void populateLazyRepositoryLists(Map<String, List<T>> pFlattenedSource,
                                             Map<String, Object> pDestination) {
    for (Map.Entry<String, List<T>> entryCur: pFlattenedSource.entrySet()) {
      String strOutputPropName = entryCur.getKey();
      List<T> valuesCur =  entryCur.getValue();
      // Only the identifying outputs found at construction are handled here; every other property
      // is left to putPropertyValues.
      OutputProperty oprop = mOutputNameToRepositoryIdentifier.get(strOutputPropName);

      if (oprop == null)
        continue;


      // Several ids form a list of items, placed on the grandparent under the list's name. For
      // a.items.$repositoryId, the list goes into a's map under "items".
      if (valuesCur.size() > 1) { 
        Map<String, Object> mapToAddTo = 
            createParentMaps(oprop, pDestination, true);
        if (mapToAddTo != null) {
          //-- the property name of the list.
          String[] parts = oprop.getSourcePropertyPathParts();
          //-- set the list value as getting the lazy wrapped items/list.
          mapToAddTo.put(parts[parts.length - 2], 
                         //-- we use object here to workrounds issues with generics
                         //-- bleeding into the Map and List 
                         getWrappingMapper().createLazyRepositoryItemListForValues(oprop, (List)valuesCur));
        }
      }
      // else if size == 1  populate a repositoryId on the parent.
      else if (valuesCur.size() == 1 && null != valuesCur.get(0)) {
        //-- get the item descriptor of the identified item
        RepositoryItemDescriptor  itemDesc = oprop.getParentSubtypeItemDescriptor() != null ? 
            oprop.getParentSubtypeItemDescriptor() : 
            oprop.getParentSpecifier().getItemDescriptor();

        // This runs for a single non-null id; an empty list or a lone null adds nothing. The id is
        // stored as its toString text, or for a $url or $baseUrl value, as the id part of that
        // repository URI, as for lists of items.
        String  strId = valuesCur.get(0).toString();
        if (getWrappingMapper().isUrlPropertyName(oprop.getPropertyName())) {
          String[] uriParts = RepositoryUtils.getPartsOfRepositoryURI(strId);
          if (uriParts != null)
            strId = uriParts[2];
        }

        //-- populate the repositoryId on the parent.
        Map<String, Object> mapToAddTo =  createParentMaps(oprop, pDestination, false);
        if (mapToAddTo != null) {
          //-- set the repositoryId attribute.
          mapToAddTo.put("repositoryId", strId);
          //-- set the type id property with the id of this.
          if (itemDesc != null) {
            // Descriptors with composite keys or no id property have no entry, so only
            // repositoryId is set for them.
            String  strIdPropertyName = mItemDescriptorToIdPropertyName.get(itemDesc);
            if (strIdPropertyName != null)
              mapToAddTo.put(strIdPropertyName, strId);
          }
        }

      }
    }
  }
//-- END populateLazyRepositoryLists

  /**
   * @return map from type to coercer of source values to the type.
   */
  public Map<Class, RepositoryTypeCoercer>  buildClassToCoercerMap() {
    // The field initializer runs this once per builder, before the constructor body, and the keys
    // are wrapper classes only.
    Map<Class, RepositoryTypeCoercer>  map =  
        new HashMap<Class, RepositoryTypeCoercer> ();
    map.put(Integer.class, 
            new RepositoryTypeCoercer() {
              @Override
              public Object coerceToType(Object pSource) {
                // Numbers are narrowed, so a Long of 3000000000 becomes -1294967296. Strings must
                // parse exactly or NumberFormatException is thrown.
                if (pSource instanceof Number)
                  return ((Number)pSource).intValue();
                if (pSource instanceof String)
                  return Integer.parseInt((String)pSource);
                else
                  throw new IllegalArgumentException("Can't convert to int: " + 
                                                     pSource);
              } });
    map.put(Long.class, 
            new RepositoryTypeCoercer() {
              @Override
              public Object coerceToType(Object pSource) {
                if (pSource instanceof Number)
                  return ((Number)pSource).longValue();
                if (pSource instanceof String)
                  return Long.parseLong((String)pSource);
                else
                  throw new IllegalArgumentException("Can't convert to long: " + 
                                                     pSource);
              } });
    map.put(Double.class, 
            new RepositoryTypeCoercer() {
              @Override
              public Object coerceToType(Object pSource) {
                if (pSource instanceof Number)
                  return ((Number)pSource).doubleValue();
                if (pSource instanceof String)
                  return Double.parseDouble((String)pSource);
                else
                  throw new IllegalArgumentException("Can't convert to double: " + 
                                                     pSource);
              } });
    map.put(Float.class, 
            new RepositoryTypeCoercer() {
              @Override
              public Object coerceToType(Object pSource) {
                if (pSource instanceof Number)
                  return ((Number)pSource).floatValue();
                if (pSource instanceof String)
                  return Float.parseFloat((String)pSource);
                else
                  throw new IllegalArgumentException("Can't convert to float: " + 
                                                     pSource);
              } });
    map.put(Byte.class, 
            new RepositoryTypeCoercer() {
              @Override
              public Object coerceToType(Object pSource) {
                // Narrowing to byte wraps around, so 300 becomes 44.
                if (pSource instanceof Number)
                  return ((Number)pSource).byteValue();
                if (pSource instanceof String)
                  return Byte.parseByte((String)pSource);
                else
                  throw new IllegalArgumentException("Can't convert to byte: " + 
                                                     pSource);
              } });
    map.put(Boolean.class, 
            new RepositoryTypeCoercer() {
              @Override
              public Object coerceToType(Object pSource) {
                if (pSource instanceof Boolean)
                  return pSource;
                // A number is TRUE unless it is 0.
                if (pSource instanceof Number)
                  return (0.0 != ((Number)pSource).floatValue());
                // Only "false" or "0", in any case, give FALSE; every other string gives TRUE.
                if (pSource instanceof String) {
                  String strValue = (String)pSource;
                  if ("false".equalsIgnoreCase(strValue) || "0".equalsIgnoreCase(strValue))
                    return Boolean.FALSE;
                  else
                    return Boolean.TRUE;
                }
                else
                  throw new IllegalArgumentException("Can't convert to double: " + 
                                                     pSource);
              } });
    return map;
  }
  //-------------------------------------
  //-------------------------------------
  //-------------------------------------

  //-------------------------------------
  /**
   * Type conversion service for buildClassToCoercerMap().
   */
  public static interface RepositoryTypeCoercer {
    /**
     * This returns the coerced value. As the built-in coercers do, it throws
     * IllegalArgumentException or a parse exception for input it cannot convert.
     */
    public Object coerceToType(Object pSource);
  }
  /**
   * A map that knows the source property path it was built from.  This
   * is used to know/distinguish whether the source is a lazy list
   * or a map.
   */
  public static interface  PropertyPathEquivalentMap<K, V> extends Map<K, V> {
    public String getSourcePropertyPathForMap();
  }
  /**
   * This behaves as a HashMap. The path is fixed at construction and plays no part in equals or
   * hashCode.
   */
  public static class PropertyPathEquivalentMapImpl<K,V>
    extends HashMap<K, V> 
    implements PropertyPathEquivalentMap<K, V>
  {
    private String mSourcePropertyPathForMap;
    public PropertyPathEquivalentMapImpl(String pSourcePropertyPathForMap, int pSize){
      super(pSize);
      mSourcePropertyPathForMap = pSourcePropertyPathForMap;
    }
    public PropertyPathEquivalentMapImpl(String pSourcePropertyPathForMap){
      mSourcePropertyPathForMap = pSourcePropertyPathForMap;
    }
    public String getSourcePropertyPathForMap() {
      return mSourcePropertyPathForMap;
    }
  }
  //-------------------------------------
  public static class SingleMapList  extends ArrayList<Map<String, Object> > {
    /**
     * The list always starts with exactly one map, and createParentMaps reads only element 0.
     */
    public SingleMapList(Map<String, Object> pMap) { 
      super(1);
      add(pMap);
    }
  }
//-- END inner classes etc.
}  // class ByRepositoryPropertyNameMapBuilder
