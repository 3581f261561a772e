// Stand-in for the platform's configuration XML file (the host platform is not available).
package atg.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An XML file named by a configuration property. */
public class XMLFile {
  private final File mFile;

  /** @param pFile the file */
  public XMLFile(File pFile) {
    mFile = pFile;
  }

  /**
   * @return a new stream on the file's content, to be closed by the caller
   * @throws XMLFileException if the file does not exist
   * @throws IOException if it can't be opened
   */
  public InputStream getAsStream() throws XMLFileException, IOException {
    if (!mFile.isFile()) throw new XMLFileException("No XML file " + mFile);
    return new FileInputStream(mFile);
  }

  @Override
  public String toString() {
    return mFile.toString();
  }
}
