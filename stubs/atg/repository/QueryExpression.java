// Stand-in for the platform's repository query operand (the host platform is not available).
package atg.repository;

/** An operand of a comparison query: a constant or an item's property value. */
public interface QueryExpression {
  /**
   * @param pItem the item the query is tested on
   * @return the operand's value for that item
   */
  public Object getValue(RepositoryItem pItem);
}
