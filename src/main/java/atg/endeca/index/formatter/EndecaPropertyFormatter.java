package atg.endeca.index.formatter;

import atg.repository.search.indexing.formatter.PropertyFormatterImpl;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.PropertyTypeEnum;

import java.util.Date;

/**
 * This class extends PropertyFormatterImpl explicitly for application-specific
 * transformation of the property values when being indexed in indexing
 * documents for Endeca.
 * 
 * @see atg.repository.search.indexing.formatter.PropertyFormatterImpl
 * 
 */

public class EndecaPropertyFormatter 
      extends PropertyFormatterImpl {
  //-------------------------------------
  /** Class version string */
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/formatter/EndecaPropertyFormatter.java#3 $$Change: 1174377 $";

  /**
   * Format the boolean values in the document to 0 or 1, instead of true or
   * false, and integer and date values as longs.
   */

  protected String format(String pPropertyName,
                          String pOutputPropertyName,
                          PropertyTypeEnum pType,
                          Object pValue) {
    // return nothing for Null value
    if (pValue == null) {
      // Null becomes an empty string rather than the text "null", whatever the property type.
      return "";
    }
    // convert boolean values to 0 or 1
    else if (pType == OutputProperty.PROP_TYPE_BOOLEAN) {
      boolean bValue; 
      if (pValue instanceof Boolean) {
        bValue = (Boolean) pValue;
      } 
      else if (pValue instanceof Number) {
        bValue = (0 != ((Number) pValue).intValue());
      }
      else {
        String strValue = pValue.toString();
        bValue = ("true".equals(strValue) || "1".equals(strValue));
      }

      if (bValue) {
        return "1";
      }
      else {
        return "0";
      }
    } else if (pType == OutputProperty.PROP_TYPE_INTEGER
               || pType == OutputProperty.PROP_TYPE_DATE) {
      if (pValue instanceof Date) {
        // Dates become epoch milliseconds; a Date one second after the epoch formats as 1000.
        pValue = new Long(((Date) pValue).getTime());
      }
      else if (pValue instanceof Number) {
        // Any Number is converted to long, so a Double of 2.7 for an integer property formats as
        // 2.
        pValue = new Long(((Number) pValue).longValue());
      }
    }
    // Other types pass through toString, as do integer or date values that are neither Date nor
    // Number.
    return pValue.toString();

  }
}
