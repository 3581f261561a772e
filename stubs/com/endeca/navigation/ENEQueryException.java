// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

/** Thrown when the search server can't answer a query. */
public class ENEQueryException extends Exception {
  /** @param pMessage what went wrong @param pCause the cause, or null */
  public ENEQueryException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
