// Stand-in for the platform's file helpers (the host platform is not available).
package atg.core.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** File and stream helpers. */
public class FileUtils {

  /**
   * @param pText a text
   * @return a checksum (CRC-32) of its UTF-8 bytes
   * @throws IOException never here
   */
  public static long computeStringChecksum(String pText) throws IOException {
    CRC32 crc = new CRC32();
    crc.update(pText.getBytes(StandardCharsets.UTF_8));
    return crc.getValue();
  }

  /**
   * @param pIn a stream, read to its end
   * @param pCharset its encoding
   * @return its text
   * @throws IOException on a read error
   */
  public static String readInputString(InputStream pIn, String pCharset) throws IOException {
    return new String(pIn.readAllBytes(), pCharset);
  }

  /**
   * Writes text to a file, creating its missing folders.
   * @param pFile the file
   * @param pCharset the encoding
   * @param pText the text
   * @param pAppend true to add to the end, false to replace
   * @throws IOException on a write error
   */
  public void writeStringToFile(File pFile, String pCharset, String pText, boolean pAppend) throws IOException {
    if (pFile.getAbsoluteFile().getParentFile() != null) pFile.getAbsoluteFile().getParentFile().mkdirs();
    try (Writer out = new OutputStreamWriter(new FileOutputStream(pFile, pAppend), pCharset)) {
      out.write(pText);
    }
  }
}
