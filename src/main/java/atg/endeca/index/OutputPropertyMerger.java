package atg.endeca.index;

import atg.nucleus.logging.LoggingFormatter;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class discovers output properties that can be merged and merges them. It determines when a source property appears in
 * multiple sub types. It then determines when two output properties derived from those source properties can be merged. Merging involves
 * choosing one property over the other, suppressing the output properties, and then adding it to the valid output properties.
 * 
 */
@SuppressWarnings("unchecked")
public class OutputPropertyMerger extends LoggingFormatter {
  public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/OutputPropertyMerger.java#4 $$Change: 1179550 $";

  /** A set of the meta output properties for the item descriptor and descendents.  **/
  private Set<OutputProperty> mMetaProperties;
  /** A set of the text output properties for the item descriptor and descendents.  **/
  private Set<OutputProperty> mTextProperties;
  OutputItemSpecifier mSpecifier;
  Map<OutputProperty, PropertyTransformationRecord> mPropToTrans;
  EndecaIndexingOutputConfig mIndexingOutputConfig;

  public Set<OutputProperty> getMetaProperties() {
    return mMetaProperties;
  }

  public Set<OutputProperty> getTextProperties() {
    return mTextProperties;
  }

  public OutputItemSpecifier getOutputItemSpecifier() {
    // Without an explicit specifier, the config's root specifier is used, and it is read on every
    // call.
    if (mSpecifier != null) {
      return mSpecifier;
    }
    else {
      return getIndexingOutputConfig().getOutputItemSpecifier();
    }
  }

  public Map<OutputProperty, PropertyTransformationRecord> getOutputPropertyToTransformations() {
    // An explicitly set map takes precedence. Otherwise the config's map is read on every call.
    if (mPropToTrans != null) {
      return mPropToTrans;
    }
    else {
      return getIndexingOutputConfig().getOutputPropertyToTransformations();
    }
  }
  
  public void setOutputPropertyToTransformations(Map<OutputProperty, PropertyTransformationRecord> pPropToTrans) {
    mPropToTrans = pPropToTrans;
  }

  EndecaIndexingOutputConfig getIndexingOutputConfig() {
    return mIndexingOutputConfig;
  }

  /**
   * 
   * @param pIOC
   *          The EndecaIndexingOutputConfig to process.
   */
  public OutputPropertyMerger(EndecaIndexingOutputConfig pIOC) {
    this(pIOC, null);
  }

  public OutputPropertyMerger(EndecaIndexingOutputConfig pIOC, OutputItemSpecifier pSpecifier) {
    super(pIOC);

    // Both fields must be assigned before the two calls below, because getOutputItemSpecifier
    // falls back to the config when mSpecifier is null. The sets are snapshots taken once here,
    // and later changes on the config are not reflected.
    mSpecifier = pSpecifier;
    mIndexingOutputConfig = pIOC;
    mMetaProperties = new HashSet<OutputProperty>(getIndexingOutputConfig().getOutputPropertiesAccessible(true, getOutputItemSpecifier()));
    mTextProperties = new HashSet<OutputProperty>(getIndexingOutputConfig().getOutputPropertiesAccessible(false, getOutputItemSpecifier()));
  }

  /**
   * Run the merge operation. This method loops over both meta and text properties looking for two with the same outputName. If it
   * finds that both of them have that name, it calls {@link #pickWinningProperty}, to see if one property can win over the other and
   * suppress it.
   * 
   */
  protected void mergeDuplicateProperties() {
    // Meta properties are listed before text ones, but each set is a HashSet, so the order within
    // a set is not fixed. pickWinningProperty decides by meta membership, not by which argument
    // came first, so the outcome does not depend on this order.
    List<OutputProperty> propsAll = new ArrayList<OutputProperty>(getMetaProperties());
    propsAll.addAll(getTextProperties());

    Map<String, List<OutputProperty>> mapNameToProperties = new HashMap<String, List<OutputProperty>>();
    Map<OutputProperty, OutputItemSpecifier> propToSpec = buildOutputPropertyToSpecifierMap();
    for (OutputProperty propCur : propsAll) {
      String strName = propCur.getOutputName();
      List<OutputProperty> listExisting = mapNameToProperties.get(strName);
      if (listExisting == null) {
        // A capacity of two fits the usual case of one meta and one text property sharing a name.
        listExisting = new ArrayList<OutputProperty>(2);
        mapNameToProperties.put(strName, listExisting);
      }

      // Get the specifier for this property for error trapping and logging.
      OutputItemSpecifier specCur = propToSpec.get(propCur);
      // This lookup runs before the suppression check, so every meta and text property, including
      // ones already suppressed, must be reachable from the specifier tree. A missing entry stops
      // the whole merge with an exception.
      if (specCur == null) {
        throw new RuntimeException("Failed to find specifier for " + propCur);
      }

      // An already suppressed property is never compared or added, though an empty list is still
      // created for its output name.
      if (propCur.isSuppress()) {
        continue;
      }

      // Try to pick a winner between properties that could be merged.
      OutputProperty[] aListExistingCopy = listExisting.toArray(new OutputProperty[0]);
      for (OutputProperty propExisting : aListExistingCopy) {
        vlogDebug("Found duplicate instance of {0} for property {1} of {2}",
                  propCur.getOutputName(), propCur.getPropertyName(), specCur.getAbsolutePropertyPath());

        OutputProperty propWinner = pickWinningProperty(propExisting, propCur, propToSpec);
        if (propWinner == null) {
          vlogDebug("Keeping duplicate instance of {0} for property {1} of {2}",
                    propCur.getOutputName(), propCur.getPropertyName(), specCur.getAbsolutePropertyPath());
        }
        else if (propWinner == propExisting) {
          // The new one lost, and is suppressed - we're done, quit processing.
          if (!propCur.isSuppress()) {
            // pickWinningProperty marks the loser with setSuppress(true). Getting the existing
            // property back as winner without the current one being suppressed breaks that
            // contract.
            throw new RuntimeException("loser should be suppressed");
          }
          // Once the current property is suppressed, it must not be compared against the remaining
          // entries.
          break;
        }
        else {
          // The existing one lost, and is suppressed - we now need to
          // remove the existing entry and add the new one.
          listExisting.remove(propExisting);
        }
      }
      // The current property joins the list only if it survived every comparison. When an existing
      // entry lost, the current one takes its place. When no winner could be picked, both are
      // kept, so a name's list can hold more than two properties.
      if (!propCur.isSuppress()) {
        listExisting.add(propCur);
      }
    }
  }

  /**
   * Check if two properties can be merged and pick the winning property. It determines this by checking if the properties were both
   * derived from the same source property, if they are output compatible and if they have different meta visibility. If so, the text
   * property is suppressed. Misc. transformation messages are logged.
   * 
   * @param pOne
   * @param pTwo
   * @return The winner or NULL if no winner. NULL is
   *         returned also if the two properties cant be merged.
   */
  protected OutputProperty pickWinningProperty(OutputProperty pOne, OutputProperty pTwo, Map<OutputProperty, OutputItemSpecifier> pPropToSpec) {
    // see if the properties are derived from the same source property - otherwise they were independently included.
    if (!doPropertiesHaveSameSource(pOne, pTwo, pPropToSpec)) {
      vlogDebug(
                "Can''t pick winner for {0} because sources differ.",
                pOne.getOutputName());
      return null;
    }

    // make sure they have the same meta property info
    if (!arePropertiesOutputCompatible(pOne, pTwo, true)) {
      return null;
    }

    // Meta status comes from membership in the meta set built at construction. A merge needs
    // exactly one of the two to be meta: 1 merges, while 0 or 2 log a warning and return null.
    boolean bMetaOne = getMetaProperties().contains(pOne);
    boolean bMetaTwo = getMetaProperties().contains(pTwo);
    int countMeta = 0;
    if (bMetaOne) {
      countMeta++;
    }
    if (bMetaTwo) {
      countMeta++;
    }

    // If two properties have the same name and different meta visibilities, then choose the meta property over the text property.
    // If neither or both are meta properties, then this is unexpected - log a warning.
    if (countMeta > 1) {
      vlogWarning(
                  "Cannot merge properties for {0} because both are meta properties.",
                  pOne.getOutputName());
      return null;
    }
    else if (countMeta != 1) {
      vlogWarning(
                  "Cannot merge properties for {0} because neither are meta properties.",
                  pOne.getOutputName());
      return null;
    }

    // Suppress the text property in favor of the meta.
    OutputProperty propWinner, propLoser;
    // The meta property always wins, whichever argument it was passed as.
    if (bMetaOne) {
      propWinner = pOne;
      propLoser = pTwo;
    }
    else {
      propWinner = pTwo;
      propLoser = pOne;
    }

    String strMessage = MessageFormat.format(
                                             "Suppressed text property {0} in favor of meta property.",
                                             propLoser.getOutputName());
    // The loser must have a transformation record in this map, or the next line fails with a
    // NullPointerException. Setting a map through setOutputPropertyToTransformations replaces the
    // config's map as the source here.
    PropertyTransformationRecord transRecLoser = getOutputPropertyToTransformations().get(propLoser);
    transRecLoser.addTransformationMessage(strMessage);
    // The message is built and recorded on the loser even when debug logging is off; only the log
    // call is guarded.
    if (isLoggingDebug()) {
      logDebug(strMessage);
    }

    // Mark the losing property as suppressed
    propLoser.setSuppress(true);

    // If the loser is not a meta property,
    // mark the winner's TransRecord as having a merged text property
    if (!transRecLoser.isMeta()) {
      PropertyTransformationRecord transRecWinner = getIndexingOutputConfig().getTransformationRecord(propWinner);
      transRecWinner.setTextPropertyMergedIn(true);
    }

    return propWinner;
  }

  /**
   * Whether or not these properties are derived from the same source. This checks if the item descriptor parent, source property
   * name, source property sources, and parent output property specifier are equal.
   * 
   * @param pOne
   * @param pTwo
   * @return Whether of not these properties are derived from the same source.
   */
  protected boolean doPropertiesHaveSameSource(OutputProperty pOne, OutputProperty pTwo, Map<OutputProperty, OutputItemSpecifier> pPropToSpec) {

    // Make sure they belong to the same parent,
    // Make sure they share the same property source,
    // Make sure they have the same output property source configurations,
    // Make sure their specifiers share the same source.

    if (!nullSafeEquals(pOne.getParentSubtypeItemDescriptor(), pTwo.getParentSubtypeItemDescriptor())) {
      vlogDebug(
                "Cannot merge properties for {0} because parent subtypes differ.",
                pOne.getOutputName());
      return false;
    }

    if (!nullSafeEquals(pOne.getPropertyName(), pTwo.getPropertyName())) {
      vlogDebug(
                "Cannot merge properties for {0} because source property names differ.",
                pOne.getOutputName());
      return false;
    }

    // Plain equals on the lists depends on order, whereas arePropertiesOutputCompatible later
    // compares the same lists as sets.
    if (!nullSafeEquals(pOne.getOutputPropertySources(), pTwo.getOutputPropertySources())) {
      vlogDebug(
                "Cannot merge properties for {0} because output property sources differ.",
                pOne.getOutputName());
      return false;
    }

    // Either specifier may be null here if a property has no entry in the map;
    // doSpecifiersShareSource handles nulls.
    if (!doSpecifiersShareSource(pPropToSpec.get(pOne), pPropToSpec.get(pTwo))) {
      vlogDebug(
                "Cannot merge properties for {0} because output specifier sources differ.",
                pOne.getOutputName());
      return false;
    }

    return true;
  }

  /**
   * Check if the output specifiers share the same source. This checks if their item descriptor parents and parent subtypes are
   * equal.
   * 
   * @param pSpecifierOne
   *          The one specifier to compare.
   * @param pSpecifierTwo
   *          The two specifier to compare.
   * @return Whether or not the two specifiers are share a source.
   */
  protected boolean doSpecifiersShareSource(OutputItemSpecifier pSpecifierOne, OutputItemSpecifier pSpecifierTwo) {
    // Two null specifiers count as sharing a source; exactly one null does not.
    if (nullSafeEquals(pSpecifierOne, pSpecifierTwo)) {
      return true;
    }
    else if (pSpecifierOne == null || pSpecifierTwo == null) {
      vlogDebug(
                "Parent specifiers are not equal because one is null.");
      return false;
    }
    else if (!nullSafeEquals(pSpecifierOne.getItemDescriptor(), pSpecifierTwo.getItemDescriptor())) {
      vlogDebug(
                "Parent specifiers {0} and {1} are not equal because item descriptors differ.",
                pSpecifierOne.getAbsolutePropertyPath(), pSpecifierTwo.getAbsolutePropertyPath());
      return false;
    }
    else if (!nullSafeEquals(pSpecifierOne.getParentSubtypeItemDescriptor(), pSpecifierTwo.getParentSubtypeItemDescriptor())) {
      vlogDebug(
                "Parent specifiers {0} and {1} are not equal because parent subtypes differ.",
                pSpecifierOne.getAbsolutePropertyPath(), pSpecifierTwo.getAbsolutePropertyPath());
      return false;
    }

    return true;
  }

  /**
   * Check if the two output properties are output compatible. This is done by checking many different pieces of info in the
   * properties.
   * 
   * @param pOne
   *          The one property to compare.
   * @param pTwo
   *          The two property to compare.
   * @return Whether or not the two properties are output compatable.
   */
  protected boolean arePropertiesOutputCompatible(OutputProperty pOne, OutputProperty pTwo, boolean pWarn) {
    // Compare value by value the following values from the properties:
    // outputPropertySources (not null), defaultValue, propertyAccessor, ...
    if (!nullSafePropertyListEquals(pOne.getOutputPropertySources(), pTwo.getOutputPropertySources())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because source properties differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeEquals(pOne.getDefaultValue(), pTwo.getDefaultValue())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because default values differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeEquals(pOne.getPropertyAccessor(), pTwo.getPropertyAccessor())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because property accessors differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    // Constraints match only if they are the same reference, or both are non-null with the same
    // set of groups. One null and one non-null never match.
    if (pOne.getSecurityConstraints() != pTwo.getSecurityConstraints()
          && (pOne.getSecurityConstraints() == null || pTwo.getSecurityConstraints() == null
          || !nullSafeStringArrayEquals(pOne.getSecurityConstraints().getGroups(), pTwo.getSecurityConstraints().getGroups()))) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because security constraints differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeEquals(pOne.getPrefixes(), pTwo.getPrefixes())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because locale prefixes differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeEquals(pOne.getSuffixess(), pTwo.getSuffixess())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because locale suffixes differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeEquals(pOne.getTranslations(), pTwo.getTranslations())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because translations differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (pOne.isSplitMulti() != pTwo.isSplitMulti()) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because split-multi settings differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeObjectArrayEquals(pOne.getFilters(), pTwo.getFilters())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because filters differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeEquals(pOne.getFormatter(), pTwo.getFormatter())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because formatters differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeStringArrayEquals(pOne.getOutputProperties(), pTwo.getOutputProperties())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because display-name-resource differ.",
                    pOne.getOutputName());
      }
      return false;
    }
    if (!nullSafeEquals(pOne.getLocale(), pTwo.getLocale())) {
      if (pWarn) {
        vlogWarning(
                    "Cannot merge properties for {0} because display-name-resource differ.",
                    pOne.getOutputName());
      }
      return false;
    }

    return true;
  }

  /**
   * This helper method checks if two objects are equal in a null-safe manner. It takes in two objects, checks if they are equal, or
   * just calls {@link #equals} on the non-null object.
   * 
   * @param pOne
   *          The first object to compare.
   * @param pTwo
   *          The second object to compare.
   * @return Whether or not the two objects are equal.
   */
  private boolean nullSafeEquals(Object pOne, Object pTwo) {
    if (pOne == pTwo) {
      return true;
    }
    else if (pOne != null) {
      return pOne.equals(pTwo);
    }
    else {
      // This is reached only when pOne is null and pTwo is not, since two nulls return at the
      // identity check.
      return pTwo.equals(pOne);
    }
  }

  /**
   * This helper method checks if two object arrays are equal in a null-safe manner. This checks for deep equality, but uses the ==
   * operator on each element to compare them.
   * 
   * @param pOne
   *          The first object array to compare.
   * @param pTwo
   *          The second object array to compare.
   * @return Whether or not the two object arrays are equal.
   */
  private boolean nullSafeObjectArrayEquals(Object[] pOne, Object[] pTwo) {
    if (pOne == pTwo) {
      return true;
    }
    else if (pOne == null || pTwo == null) {
      return false;
    }
    else if (pOne.length != pTwo.length) {
      return false;
    }
    for (int i = 0; i < pOne.length; i++) {
      // Elements are compared by reference and in order. Two distinct but equal filter objects, or
      // the same filters in a different order, make the arrays unequal.
      if (pOne[i] != pTwo[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * This helper method checks if two OutputProperty object arrays are equal in a null-safe manner. This method converts both arrays
   * to sets and the compares them using {@link Set#equals(Object)}.
   * 
   * @param pOne
   *          The first OutputProperty object array to compare.
   * @param pTwo
   *          The second OutputProperty object array to compare.
   * @return Whether or not the two OutputProperty object arrays are equal.
   */
  private boolean nullSafePropertyArrayEquals(OutputProperty[] pOne, OutputProperty[] pTwo) {
    if (pOne == pTwo) {
      return true;
    }
    else if (pOne == null || pTwo == null) {
      return false;
    }
    return asSet(pOne).equals(asSet(pTwo));
  }

  /**
   * This helper method checks if two OutputProperty object lists are equal in a null-safe manner. This method converts the lists to
   * sets and the compares them using {@link Set#equals(Object)}.
   * 
   * @param pOne
   *          The first OutputProperty object list to compare.
   * @param pTwo
   *          The second OutputProperty object list to compare.
   * @return Whether or not the two OutputProperty object lists are equal.
   */
  private boolean nullSafePropertyListEquals(List<OutputProperty> pOne, List<OutputProperty> pTwo) {
    if (pOne == pTwo) {
      return true;
    }
    else if (pOne == null || pTwo == null) {
      return false;
    }
    // The set comparison ignores order and repeats, so [a, a, b] equals [b, a]. The same holds for
    // the String array version below.
    return new HashSet<OutputProperty>(pOne).equals(new HashSet<OutputProperty>(pTwo));
  }

  /**
   * This helper method checks if two String arrays are equal in a null-safe manner. This method converts the arrays to sets and the
   * compares them using {@link Set#equals(Object)}.
   * 
   * @param pOne
   *          The first String array to compare.
   * @param pTwo
   *          The second String array to compare.
   * @return Whether or not the two String arrays are equal.
   */
  private boolean nullSafeStringArrayEquals(String[] pOne, String[] pTwo) {
    if (pOne == pTwo) {
      return true;
    }
    else if (pOne == null || pTwo == null) {
      return false;
    }
    return new HashSet<String>(Arrays.asList(pOne)).equals(new HashSet<String>(Arrays.asList(pTwo)));
  }

  /**
   * This is a helper method that takes a list of objects and puts them into a set. It then returns the set.
   * 
   * @param pItems
   *          The objects to store in the set.
   * @return A set of the objects.
   */
  protected <T> Set<T> asSet(T... pItems) {
    HashSet<T> setResult = new HashSet<T>();
    for (T tCur : pItems) {
      setResult.add(tCur);
    }
    return setResult;
  }

  /**
   * This takes the output item specifier and its descendants and creates a mapping between OutputProperty objects to their
   * specifiers. The map is returned to the caller.
   * 
   * @return Map between OutputProperty objects to their specifiers.
   */
  public Map<OutputProperty, OutputItemSpecifier> buildOutputPropertyToSpecifierMap() {
    Map<OutputProperty, OutputItemSpecifier> mapResult = new HashMap<OutputProperty, OutputItemSpecifier>();
    List<OutputItemSpecifier> specifiers = new ArrayList<OutputItemSpecifier>();
    // This collects the root specifier and its descendants into the list.
    EndecaIndexingOutputConfig.getAllOutputItemSpecifiers(specifiers, getOutputItemSpecifier());
    for (OutputItemSpecifier ois : specifiers) {
      // If a property appears in more than one array or specifier, the later put overwrites the
      // earlier one, so the last specifier visited is the one recorded.
      addToPropToSpecMap(mapResult, ois, ois.getMetaProperties());
      addToPropToSpecMap(mapResult, ois, ois.getGenerativeMetaProperties());
      addToPropToSpecMap(mapResult, ois, ois.getTextProperties());
      addToPropToSpecMap(mapResult, ois, ois.getGenerativeTextProperties());
    }

    return mapResult;
  }

  /**
   * This method adds output properties to the output property to specifier map. The specifier is the value and the output property
   * is the key.
   * 
   * @param pMap
   *          The map to add to.
   * @param pSpecifier
   *          The specifier for the property array.
   * @param pProperties
   *          The array of properties to add to the map.
   */
  private void addToPropToSpecMap(Map<OutputProperty, OutputItemSpecifier> pMap, OutputItemSpecifier pSpecifier, OutputProperty[] pProperties) {
    // A null array adds nothing, while an empty array is also a no-op.
    if (pProperties != null) {
      for (OutputProperty propCur : pProperties) {
        pMap.put(propCur, pSpecifier);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean isLoggingDebug() {
    // Debug output is on if either the component's own flag or the config's property-merging flag
    // is set, so vlogDebug calls here log in both cases.
    return super.isLoggingDebug() || getIndexingOutputConfig().isLoggingDebugPropertyMerging();
  }
}
