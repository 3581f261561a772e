// Stand-in for the platform's string helpers (the host platform is not available).
package atg.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** String helpers. */
public class StringUtils {

  /** @param pString a string @return true if null or empty */
  public static boolean isEmpty(String pString) {
    return pString == null || pString.length() == 0;
  }

  /** @param pString a string @return true if null, empty or only white space */
  public static boolean isBlank(String pString) {
    return pString == null || pString.trim().length() == 0;
  }

  /** @param pString a string @return the string trimmed, or null if that is empty */
  public static String trimToNull(String pString) {
    if (pString == null) return null;
    String trimmed = pString.trim();
    return trimmed.length() == 0 ? null : trimmed;
  }

  /**
   * Splits a string at each occurrence of a character.
   * @param pString the string; null gives null
   * @param pChar the separator
   * @return the parts, empty ones included
   */
  public static String[] splitStringAtCharacter(String pString, char pChar) {
    if (pString == null) return null;
    List<String> parts = new ArrayList<String>();
    int start = 0;
    for (int i = 0; i < pString.length(); i++) {
      if (pString.charAt(i) == pChar) {
        parts.add(pString.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(pString.substring(start));
    return parts.toArray(new String[parts.size()]);
  }

  /**
   * Splits a string at each single occurrence of a character; a doubled
   * character stands for the character itself and does not split.
   * @param pString the string; null gives null
   * @param pChar the separator
   * @return the parts, with each doubled separator made single
   */
  public static String[] splitStringAtCharacterWithQuoting(String pString, char pChar) {
    if (pString == null) return null;
    List<String> parts = new ArrayList<String>();
    StringBuilder current = new StringBuilder();
    for (int i = 0; i < pString.length(); i++) {
      char c = pString.charAt(i);
      if (c == pChar) {
        if (i + 1 < pString.length() && pString.charAt(i + 1) == pChar) {
          current.append(c);
          i++;
        }
        else {
          parts.add(current.toString());
          current.setLength(0);
        }
      }
      else {
        current.append(c);
      }
    }
    parts.add(current.toString());
    return parts.toArray(new String[parts.size()]);
  }

  /** @param pString text @return the text with HTML's special characters escaped */
  public static String escapeHtmlString(String pString) {
    if (pString == null) return null;
    return pString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Replaces each <code>{key}</code> of a string by its value in a map; keys
   * not in the map stay as they are.
   * @param pString the string
   * @param pEntries key to value
   * @return the expanded string
   */
  public static String expandEntries(String pString, Map<String, String> pEntries) {
    if (pString == null) return null;
    String result = pString;
    for (Map.Entry<String, String> entry : pEntries.entrySet()) {
      result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
    }
    return result;
  }
}
