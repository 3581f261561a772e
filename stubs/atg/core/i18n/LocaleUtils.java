// Stand-in for the platform's locale helpers (the host platform is not available).
package atg.core.i18n;

import atg.nucleus.PropertyEditors;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Locale helpers. */
public class LocaleUtils {

  static final Map<String, Locale> sLocales = new ConcurrentHashMap<>();

  /** @param pName such as fr_FR @return the locale, the same object for the same name */
  public static Locale getCachedLocale(String pName) {
    return sLocales.computeIfAbsent(pName, PropertyEditors::toLocale);
  }
}
