// Stand-in for the platform's shared date formatters (the host platform is not available).
package atg.common.text;

import atg.core.text.DateFormatter;

/** The standard date formatters, shared. */
public class FastStandardDateFormatters {

  static final FastStandardDateFormatters INSTANCE = new FastStandardDateFormatters();
  final DateFormatter mDateTimeWithoutMillis = new DateFormatter("yyyy-MM-dd HH:mm:ss");

  /** @return the shared instance */
  public static FastStandardDateFormatters getInstance() { return INSTANCE; }

  /** @return a formatter of date and time to the second */
  public DateFormatter getDateTimeWithoutMillisFormatter() { return mDateTimeWithoutMillis; }
}
