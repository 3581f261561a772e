package atg.endeca.index;

import atg.nucleus.logging.ApplicationLogging;
import atg.nucleus.logging.LoggingFormatter;
import atg.repository.search.indexing.IndexingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A utility that allows for safe persistence of java objects.
 *
 * <p> NOTE: This utility should not specify lock-based logic. If locking
 * must occur, then callers of these methods should lock themselves. That
 * additional overhead should not be forced on all utility callers.
 */
public class PersistUtils
    extends LoggingFormatter
{
    //--------------------------------------------------------------------------
    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/PersistUtils.java#3 $$Change: 1174377 $";

    //--------------------------------------------------------------------------
    public PersistUtils(ApplicationLogging pLogger)
    {
        super(pLogger);
    }

    //--------------------------------------------------------------------------
    /**
     * Writes an object to a file.
     * The object is first written to a temporary file, which then replaces
     * the target file.
     *
     * @param pObject Object to persist.
     * @param pFile Target file. If not existing, it, and all necessary leading
     * directories, will be created.
     * @exception IndexingException for any {@link java.io.IOException}s.
     */
    public
    void saveObjectToFile(Object pObject, File pFile)
        throws IndexingException
    {
        File fileTemp = null;
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        boolean bFinished = false;
        try {
            // pFile must have a parent directory component, since getParentFile returns null
            // otherwise.
            if (pFile.getParentFile().exists() == false) {
                pFile.getParentFile().mkdirs();
            }
            // The temp file is created in the target's own directory. createTempFile requires the
            // file name, used as prefix, to be at least three characters long. The suffix has no
            // dot: "state.ser" becomes something like "state.ser123456tmp".
            fileTemp = File.createTempFile(pFile.getName(), "tmp", pFile.getParentFile());
            fos = new FileOutputStream(fileTemp);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(pObject);
            // Any previous file is moved aside to the ".old" name and removed before the temp file
            // takes the target name.
            File fileOld = new File(pFile.getAbsolutePath() + ".old");
            if (fileOld.exists()) {
                fileOld.delete();
            }
            if (pFile.exists()) {
                pFile.renameTo(fileOld);
                fileOld.delete();
            }
            // The streams are closed before the rename so all serialized bytes are in the temp
            // file when it takes the target name; the finally block closes them again.
            if (oos != null) { oos.close(); } if (fos != null) { fos.close(); }
            fileTemp.renameTo(pFile);
            vlogDebug("Persited to {0}", pFile.getAbsolutePath());
            bFinished = true;
        }
        catch (IOException e)
        {
            throw new IndexingException(e);
        }
        finally
        {
            // Close failures are rethrown only after success; after an earlier failure they are
            // dropped so the original exception propagates.
            try { if (oos != null) { oos.close(); } }
            catch (IOException e) {
                if (bFinished) { throw new IndexingException(e); } }
            finally
            {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                }
                catch (IOException e) {
                    if (bFinished) { throw new IndexingException(e); } }
            }
        }
    }

    //----------------------------------------
    /**
     * Extracts and returns an object from a file.
     *
     * @param pFile File to read.
     * @return the extracted object.
     * @exception IndexingException for any {@link java.io.IOException}s.
     */
    public
    Object readObjectFromFile(File pFile)
        throws IndexingException
    {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        boolean bFinished = false;
        Object result = null;
        try
        {
            fis = new FileInputStream(pFile);
            ois = new ObjectInputStream(fis);
            // A null object is a valid result and is returned as such.
            result = ois.readObject();
            vlogDebug("Read object of class {0} from {1}",
                     ((result == null) ? "null" : result.getClass().getName()),
                     pFile.getAbsolutePath());
            bFinished = true;
        }
        catch (FileNotFoundException e)
        {
            throw new IndexingException(e);
        }
        catch (ClassNotFoundException e)
        {
            throw new IndexingException(e);
        }
        catch (IOException e)
        {
            throw new IndexingException(e);
        }
        finally
        {
            // As in saveObjectToFile, close failures are rethrown only after a successful read.
            try { if (ois != null) { ois.close(); } }
            catch (IOException e) {
                if (bFinished) { throw new IndexingException(e); } }
            finally
            {
                try {
                    if (fis != null) {
                      fis.close();
                    }
                }
                catch (IOException e) {
                  if (bFinished) { throw new IndexingException(e); } }
            }
        }

        return(result);
    }
}
