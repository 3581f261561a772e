// Stand-in for the indexing framework's accessor adding properties (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;

/**
 * An accessor set on a nested item specifier that may give, for each value it
 * reads, more output properties than the specifier's own.
 */
public class AdditionalPropertiesPropertyAccessor extends PropertyAccessorImpl {

  /**
   * @param pContext the context @param pValue the nested value read
   * @param pSpecifier the specifier @param pMeta meta or text properties
   * @return the properties to write for the value; by default the specifier's own
   */
  public OutputProperty[] getOutputProperties(Context pContext, Object pValue, OutputItemSpecifier pSpecifier, boolean pMeta) {
    return pMeta ? pSpecifier.getMetaProperties() : pSpecifier.getTextProperties();
  }
}
