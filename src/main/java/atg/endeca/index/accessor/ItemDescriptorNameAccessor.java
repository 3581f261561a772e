package atg.endeca.index.accessor;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.PropertyAccessorImpl;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;

/**
 * A PropertyAccessorImpl subclass that returns the name of the item descriptor. 
 * 
 * <p>
 * This accessor could be use on an attched-property of type item, with  
 * attached-value-accessor name="atg.endeca.index.accessor.ItemDescriptorNameAccessor", 
 * to return the name of the item descriptor.  
 * 
 * @see ConstantValueAccessor for details on how to attach a value to an item.
 * 
 */
public class ItemDescriptorNameAccessor 
extends PropertyAccessorImpl 
{ 
  /**
   * Gets the item descriptor name.
   * 
   * @param pContext - Context object holding indexing state and other objects.
   * @param pItem - The repository item being indexed.
   * @param pPropertyName - The property that we are trying to index.
   */
  public Object getMetaPropertyValue(Context pContext,
                                     RepositoryItem pItem,
                                     String pPropertyName,
                                     PropertyTypeEnum pType) 
  {
    String itemDescName = null;
    try 
    {
      // pItem must be non-null. Only RepositoryException is caught here.
      itemDescName = pItem.getItemDescriptor().getItemDescriptorName();
    } 
    catch (RepositoryException e) 
    {
      // When the descriptor can't be read, the error is logged and null is returned, so indexing
      // goes on with no value for this property instead of failing.
      vlogError(e.getMessage());
    }
    return itemDescName;
  }

}
