/*
 * Wraps the per-output-name value lists of one indexed record and derives repository views from
 * them on demand. The constructor stores the lists and a WrappingMapper, which supplies the
 * identifying output properties and the conversion helpers. Each derived map or item is built on
 * first request and kept in a field, so once a view is cached, later changes to the lists do not
 * reach it. A single-value view over the same lists is created unless one is supplied. Item
 * lookups resolve ids through the repository of each property's parent item descriptor.
 */
package atg.endeca.index.mapping;

import atg.endeca.mapping.RepositorySourcedEntity;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepositorySourcedEntityImpl
  implements RepositorySourcedEntity
{
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/mapping/RepositorySourcedEntityImpl.java#3 $$Change: 1174377 $";

  
  /**
   * Output name to its list of values; every derived view in this class reads from this map.
   */
  Map<String,List<Object>> mAttributesMap;
  Map<String,Object> mAttributeMap;
  WrappingMapper mWrappingMapper;
  /**
   * Caches filled by the getters below, where null means not computed yet; for the two item fields
   * null also means the last lookup found nothing, so that lookup is retried on the next call.
   */
  Map<String,List<RepositoryItem>> mPropertyNameToRepositoryItems;
  Map<String,Object> mRepositoryEquivalentPropertiesMap;
  Map<String,List<String>> mRepositoryPropertyNameToRepositoryIds;
  RepositoryItem mRepositoryItem;
  RepositoryItem mTopLevelRepositoryItem;
  private Object mSourceObject;
  
  public Map<String,List<Object>> getValues()
  {
    return mAttributesMap;
  }
  
  public Map<String,Object> getValue()
  {
    return mAttributeMap;
  }
  
  public Object getSourceObject() {
    return mSourceObject;
  }
  
  public RepositorySourcedEntityImpl( WrappingMapper pWrappingMapper, 
                                      Map<String,List<Object>> pAttributesMap,
                                      Map<String,Object> pAttributeMap,
                                      Object pSourceObject)
  {
    if(pAttributesMap == null)
      throw new IllegalArgumentException("pAttributesMap == null");
    
    if(pWrappingMapper == null)
      throw new IllegalArgumentException("pWrappingMapper == null");
    
    mWrappingMapper = pWrappingMapper;
    
    mAttributesMap = pAttributesMap;
    
    mSourceObject = pSourceObject;
    
    // When no single-value map is given, a strict wrapper over the same lists is used, so
    // getValue().get throws IllegalArgumentException for a name holding two or more values.
    if(pAttributeMap != null)
    {
      mAttributeMap = pAttributeMap;
    }
    else
    {
      mAttributeMap = new SingleValueMapWrapper<String,Object>(pAttributesMap);
    }
  }
  
  public Map<String,List<RepositoryItem>> getPropertyNameToRepositoryItems()
  {
    if(mPropertyNameToRepositoryItems == null)
    {
      Map<String,List<RepositoryItem>> mapResult = 
        new HashMap<String,List<RepositoryItem>>();
      
      // Only identifying properties with at least one value get an entry, keyed by output name,
      // and the mapper builds the item lists from the raw values.
      for(OutputProperty propCur : mWrappingMapper.getRepositoryIdentifyingOutputProperties())
      {
        List<Object> values = mAttributesMap.get(propCur.getOutputName());
        
        if( values != null &&
            !values.isEmpty())
        {
          mapResult.put(propCur.getOutputName(),
                        mWrappingMapper.createLazyRepositoryItemListForValues(propCur,values));
        }
      }
      
      mPropertyNameToRepositoryItems = mapResult;
    }
    return mPropertyNameToRepositoryItems;
  }
  
  public Map<String,RepositoryItem> getPropertyNameToRepositoryItem()
  {
    // A new wrapper is built on every call over the cached map; its get throws if a property
    // resolved to more than one value.
    return new SingleValueMapWrapper<String,RepositoryItem>(getPropertyNameToRepositoryItems());
  }

  @Override
  public Map<String, Object> getRepositoryNamedValues() {
    if(mRepositoryEquivalentPropertiesMap == null) {
      // The true flag is passed to the mapper as it is, and the result is cached like the other
      // maps.
      mRepositoryEquivalentPropertiesMap = 
          mWrappingMapper.createValuesByRepositoryNameMap(getValues(), true);
    }

    return mRepositoryEquivalentPropertiesMap;
  }

  @Override
  public RepositoryItem getRepositoryItem() throws RepositoryException {
    if(mRepositoryItem == null)
    {
      OutputProperty oprop = mWrappingMapper.getRepositoryItemIdentifyingOutputProperty();
      
      // Returns null without caching when there is no identifying property, no value or a null
      // value, so each later call repeats the check.
      if(oprop == null)
        return null;
      
      List<?> listResult = getValues().get(oprop.getOutputName());
      
      // Exactly one value is accepted: an empty list gives null, while two values such as [a, b]
      // raise RepositoryException.
      if(listResult == null || listResult.size() == 0)
        return null;
      else if(listResult.size() > 1)
        throw new RepositoryException("Found multiple values for property " + oprop.getOutputName() + ": " + listResult);

      Object objValue = listResult.get(0);
      
      if(objValue == null)
        return null;
      
      RepositoryItemDescriptor itemDesc = oprop.getParentSpecifier().getItemDescriptor();
      
      // The value's toString is used as the repository id, e.g. a value of 42 looks up item "42"
      // under the parent specifier's item descriptor name.
      mRepositoryItem = itemDesc.getRepository().getItem(objValue.toString(), itemDesc.getItemDescriptorName());
    }
    
    return mRepositoryItem;
  }

  @Override
  public RepositoryItem getTopLevelRepositoryItem() throws RepositoryException {
    if(mTopLevelRepositoryItem == null)
    {
      OutputProperty[] oprops = mWrappingMapper.getRepositoryIdentifyingOutputProperties();
      
      IndexingOutputConfig ioc = mWrappingMapper.getIndexingOutputConfig();
      
      for( OutputProperty opropCur : oprops) {
        // Only properties whose parent specifier is the very same object as the output item
        // specifier count, since the comparison is by reference.
        if(opropCur.getParentSpecifier() != ioc.getOutputItemSpecifier())
          continue;
        
        List<?> listResult = getValues().get(opropCur.getOutputName());
        
        if(listResult == null || listResult.size() == 0)
          continue;
        else if(listResult.size() > 1)
          throw new RepositoryException("Found multiple values for property " + opropCur.getOutputName() + ": " + listResult);
  
        Object objValue = listResult.get(0);
        
        if(objValue == null)
          continue;
        
        RepositoryItemDescriptor itemDesc = opropCur.getParentSpecifier().getItemDescriptor();
        
        mTopLevelRepositoryItem = 
            itemDesc.getRepository().getItem(objValue.toString(), itemDesc.getItemDescriptorName());
        
        // The first property that yields a non-null item wins; if getItem returns null the loop
        // tries the next property, and a multi-valued property reached before a match raises
        // RepositoryException.
        if(mTopLevelRepositoryItem != null)
          break;

      }
    }
    
    return mTopLevelRepositoryItem;
  }

  public Map<String, List<String>> getRepositoryPropertyNameToRepositoryIds() {
    if(mRepositoryPropertyNameToRepositoryIds == null)
    {
      Map<String,List<String>> mapResult = 
        new HashMap<String,List<String>>();
      
      for(OutputProperty propCur : mWrappingMapper.getRepositoryIdentifyingOutputProperties())
      {
        // The cast does no conversion; the lists are stored as they come from the attributes map,
        // so they are shared rather than copied.
        List<String> values = (List<String>) (List<?>) mAttributesMap.get(propCur.getOutputName());
        
        if( values != null &&
            !values.isEmpty())
        {
          // Keys are the parent specifier's absolute property path, not the output name, so two
          // properties under one parent path overwrite each other and the last one iterated
          // remains.
          mapResult.put(propCur.getParentSpecifier().getAbsolutePropertyPath(),
                        values);
        }
      }
      mRepositoryPropertyNameToRepositoryIds = mapResult;
    }
    return mRepositoryPropertyNameToRepositoryIds;
  }
}
