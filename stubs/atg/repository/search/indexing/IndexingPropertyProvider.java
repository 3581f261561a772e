// Stand-in for the indexing framework's meta property provider (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.search.MetaProperty;
import atg.repository.search.MetaPropertyProvider;
import java.util.Locale;

/** A meta property provider that can give the display name of its properties. */
public interface IndexingPropertyProvider extends MetaPropertyProvider {

  /** @param pProperty a property @param pLocale the locale @return its display name, or null */
  String formatDisplayName(MetaProperty pProperty, Locale pLocale);
}
