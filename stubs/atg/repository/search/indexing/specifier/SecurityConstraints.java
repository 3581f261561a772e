// Stand-in for the indexing framework's security constraints (the host platform is not available).
package atg.repository.search.indexing.specifier;

/** The security groups whose members may see a property's values. */
public class SecurityConstraints {

  String[] mGroups;

  /** @param pGroups the groups, or null for none */
  public SecurityConstraints(String[] pGroups) { mGroups = pGroups; }

  /** @return the groups, or null */
  public String[] getGroups() { return mGroups; }
}
