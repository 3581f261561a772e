package atg.endeca.index.configuration;

import atg.endeca.configuration.RoutingObjectAdapter;
import atg.repository.search.indexing.Context;

/**
 * <p>
 * Provides a very simple interface for getting and setting routing objects
 * within execution contexts. The routing object is an opaque object that
 * implementers use to track an item associated with a particular index context.
 * Example routing objects: grouping ids, sites, dimension ids, etc.
 * </p>
 * 
 * <p>
 * Custom implementations of this interface will need to be provided in client
 * project for handling the customer routing objects.
 * </p>
 * 
 * @param <T> the type for the routing objects this adapter works with.
 */
public interface ContextRoutingObjectAdapter<T> 
	extends RoutingObjectAdapter<Context, T> {
  /**
   * The class version string.
   */
  String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/configuration/ContextRoutingObjectAdapter.java#3 $" +
    "$Change: 1174377 $";

}
