package atg.endeca.index.schema;

import atg.repository.search.indexing.specifier.OutputProperty;

/**
 * Allows implementors to determine for every output property what dimension name to use
 * in the Endeca project configuration file.
 */
public interface DimensionNameProvider {

	/**
	 * Interface fields are implicitly public, static and final. Each implementor inherits this
	 * constant unless it declares its own CLASS_VERSION.
	 */
	public static final String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/schema/DimensionNameProvider.java#3 $$Change: 1174377 $";

	/**
	 * Returns the dimension name to be used for a given output property. If this method returns null the property will
	 * not be treated as a dimension property. The output property will be included in the project configuration as a
	 * regular property.
	 *
	 * @param pOutputProperty
	 * @return a non-empty string or null
	 */
	public String getDimensionNameForProperty(OutputProperty pOutputProperty);

}
