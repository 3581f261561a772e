// Stand-in for the platform's list of repository sort directives (the host platform is not available).
package atg.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Orders query results by several properties, the first added deciding first. */
public class SortDirectives {

  List<SortDirective> mDirectives = new ArrayList<SortDirective>();

  /** @param pDirective a directive, applied after those already added */
  public void addDirective(SortDirective pDirective) {
    mDirectives.add(pDirective);
  }

  /** @return an item order following the directives; null values sort first when ascending */
  public Comparator<RepositoryItem> getComparator() {
    return (pOne, pTwo) -> {
      for (SortDirective sd : mDirectives) {
        Object one = pOne.getPropertyValue(sd.getPropertyName());
        Object two = pTwo.getPropertyValue(sd.getPropertyName());
        int cmp = one == null ? (two == null ? 0 : -1) : two == null ? 1 : QueryBuilder.compare(one, two);
        if (cmp != 0) return sd.getDirection() == SortDirective.DIR_DESCENDING ? -cmp : cmp;
      }
      return 0;
    };
  }
}
