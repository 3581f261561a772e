package atg.endeca.meta;

import java.util.Locale;

/** Gives the display names of the attributes (record property names) of the search index. */
public interface DisplayNameFetcher {
  /**
   * @param pAttributeName the attribute name
   * @param pLocale the locale of the display name
   * @return the display name, or null if the attribute has none
   */
  String getDisplayName(String pAttributeName, Locale pLocale);
}
