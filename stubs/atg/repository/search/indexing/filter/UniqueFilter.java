// Stand-in for the indexing framework's unique filter (the host platform is not available).
package atg.repository.search.indexing.filter;

import atg.repository.search.indexing.PropertyValuesFilter;
import atg.repository.search.indexing.ValueAndSecurity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Drops repeated values, keeping the first of each. Reversing changes nothing. */
public class UniqueFilter implements PropertyValuesFilter.ReversiblePropertyValuesFilter {

  /** {@inheritDoc} */
  public ValueAndSecurity[] filter(String pPropertyName, ValueAndSecurity[] pValues) {
    Set<Object> seen = new HashSet<>();
    List<ValueAndSecurity> list = new ArrayList<>();
    for (ValueAndSecurity vas : pValues) if (seen.add(vas.getValue())) list.add(vas);
    return list.toArray(new ValueAndSecurity[0]);
  }

  /** {@inheritDoc} */
  public ValueAndSecurity[] reverseFilter(String pPropertyName, ValueAndSecurity[] pValues) {
    return pValues;
  }
}
