// Stand-in for the platform's date formatter (the host platform is not available).
package atg.core.text;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/** Formats times with one fixed pattern; safe to share between threads. */
public class DateFormatter {

  final DateTimeFormatter mFormatter;

  /** @param pPattern a java.time pattern */
  public DateFormatter(String pPattern) {
    mFormatter = DateTimeFormatter.ofPattern(pPattern);
  }

  /**
   * @param pTime epoch milliseconds
   * @param pTimeZone the time zone, null for the default one
   * @return the formatted time
   */
  public String formatDate(long pTime, TimeZone pTimeZone) {
    ZoneId zone = pTimeZone == null ? ZoneId.systemDefault() : pTimeZone.toZoneId();
    return mFormatter.format(Instant.ofEpochMilli(pTime).atZone(zone));
  }
}
