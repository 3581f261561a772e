// Stand-in for the indexing framework's concatenating filter (the host platform is not available).
package atg.repository.search.indexing.filter;

import atg.repository.search.indexing.PropertyValuesFilter;
import atg.repository.search.indexing.ValueAndSecurity;

/** Joins all values into one, separated by a space, with the constraints of the first. */
public class ConcatFilter implements PropertyValuesFilter {

  /** {@inheritDoc} */
  public ValueAndSecurity[] filter(String pPropertyName, ValueAndSecurity[] pValues) {
    if (pValues.length < 2) return pValues;
    StringBuilder sb = new StringBuilder();
    for (ValueAndSecurity vas : pValues) {
      if (sb.length() > 0) sb.append(' ');
      sb.append(vas.getValue());
    }
    return new ValueAndSecurity[] {new ValueAndSecurity(sb.toString(), pValues[0].getSecurityConstraints())};
  }
}
