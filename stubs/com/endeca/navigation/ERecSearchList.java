// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

import java.util.ArrayList;

/** The record searches of a query; a record must match all of them. */
public class ERecSearchList extends ArrayList<ERecSearch> {
}
