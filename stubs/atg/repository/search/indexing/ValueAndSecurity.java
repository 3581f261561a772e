// Stand-in for the indexing framework's value holder (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.search.indexing.specifier.SecurityConstraints;

/** One property value with the security constraints of who may see it. */
public class ValueAndSecurity {

  Object mValue;
  SecurityConstraints mSecurityConstraints;

  /** @param pValue the value @param pSecurityConstraints its constraints, or null */
  public ValueAndSecurity(Object pValue, SecurityConstraints pSecurityConstraints) {
    mValue = pValue;
    mSecurityConstraints = pSecurityConstraints;
  }

  /** @return the value */
  public Object getValue() { return mValue; }
  /** @return the constraints, or null */
  public SecurityConstraints getSecurityConstraints() { return mSecurityConstraints; }

  @Override
  public String toString() { return String.valueOf(mValue); }
}
