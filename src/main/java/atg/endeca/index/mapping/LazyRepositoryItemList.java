/*
 * Presents a list of String repository ids as a list of RepositoryItems. The ids go to the
 * ListWrapper base, with this object registered as its WrapperUnwrapper: wrap loads an item by id
 * and item type, and unwrap turns an item back into its id.
 */
package atg.endeca.index.mapping;

import atg.core.util.ListWrapper;
import atg.core.util.WrapperUnwrapper;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;

import java.util.List;

/**
 * An implementation of a List that holds RepositoryItems after retrieving them when requested from the broader collection
 * stored as a list of String repository ids.
 */
public class LazyRepositoryItemList extends ListWrapper<RepositoryItem, String> implements WrapperUnwrapper {
    public static String CLASS_VERSION =
        "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/mapping/LazyRepositoryItemList.java#3 $$Change: 1174377 $";
    Repository mRepository;

    String mRepositoryItemType;

    public LazyRepositoryItemList(Repository pRepository, String pRepositoryItemType,
                                  List<String> pRepositoryIds) {
        super(pRepositoryIds, null);

        // Set after the super call because a constructor cannot pass this to super, so null goes
        // there instead.
        setWrapperUnwrapper(this);

        mRepository = pRepository;
        mRepositoryItemType = pRepositoryItemType;
    }

    public RepositoryItem wrap(Object pValue) {
        if (pValue == null)
            return null;

        try {
            // Each call queries the repository; nothing is cached here.
            return mRepository.getItem((String) pValue, mRepositoryItemType);
        } catch (RepositoryException e) {
            // Wrapped as unchecked because wrap declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Null stays null; any other non-item value is cast, so a non-String throws
     * ClassCastException.
     */
    public String unwrap(Object pValue) {
        if (pValue instanceof RepositoryItem)
            return ((RepositoryItem) pValue).getRepositoryId();

        // else assume it's the id
        return (String) pValue;
    }

  @Override
  public String toString ()
  {
    StringBuilder strbuf = new StringBuilder (super.toString ());
    strbuf.append ("(");
    strbuf.append ("repository: ").append (mRepository == null ? "null" : mRepository.getRepositoryName ());
    strbuf.append (", itemType: ").append (mRepositoryItemType);
    strbuf.append (", ids: ").append (getWrapped ());
    strbuf.append (")");

    return strbuf.toString ();
  }
}
