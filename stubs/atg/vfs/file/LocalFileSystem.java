// Stand-in for the platform's local-disk virtual file system (the host platform is not available).
package atg.vfs.file;

import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import java.io.File;

/** A {@link VirtualFileSystem} over a folder of the local disk. */
public class LocalFileSystem implements VirtualFileSystem {
  final File mRoot;

  /**
   * @param pRoot the folder that is the root
   * @param pReadOnly ignored: the files can be written if the disk allows it
   * @param pCaching ignored: nothing is cached
   */
  public LocalFileSystem(File pRoot, boolean pReadOnly, boolean pCaching) {
    mRoot = pRoot;
  }

  @Override
  public VirtualFile getFile(String pPath) {
    String path = ("/" + pPath.replace(File.separatorChar, '/')).replaceAll("/+", "/");
    return new LocalFile(this, path);
  }
}
