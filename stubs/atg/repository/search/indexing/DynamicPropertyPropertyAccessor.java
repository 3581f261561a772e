// Stand-in for the indexing framework's dynamic-name accessor (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.search.indexing.specifier.OutputProperty;

/** An accessor whose output property stands for many output names, made while indexing. */
public interface DynamicPropertyPropertyAccessor {

  /**
   * @param pOutputName an output property name @param pConfig the config
   * @param pProperty the property this accessor is set on
   * @return true if the name is one this accessor makes for the property
   */
  boolean ownsDynamicPropertyName(String pOutputName, IndexingOutputConfig pConfig, OutputProperty pProperty);
}
