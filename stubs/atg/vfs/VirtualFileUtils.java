// Stand-in for the platform's virtual file helpers (the host platform is not available).
package atg.vfs;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/** Helpers for {@link VirtualFile}s. */
public class VirtualFileUtils {
  /**
   * Replaces the content of a file with characters.
   * @param pFile the file
   * @param pEncoding the character encoding, such as utf8
   * @param pChars the characters
   * @throws IOException if the file can't be written
   */
  public static void writeChars(VirtualFile pFile, String pEncoding, char[] pChars) throws IOException {
    try (Writer writer = new OutputStreamWriter(pFile.getOutputStream(), pEncoding)) {
      writer.write(pChars);
    }
  }
}
