// Stand-in for the platform's resource-bundle helpers (the host platform is not available).
package atg.core.util;

import java.util.Locale;
import java.util.ResourceBundle;

/** Resource-bundle helpers. */
public class ResourceUtils {

  /** @param pName the bundle name @return the bundle for the default locale */
  public static ResourceBundle getBundle(String pName) {
    return ResourceBundle.getBundle(pName);
  }

  /** @param pName the bundle name @param pLocale the locale @return the bundle for the locale */
  public static ResourceBundle getBundle(String pName, Locale pLocale) {
    return ResourceBundle.getBundle(pName, pLocale);
  }
}
