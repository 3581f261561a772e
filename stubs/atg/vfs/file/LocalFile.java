// Stand-in for a file of the platform's local-disk virtual file system (the host platform is not available).
package atg.vfs.file;

import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A file of a {@link LocalFileSystem}. */
public class LocalFile implements VirtualFile {
  final LocalFileSystem mFileSystem;
  final String mPath;

  LocalFile(LocalFileSystem pFileSystem, String pPath) {
    mFileSystem = pFileSystem;
    mPath = pPath;
  }

  /** @return the file on disk */
  public File getFile() { return new File(mFileSystem.mRoot, mPath.substring(1)); }

  public VirtualFileSystem getFileSystem() { return mFileSystem; }

  public String getVirtualPath() { return mPath; }

  public String getAbsolutePath() { return getFile().getAbsolutePath(); }

  public boolean exists() { return getFile().exists(); }

  public boolean canWrite() { return getFile().canWrite(); }

  public VirtualFile getParentFile() {
    return mPath.equals("/") ? null : mFileSystem.getFile(mPath.substring(0, mPath.lastIndexOf('/')));
  }

  public VirtualFile getChild(String pPath) { return mFileSystem.getFile(mPath + "/" + pPath); }

  public boolean mkdirs() { return getFile().mkdirs(); }

  public InputStream getInputStream() throws IOException { return new FileInputStream(getFile()); }

  public OutputStream getOutputStream() throws IOException { return new FileOutputStream(getFile()); }

  @Override
  public String toString() { return getAbsolutePath(); }
}
