// Stand-in for a file of the platform's virtual file system (the host platform is not available).
package atg.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A file or folder of a {@link VirtualFileSystem}. */
public interface VirtualFile {
  /** @return the file system the file belongs to */
  VirtualFileSystem getFileSystem();

  /** @return the path of the file in its file system, starting with "/" */
  String getVirtualPath();

  /** @return the real path of the file */
  String getAbsolutePath();

  /** @return true if the file exists */
  boolean exists();

  /** @return true if the file can be written */
  boolean canWrite();

  /** @return the folder holding the file, or null for the root */
  VirtualFile getParentFile();

  /** @param pPath a path below this folder @return the file there, which need not exist */
  VirtualFile getChild(String pPath);

  /** Creates the folder and its missing parents. @return true if it was created */
  boolean mkdirs();

  /** @return a stream on the content @throws IOException if it can't be read */
  InputStream getInputStream() throws IOException;

  /** @return a stream that replaces the content @throws IOException if it can't be written */
  OutputStream getOutputStream() throws IOException;
}
