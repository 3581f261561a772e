// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

/** The results of a query. */
public class ENEQueryResults {
  final Navigation mNavigation;

  ENEQueryResults(Navigation pNavigation) { mNavigation = pNavigation; }

  /** @return the records found */
  public Navigation getNavigation() { return mNavigation; }
}
