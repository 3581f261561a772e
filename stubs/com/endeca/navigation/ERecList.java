// Stand-in for the search server client (the search server is not available).
package com.endeca.navigation;

import java.util.ArrayList;

/** The records of a page of results. */
public class ERecList extends ArrayList<ERec> {
}
