// Stand-in for the indexing framework's property value formatter (the host platform is not available).
package atg.repository.search.indexing.formatter;

import atg.repository.RepositoryItem;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;
import java.util.Date;

/**
 * Turns property values into the text written to documents: repository items
 * as their ids, dates as milliseconds, anything else with toString.
 */
public class PropertyFormatterImpl {

  /**
   * @param pProperty the output property
   * @param pValue one value
   * @return the text; the type is the property's, or taken from the value when UNKNOWN
   */
  public String formatPropertyValue(OutputProperty pProperty, Object pValue) {
    PropertyTypeEnum type = pProperty.getPropertyType();
    if (type == null || type == PropertyTypeEnum.UNKNOWN) type = PropertyTypeEnum.forValue(pValue);
    return format(pProperty.getPropertyName(), pProperty.getOutputName(), type, pValue);
  }

  /**
   * @param pPropertyName the property name @param pOutputPropertyName the output name
   * @param pType the value type @param pValue the value, may be null
   * @return the text, null for a null value
   */
  protected String format(String pPropertyName, String pOutputPropertyName, PropertyTypeEnum pType, Object pValue) {
    if (pValue == null) return null;
    if (pValue instanceof RepositoryItem) return ((RepositoryItem) pValue).getRepositoryId();
    if (pValue instanceof Date) return String.valueOf(((Date) pValue).getTime());
    return pValue.toString();
  }
}
