package atg.endeca.index;

import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VariantSuffixPersister is used to persist all the variants (or record suffixes) of
 * each record defined through a file.
 * <p>
 * The suffixes are collected in a global attribute of the context and saved to a file
 * named after the indexing output config, so that all variants of a record can be
 * found again when the record is deleted.
 */
public class VariantSuffixPersister extends LoggingFormatter{
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/VariantSuffixPersister.java#3 $$Change: 1174377 $";

  /**
   * Global attribute key for the top-level map: the key is "*" or a repository id, and the value
   * is a map whose keys are suffixes; the Boolean values are only placeholders.
   */
  public static final String GLOBAL_ATTR_VARIANT_SUFFIXES =
    "atg.endeca.index.VariantSuffixPersister.variantSuffixes";
  /**
   * Global attribute key under which initVariantsMap registers this persister, so that
   * VariantSuffixRecordIdSetProvider can find it from the context.
   */
  public static final String GLOBAL_ATTR_PERSISTER =
    "atg.endeca.index.VariantSuffixPersister.persister";
  public static final String GLOBAL_MAP_KEY = "*";
  
  /** Contexts we've processed */
  private List<Context> mContexts = new ArrayList<Context>();
  /** List of contexts. */
  public List<Context> getContexts() {
    return mContexts;
  }
  /** A directory where we will persist variant suffixes (or record suffixes) for each record.
   * The resulting file will be named with the name of the indexing output config and will
   * contain a map that will have as key the repository id of the record and the value
   * contains the suffixes of the record. */
  private File mPersistVariantSuffixesDir;
  /** Set the persist variant suffixes directory. */
  public void setPersistVariantSuffixesDir(File pPersistVariantSuffixesDir) {
    mPersistVariantSuffixesDir = pPersistVariantSuffixesDir;
  }
  /** Return the persist variant suffixes directory. */
  public File getPersistVariantSuffixesDir() {
    return mPersistVariantSuffixesDir;
  }

  /** If true, the map that we'll persist will be organized by repositoryId instead of having
   *  all suffixes for all repositoryIds stored into a single list. */
  private boolean mPersistVariantsPerRepositoryId;
  /** @see #mPersistVariantsPerRepositoryId */
  public void setPersistVariantsPerRepositoryId(boolean pPersistVariantsPerRepositoryId) {
    mPersistVariantsPerRepositoryId = pPersistVariantsPerRepositoryId;
  }

  public boolean isPersistVariantsPerRepositoryId() {
    return mPersistVariantsPerRepositoryId;
  }
  
  /** Save the variant string to the variantsSuffixes global attribute.  If its used to record store variants, a map indexed
   *  by repositoryId is typically used.   If false, then a single key of "*" is used. */
  protected void saveVariantStringIfNeeded(Context pContext) {
    if (getPersistVariantSuffixesDir() != null && pContext.getCurrentURL() != null)
    {
      Map<String, Boolean> mapSuffixes = getVariantAttributesMap(pContext,true);
      if (mapSuffixes == null)
        return;
      // The suffix is what follows the base URL. For example, base "prod1" and URL "prod1_en" give
      // "_en". This requires a non-null base URL no longer than the URL.
      String strSuffix = pContext.getCurrentURL().
          substring(pContext.getCurrentBaseURL().length());
      // A URL equal to its base URL gives an empty suffix, and nothing is recorded.
      if (strSuffix.length() > 0)
      {
        // we use a ConcurrentHashMap or synchronize to be thread safe when
        // we crawl with multiple threads
        if (mapSuffixes instanceof ConcurrentHashMap)
          mapSuffixes.put(strSuffix, Boolean.TRUE);
        else
          synchronized (mapSuffixes)
          {
            mapSuffixes.put(strSuffix, Boolean.TRUE);
          }
      }
    }
  }

  public VariantSuffixPersister(ApplicationLogging pLogger) {
    super(pLogger);
   
  }
  
  /** Retrieve the variant suffixes from the map if available.  Return a set of suffixes
   *  that must be associated to a record store, or null if no persist directory is set. */
  public Set<String> getVariantSuffixes(Context pContext, String pRepositoryId)
  {
    // A null result means persistence is off; an empty set means no suffixes are known. A
    // non-empty result is the live key set of the stored map, not a copy.
    if (getPersistVariantSuffixesDir() == null)
      return null;
    
    Map<String, Boolean> mapFound = getVariantAttributesMap(pContext,
      pRepositoryId,  false);
    if (mapFound == null)
      return Collections.emptySet();
    else
      return mapFound.keySet();
  }

  /** Find the variant map in use by the crawl based on the given flag. */
  protected Map<String, Boolean> getVariantAttributesMap(Context pContext, boolean pCreate) {
    return getVariantAttributesMap(pContext, pContext.getDocumentRepositoryId(), pCreate);
  }
  
  /** Find the variant map in use by the crawl based on the given flag and given repository id. */
  protected Map<String, Boolean> getVariantAttributesMap(Context pContext,
    String pRepositoryId, boolean pCreate)
  {
    if (getPersistVariantSuffixesDir() == null)
      return null;
    
    Map<String, Map<String, Boolean>> mapTopLevel = 
      (Map<String, Map<String, Boolean>>)
        pContext.getGlobalAttribute(GLOBAL_ATTR_VARIANT_SUFFIXES);

    if (mapTopLevel == null)
    {
      try
      {
        initVariantsMap(pContext);
      } catch (IndexingException e)
      {
        // If loading fails, the error is logged and null is returned, so the caller records or
        // finds no suffixes.
        if (isLoggingError())
          logError(e);
        return null;
      }
      mapTopLevel = 
        (Map<String, Map<String, Boolean>>) pContext
            .getGlobalAttribute(GLOBAL_ATTR_VARIANT_SUFFIXES);
    }
    
    String strKey = GLOBAL_MAP_KEY;
    
    // In per-repository mode a null repository id is an error and yields null, rather than falling
    // back to the shared "*" key.
    if (isPersistVariantsPerRepositoryId())
    {
      strKey = pRepositoryId;
      if (strKey == null)
      {
        vlogError("Failed to find current repository ID.");
        return null;
      }
    }
    
    Map<String, Boolean> mapSuffixes = mapTopLevel.get(strKey);
    // Double-checked: the first read takes no lock on the concurrent top-level map. The second
    // read under the lock makes sure only one inner map is created per key. Lookups with pCreate
    // false never create one.
    if (mapSuffixes == null)
    {
      synchronized (this)
      {
        mapSuffixes = mapTopLevel.get(strKey);
        if (mapSuffixes == null && pCreate)
        {
          // This inner map is not concurrent, which is why saveVariantStringIfNeeded locks it
          // before writing.
          mapSuffixes = new HashMap<String, Boolean>();
          mapTopLevel.put(strKey, mapSuffixes);
        }
      }
    }
    return mapSuffixes;
  }

  /**
   * Set up the variants map on the context, reading a persisted one if available.
   * @param pContext the indexing context
   * @throws IndexingException 
   */
  protected synchronized void initVariantsMap(Context pContext) throws IndexingException
  {
    if (getPersistVariantSuffixesDir() == null)
      return;

    // The attribute, if present, must be a ConcurrentHashMap, or this cast throws.
    ConcurrentHashMap<String, Map<String, Boolean>> map = (ConcurrentHashMap<String, Map<String, Boolean>>)
      pContext.getGlobalAttribute(GLOBAL_ATTR_VARIANT_SUFFIXES);
    // This is checked again under the method lock, since another thread may have finished
    // initialising after the caller's unlocked check.
    if (map != null)
      return;


    // Registering the persister lets the record id provider find it. Recording the context makes
    // saveVariantSuffixesToFile() write this context's map later.
    pContext.setGlobalAttribute(GLOBAL_ATTR_PERSISTER, this);
    getContexts().add(pContext);

    // For loads other than bulk loads, read the file into memory so that variants
    // recorded already are kept and appended to.
    File fileToRead = getPersistVariantSuffixesFile(pContext);

    // A bulk load starts from an empty map, so suffixes saved before are dropped. Other loads
    // reload the file and add new suffixes to it.
    if (!pContext.isBulkLoad() && fileToRead != null && 
      fileToRead.exists())
    {
      map = (ConcurrentHashMap<String, Map<String, Boolean>>)
          createPersistUtils().readObjectFromFile(fileToRead);
          pContext.setGlobalAttribute(GLOBAL_ATTR_VARIANT_SUFFIXES, map);
        return;
    }
    
    map = new ConcurrentHashMap<String, Map<String, Boolean>>();
    pContext.setGlobalAttribute(GLOBAL_ATTR_VARIANT_SUFFIXES, map);
    // Only the shared mode gets its "*" map in advance; per-repository maps are created on demand.
    if (!isPersistVariantsPerRepositoryId())
      map.put(GLOBAL_MAP_KEY, new ConcurrentHashMap<String, Boolean>());
  }
  
  /** Create utility class for save/restore of variants map. */
  protected PersistUtils createPersistUtils() {
    return new PersistUtils(this);
  }

  /**
   * Save the variants maps of all processed contexts to their files.
   * @throws IndexingException
   */
  public void saveVariantSuffixesToFile() throws IndexingException
  {
    if (getPersistVariantSuffixesDir() == null)
      return;

    // Save the map we collect to the designated files.  The dodgy looking map cast may fail if we don't switch to
    // a concurrent map instead of a synchronized object instance.
    for (Context contextCur : getContexts())
      saveVariantSuffixesToFile(contextCur);
  }

  /**
   * Save the variants map of the given context to its file.
   * @param pContext the indexing context
   * @throws IndexingException
   */
  public void saveVariantSuffixesToFile(Context pContext) throws IndexingException
  {
    if (getPersistVariantSuffixesDir() == null)
      return;

    File fileOut = getPersistVariantSuffixesFile(pContext);

    if (fileOut == null)
      return;

    ConcurrentHashMap<String, Map<String, Boolean>> map = (ConcurrentHashMap<String, Map<String, Boolean>>)
      pContext.getGlobalAttribute(GLOBAL_ATTR_VARIANT_SUFFIXES);
    createPersistUtils().saveObjectToFile(map, fileOut);
  }

  /**
   * Each output config gets its own file, named after the config. For example, a config named
   * "ProductOutput" gives "ProductOutput.ser" in the persist directory.
   */
  protected File getPersistVariantSuffixesFile(Context pContext)
  {
    if (getPersistVariantSuffixesDir()==null || 
      pContext.getIndexingOutputConfig() == null)
      return null;

    // The directory is created as a side effect, including when the file is only being looked up
    // for reading.
    if (!getPersistVariantSuffixesDir().exists())
      getPersistVariantSuffixesDir().mkdirs();

    return new File(getPersistVariantSuffixesDir(),
      pContext.getIndexingOutputConfig().getName() + ".ser");
}

}
