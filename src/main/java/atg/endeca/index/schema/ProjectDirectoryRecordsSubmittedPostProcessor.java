package atg.endeca.index.schema;

import atg.core.util.StringUtils;
import atg.endeca.index.PerApplicationExporter;
import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.nucleus.GenericService;
import atg.nucleus.PropertyEditors;
import atg.repository.search.indexing.Context;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import atg.vfs.file.LocalFile;
import atg.vfs.file.LocalFileSystem;

import java.beans.PropertyEditor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>
 * Superclass for {@link PerApplicationExporter.RecordsSubmittedPostProcessor}s that will
 * overwrite parts of an existing Endeca configuration file in the Endeca client application
 * project directory.
 * <b>Note: </b> Endeca client app name or other designator is assumed to be part
 * of the name of the directory in which the Endeca project configuration file is found.
 */
public abstract
  class ProjectDirectoryRecordsSubmittedPostProcessor <T extends SchemaExporter>
  extends GenericService
  implements PerApplicationExporter.RecordsSubmittedPostProcessor<T>
{
  // -------------------------------------
  /** Class version string. */
  public static final String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/schema/ProjectDirectoryRecordsSubmittedPostProcessor.java#1 $";


  // -------------------------------------
  // Property: MirrorVFS
  // -------------------------------------

  /** VFS instance representing the mirror file system. */
  private VirtualFileSystem mMirrorVFS;

  /**
   * Set VFS instance that represents exact mirror of client application Endeca
   * project directories. This property is intended to be used with MirrorVFS
   * Service found in the ATG platform.
   *
   * @param pMirrorVFS mirror VFS instance
   */
  public void setMirrorVFS(VirtualFileSystem pMirrorVFS)
  {
    mMirrorVFS = pMirrorVFS;
  }

  /**
   * Get VFS instance that represents exact mirror of client application Endeca
   * project directories. This property is intended to be used with MirrorVFS
   * Service found in the ATG platform.
   *
   * @see #setMirrorVFS(VirtualFileSystem)
   * @return the mirror VFS instance
   */
  public VirtualFileSystem getMirrorVFS()
  {
    return mMirrorVFS;
  }


  // -------------------------------------
  /** Relative VirtualFile path in Mirror VFS to mirror file-system root path. */
  private String mRootPathInMirrorVFS;

  /**
   * Set the property that specifies the path to the file-system root path in the
   * mirror file-system, relative to the MirrorVFS instance VirtualFile.
   *
   * @param pRootPathInMirrorVFS the path from the mirror Virtual File to the
   *            file system mirror root
   */
  public void setRootPathInMirrorVFS(String pRootPathInMirrorVFS)
  {
    mRootPathInMirrorVFS = pRootPathInMirrorVFS;
  }

  /**
   * Get the property that specifies the path to the file-system root path in the
   * mirror file-system, relative to the MirrorVFS instance VirtualFile.
   *
   * @see #setRootPathInMirrorVFS(String)
   * @return the path from the mirror VirtualFile to the file-system mirror root
   */
  public String getRootPathInMirrorVFS()
  {
    return mRootPathInMirrorVFS;
  }


  // -------------------------------------
  /**
   * VirtualFile corresponding to mirror file system VirtualFile root.
   */
  private VirtualFile mMirrorVirtualFileRoot;

  /**
   * Set VirtualFile corresponding to mirror file system VirtualFile root.
   *
   * @param pMirrorVirtualFileRoot VirtualFile corresponding to mirror
   *            file system root
   */
  public void setMirrorVirtualFileRoot(VirtualFile pMirrorVirtualFileRoot)
  {
    mMirrorVirtualFileRoot = pMirrorVirtualFileRoot;
  }

  /**
   * Get the VirtualFile corresponding to mirror file system VirtualFile root,
   * resolved from the mirror VFS and the root path in the mirror VFS.
   *
   * @return the mirror file-system VirtualFile root, or null if no mirror VFS
   *         is configured
   */
  public VirtualFile getMirrorVirtualFileRoot()
  {
    // This returns null when no mirror VFS is set. A missing root path resolves to the mirror VFS
    // root "/".
    VirtualFileSystem vfs = getMirrorVFS();
    String strSubPath = getRootPathInMirrorVFS();
    if (vfs == null)
    {
      return null;
    }
    if (strSubPath == null)
    {
      strSubPath = "/";
    }
    return vfs.getFile(strSubPath);
  }


  // -------------------------------------
  // Property: AppKeyToProjectRoot
  // -------------------------------------

  /**
   * Map of ATG application keys to corresponding endeca client application
   * Endeca project directory roots.
   */
  private volatile Map<String,File> mAppKeyToProjectRoot =
    Collections.unmodifiableMap(new HashMap<String,File>());

  /**
   * Define the mapping from keys that identify an application in the ATG
   * configuration, with Endeca project directory roots.
   *
   * @param pAppKeyToProjectRoot map of DAF application keys to the corresponding
   *          Endeca project directory root
   */
  public void setAppKeyToProjectRoot(Map<String,String>
                                       pAppKeyToProjectRoot)
  {
    // A null argument yields an empty mapping.
    Map<String,File> mapNew = new HashMap<String,File>();
    if (pAppKeyToProjectRoot != null)
    {
      PropertyEditor editorFile = PropertyEditors.getPropertyEditor(File.class);
      for (Map.Entry<String,String> entryCur : pAppKeyToProjectRoot.entrySet())
      {
        // The one editor holds the last converted value, so each value is read right after its
        // setAsText.
        editorFile.setAsText(entryCur.getValue());
        mapNew.put(entryCur.getKey(),
                   ((File) editorFile.getValue()));
      }
    }
    // The finished map is published unmodifiable in one volatile write, so readers never see a
    // partly filled mapping.
    mAppKeyToProjectRoot = Collections.unmodifiableMap(mapNew);
  }

  /**
   * Get the mapping from keys that identify an application in the ATG
   * configuration, with Endeca project directory roots.
   *
   * @see #setAppKeyToProjectRoot(Map)
   * @return map of DAF application keys to the corresponding Endeca project
   *         directory root
   */
  public Map<String,String> getAppKeyToProjectRoot()
  {
    // This returns a fresh mutable copy, and a null File becomes a null string.
    Map<String,String> result = new HashMap<String,String>();
    for (Map.Entry<String,File> entryCur : mAppKeyToProjectRoot.entrySet())
    {
      String strValue =
        (entryCur.getValue() == null) ? null
                                 : entryCur.getValue()
                                           .toString();
      result.put(entryCur.getKey(),
                 strValue);
    }
    return result;
  }

  /**
   * Intended for internal use. Provides programmatic access to ATG application
   * keys and their corresponding Endeca client application Endeca project
   * directory roots.
   *
   * @return  mapping of ATG application keys and corresponding Endeca project
   *          directory roots
   */
  public Map<String,File> getAppKeyToProjectRootFile()
  {
    return mAppKeyToProjectRoot;
  }

  // -------------------------------------
  // Property: FileSubPath
  // -------------------------------------

  /** Relative path to Endeca project file that should be updated. */
  private String mFileSubPath;

  /**
   * Sets the relative path to an Endeca project file that should be updated.
   *
   * @param pFileSubPath the project directory relative path the file that should
   *          be updated
   */
  public void setFileSubPath(String pFileSubPath)
  {
    mFileSubPath = pFileSubPath;
  }

  /**
   * Gets the relative path to an Endeca project file that should be updated.
   *
   * @see #setFileSubPath(String)
   * @return the project directory relative path the file that should be updated
   */
  public String getFileSubPath()
  {
    return mFileSubPath;
  }

  /**
   * <p>
   * Gets the configured Endeca project file that should be written. The file is
   * configured using the following mechanisms:
   * </p>
   * <p>
   * <ul>
   * <li> the application key from the {@link Context} is looked up in the
   * {@link #getAppKeyToProjectRoot()} mapping, which maps application keys to
   * the Endeca project directory root.</li>
   * <li> the configured {@link #getFileSubPath()} property is then used to get
   * the Endeca project configuration file, with "{appName}" replaced by the
   * application name.</li>
   * </ul>
   * </p>
   * <p>
   * <strong>Note: </strong> The application name as per the
   * {@link IndexingApplicationConfiguration#getApplicationName(Context)}
   * is substituted into the configured sub path.
   * </p>
   *
   * @param pAppConfig
   * @param pContext
   * @return VirtualFile representing the Endeca project configuration file that
   *         should be updated or null if the file cannot be found
   */
  public VirtualFile getFileToUpdate(IndexingApplicationConfiguration pAppConfig,
                                     Context pContext)
  {
    // Find expected Endeca project path, using supplied Context
    String strKey = pAppConfig.getApplicationKeyFromContext(pContext);

    // Resolve project dir

    File fileRoot = getAppKeyToProjectRootFile().get(strKey);
    // An unmapped key yields null, and the caller then skips the update.
    if (fileRoot == null)
    {
      vlogWarning("No Endeca project root for application key {0} found in appKeyToProjectRoot map.",
                  strKey);
      return null;
    }
    // The file system is rooted at the project root's parent, so the path below begins with the
    // project directory name. For example, root /apps/Foo with appName Bar resolves to
    // Foo/config/mdex/Bar.recsearch_config.xml under /apps.
    VirtualFileSystem lfs =
      new LocalFileSystem(fileRoot.getParentFile(),
                          false,
                          false);

    // Resolve project /<appName> directory
    String strName = pAppConfig.getApplicationName(pContext);
    Map<String,String> mapReplacements = new HashMap<String,String>();
    mapReplacements.put("appName",
                        strName);
    String strPath = StringUtils.expandEntries(getFileSubPath(),
                                               mapReplacements);

    strPath = fileRoot.getName() + "/" + strPath;
    // This collapses the double slash left when the sub path starts with "/". "Foo" + "/" +
    // "/x.xml" becomes "Foo/x.xml".
    strPath = strPath.replace("//",
                              "/");

    return lfs.getFile(strPath);
  }

  /**
   * Creates the non-validating factory used to parse Endeca project files.
   *
   * @return the document builder factory
   * @throws ParserConfigurationException if a feature is not supported
   */
  protected DocumentBuilderFactory createDocumentBuilderFactory()
    throws ParserConfigurationException
  {
    // The parser never loads the DTD named in the doctype, so parsing works without that file.
    // writeDocument sets the doctype again on output.
    DocumentBuilderFactory docBuilderFactory =
      DocumentBuilderFactory.newInstance();

    // We'll handle normalization of doctype ourselves, if we need to

    docBuilderFactory.setValidating(false);
    docBuilderFactory.setExpandEntityReferences(false);
    // With namespaces off, elements are matched by their literal tag names.
    docBuilderFactory.setFeature("http://xml.org/sax/features/namespaces",
                                 false);
    docBuilderFactory.setFeature("http://xml.org/sax/features/validation",
                                 false);
    docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
                                 false);
    docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                                 false);
    // Do not resolve external entities
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities",
                                 false);
    // External entities are not fetched, so parsing reads only the given input.
    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",
                                 false);

    return docBuilderFactory;
  }


  // -------------------------------------
  /**
   * Provide access to the mechanism that parses text encoded files into a
   * Document object model.
   *
   * @param pInputFile source file containing the text document to parse
   * @return Document object model of the input file
   * @throws IOException
   */
  protected Document parseDocument(VirtualFile pInputFile)
    throws IOException
  {
    vlogDebug("Parsing {0}.",
              pInputFile);

    try
    {
      // Get a builder
      DocumentBuilder docBuilder =
        createDocumentBuilderFactory().newDocumentBuilder();

      // Build a Document
      if (pInputFile instanceof LocalFile)
      {
        // Parsing a File gives the parser the file's location as its system id. Other VFS files
        // are read as a stream and closed afterwards.
        File file = ((LocalFile) pInputFile).getFile();
        return docBuilder.parse(file);
      }
      try (InputStream istrm = pInputFile.getInputStream())
      {
        return docBuilder.parse(istrm);
      }
    }
    catch (SAXException e)
    {
      // Parser failures surface as IOException carrying the file path, so callers handle a single
      // exception type.
      throw new IOException("Error while parsing " +
                            pInputFile.getAbsolutePath(),
                            e);
    }
    catch (ParserConfigurationException e)
    {
      throw new IOException("Error while parsing " +
                            pInputFile.getAbsolutePath(),
                            e);
    }
  }

  /**
   * Provide access to the mechanism that parses text encoded files into a
   * Document object model.
   *
   * @param pInputStream stream containing the text document to parse
   * @return Document object model of the input stream
   * @throws IOException
   */
  protected Document parseDocument(InputStream pInputStream)
    throws IOException
  {
    vlogDebug("Parsing from input stream.");

    try
    {
      // Get a builder
      DocumentBuilder docBuilder =
        createDocumentBuilderFactory().newDocumentBuilder();

      // The stream belongs to the caller and is not closed here.
      return docBuilder.parse(pInputStream);
    }
    catch (SAXException e)
    {
      throw new IOException("Error while parsing",
                            e);
    }
    catch (ParserConfigurationException e)
    {
      throw new IOException("Error while parsing",
                            e);
    }
  }

  /**
   * Will create a new encoding-controlled Writer and return it as a standard
   * Java IO Writer object.
   *
   * @param pFile VirtualFile to open.
   * @return an open Writer.
   * @throws IOException Upon open failure
   */
  protected Writer openAsWriter(VirtualFile pFile)
    throws IOException
  {
    // An existing read-only file is made writable first. setWritable only acts on local files.
    if (pFile.exists() &&
        !pFile.canWrite())
    {
      setWritable(pFile);
    }

    OutputStream ostrm = pFile.getOutputStream();
    Writer writer = null;
    try
    {
      writer = new OutputStreamWriter(ostrm,
                                      "utf-8");
    }
    finally
    {
      // A null writer means the writer constructor threw. Closing the stream here keeps it from
      // leaking while that exception propagates.
      if (writer == null)
      {
        try
        {
          ostrm.close();
        }
        catch (IOException e)
        {
          // Ignore; we are closing because we saw an exception
        }
      }
    }
    // Closing the returned writer also closes the underlying stream.
    return writer;
  }

  /**
   * Call File#setWritable if file is local and not wrapped.
   *
   * @param pFile file to make writable
   */
  protected void setWritable(VirtualFile pFile)
  {
    if (pFile instanceof LocalFile)
    {
      File file = ((LocalFile) pFile).getFile();
      // The result is not checked. If the change fails, opening the output stream is where the
      // error appears.
      file.setWritable(true);
    }
  }

  /**
   * Will write the supplied Document out to the supplied VirtualFile location.
   * Will also write a copy of the same file in the parallel mirror VFS, if one
   * is configured.
   *
   * @param pDocument
   * @param pFile
   * @param pContext
   * @throws IOException
   */
  protected void writeDocument(Document pDocument,
                               VirtualFile pFile,
                               Context pContext)
    throws IOException
  {
    vlogDebug("Writing {0}.",
              pFile);
    try
    {
      try (Writer writerOut = openAsWriter(pFile))
      {
        TransformerFactory transformerFactory =
          TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        // The parsed doctype is not written by the transform, so the system id is set here to keep
        // the declaration.
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                                      getOutputSystemDoctype());
        DOMSource source = new DOMSource(pDocument);
        StreamResult result = new StreamResult(writerOut);
        transformer.transform(source,
                              result);

        // If a mirror VFS configured and not self the target VFS, then write
        // out the same document to the mirrored location as well
        VirtualFileSystem vfsMirror = getMirrorVFS();
        // The recursive call targets the mirror's own file system, where this check is false, so
        // recursion stops after one level.
        if ((vfsMirror != null) &&
            (vfsMirror != pFile.getFileSystem()))
        {
          VirtualFile vfBase = getMirrorVirtualFileRoot();
          // The copy keeps the same virtual path under the mirror root, and missing parent
          // directories are created first.
          VirtualFile vfTarget = vfBase.getChild(pFile.getVirtualPath());
          vfTarget.getParentFile().mkdirs();
          writeDocument(pDocument,
                        vfTarget,
                        pContext);
        }
      }
    }
    catch (TransformerConfigurationException e)
    {
      // Transformer failures are rethrown as IOException, which the caller logs like other write
      // errors.
      throw new IOException(e);
    }
    catch (TransformerException e)
    {
      throw new IOException(e);
    }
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
  protected abstract String getOutputSystemDoctype();
}
