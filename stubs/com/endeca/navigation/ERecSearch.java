// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

/** A record search: the records whose property holds the terms. */
public class ERecSearch {
  final String mKey;
  final String mTerms;
  final String mOpts;

  /**
   * @param pKey the property searched
   * @param pTerms the search terms, separated by blanks
   * @param pOpts the options: <code>mode matchany</code> needs one term to match a value,
   *        any other (such as <code>mode matchall</code>) all of them
   */
  public ERecSearch(String pKey, String pTerms, String pOpts) {
    mKey = pKey;
    mTerms = pTerms;
    mOpts = pOpts;
  }
}
