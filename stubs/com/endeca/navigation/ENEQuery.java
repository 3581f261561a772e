// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

/** A navigation query: record searches and a page of the matching records. */
public class ENEQuery {
  ERecSearchList mSearches = new ERecSearchList();
  long mOffset;
  int mNumERecs = 10;

  /** @param pSearches the record searches */
  public void setNavERecSearches(ERecSearchList pSearches) { mSearches = pSearches; }

  /** @param pDescriptors the dimension values navigated to (only the root is served) */
  public void setNavDescriptors(DimValIdList pDescriptors) { }

  /** @param pOffset the index of the first record of the page */
  public void setNavERecsOffset(long pOffset) { mOffset = pOffset; }

  /** @param pNumERecs the most records in the page */
  public void setNavNumERecs(int pNumERecs) { mNumERecs = pNumERecs; }
}
