package atg.endeca.index.record;

import atg.core.util.DOMUtils;
import atg.nucleus.logging.ApplicationLogging;
import atg.repository.search.indexing.XMLWriter;
import atg.repository.search.indexing.XMLWriterException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents a list of flat documents with a single level of name/value pairs to
 * match the Endeca XML scheme. Where there are multiple values per attribute
 * these are stored in a List associated with that attribute name.
 * 
 */
public class Records 
{
  public static String CLASS_VERSION =
      "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/record/Records.java#3 $$Change: 1174377 $";

  /**
   * Utility class that gives us public access to writing the indentation
   * of the base class.
   */
  public static class ExposedIndentXMLWriter extends XMLWriter
  {
    /**
     * Lets Record write indentation itself while pretty printing is switched off around values.
     */
    public void writeIndent() throws IOException
    {
      writeIndentation();
    }
  }

  /**
   * XML declaration prefix format.
   */
  private static final String XML_DECLARATION = 
    "<?xml version=\"{0}\" encoding=\"{1}\"?>";

  /**
   * All records in this list.
   */
  protected List<Record> mRecords = new ArrayList<Record>();

  /**
   * Name to a list of records with that name.
   */
  Map<String, List<Record>> mNameToRecords = new LinkedHashMap<String, List<Record>>();

  /**
   * XML declaration prefix format, parameterized with xml version and
   * encoding.
   */
  MessageFormat sXMLDeclFormat = new MessageFormat(XML_DECLARATION);

  /**
   * name of property.
   */
  private String mNamePropertyName;


  //----------------------------------------
  /**
   * This is the property name used to convert and break up the collection of
   * records by name.
   */
  public void setNamePropertyName(String pNamePropertyName)
  {
    mNamePropertyName = pNamePropertyName;
  }

  //----------------------------------------
  /**
   * This is the property name used to convert and break up the collection of
   * records by name.
   */
  public String getNamePropertyName()
  {
    return mNamePropertyName;
  }

  //----------------------------------------
  /**
   * Adds a record to the collection of records.
   * @param pRecord The record
   */
  public void addRecord(Record pRecord)
  {
    // Every record is appended first. It is indexed by name only when namePropertyName is set and
    // the record has a value for it. If the record holds several name values, the call throws
    // after the append. The name is read at add time, so later changes to it leave the index
    // stale.
    mRecords.add(pRecord);
    String strName = getNameOfRecord(pRecord);
    if (strName != null)
    {
      List<Record> listRecords = mNameToRecords.get(strName);
      if (listRecords == null)
      {
        listRecords = new ArrayList<Record>(2);
        mNameToRecords.put(strName, listRecords);
      }
      listRecords.add(pRecord);
    }
  }

  //----------------------------------------
  /**
   * Removes a record to the collection of records.
   * @param pRecord The record.
   */
  public void removeRecord(Record pRecord)
  {
    // List removal matches by Record.equals, so the first record with equal contents is removed,
    // which is not necessarily this instance.
    mRecords.remove(pRecord);
    // The name is recomputed from the record's current values, so an entry indexed under an older
    // name is left behind. A name list that becomes empty stays in the map, and getRecordsByName
    // treats it the same as no entry.
    String strName = getNameOfRecord(pRecord);
    if (strName != null)
    {
      List<Record> listRecords = mNameToRecords.get(strName);
      if (listRecords != null)
      {
        listRecords.remove(pRecord);
      }
    }
  }

  //----------------------------------------
  /**
   * Returns the number of records in this collection of records.
   * @return The number of records.
   */
  public int getRecordCount()
  {
    return mRecords.size();
  }

  //----------------------------------------
  /**
   * Returns the list of records with the specified name.
   * @param pName The name.
   * @return The list of records, which can be empty, but not null.
   */
  public List<Record> getRecordsByName(String pName)
  {
    // For a known name this returns the live index list, not a copy. The empty list for an unknown
    // name is fresh and is not stored.
    List<Record> result = mNameToRecords.get(pName);
    if (result == null)
    {
      result = new ArrayList<Record>(0);
    }
    return result;
  }

  //----------------------------------------
  /**
   * This is a convenience method that's guaranteed to fetch only one record.
   * 
   * @param pName The name of the record.
   * @return The record. If no record matches pName then null is returned. If more
   *         than one record matches pName then a RuntimeException is thrown.
   */
  public Record getOnlyRecordByName(String pName)
  {
    List<Record> listFound = getRecordsByName(pName);
    // Duplicate names are allowed when adding records. They only cause a failure when read through
    // this method.
    if (listFound.size() > 1)
    {
      throw new RuntimeException("More than one record found with name " +
          pName);
    }
    if (!listFound.isEmpty())
    {
      return listFound.get(0);
    }
    return null;
  }

  //----------------------------------------
  /**
   * @return An unmodifiable list of records. The only way of manipulating this
   *         collection of records is by using the other methods available to
   *         to this object.
   */
  public List<Record> getRecords()
  {
    // nobody will hack our collection muhahahahaha
    return Collections.unmodifiableList(mRecords);
  }

  //----------------------------------------
  /**
   * Convenience method that loops through records and returns collection that
   * have a matching property with pPropertyValue among its values.
   * 
   * @param pPropertyName The property to test.
   * @param pPropertyValue The value of the property with that name to test.
   * @return List of records that match. Can be empty if no records have a
   *         property with the specified name, and specified value.
   */
  public List<Record> getRecordsWithMatchingProperty(String pPropertyName,
      String pPropertyValue)
  {
    // This is a linear scan over every record. Matching uses String.equals on each value, so a
    // null pPropertyValue matches records that hold a null value.
    List<Record> listResults = new ArrayList<Record>();
    for (Record recordCur : mRecords)
    {
      List<String> listValues =
          recordCur.getValueListForPropertyName(pPropertyName);
      if (listValues != null && listValues.contains(pPropertyValue))
      {
        listResults.add(recordCur);
      }
    }
    return listResults;
  }

  //----------------------------------------
  /**
   * Return the name of the record. The name can be null if there is no name
   * property defined on the records object or this record.
   * 
   * @param pRecord The record.
   * @return The name of the record.
   */
  protected String getNameOfRecord(Record pRecord)
  {
    if (getNamePropertyName() != null)
    {
      // A record with several values for the name property makes this throw, and the exception
      // propagates out of addRecord and removeRecord.
      return pRecord.getOnlyValueForPropertyName(getNamePropertyName());
    }
    return null;
  }

  //----------------------------------------
  /**
   * Writes out the standard XML declaration.
   * @param pWriter The writer.
   * @param pXMLVersion The XML version which will be written out.
   * @param pEncoding The encoding.
   * @throws IOException
   */
  protected void writeXMLDeclaration(Writer pWriter, String pXMLVersion,
      String pEncoding) throws IOException
  {
    // The declaration is written straight to the underlying writer before any XMLWriter output.
    // For example, version "1.0" and UTF-8 give <?xml version="1.0" encoding="UTF-8"?> followed by
    // a blank line.
    pWriter.write(sXMLDeclFormat.format(new String[]
        {
            pXMLVersion, pEncoding
        }));
    pWriter.write("\n\n");
  }

  //-----------------------------------------
  /**
   * This method is mostly for debugging. It can throw an exception - but will
   * not in practice. This method will pretty print the string, include the XML
   * declaration if available.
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
      // The debug string includes the declaration and is pretty printed, without the standalone
      // form.
      writeAsXML(writer, true, true, false);
    } catch (IOException e)
    {
      if (pLogging != null && pLogging.isLoggingError())
      {
        pLogging.logError(e);
      }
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

  //----------------------------------------
  /**
   * Writes the current collection of records out as XML to the specified 
   * stream.
   * 
   * @param pWriter The output stream.
   * @param pWriteXMLDeclaration If true, the standard XML scheme definition
   *          declaration will be output.
   * @throws IOException If there is a problem writing the XML.
   * @throws XMLWriterException If there is a problem writing the XML.
   */
  public void writeAsXML(Writer pWriter, boolean pWriteXMLDeclaration, 
                         boolean pPrettyPrint, 
                         boolean pIncludeStandalone) 
                           throws IOException,
                                  XMLWriterException
  {
    // Each call builds a fresh writer through createXMLWriter, so a subclass can supply its own
    // ExposedIndentXMLWriter.
    XMLWriter xwriter = createXMLWriter();
    xwriter.setWriter(pWriter);
    xwriter.setPrettyPrint(pPrettyPrint);
    if (pWriteXMLDeclaration)
    {
      if (pIncludeStandalone)
      {
        xwriter.writeXMLDeclaration();
      } else
      {
        // The declared encoding is always UTF-8, whatever encoding pWriter actually uses.
        writeXMLDeclaration(pWriter, xwriter.getXMLVersion(), "UTF-8");
      }
    }
    // The output shape is RECORDS > RECORD > PROP > PVAL, the same structure readFromXML parses
    // back.
    xwriter.writeOpenTag("RECORDS");
    for (Record recordCur : getRecords())
    {
      xwriter.writeOpenTag("RECORD");
      recordCur.writeAsXML(xwriter);
      xwriter.writeCloseTag();
    }
    xwriter.writeCloseTag();
  }

  //---------------------------------------
  /**
   * Method that constructs the collection of records from the specified XML
   * file. If there are already existing records in this collection, then
   * use of this method is not recommended as records will be appended.
   * 
   * @param pInputStream The input stream with XML to parse.
   * @throws IOException If there is a problem reading the file.
   */
  public void readFromXML(InputStream pInputStream) throws IOException
  {
    // use ATG's DOM utils
    Document doc = null;
    DocumentBuilder builder = null;
    try
    {
      // Create the builder and parse the file
      builder = DOMUtils.getDocumentBuilder();
      // never resolve external entities
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
      doc = builder.parse(pInputStream);
    } catch (ParserConfigurationException e)
    {
      // Parser setup and parse errors surface as IOException, the only checked exception this
      // method declares.
      throw new IOException(e);
    } catch (SAXException e)
    {
      throw new IOException(e);
    }
    Element elemRecords = doc.getDocumentElement();
    // Only a RECORDS root is accepted; any other root throws.
    if (elemRecords != null &&
          "RECORDS".equals(elemRecords.getTagName()))
    {
      List<Element> listElemRecords =
          DOMUtils.getChildElementsByTagName(elemRecords, "RECORD");
      for (Element elemRecord : listElemRecords)
      {
        Record recordCur = new Record();
        List<Element> listElemProps =
            DOMUtils.getChildElementsByTagName(elemRecord, "PROP");
        for (Element elemProp : listElemProps)
        {
          String strName = elemProp.getAttribute("NAME");
          // A missing attribute reads as an empty string, not null.
          if (!elemProp.hasAttribute("NAME"))
          {
            throw new IOException("Failed to find NAME attribute on PROP element " +
                elemProp);
          }
          List<Element> listElemValues =
              DOMUtils.getChildElementsByTagName(elemProp, "PVAL");
          for (Element elemValue : listElemValues)
          {
            // Values are added in document order, so several PVAL elements make a multi-valued
            // attribute. A repeated PROP name appends to the existing values, and a PROP with no
            // PVAL adds nothing.
            recordCur.addPropertyValue(strName,
                DOMUtils.getSubNodeValue(elemValue));
          }
        }
        // Records go through addRecord, so they are appended after any existing ones. They are
        // indexed by name only if namePropertyName was set before reading.
        addRecord(recordCur);
      }
    } else
    {
      throw new IOException("Failed to file root RECORDS element.");
    }
  }

  //---------------------------------------
  /**
   * Compares the records to the current object, record by record.
   * 
   * @param pRecords The list of records to compare.
   * @return True if the list of records exactly matches in the order in which
   *         they appear in each list. Order is important for the equality test.
   */
  public boolean exactlyEquals(Records pRecords)
  {
    if (pRecords == this)
      return true;
    if (pRecords == null)
      return false;
    // Records are compared pairwise in order. The lengths must match too, which is checked when
    // either list runs out.
    Iterator<Record> iterOther = pRecords.getRecords().iterator();
    for (Record recordCur : mRecords)
    {
      if (!iterOther.hasNext())
      {
        return false;
      }
      Record recordOther = iterOther.next();
      if (recordOther == null)
      {
        return false;
      }
      if (!recordCur.exactlyEquals(recordOther))
      {
        return false;
      }
    }
    return !iterOther.hasNext();
  }

  //-----------------------------------------
  /**
   * Convenience method used for construction XML writers used to write out
   * the records.
   * 
   * @return XML Writer.
   */
  protected ExposedIndentXMLWriter createXMLWriter()
  {
    return new ExposedIndentXMLWriter();
  }

  //-----------------------------------------
  public String toString()
  {
    // The output starts with the default identity string, so two equal collections still print
    // differently.
    StringBuilder strbuf = new StringBuilder(super.toString());
    strbuf.append(mRecords.toString());
    return strbuf.toString();
  }
}
