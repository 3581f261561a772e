// Stand-in for the container's property-editor registry (the host platform is not available).
package atg.nucleus;

import atg.service.scheduler.PeriodicSchedule;
import atg.service.scheduler.Schedule;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.beans.PropertyEditorSupport;
import java.io.File;
import java.util.Locale;
import java.util.function.Function;

/** Gives the editors that turn configuration text into property values. */
public class PropertyEditors {

  /**
   * @param pType the property type
   * @return a new editor for the type (File, Locale, Schedule, or one the JDK knows), or null
   */
  public static PropertyEditor getPropertyEditor(Class<?> pType) {
    if (pType == File.class) return new TextEditor(PropertyEditors::toFile);
    if (pType == Locale.class) return new TextEditor(PropertyEditors::toLocale);
    if (pType == Schedule.class) return new TextEditor(PeriodicSchedule::new);
    return PropertyEditorManager.findEditor(pType);
  }

  /**
   * A relative path is taken against the first configuration directory of the
   * running container, if there is one, else against the working directory.
   */
  static File toFile(String pText) {
    File file = new File(pText);
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    if (!file.isAbsolute() && nucleus != null && !nucleus.getConfigPath().isEmpty()) {
      file = new File(nucleus.getConfigPath().get(0), pText);
    }
    return file;
  }

  /** @param pText such as fr_FR @return the locale */
  public static Locale toLocale(String pText) {
    String[] parts = pText.trim().split("[_-]", 3);
    return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1])
        : new Locale(parts[0], parts[1], parts[2]);
  }

  /** An editor that makes its value from text with a function. */
  static class TextEditor extends PropertyEditorSupport {
    final Function<String, Object> mParser;
    TextEditor(Function<String, Object> pParser) { mParser = pParser; }
    @Override
    public void setAsText(String pText) {
      setValue(pText == null || pText.trim().isEmpty() ? null : mParser.apply(pText.trim()));
    }
  }
}
