// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

/** The navigation part of query results. */
public class Navigation {
  final ERecList mERecs;
  final long mTotal;

  Navigation(ERecList pERecs, long pTotal) {
    mERecs = pERecs;
    mTotal = pTotal;
  }

  /** @return the records of the page */
  public ERecList getERecs() { return mERecs; }

  /** @return how many records match, over all pages */
  public long getTotalNumERecs() { return mTotal; }
}
