// Stand-in for the indexing framework's property values filter (the host platform is not available).
package atg.repository.search.indexing;

/** Changes the list of values of an output property before they are formatted. */
public interface PropertyValuesFilter {

  /**
   * @param pPropertyName the property the values are of
   * @param pValues the values
   * @return the filtered values
   */
  ValueAndSecurity[] filter(String pPropertyName, ValueAndSecurity[] pValues);

  /** A filter whose effect can be undone, to get the original values back from the output. */
  interface ReversiblePropertyValuesFilter extends PropertyValuesFilter {
    /**
     * @param pPropertyName the property the values are of
     * @param pValues filtered values
     * @return the values before filtering
     */
    ValueAndSecurity[] reverseFilter(String pPropertyName, ValueAndSecurity[] pValues);
  }
}
