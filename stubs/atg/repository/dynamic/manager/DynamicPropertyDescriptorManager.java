// Stand-in for the platform's manager of dynamically added repository properties (the host platform is not available).
package atg.repository.dynamic.manager;

import atg.nucleus.GenericService;

/**
 * The component that manages properties added to item types at run time. The
 * in-memory repository defines all its properties in its definition file, so
 * this stand-in only names the component that indexing configurations refer to.
 */
public class DynamicPropertyDescriptorManager extends GenericService {
}
