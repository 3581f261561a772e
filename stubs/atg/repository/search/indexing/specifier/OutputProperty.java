// Stand-in for the indexing framework's output property (the host platform is not available).
package atg.repository.search.indexing.specifier;

import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.search.indexing.IndexingConstants;
import atg.repository.search.indexing.PropertyAccessorImpl;
import atg.repository.search.indexing.PropertyValuesFilter;
import atg.repository.search.indexing.formatter.PropertyFormatterImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One property written to the output documents: which property of the item it
 * reads (propertyName, a "$" name for values the accessor computes), the name
 * it is written under (outputName) and how its values are read, filtered and
 * formatted. Equality is identity, so it can key maps while its names change.
 */
public class OutputProperty implements IndexingConstants, Cloneable {

  String mPropertyName;
  String mOutputName;
  boolean mOutputNameIsFromConfig;
  PropertyTypeEnum mPropertyType = PropertyTypeEnum.UNKNOWN;
  String mSubtypeName;
  RepositoryItemDescriptor mParentSubtypeItemDescriptor;
  OutputItemSpecifier mParentSpecifier;
  RepositoryPropertyDescriptor mPropertyDescriptor;
  PropertyAccessorImpl mPropertyAccessor;
  String mPropertyAccessorName;
  PropertyFormatterImpl mFormatter;
  PropertyValuesFilter[] mFilters;
  SecurityConstraints mSecurityConstraints;
  String mDefaultValue;
  Locale mLocale;
  List<String> mPrefixes;
  List<String> mSuffixes;
  Map<String, String> mTranslations;
  String[] mOutputProperties;
  List<OutputProperty> mOutputPropertySources;
  boolean mSuppress, mSplitMulti = true, mNonRepositoryProperty;
  boolean mStoreAsCollection, mStoreAsDocset, mStoreAsMetaIndex;
  Boolean mDimension, mTextSearchable, mWildcardSearchable, mRollupKey, mAutogenDimensionValues;
  String mMultiselectType, mRangeComparisonType;

  /** @return the name of the property read from the item, or a "$" name */
  public String getPropertyName() { return mPropertyName; }
  /** @param pPropertyName the name of the property read from the item */
  public void setPropertyName(String pPropertyName) { mPropertyName = pPropertyName; }

  /** @return the name the values are written under */
  public String getOutputName() { return mOutputName; }
  /** @param pOutputName the name the values are written under */
  public void setOutputName(String pOutputName) { mOutputName = pOutputName; }

  /** @return true if the output name was configured and is not to be changed */
  public boolean getOutputNameIsFromConfig() { return mOutputNameIsFromConfig; }
  /** @param pFromConfig true if the output name was configured */
  public void setOutputNameIsFromConfig(boolean pFromConfig) { mOutputNameIsFromConfig = pFromConfig; }

  /** @return the configured type, UNKNOWN if none */
  public PropertyTypeEnum getPropertyType() { return mPropertyType; }
  /** @param pType the configured type */
  public void setPropertyType(PropertyTypeEnum pType) { mPropertyType = pType == null ? PropertyTypeEnum.UNKNOWN : pType; }

  /** @return the item type this property is only read for, or null for every type */
  public String getSubtypeName() { return mSubtypeName; }
  /** @param pSubtypeName the item type this property is only read for */
  public void setSubtypeName(String pSubtypeName) { mSubtypeName = pSubtypeName; }

  /** @return the descriptor of that subtype, or null */
  public RepositoryItemDescriptor getParentSubtypeItemDescriptor() { return mParentSubtypeItemDescriptor; }
  /** @param pDesc the descriptor of the subtype */
  public void setParentSubtypeItemDescriptor(RepositoryItemDescriptor pDesc) { mParentSubtypeItemDescriptor = pDesc; }

  /** @return the specifier holding this property */
  public OutputItemSpecifier getParentSpecifier() { return mParentSpecifier; }
  /** @param pSpecifier the specifier holding this property */
  public void setParentSpecifier(OutputItemSpecifier pSpecifier) { mParentSpecifier = pSpecifier; }

  /** @return the repository property read, or null */
  public RepositoryPropertyDescriptor getPropertyDescriptor() { return mPropertyDescriptor; }
  /** @param pDesc the repository property read */
  public void setPropertyDescriptor(RepositoryPropertyDescriptor pDesc) { mPropertyDescriptor = pDesc; }

  /** @return the accessor reading the values, or null for the config's default */
  public PropertyAccessorImpl getPropertyAccessor() { return mPropertyAccessor; }
  /** @param pAccessor the accessor reading the values */
  public void setPropertyAccessor(PropertyAccessorImpl pAccessor) { mPropertyAccessor = pAccessor; }

  /** @return the component path of the accessor, resolved when the config starts */
  public String getPropertyAccessorName() { return mPropertyAccessorName; }
  /** @param pName the component path of the accessor */
  public void setPropertyAccessorName(String pName) { mPropertyAccessorName = pName; }

  /** @return the formatter of the values, or null for the config's default */
  public PropertyFormatterImpl getFormatter() { return mFormatter; }
  /** @param pFormatter the formatter of the values */
  public void setFormatter(PropertyFormatterImpl pFormatter) { mFormatter = pFormatter; }

  /** @return the filters applied to the values in order, or null */
  public PropertyValuesFilter[] getFilters() { return mFilters; }
  /** @param pFilters the filters applied to the values in order */
  public void setFilters(PropertyValuesFilter[] pFilters) { mFilters = pFilters; }

  /** @return the filters if every one of them can be reversed, else null */
  public PropertyValuesFilter.ReversiblePropertyValuesFilter[] getReversibleFilters() {
    if (mFilters == null) return null;
    List<PropertyValuesFilter.ReversiblePropertyValuesFilter> list = new ArrayList<>();
    for (PropertyValuesFilter filter : mFilters) {
      if (!(filter instanceof PropertyValuesFilter.ReversiblePropertyValuesFilter)) return null;
      list.add((PropertyValuesFilter.ReversiblePropertyValuesFilter) filter);
    }
    return list.toArray(new PropertyValuesFilter.ReversiblePropertyValuesFilter[0]);
  }

  /** @return the groups allowed to see the values, or null */
  public SecurityConstraints getSecurityConstraints() { return mSecurityConstraints; }
  /** @param pConstraints the groups allowed to see the values */
  public void setSecurityConstraints(SecurityConstraints pConstraints) { mSecurityConstraints = pConstraints; }

  /** @return the value written when the item has none, or null */
  public String getDefaultValue() { return mDefaultValue; }
  /** @param pDefaultValue the value written when the item has none */
  public void setDefaultValue(String pDefaultValue) { mDefaultValue = pDefaultValue; }

  /** @return the only document locale the property is written for, or null for all */
  public Locale getLocale() { return mLocale; }
  /** @param pLocale the only document locale the property is written for */
  public void setLocale(Locale pLocale) { mLocale = pLocale; }

  /** @return texts put before each value, or null */
  public List<String> getPrefixes() { return mPrefixes; }
  /** @param pPrefixes texts put before each value */
  public void setPrefixes(List<String> pPrefixes) { mPrefixes = pPrefixes; }

  /** @return texts put after each value, or null */
  public List<String> getSuffixess() { return mSuffixes; }
  /** @param pSuffixes texts put after each value */
  public void setSuffixes(List<String> pSuffixes) { mSuffixes = pSuffixes; }

  /** @return value translations (from to to), or null */
  public Map<String, String> getTranslations() { return mTranslations; }
  /** @param pTranslations value translations (from to to) */
  public void setTranslations(Map<String, String> pTranslations) { mTranslations = pTranslations; }

  /** @return the names of further output properties the values also go to, or null */
  public String[] getOutputProperties() { return mOutputProperties; }
  /** @param pNames the names of further output properties the values also go to */
  public void setOutputProperties(String[] pNames) { mOutputProperties = pNames; }

  /** @return the output properties this one was made from, or null */
  public List<OutputProperty> getOutputPropertySources() { return mOutputPropertySources; }

  /** @return true if the property is not written */
  public boolean isSuppress() { return mSuppress; }
  /** @param pSuppress true if the property is not written */
  public void setSuppress(boolean pSuppress) { mSuppress = pSuppress; }

  /** @return true if each value of a multi-valued property is written on its own, else they are joined */
  public boolean isSplitMulti() { return mSplitMulti; }
  /** @param pSplitMulti true to write each value on its own */
  public void setSplitMulti(boolean pSplitMulti) { mSplitMulti = pSplitMulti; }

  /** @return true if the value does not come from a repository property */
  public boolean isNonRepositoryProperty() { return mNonRepositoryProperty; }
  /** @param pNonRepository true if the value does not come from a repository property */
  public void setNonRepositoryProperty(boolean pNonRepository) { mNonRepositoryProperty = pNonRepository; }

  /** @return the store-as-collection flag */
  public boolean isStoreAsCollection() { return mStoreAsCollection; }
  /** @param pValue the store-as-collection flag */
  public void setStoreAsCollection(boolean pValue) { mStoreAsCollection = pValue; }
  /** @return the store-as-docset flag */
  public boolean isStoreAsDocset() { return mStoreAsDocset; }
  /** @param pValue the store-as-docset flag */
  public void setStoreAsDocset(boolean pValue) { mStoreAsDocset = pValue; }
  /** @return the store-as-meta-index flag */
  public boolean isStoreAsMetaIndex() { return mStoreAsMetaIndex; }
  /** @param pValue the store-as-meta-index flag */
  public void setStoreAsMetaIndex(boolean pValue) { mStoreAsMetaIndex = pValue; }

  /** @return true/false if configured as a dimension or not, null if unset */
  public Boolean isDimension() { return mDimension; }
  /** @param pValue the dimension flag, null for unset */
  public void setDimension(Boolean pValue) { mDimension = pValue; }
  /** @return the text-searchable flag, null if unset */
  public Boolean isTextSearchable() { return mTextSearchable; }
  /** @param pValue the text-searchable flag, null for unset */
  public void setTextSearchable(Boolean pValue) { mTextSearchable = pValue; }
  /** @return the wildcard-searchable flag, null if unset */
  public Boolean isWildcardSearchable() { return mWildcardSearchable; }
  /** @param pValue the wildcard-searchable flag, null for unset */
  public void setWildcardSearchable(Boolean pValue) { mWildcardSearchable = pValue; }
  /** @return the rollup-key flag, null if unset */
  public Boolean isRollupKey() { return mRollupKey; }
  /** @param pValue the rollup-key flag, null for unset */
  public void setRollupKey(Boolean pValue) { mRollupKey = pValue; }
  /** @return false only if dimension values must not be generated automatically */
  public boolean isAutogenDimensionValues() { return !Boolean.FALSE.equals(mAutogenDimensionValues); }
  /** @param pValue the autogen-dimension-values flag, null for unset */
  public void setAutogenDimensionValues(Boolean pValue) { mAutogenDimensionValues = pValue; }
  /** @return the multiselect type of the dimension, or null */
  public String getMultiselectType() { return mMultiselectType; }
  /** @param pValue the multiselect type of the dimension */
  public void setMultiselectType(String pValue) { mMultiselectType = pValue; }
  /** @return the range comparison type, or null */
  public String getRangeComparisonType() { return mRangeComparisonType; }
  /** @param pValue the range comparison type */
  public void setRangeComparisonType(String pValue) { mRangeComparisonType = pValue; }

  /** @return the path of the property from the top-level item, such as "childSKUs.color" */
  public String getSourcePropertyPath() {
    String parent = mParentSpecifier == null ? null : mParentSpecifier.getAbsolutePropertyPath();
    return parent == null ? mPropertyName : parent + "." + mPropertyName;
  }

  /** @return the parts of the source property path */
  public String[] getSourcePropertyPathParts() { return getSourcePropertyPath().split("\\."); }

  /** @return a copy with the same settings */
  public OutputProperty copy() {
    try {
      return (OutputProperty) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return "OutputProperty[" + getSourcePropertyPath() + " -> " + mOutputName + (mSuppress ? ", suppressed" : "") + "]";
  }
}
