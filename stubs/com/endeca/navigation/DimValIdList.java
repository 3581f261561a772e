// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

/** The dimension values a query navigates to; <code>0</code>, the root, selects every record. */
public class DimValIdList {
  /** @param pIds the dimension value ids, separated by blanks */
  public DimValIdList(String pIds) {
  }
}
