package atg.endeca.index.schema;

import atg.core.util.DOMUtils;
import atg.endeca.index.EndecaContext;
import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.repository.search.indexing.IndexingException;
import atg.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Rewrites the "All" search interface of an Endeca project's record search
 * configuration file with the text searchable properties of the submitted
 * records.
 */
public class AllSearchInterfaceUpdater
  extends ProjectDirectoryRecordsSubmittedPostProcessor<SchemaExporter>
{
  // -------------------------------------
  /** Class version string. */
  public static final String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/schema/AllSearchInterfaceUpdater.java#1 $";

  /**
   * The attribute name prefix used to store Records in the
   * atg.repository.search.indexing.Context (indexing configuration). Note:
   * the actual attribute name will have the application key appended.
   */
  public static final String RECORDS_PREFIX_ATTR_NAME =
    "atg.endeca.index.schema.DynamoSchemaExport.records_";

  // -------------------------------------
  /** XML member element tag. */
  public static final String ELEM_MEMBER_NAME = "MEMBER_NAME";

  /** XML all-interface element tag. */
  public static final String ELEM_SEARCH_INTERFACE = "SEARCH_INTERFACE";

  /** Name of relevance rank attribute */
  public static final String RELEVANCE_RANK_ATTR = "RELEVANCE_RANK";

  /** The OS-specific line separator. */
  static final String LINE_SEP = System.lineSeparator();

  // -------------------------------------
  // Property: MostRelevantSearchInterfaceProperties
  // -------------------------------------

  /** Names of properties deemed most relevant to the all search interface. */
  private String[] mMostRelevantSearchInterfaceProperties;

  /**
   * Set names of properties deemed most relevant to self all search interface.
   *
   * @param pMostRelevantSearchInterfaceProperties names of most relevant
   *          search interface properties
   */
  public void setMostRelevantSearchInterfaceProperties(
    String[] pMostRelevantSearchInterfaceProperties)
  {
    // The array is stored as passed, so later changes to the caller's array change the ordering.
    mMostRelevantSearchInterfaceProperties =
      pMostRelevantSearchInterfaceProperties;
  }

  /**
   * Get the names of values deemed most relevant to self all search interface.
   *
   * @see #setMostRelevantSearchInterfaceProperties(String[])
   * @return the mMostRelevantSearchInterfaceProperties
   */
  public String[] getMostRelevantSearchInterfaceProperties()
  {
    return mMostRelevantSearchInterfaceProperties;
  }

  /** Names of properties deemed least relevant to the all search interface. */
  private String[] mLeastRelevantSearchInterfaceProperties;

  /**
   * Set the names of properties deemed least relevant to self all search
   * interface.
   *
   * @param pLeastRelevantSearchInterfaceProperties values deemed least
   *          relevant to self all search interface
   */
  public void setLeastRelevantSearchInterfaceProperties(
    String[] pLeastRelevantSearchInterfaceProperties)
  {
    mLeastRelevantSearchInterfaceProperties =
      pLeastRelevantSearchInterfaceProperties;
  }

  /**
   * Get the names of properties deemed least relevant to self all search
   * interface.
   *
   * @see #setLeastRelevantSearchInterfaceProperties(String[])
   * @return the mLeastRelevantSearchInterfaceProperties
   */
  public String[] getLeastRelevantSearchInterfaceProperties()
  {
    return mLeastRelevantSearchInterfaceProperties;
  }

  // -------------------------------------
  // Property: ExcludeSearchInterfacePropertyPrefixes
  // -------------------------------------

  /** Endeca property name prefixes to exclude from self all search interface. */
  private String[] mExcludeSearchInterfacePropertyPrefixes;

  /**
   * Set list of endeca property name prefixes to exclude from self all search
   * interface.
   *
   * @param pExcludeSearchInterfacePropertyPrefixes list of property name
   *          prefixes to exclude from endeca all search
   */
  public void setExcludeSearchInterfacePropertyPrefixes(
    String[] pExcludeSearchInterfacePropertyPrefixes)
  {
    mExcludeSearchInterfacePropertyPrefixes =
      pExcludeSearchInterfacePropertyPrefixes;
  }

  /**
   * Get list of endeca property name prefixes to exclude from self all search
   * interface.
   *
   * @see #setExcludeSearchInterfacePropertyPrefixes(String[])
   * @return list of property name prefixes to exclude from endeca all search
   */
  public String[] getExcludeSearchInterfacePropertyPrefixes()
  {
    return mExcludeSearchInterfacePropertyPrefixes;
  }

  // -------------------------------------
  // Property: ExcludeSearchInterfaceProperties
  // -------------------------------------

  /** Endeca property names to exclude from self all search interface. */
  private volatile Set<String> mExcludeSearchInterfaceProperties;

  /**
   * Sets the list of endeca property names to exclude from self
   * all search interface.
   *
   * @param pExcludeSearchInterfaceProperties  endeca property names to
   *          exclude from self all search interface
   */
  public void setExcludeSearchInterfaceProperties(
    String[] pExcludeSearchInterfaceProperties)
  {
    // A null argument turns off exclusion by exact name.
    if (pExcludeSearchInterfaceProperties == null)
    {
      mExcludeSearchInterfaceProperties = null;
    }
    else
    {
      // Duplicate names in the configured array collapse into one set entry.
      Set<String> setNew = new HashSet<String>();
      setNew.addAll(Arrays.asList(pExcludeSearchInterfaceProperties));
      // The set is fully built before one volatile write, so readers see either the old set or the
      // complete new one.
      mExcludeSearchInterfaceProperties = setNew;
    }
  }

  /**
   * Gets list of endeca property names to exclude from self all search
   * interface.
   *
   * @see  #setExcludeSearchInterfaceProperties(String[])
   * @return  list of endeca property names to exclude from endeca all search
   */
  public String[] getExcludeSearchInterfaceProperties()
  {
    Set<String> set = mExcludeSearchInterfaceProperties;
    if (set == null)
    {
      return null;
    }
    return set.toArray(new String[0]);
  }

  /**
   * Intended for internal use. Use {@link #getExcludeSearchInterfaceProperties()}
   * to get the list of endeca property names restrictions programmatically.
   *
   * @return the excludeSearchInterfacePropertiesSet
   */
  public Set<String> getExcludeSearchInterfacePropertiesSet()
  {
    return mExcludeSearchInterfaceProperties;
  }

  // -------------------------------------
  @Override
  public void processSubmittedRecords(EndecaContext pContext,
                                      IndexingTask pTask,
                                      SchemaExporter pExporter,
                                      Records pRecords)
    throws IndexingException
  {
    // This is null when the application key has no project root in appKeyToProjectRoot. The update
    // is then only logged, not thrown.
    VirtualFile fileTarget = getFileToUpdate(pExporter.getIndexingApplicationConfiguration(),
                                             pContext);
    if (fileTarget == null)
    {
      vlogError("Failed to find a configured record search configuration XML file. Will not update the all search interface.");
    }
    else
    {
      // Each call rewrites the file from every record aggregated so far, not just this batch.
      updateAllSearchInterface(pContext,
                               fileTarget,
                               pRecords,
                               pExporter);
    }
  }

  // -------------------------------------
  public AllSearchInterfaceUpdater()
  {
    // The {appName} placeholder is expanded when resolving the file to update
    setFileSubPath("config/mdex/{appName}.recsearch_config.xml".replace("/",
                                                               File.separator));
  }

  /**
   * Updates file's DOM tree with search interface and writes to file.
   * 
   * @param pContext
   * @param pFile
   * @param pRecords
   * @param pExporter
   * @throws IndexingException
   */
  protected void updateAllSearchInterface(EndecaContext pContext,
                                          VirtualFile pFile,
                                          Records pRecords,
                                          SchemaExporter pExporter)
    throws IndexingException
  {
    // Compute the name of the attribute containing the saved configuration
    // Records for self application
    String strKey = pExporter.getApplicationKeyFromContext(pContext);

    // Note: we are aggregating records onto the context, so serialize
    // updates to the aggregate and the file
    synchronized (this)
    {
      try
      {
        // There is one aggregate per application key, so applications sharing this component never
        // mix their members.
        String strAttrRecords = RECORDS_PREFIX_ATTR_NAME + strKey;

        // Records accumulated on the context by earlier submissions
        Records records =
          (Records) pContext.getGlobalAttribute(strAttrRecords);

        // The first submission for an application stores an empty aggregate on the context, and
        // later submissions add to it.
        if (records == null)
        {
          records = pExporter.createEmptyRecords();
          pContext.setGlobalAttribute(strAttrRecords, records);
        }

        // -------------------------------------
        // use the Records
        if ((pRecords != null) && (pRecords.getRecords() != null))
        {
          for (Record record : pRecords.getRecords())
          {
            if (includeInAllSearchInterface(record))
            {
              // Records are only ever added here. Earlier submissions stay in the interface until
              // the context attribute is dropped.
              records.addRecord(record);
            }
          }

          // -------------------------------------
          // Write out the file based on what the Records have to say
          List<Record> listRecords = sortRecords(records, pExporter);
          // The file is rewritten only when this batch is non-null. A null batch leaves both the
          // aggregate and the file unchanged.
          writeSearchConfigurationFile(listRecords, pFile, pContext);
        }
        else
        {
          vlogError("Null records: {0}",
                    pRecords);
        }
      }
      catch (IOException e)
      {
        // I/O and parse failures are logged and swallowed. The records added above stay in the
        // aggregate even though the file was not written.
        vlogError(e,
                  "Error while updating {0}.",
                  pFile);
      }
    }
  }

  /**
   * Determine if self record in self Active {@link atg.endeca.index.EndecaIndexingOutputConfig}
   * should be added to self All search interface in the record search
   * configuration
   *
   * @param pRecord
   * @return
   */
  protected boolean includeInAllSearchInterface(Record pRecord)
  {
    // Only an exact, case-sensitive "true" counts as searchable. A missing value excludes the
    // record.
    if (!"true".equals(pRecord.getOnlyValueForPropertyName("attribute.search.searchable")))
    {
      return false;
    }
    String strName = pRecord.getOnlyValueForPropertyName("attribute.name");
    // Exact-name exclusions are checked first and prefix exclusions second. Any single match
    // excludes the record.
    Set<String> setExclude = getExcludeSearchInterfacePropertiesSet();
    if ((setExclude != null) && (setExclude.contains(strName)))
    {
      return false;
    }
    String[] strsPrefixes = getExcludeSearchInterfacePropertyPrefixes();
    if (strsPrefixes != null)
    {
      for (String strPrefix : strsPrefixes)
      {
        if (strName.startsWith(strPrefix))
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Will sort self records according to declarative minimum and maximum
   * relative relevance.
   * 
   * @param pRecords
   * @param pExporter
   * @return
   */
  protected List<Record> sortRecords(Records pRecords,
                                     SchemaExporter pExporter)
  {
    // Sorting removes records from this copy, so the aggregate stored on the context keeps all its
    // records.
    Records recsCopy = pExporter.createEmptyRecords();
    for (Record record : pRecords.getRecords())
    {
      recsCopy.addRecord(record);
    }

    List<Record> recordsOut = new ArrayList<Record>(pRecords.getRecordCount());
    List<Record> recordsEnd = new ArrayList<Record>();

    // The final order is: most relevant names in configured order, then unlisted records in
    // Records order, then least relevant names in configured order. For example, most={a},
    // least={b} and records [b,c,a,d] give [a,c,d,b].
    String[] strsMostRelevant = getMostRelevantSearchInterfaceProperties();
    if (strsMostRelevant != null)
    {
      for (String strName : strsMostRelevant)
      {
        // Names with no matching record are skipped. A name in both lists lands in the front
        // group, because it is already removed when the least relevant pass runs.
        Record recordFound = recsCopy.getOnlyRecordByName(strName);
        if (recordFound != null)
        {
          recordsOut.add(recordFound);
          recsCopy.removeRecord(recordFound);
        }
      }
    }

    String[] strsLeastRelevant = getLeastRelevantSearchInterfaceProperties();
    if (strsLeastRelevant != null)
    {
      for (String strName : strsLeastRelevant)
      {
        Record recordFound = recsCopy.getOnlyRecordByName(strName);
        if (recordFound != null)
        {
          recordsEnd.add(recordFound);
          recsCopy.removeRecord(recordFound);
        }
      }
    }

    // Only records left after both passes remain in the copy, so no record is emitted twice.
    recordsOut.addAll(recsCopy.getRecords());
    recordsOut.addAll(recordsEnd);

    return recordsOut;
  }

  /**
   * Find the all members/properties DOM element in the specified DOM Document
   * and set the names of properties indicated in the supplied List of Records
   * as the members/properties names in the file.
   *
   * @param pDocument Record search configuration file DOM Document - with
   *          doctype
   * @param pRecords List of Records
   */
  protected void updateSearchConfigurationDocument(Document pDocument,
                                                   List<Record> pRecords)
  {
    vlogDebug("Updating all search interface for {0} text searchable properties.",
              pRecords.size());

    // Find all search interface node
    Map<String, String> mapAttrsToMatch = new HashMap<String, String>();
    // This matches only the SEARCH_INTERFACE whose NAME attribute is exactly "All".
    mapAttrsToMatch.put("NAME", "All");
    Element elemAll = DOMUtils.findMatchingElement(pDocument,
                                                   ELEM_SEARCH_INTERFACE,
                                                   mapAttrsToMatch);
    if (elemAll == null)
    {
      vlogError("Failed to find all search interface 'all'. Giving up.");
      // The document is left unchanged, but the caller still writes it back.
      return;
    }

    // Replace all children, starting with clearing current content
    DOMUtils.removeAllChildren(elemAll);

    int len = pRecords.size();
    // Each member is preceded by a line break and six spaces of indentation. No text follows the
    // last member.
    String strLinePrefix = LINE_SEP + "      ";

    for (int i = 0; i < len; i++)
    {
      Record record = pRecords.get(i);

      Element elemCur = pDocument.createElement(ELEM_MEMBER_NAME);
      // Ranks count down from the list size, so the first record ranks highest. Three records get
      // 3, 2, 1.
      elemCur.setAttribute(RELEVANCE_RANK_ATTR, Integer.toString(len - i));

      elemCur.appendChild(pDocument.createTextNode(record.getOnlyValueForPropertyName("attribute.name")));

      // Place a text node containing OS-specific line separator
      // character, before
      // member names
      elemAll.appendChild(elemAll.getOwnerDocument()
                                 .createTextNode(strLinePrefix));
      elemAll.appendChild(elemCur);
    }
  }

  /**
   * Given a set new members/property names for the all search interface in a
   * record search configuration file and the VirtualFile that should be its
   * location, writes a new - with valid doc type - file with the updated
   * all search interface.
   * 
   * @param pRecords List of all search interface elements to add.
   * @param pFile VirtualFile where recsearch_config.xml file should be placed.
   * @param pContext the indexing context
   * @throws IOException
   */
  protected void writeSearchConfigurationFile(List<Record> pRecords,
                                              VirtualFile pFile,
                                              EndecaContext pContext)
    throws IOException
  {
    // The target file must already exist and parse. Everything outside the All interface is
    // carried over as parsed.
    Document doc = parseDocument(pFile);

    updateSearchConfigurationDocument(doc, pRecords);

    // Write result
    writeDocument(doc, pFile, pContext);
  }

  /**
   * Get the type of XML DTD that self document should have as its doc type, in
   * its output. Matches only the first part of the doc type; e.g.
   * "dynamo_configuration.dtd" vs.
   * "dynamo_configuration.dtd/assembler3.5.dtd".
   * 
   * @return A string fragment matching the Doc type that output files should
   *         have.
   */
  @Override
  protected String getOutputSystemDoctype()
  {
    // writeDocument puts this doctype system id on the output.
    return "recsearch_config.dtd";
  }
}
