package atg.endeca.index.mapping;

import atg.beans.PropertyNotFoundException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;

/**
 * Fetches a value for something in a RepositoryItem (usually a property), allowing separate implementations of the
 * fetching and then the coercing the value.
 */
public interface RepositoryItemValueFetcher {
    public static String CLASS_VERSION =
        "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/mapping/RepositoryItemValueFetcher.java#3 $$Change: 1174377 $";

    /**
     * Get the value for property pPropertyName from the repository item pItem, coercing the value to type pType.
     *
     * @param pItem
     * @param pPropertyName
     * @param pType         the type to coerce the value to; if null no coercion occurs
     * @return
     * @throws PropertyNotFoundException
     */
    public Object getValue(RepositoryItem pItem, String pPropertyName, PropertyTypeEnum pType)throws PropertyNotFoundException;

    /**
     * Simpler implementation that uses the RepositoryItems :
     */
    public static class RepositoryItemValueFetcherImpl implements RepositoryItemValueFetcher {
        /**
         * A null pType skips coercion. With a non-null pType the value goes through coerceToType,
         * which returns it unchanged here unless a subclass overrides it.
         */
        public Object getValue(RepositoryItem pItem, String pPropertyName, PropertyTypeEnum pType)
          throws PropertyNotFoundException
        {
            Object objResult = pItem.getPropertyValue(pPropertyName);
            if(pType != null)
                objResult = coerceToType(objResult, pType);
            return objResult;
        }

        /**
         * Coerce the value pValue to type pType.
         *
         * @param pValue
         * @param pType
         * @return
         */
        protected Object coerceToType(Object pValue, PropertyTypeEnum pType)
        {
            // this is a no-op
            return pValue;
        }
    }

    /**
     * Ignores pPropertyName and pType and returns the item's repository id uncoerced.
     */
    public static class RepositoryIdFetcher implements RepositoryItemValueFetcher {
        public Object getValue(RepositoryItem pItem, String pPropertyName, PropertyTypeEnum pType)
          throws PropertyNotFoundException
        {
            return pItem.getRepositoryId();
        }
    }
    
    /**
     * The checked RepositoryException is rethrown as PropertyNotFoundException so it fits the
     * interface's throws clause. Property name and type are ignored.
     */
    public static class ItemDescriptorFetcher implements RepositoryItemValueFetcher { public Object getValue( RepositoryItem pItem, String pPropertyName, PropertyTypeEnum pType ) throws PropertyNotFoundException {
      { try { return pItem.getItemDescriptor(); }
        catch( RepositoryException e ) { throw new PropertyNotFoundException(e); }}
    }}

    /**
     * Returns the item's repository. Property name and type are ignored.
     */
    public static class RepositoryFetcher implements RepositoryItemValueFetcher { public Object getValue( RepositoryItem pItem, String pPropertyName, PropertyTypeEnum pType ) throws PropertyNotFoundException {
      return pItem.getRepository(); } }
}
