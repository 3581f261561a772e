// Stand-in for the scheduler's periodic schedule (the host platform is not available).
package atg.service.scheduler;

import java.util.Locale;

/** A schedule that runs a job every N units, written as <code>every 5 minutes</code>. */
public class PeriodicSchedule implements Schedule {

  long mPeriod;
  String mText;

  /**
   * @param pText <code>every N unit</code>, unit one of milliseconds, seconds, minutes, hours, days (singular too)
   * @throws IllegalArgumentException if the text is not of that form
   */
  public PeriodicSchedule(String pText) {
    String[] words = pText.trim().toLowerCase(Locale.ROOT).split("\\s+");
    if (words.length != 3 || !words[0].equals("every")) throw new IllegalArgumentException("Not a schedule: " + pText);
    long n = Long.parseLong(words[1]);
    String unit = words[2].endsWith("s") ? words[2] : words[2] + "s";
    long ms;
    switch (unit) {
      case "milliseconds": case "msecs": ms = 1; break;
      case "seconds": case "secs": ms = 1000; break;
      case "minutes": case "mins": ms = 60000; break;
      case "hours": ms = 3600000; break;
      case "days": ms = 86400000; break;
      default: throw new IllegalArgumentException("Unknown unit in schedule: " + pText);
    }
    if (n <= 0) throw new IllegalArgumentException("Period must be positive: " + pText);
    mPeriod = n * ms;
    mText = pText.trim();
  }

  @Override
  public long getNextJobTime(long pLastJobTime) { return pLastJobTime + mPeriod; }

  @Override
  public String toString() { return mText; }
}
