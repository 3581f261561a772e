// Stand-in for the platform's repository sort directive (the host platform is not available).
package atg.repository;

/** Orders query results by one property. */
public class SortDirective {

  /** Smallest value first. */
  public static final int DIR_ASCENDING = 1;
  /** Largest value first. */
  public static final int DIR_DESCENDING = 2;

  String mPropertyName;
  int mDirection;

  /**
   * @param pPropertyName the property to sort by
   * @param pDirection DIR_ASCENDING or DIR_DESCENDING
   */
  public SortDirective(String pPropertyName, int pDirection) {
    mPropertyName = pPropertyName;
    mDirection = pDirection;
  }

  /** @return the property to sort by */
  public String getPropertyName() { return mPropertyName; }
  /** @return DIR_ASCENDING or DIR_DESCENDING */
  public int getDirection() { return mDirection; }
}
