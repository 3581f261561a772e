// Stand-in for the platform's editor of XML file properties (the host platform is not available).
package atg.xml;

import atg.nucleus.Nucleus;
import java.beans.PropertyEditorSupport;
import java.io.File;
import java.util.List;

/**
 * Turns configuration text into an {@link XMLFile}: a path such as <code>/atg/x.xml</code> is
 * looked up in the configuration directories of the running container, the last one that has
 * it winning; any other path is a file path.
 */
public class XMLFileEditor extends PropertyEditorSupport {
  @Override
  public void setAsText(String pText) {
    File file = new File(pText);
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    if (nucleus != null) {
      List<File> dirs = nucleus.getConfigPath();
      for (int i = dirs.size() - 1; i >= 0; i--) {
        File layered = new File(dirs.get(i), pText);
        if (layered.isFile()) {
          file = layered;
          break;
        }
      }
    }
    setValue(new XMLFile(file));
  }
}
