// Stand-in for the indexing framework's map accessor (the host platform is not available).
package atg.repository.search.indexing.accessor;

import atg.repository.search.indexing.AdditionalPropertiesPropertyAccessor;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.DynamicPropertyPropertyAccessor;
import atg.repository.search.indexing.IndexingOutputConfig;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Set on a nested item whose property holds a map: its "*" property stands for
 * every key of the map, written as the "*" output name with the star replaced
 * by the key (e.g. "product.attributes.*" gives "product.attributes.color").
 */
public class AllMapPropertiesPropertyAccessor extends AdditionalPropertiesPropertyAccessor implements DynamicPropertyPropertyAccessor {

  /** {@inheritDoc} */
  @Override
  public OutputProperty[] getOutputProperties(Context pContext, Object pValue, OutputItemSpecifier pSpecifier, boolean pMeta) {
    OutputProperty[] own = super.getOutputProperties(pContext, pValue, pSpecifier, pMeta);
    if (!(pValue instanceof Map)) return own;
    List<OutputProperty> list = new ArrayList<>();
    for (OutputProperty prop : own) {
      if (!"*".equals(prop.getPropertyName())) {
        list.add(prop);
        continue;
      }
      for (Object key : ((Map<?, ?>) pValue).keySet()) {
        OutputProperty keyProp = prop.copy();
        keyProp.setPropertyName(String.valueOf(key));
        keyProp.setOutputName(nameFor(prop, String.valueOf(key)));
        keyProp.setPropertyAccessor(null);
        list.add(keyProp);
      }
    }
    return list.toArray(new OutputProperty[0]);
  }

  static String nameFor(OutputProperty pStar, String pKey) {
    String name = pStar.getOutputName();
    return name.endsWith("*") ? name.substring(0, name.length() - 1) + pKey : name + "." + pKey;
  }

  /** {@inheritDoc} */
  public boolean ownsDynamicPropertyName(String pOutputName, IndexingOutputConfig pConfig, OutputProperty pProperty) {
    String prefix = nameFor(pProperty, "");
    return "*".equals(pProperty.getPropertyName()) && pOutputName.startsWith(prefix) && pOutputName.length() > prefix.length();
  }
}
