// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

/** A record found by a query. */
public class ERec {
  final String mSpec;

  ERec(String pSpec) { mSpec = pSpec; }

  /** @return the record's id */
  public String getSpec() { return mSpec; }
}
