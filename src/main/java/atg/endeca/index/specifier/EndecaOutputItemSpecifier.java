package atg.endeca.index.specifier;

import atg.endeca.configuration.ApplicationConfiguration;
import atg.nucleus.Nucleus;
import atg.nucleus.logging.ApplicationLogging;
import atg.repository.search.config.Item;
import atg.repository.search.config.Property;
import atg.repository.search.config.Secured;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.SecurityConstraints;

/**
 * Specifies the output properties for an item type in the repository, adding
 * the Endeca-specific property attributes (dimension, rollup key, search and
 * selection settings) to the ones set by the parent specifier.
 */
public class EndecaOutputItemSpecifier extends OutputItemSpecifier {

  /**
   * Definition of the version of this class.
   */
  protected static final String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/specifier/EndecaOutputItemSpecifier.java#4 $"
      + "$Change: 1179550 $";

  /** The path to the application configuration component. **/
  private static final String APP_CONFIG_PATH = "/atg/endeca/ApplicationConfiguration";

  /** The path to the repositoryName accessor component. **/
  private static final String REPOSITORY_NAME_ACCESSOR_PATH = "/atg/endeca/index/accessor/RepositoryNameAccessor";

  // -------------------------------------
  // Public methods
  // -------------------------------------

  /**
   * Creates this implementation's particular {@link OutputItemSpecifier}. In
   * this implementation, we use the {@link EndecaOutputItemSpecifier}.
   * 
   * @return an {@link OutputItemSpecifier} instance
   */
  public OutputItemSpecifier createSpecifier() {
    // Returning this subclass keeps the Endeca attribute handling of buildOutputProperty in any
    // specifier made through this method.
    return new EndecaOutputItemSpecifier();
  }

  /**
   * Uses the XML config item to set instance variables
   * 
   * @param pItemType
   *          the item from the XML config
   * @param pSecurityConstraints
   *          key and group security properties that we assume belong to the
   *          item
   * @param pAdditionalDocMetaProperties
   *          additional document metadata (for providing override values)
   * @param pAdditionalMetaProperties
   *          additional value metadata (for providing override property paths)
   * @param pLogging
   *          the {@link ApplicationLogging} object for logging errors and debug
   *          messages
   */
  @Override
  public void setFromItemType(Item pItemType, SecurityConstraints pSecurityConstraints,
      String[] pAdditionalDocMetaProperties, String[] pAdditionalMetaProperties, ApplicationLogging pLogging) {
    // The parent runs first so that getMetaProperties below already holds its properties before
    // the Endeca ones are joined in.
    super.setFromItemType(pItemType, pSecurityConstraints, pAdditionalDocMetaProperties, pAdditionalMetaProperties,
        pLogging);

    // configure the spec using the item type's properties
    if (pItemType.getProperties() != null) {
      // create OutputProperty instances from the property types
      OutputProperty[] endecaProperties = createOutputPropertiesFromPropertyTypeList(pItemType.getProperties()
          .getProperty(), pSecurityConstraints);

      // join the new properties to the existing ones
      setMetaProperties(joinUniqueOutputProperties(endecaProperties, getMetaProperties(), pLogging));
    }
  }

  // -------------------------------------
  // Protected methods
  // -------------------------------------

  @Override
  protected void processSecuredType(Secured pSecType, SecurityConstraints pSecCons, ApplicationLogging pLogging) {
    // The parent runs first so that the secured type's Endeca properties are joined onto its meta
    // properties.
    super.processSecuredType(pSecType, pSecCons, pLogging);

    // configure the spec using the secured type's properties
    if (pSecType.getProperties() != null) {
      // create OutputProperty instances from the property types
      OutputProperty[] endecaProperties = createOutputPropertiesFromPropertyTypeList(pSecType.getProperties().getProperty(),
          pSecCons);
      // Plain join, not joinUniqueOutputProperties as in setFromItemType.
      setMetaProperties(joinOutputProperties(getMetaProperties(), endecaProperties));
    }
  }

  /**
   * Sets the dimension flag of the output property from this property.
   * 
   * @param pPropType
   *          the property type
   * @param pOutputProp
   *          specifies the output property that identifies the property to the
   *          document output API
   */
  private void setStoreAsDimension(Property pPropType, OutputProperty pOutputProp) {

    String storeAsDimension = pPropType.getIsDimension();
    // Null unless the attribute reads true or false, and that null is passed on to the output
    // property as is.
    Boolean storeAsDim = getBooleanFromString(storeAsDimension);

    pOutputProp.setDimension(storeAsDim);
  }

  /**
   * Sets the rollup key flag of the output property from this property.
   * 
   * @param pPropType
   *          the property type
   * @param pOutputProp
   *          specifies the output property that identifies the property to the
   *          document output API
   */
  private void setStoreAsRollupKey(Property pPropType, OutputProperty pOutputProp) {

    String rollupKeyString = pPropType.getIsRollupKey();
    Boolean rollupKey = getBooleanFromString(rollupKeyString);

    pOutputProp.setRollupKey(rollupKey);
  }

  /**
   * Accepts every OutputProperty without verification.
   * 
   * @param pProperty
   *          the OutputProperty
   * @param pIsMeta
   *          indicates whether the property is a metadata value
   */
  protected void verifyProperty(OutputProperty pProperty, boolean pIsMeta, ApplicationLogging pLogging) {
  }

  /**
   * Accepts every RIP Item type object without verification.
   * 
   * @param pItemType
   *          the Item
   * @param pLogging
   *          the {@link ApplicationLogging} object for logging errors and debug
   *          messages
   */
  protected void verifyItem(Item pItemType, ApplicationLogging pLogging) {
  }

  /**
   * Accepts every RIP Secured object without verification.
   * 
   * @param pSecured
   *          the Secured properties
   * @param pLogging
   *          the {@link ApplicationLogging} object for logging errors and debug
   *          messages
   */
  protected void verifySecured(Secured pSecured, ApplicationLogging pLogging) {
  }

  /**
   * Translates ("true","false") type strings into Boolean values
   * 
   * @param pBoolStr
   *          a string representation of a boolean value. "true" and "false"
   *          have case-insensitive meaning for this method
   * @return Boolean object true, false or null if pBoolStr is anything but
   *         "true" or "false" (case-insensitive)
   */
  private Boolean getBooleanFromString(String pBoolStr) {
    // Stays null for a missing value or anything but true or false, so callers can tell "not
    // configured" from false.
    Boolean result = null;

    // Calling equalsIgnoreCase on the literal makes a null pBoolStr yield null without a
    // NullPointerException. For example, "TRUE" gives TRUE, while "yes" or " true" (no trimming)
    // give null.
    if ("true".equalsIgnoreCase(pBoolStr)) {
      result = Boolean.TRUE;
    } else if ("false".equalsIgnoreCase(pBoolStr)) {
      result = Boolean.FALSE;
    }
    return result;
  }

  /**
   * Creates an {@link OutputProperty} from an XML {@link Property} in the RIP
   * configuration data
   * 
   * @param pPropertyType
   *          a property in an Item type from the RIP config XML
   * @param pSecurityConstraints
   *          the security constraints for the item that owns this property type
   * @return an output property
   */
  @Override
  protected OutputProperty buildOutputProperty(Property pPropertyType, SecurityConstraints pSecurityConstraints) {
    // The parent builds the base property, and the Endeca attributes are laid over it afterwards.
    OutputProperty result = super.buildOutputProperty(pPropertyType, pSecurityConstraints);

    // dimension
    setStoreAsDimension(pPropertyType, result);
    // searchable
    result.setTextSearchable(getBooleanFromString(pPropertyType.getTextSearchable()));
    // store (as rollupkey)
    setStoreAsRollupKey(pPropertyType, result);
    // wildcard search
    result.setWildcardSearchable(getBooleanFromString(pPropertyType.getWildcardSearchable()));
    // rollupKey
    result.setRollupKey(getBooleanFromString(pPropertyType.getIsRollupKey()));
    // multiSelectType
    result.setMultiselectType(pPropertyType.getMultiselectType());
    // rangeComparisonType
    result.setRangeComparisonType(pPropertyType.getRangeComparisonType());
    // autogenDimValues
    if (pPropertyType.getAutogenDimensionValues() != null) {
      // Guarded so that an absent attribute keeps the value the parent set. A present but
      // unparseable value still sets null.
      result.setAutogenDimensionValues(getBooleanFromString(pPropertyType.getAutogenDimensionValues()));
    }
    return result;
  }

  /**
   * Only delegates: this class holds no instance fields of its own to copy.
   */
  @Override
  public void copyPropertiesFrom(OutputItemSpecifier pSpecifier) {
    super.copyPropertiesFrom(pSpecifier);
  }

  /**
   * Creates the output properties through the parent, then turns off
   * dimension value autogeneration for the record type property and assigns
   * the repository name accessor to the repository name property.
   * 
   * @param pPropNames
   *          the property names
   * @param pSecurityConstraints
   *          the default security constraint propertyNames
   * @param pLogging
   *          the {@link ApplicationLogging} object for logging errors and debug
   *          messages
   * @return the output properties
   */
  @Override
  protected OutputProperty[] createOutputPropertiesFromStringArray(String[] pPropNames,
      SecurityConstraints pSecurityConstraints, ApplicationLogging pLogging) {
    OutputProperty[] outputProperties = super.createOutputPropertiesFromStringArray(pPropNames, pSecurityConstraints,
        pLogging);
    // Null or empty results are returned before the component lookup, so no lookup happens for
    // them.
    if (outputProperties == null || outputProperties.length == 0) {
      return outputProperties;
    }

    // Resolved on every call. A component at this path that is not an ApplicationConfiguration
    // fails here with a ClassCastException.
    ApplicationConfiguration<?> appConfig = (ApplicationConfiguration<?>) Nucleus.getGlobalNucleus().resolveName(
        APP_CONFIG_PATH);
    for (OutputProperty op : outputProperties) {
      // Case-insensitive match on the output name; properties without an output name are skipped.
      // Dimension value autogeneration is switched off for the record type property.
      if ((op.getOutputName() != null) && (op.getOutputName().equalsIgnoreCase(appConfig.getRecordTypeName()))) {
        op.setAutogenDimensionValues(false);
      }

      // Case-insensitive match on this literal property path; the accessor is named by its
      // component path.
      if ((op.getPropertyName() != null) && (op.getPropertyName().equalsIgnoreCase("$repository.repositoryName"))) {
        op.setPropertyAccessorName(REPOSITORY_NAME_ACCESSOR_PATH);
      }
    }

    return outputProperties;
  }
}
