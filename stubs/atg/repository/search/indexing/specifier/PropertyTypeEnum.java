// Stand-in for the indexing framework's output property types (the host platform is not available).
package atg.repository.search.indexing.specifier;

import java.util.Collection;
import java.util.Date;

/** The type of an output property's values; UNKNOWN when none was configured. */
public enum PropertyTypeEnum {
  STRING, TEXT, ENUM, INFO, BOOLEAN, DATE, FLOAT, INTEGER, GEOCODE, UNKNOWN;

  /**
   * @param pName a type name from a definition, such as "integer" (any case; "enumerated" is ENUM)
   * @return the type, UNKNOWN for null or an unknown name
   */
  public static PropertyTypeEnum fromString(String pName) {
    if ("enumerated".equalsIgnoreCase(pName)) return ENUM;
    for (PropertyTypeEnum type : values()) if (type.name().equalsIgnoreCase(pName)) return type;
    return UNKNOWN;
  }

  /**
   * @param pValue a property value, or a collection of them
   * @return the type its class stands for (Boolean, Date, Integer/Long/Short, Float/Double), else STRING
   */
  public static PropertyTypeEnum forValue(Object pValue) {
    if (pValue instanceof Collection && !((Collection<?>) pValue).isEmpty())
      pValue = ((Collection<?>) pValue).iterator().next();
    if (pValue instanceof Boolean) return BOOLEAN;
    if (pValue instanceof Date) return DATE;
    if (pValue instanceof Integer || pValue instanceof Long || pValue instanceof Short) return INTEGER;
    if (pValue instanceof Float || pValue instanceof Double) return FLOAT;
    return STRING;
  }
}
