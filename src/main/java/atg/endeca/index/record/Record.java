package atg.endeca.index.record;

import atg.nucleus.logging.ApplicationLogging;
import atg.repository.search.indexing.XMLWriter;
import atg.repository.search.indexing.XMLWriterException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**<p>
 * Represents a flat document with a single level of name/value pairs
 * to match the Endea XML scheme. Where there are multiple values per
 * attribute these are stored in a List associated with that attribute name.
 * 
 */
public class Record {
  /**
   * Class version string
   */
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/record/Record.java#4 $$Change: 1179550 $";

  /**
   * Attribute name to a List of values.
   */
  Map<String, List<String>> mNameToPropertyValues = new LinkedHashMap<String, List<String>>();

  /**
   * Adds one attribute value to the current record. If there's more than one
   * value for the same attribute name, then the attribute will be exported
   * as a multivalued attribute.
   * 
   * @param pPropertyName The name of the attribute.
   * @param pPropertyValue The value of the attribute.
   */
  public void addPropertyValue(String pPropertyName, String pPropertyValue)
  {
    // The list is created on first use. Values keep their insertion order and duplicates are kept,
    // so adding "a" twice gives [a, a].
    getValueListForPropertyName(pPropertyName, true).add(pPropertyValue);
  }

  /**
   * Adds one attribute value to the current record. This method removes an
   * values specified earlier for the same attribute name. Use add method,
   * if multi values are required.
   * 
   * Calling this method multiple times for the same attribute name will only
   * add the last value
   * 
   * @param pPropertyName The name of the attribute.
   * @param pPropertyValue The value of the attribute.
   * 
   * @see #addPropertyValue(String, String)
   */
  public void setPropertyValue(String pPropertyName, String pPropertyValue) {
    // A null value removes the attribute entirely instead of storing null, so the name drops out
    // of getPropertyNames.
    if (pPropertyValue == null) {
      mNameToPropertyValues.remove(pPropertyName);
    } else {
      List<String> listValues = getValueListForPropertyName(pPropertyName, true);
      // The existing list object is reused, so a caller already holding it sees only the new
      // single value.
      listValues.clear();
      listValues.add(pPropertyValue);
    }
  }

  /**
   * Adds multiple attribute values to the current record. This method removes
   * any values specified earlier for the same attribute name.
   * 
   * @param pPropertyName The name of the attribute.
   * @param pPropertyValues The list of values for this attribute
   * 
   * @see #addPropertyValue(String, String)
   */
  public void setPropertyValue(String pPropertyName, List<String> pPropertyValues) {
    if (pPropertyValues == null) {
      mNameToPropertyValues.remove(pPropertyName);
    } else {
      // The caller's list is copied, so later changes to it do not alter this record. An empty
      // list keeps the name with no values.
      mNameToPropertyValues.put(pPropertyName, new ArrayList<String>(pPropertyValues));
    }
  }

  /**
   * Returns the list of values for a single attribute name. Can return null if
   * no attribute values defined for the specified attribute name.
   * 
   * @param pPropertyName The name of the property whose values are to be
   *          returned.
   * @return The list of values.
   */
  public List<String> getValueListForPropertyName(String pPropertyName)
  {
    // This returns the live list, not a copy. Changes made through it alter the record directly.
    return getValueListForPropertyName(pPropertyName, false);
  }

  /**
   * Returns the value of the attribute where there's guaranteed to be only one
   * specified. Returns null if no value specified for the specified parameter
   * name. Throws an exception if more than one value specified for the specified
   * parameter name.
   * 
   * @param pPropertyName
   * @return The value.
   */
  public String getOnlyValueForPropertyName(String pPropertyName)
  {
    List<String> listValues = getValueListForPropertyName(pPropertyName);
    // An attribute present with an empty list is treated like an absent one and yields null.
    if (listValues != null && !listValues.isEmpty())
    {
      if (listValues.size() > 1)
      {
        throw new RuntimeException("More than one value found for " +
            pPropertyName);
      }
      return listValues.get(0);
    }
    return null;
  }

  /**
   * Retrieves the List of values for the specified parameter name and allows an
   * empty list to be created if required.
   * 
   * @param pPropertyName The name whose values are to be returned.
   * @param pCreate If true, then available a new list is created if necessary.
   * @return The list of values for the specified property name.
   */
  public List<String> getValueListForPropertyName(String pPropertyName, boolean pCreate)
  {
    List<String> result = mNameToPropertyValues.get(pPropertyName);
    if (result == null && pCreate)
    {
      result = new ArrayList<String>(2);
      // The new list is stored before it is returned, so values the caller adds to it end up in
      // the record.
      mNameToPropertyValues.put(pPropertyName, result);
    }
    return result;
  }

  /**
   * Returns the set of all attribute names in this record.
   * @return
   */
  public Set<String> getPropertyNames()
  {
    // send back the key set to foil hackery
    return Collections.unmodifiableSet(mNameToPropertyValues.keySet());
  }

  /**
   * Returns map of all attribute names in this record to values.
   * @return Map of names to lists.
   */
  public Map<String, List<String>> getNameToValuesMap()
  {
    // send back the map to foil hackery
    return Collections.unmodifiableMap(mNameToPropertyValues);
  }

  /**
   * Writes the current document out as XML to the specified stream.
   * @param pWriter The XMLWriter.
   * @throws IOException If there is a problem writing the XML.
   * @throws XMLWriterException If there is a problem writing the XML.
   */
  public void writeAsXML(XMLWriter pWriter) throws IOException,
      XMLWriterException
  {
    // get access to exposed method
    boolean bPretty = pWriter.isPrettyPrint() &&
        pWriter instanceof Records.ExposedIndentXMLWriter;
    Records.ExposedIndentXMLWriter xmlWriter = null;
    // Indentation can only be written through the exposed writer. Hand layout is used only when
    // pretty printing is on and the writer is that subclass; otherwise the output is compact.
    if (bPretty)
    {
      xmlWriter = (Records.ExposedIndentXMLWriter) pWriter;
    }
    for (Map.Entry<String, List<String>> entryCur : mNameToPropertyValues.entrySet())
    {
      // Each attribute becomes one PROP element with a NAME attribute, followed by one PVAL per
      // value written as CDATA, in insertion order.
      pWriter.writeOpenTagOpen("PROP");
      pWriter.writeTagAttribute("NAME", entryCur.getKey());
      pWriter.writeOpenTagClose();
      if (bPretty)
      {
        // Pretty printing is switched off while values are written, and indentation and newlines
        // are added by hand instead. It must be switched back on before the PROP close tag, or the
        // rest of the document stays compact.
        pWriter.setPrettyPrint(false);
      }
      for (String valueCur : entryCur.getValue())
      {
        // indent
        if (bPretty)
        {
          xmlWriter.writeIndent();
        }
        pWriter.writeOpenTag("PVAL");
        pWriter.writeCData(valueCur);
        pWriter.writeCloseTag();
        if (bPretty)
        {
          pWriter.getWriter().write("\n");
        }
      }
      if (bPretty)
      {
        pWriter.setPrettyPrint(true);
      }
      pWriter.writeCloseTag();
    }
  }

  /**
   * Compares the current record with the specified record to determine if
   * the two records are exactly equal, matching on name and exact order
   * of values.
   * 
   * @param pRecord
   * @return
   */
  public boolean exactlyEquals(Record pRecord)
  {
    if (pRecord == this)
      return true;
    if (pRecord == null)
      return false;

    // Map equality compares the value lists element by element, so the same values in a different
    // order are not equal. The order of attribute names does not matter.
    return mNameToPropertyValues.equals(pRecord.getNameToValuesMap());
  }

  /*
   * Standard equals method - simply calls exactlyEquals
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object pOther)
  {
    if (!(pOther instanceof Record))
      return false;
    return exactlyEquals((Record) pOther);
  }

  /*
   * Standard hashCode method.
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    // This stays consistent with equals because both are derived from the same map.
    return mNameToPropertyValues.hashCode();
  }

  /**
   * This method is mostly for debugging. It can throw an exception - but will
   * not in practice.
   * 
   * @param pLogging Optionl argument. If not null, will cause exception stack
   *          to be logged.
   * @return The document object serailzied to a string.
   */
  public String getAsXMLString(ApplicationLogging pLogging)
  {
    StringWriter writer = new StringWriter();
    try
    {
      // Only the PROP elements are written here, with no RECORD wrapper and no XML declaration.
      XMLWriter xwriter = new Records.ExposedIndentXMLWriter();
      xwriter.setWriter(writer);
      writeAsXML(xwriter);
    } catch (IOException e)
    {
      if (pLogging != null && pLogging.isLoggingError())
      {
        pLogging.logError(e);
      }
      // On failure the exception text is returned in place of XML, so callers always get a
      // non-null string.
      return e.toString();
    } catch (XMLWriterException e)
    {
      if (pLogging != null && pLogging.isLoggingError())
      {
        pLogging.logError(e);
      }
      return e.toString();
    }
    return writer.toString();
  }

  public String toString()
  {
    // The output starts with the default identity string, so two equal records still print
    // differently.
    StringBuilder strbuf = new StringBuilder(super.toString());
    strbuf.append(mNameToPropertyValues.toString());
    return strbuf.toString();
  }

}
