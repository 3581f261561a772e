// Stand-in for the platform's repository query builder (the host platform is not available).
package atg.repository;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** Builds the queries that a RepositoryView runs. */
public class QueryBuilder {

  /** Comparison: left equals right. */
  public static final int EQUALS = 0;
  /** Comparison: left differs from right. */
  public static final int NOT_EQUALS = 1;
  /** Comparison: left is less than right. */
  public static final int LESS_THAN = 2;
  /** Comparison: left is greater than right. */
  public static final int GREATER_THAN = 3;
  /** Comparison: left is less than or equal to right. */
  public static final int LESS_THAN_OR_EQUALS = 4;
  /** Comparison: left is greater than or equal to right. */
  public static final int GREATER_THAN_OR_EQUALS = 5;

  /** @return a query that every item matches */
  public Query createUnconstrainedQuery() {
    return pItem -> true;
  }

  /**
   * @param pIds repository ids
   * @return a query matching the items with those ids
   */
  public Query createIdMatchingQuery(String[] pIds) {
    Set<String> ids = new HashSet<String>(Arrays.asList(pIds));
    return pItem -> ids.contains(pItem.getRepositoryId());
  }

  /**
   * @param pValue a constant
   * @return an operand standing for the constant
   */
  public QueryExpression createConstantQueryExpression(Object pValue) {
    return pItem -> pValue;
  }

  /**
   * @param pPropertyName a property name
   * @return an operand standing for the item's value of that property
   */
  public QueryExpression createPropertyQueryExpression(String pPropertyName) {
    return pItem -> pItem.getPropertyValue(pPropertyName);
  }

  /**
   * @param pLeft the left operand
   * @param pRight the right operand
   * @param pOperation EQUALS, NOT_EQUALS, LESS_THAN, GREATER_THAN, LESS_THAN_OR_EQUALS or GREATER_THAN_OR_EQUALS
   * @return a query comparing the operands for each item (null equals only null and is never less or greater)
   */
  public Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation) {
    return pItem -> {
      Object left = pLeft.getValue(pItem);
      Object right = pRight.getValue(pItem);
      if (left == null || right == null) {
        boolean same = left == right;
        return pOperation == EQUALS ? same : pOperation == NOT_EQUALS && !same;
      }
      int cmp = compare(left, right);
      switch (pOperation) {
        case EQUALS: return cmp == 0;
        case NOT_EQUALS: return cmp != 0;
        case LESS_THAN: return cmp < 0;
        case GREATER_THAN: return cmp > 0;
        case LESS_THAN_OR_EQUALS: return cmp <= 0;
        default: return cmp >= 0;
      }
    };
  }

  /**
   * Compares two non-null values: items by id, numbers by value, dates by time,
   * a number or date with a string by parsing the string, anything else by text.
   * @param pOne a value
   * @param pTwo another value
   * @return negative, zero or positive
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int compare(Object pOne, Object pTwo) {
    Object one = pOne instanceof RepositoryItem ? ((RepositoryItem) pOne).getRepositoryId() : pOne;
    Object two = pTwo instanceof RepositoryItem ? ((RepositoryItem) pTwo).getRepositoryId() : pTwo;
    try {
      if (one instanceof Number || two instanceof Number) {
        return Double.compare(Double.parseDouble(one.toString()), Double.parseDouble(two.toString()));
      }
      if (one instanceof Date && two instanceof Date) {
        return Long.compare(((Date) one).getTime(), ((Date) two).getTime());
      }
      if (one instanceof Comparable && one.getClass() == two.getClass()) {
        return ((Comparable) one).compareTo(two);
      }
    } catch (NumberFormatException e) {
      // not both numbers: compare the text
    }
    return one.toString().compareTo(two.toString());
  }
}
