// Stand-in for the indexing framework's properties callback (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryItem;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import java.util.Map;

/**
 * Told, for each item output, which properties are being written; indexing
 * synchronizations of the config that implement it are called.
 */
public interface ProcessingPropertiesCallback {

  /**
   * @param pContext the context @param pItem the top-level item
   * @param pSpecifier the specifier of the properties @param pProperties the properties
   * @param pIsMeta meta or text properties
   * @param pGeneratorMap properties made by generative accessors and their values, or null
   */
  void processingProperties(Context pContext, RepositoryItem pItem, OutputItemSpecifier pSpecifier,
      OutputProperty[] pProperties, boolean pIsMeta, Map<OutputProperty, Object> pGeneratorMap);
}
