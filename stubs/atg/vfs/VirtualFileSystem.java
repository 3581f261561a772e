// Stand-in for the platform's virtual file system (the host platform is not available).
package atg.vfs;

/** A tree of files reached by paths relative to its root. */
public interface VirtualFileSystem {
  /**
   * @param pPath a path relative to the root ("/" for the root)
   * @return the file at the path, which need not exist
   */
  VirtualFile getFile(String pPath);
}
