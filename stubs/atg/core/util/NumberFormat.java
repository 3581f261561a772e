// Stand-in for the platform's number formatting helpers (the host platform is not available).
package atg.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Number formatting helpers. */
public class NumberFormat {

  /**
   * @param pValue a number
   * @param pDigits the digits after the decimal point
   * @return the number in fixed-point form, such as 1000.0 or 0.01
   */
  public static String fixedPoint(double pValue, int pDigits) {
    return new BigDecimal(pValue).setScale(pDigits, RoundingMode.HALF_UP).toPlainString();
  }
}
