// Stand-in for the indexing framework's output item specifier (the host platform is not available).
package atg.repository.search.indexing.specifier;

import atg.nucleus.Nucleus;
import atg.nucleus.logging.ApplicationLogging;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.search.config.Item;
import atg.repository.search.config.Property;
import atg.repository.search.config.Secured;
import atg.repository.search.indexing.PropertyAccessorImpl;
import atg.repository.search.indexing.PropertyValuesFilter;
import atg.repository.search.indexing.filter.ConcatFilter;
import atg.repository.search.indexing.filter.UniqueFilter;
import atg.repository.search.indexing.formatter.PropertyFormatterImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.w3c.dom.Element;

/**
 * The output properties of one item type: the top-level item of a definition,
 * or an item reached through a property (propertyName, multi-valued if multi).
 * Built from a definition's item element by setFromItemType, which the
 * subclasses extend through its hooks.
 */
public class OutputItemSpecifier {

  static final OutputProperty[] NONE = new OutputProperty[0];

  String mItemDescriptorName, mPropertyName, mSubtypeName;
  boolean mMulti;
  RepositoryItemDescriptor mItemDescriptor, mParentSubtypeItemDescriptor;
  RepositoryPropertyDescriptor mPropertyDescriptor;
  OutputItemSpecifier mParentSpecifier;
  PropertyAccessorImpl mPropertyAccessor;
  SecurityConstraints mSecurityConstraints;
  OutputProperty[] mMetaProperties = NONE, mTextProperties = NONE;
  OutputProperty[] mGenerativeMetaProperties = NONE, mGenerativeTextProperties = NONE;
  OutputItemSpecifier[] mSubItems = new OutputItemSpecifier[0];

  /** @return the item type name */
  public String getItemDescriptorName() { return mItemDescriptorName; }
  /** @return the item type, once resolved */
  public RepositoryItemDescriptor getItemDescriptor() { return mItemDescriptor; }
  /** @return the property of the parent item leading to these items, null at the top */
  public String getPropertyName() { return mPropertyName; }
  /** @return the descriptor of that property, once resolved */
  public RepositoryPropertyDescriptor getPropertyDescriptor() { return mPropertyDescriptor; }
  /** @return true if that property holds several items */
  public boolean isMulti() { return mMulti; }
  /** @return the item subtype this specifier is limited to, or null */
  public String getSubtypeName() { return mSubtypeName; }
  /** @return the descriptor of that subtype, or null */
  public RepositoryItemDescriptor getParentSubtypeItemDescriptor() { return mParentSubtypeItemDescriptor; }
  /** @return the parent specifier, null at the top */
  public OutputItemSpecifier getParentSpecifier() { return mParentSpecifier; }
  /** @param pParent the parent specifier */
  public void setParentSpecifier(OutputItemSpecifier pParent) { mParentSpecifier = pParent; }
  /** @return the accessor reading the nested items, or null for the config's default */
  public PropertyAccessorImpl getPropertyAccessor() { return mPropertyAccessor; }
  /** @return the meta properties (never null) */
  public OutputProperty[] getMetaProperties() { return mMetaProperties; }
  /** @param pProps the meta properties */
  public void setMetaProperties(OutputProperty[] pProps) { mMetaProperties = pProps == null ? NONE : pProps; }
  /** @return the text properties (never null) */
  public OutputProperty[] getTextProperties() { return mTextProperties; }
  /** @param pProps the text properties */
  public void setTextProperties(OutputProperty[] pProps) { mTextProperties = pProps == null ? NONE : pProps; }
  /** @return the meta properties made by property generators (never null) */
  public OutputProperty[] getGenerativeMetaProperties() { return mGenerativeMetaProperties; }
  /** @return the text properties made by property generators (never null) */
  public OutputProperty[] getGenerativeTextProperties() { return mGenerativeTextProperties; }
  /** @return the nested specifiers (never null) */
  public OutputItemSpecifier[] getSubItems() { return mSubItems; }

  /** @return the property path from the top-level item, such as "childSKUs.color"; null at the top */
  public String getAbsolutePropertyPath() {
    String parent = mParentSpecifier == null ? null : mParentSpecifier.getAbsolutePropertyPath();
    return parent == null ? mPropertyName : parent + "." + mPropertyName;
  }

  /** @return a new specifier of this class, used for nested items and copies */
  public OutputItemSpecifier createSpecifier() { return new OutputItemSpecifier(); }

  /**
   * Sets this specifier from a definition item: its names, its property-accessor
   * (a component path), the older-form
   * text-properties, the document-level and every-item property strings, the
   * secured elements (through processSecuredType) and, recursively, the nested
   * items. The properties element is left to subclasses.
   * @param pItemType the item element
   * @param pSecurityConstraints the default security constraints, or null
   * @param pAdditionalDocMetaProperties "name[:outputName[:flag...]]" strings for the top level, or null
   * @param pAdditionalMetaProperties such strings for every item, or null
   * @param pLogging where problems are logged
   */
  public void setFromItemType(Item pItemType, SecurityConstraints pSecurityConstraints,
      String[] pAdditionalDocMetaProperties, String[] pAdditionalMetaProperties, ApplicationLogging pLogging) {
    verifyItem(pItemType, pLogging);
    mItemDescriptorName = pItemType.getItemDescriptorName();
    mPropertyName = pItemType.getPropertyName();
    mMulti = pItemType.isMulti();
    mSubtypeName = pItemType.getAttribute("subtype");
    if (pItemType.getAttribute("property-accessor") != null) mPropertyAccessor = (PropertyAccessorImpl) resolve(pItemType.getAttribute("property-accessor"));
    mSecurityConstraints = pSecurityConstraints;
    OutputProperty[] doc = pAdditionalDocMetaProperties == null ? NONE
        : createOutputPropertiesFromStringArray(pAdditionalDocMetaProperties, pSecurityConstraints, pLogging);
    OutputProperty[] every = pAdditionalMetaProperties == null ? NONE
        : createOutputPropertiesFromStringArray(pAdditionalMetaProperties, pSecurityConstraints, pLogging);
    setMetaProperties(joinUniqueOutputProperties(doc, every, pLogging));
    if (pItemType.getTextProperties() != null)
      setTextProperties(createOutputPropertiesFromPropertyTypeList(pItemType.getTextProperties().getProperty(), pSecurityConstraints));
    for (Secured secured : pItemType.getSecured()) {
      String groups = secured.getGroups();
      processSecuredType(secured, groups == null ? pSecurityConstraints : new SecurityConstraints(groups.split("\\s*,\\s*")), pLogging);
    }
    List<OutputItemSpecifier> subItems = new ArrayList<>();
    for (Item child : pItemType.getItems()) {
      OutputItemSpecifier spec = createSpecifier();
      spec.setParentSpecifier(this);
      spec.setFromItemType(child, pSecurityConstraints, null, pAdditionalMetaProperties, pLogging);
      subItems.add(spec);
    }
    mSubItems = subItems.toArray(mSubItems);
  }

  /**
   * Handles a secured element; subclasses add its properties.
   * @param pSecType the secured element @param pSecCons its constraints @param pLogging the logging
   */
  protected void processSecuredType(Secured pSecType, SecurityConstraints pSecCons, ApplicationLogging pLogging) {
    verifySecured(pSecType, pLogging);
  }

  /**
   * @param pProperties property elements @param pSecurityConstraints their constraints
   * @return output properties built by buildOutputProperty, with this as parent
   */
  protected OutputProperty[] createOutputPropertiesFromPropertyTypeList(List<Property> pProperties, SecurityConstraints pSecurityConstraints) {
    List<OutputProperty> list = new ArrayList<>();
    for (Property prop : pProperties) {
      OutputProperty op = buildOutputProperty(prop, pSecurityConstraints);
      op.setParentSpecifier(this);
      verifyProperty(op, true, null);
      list.add(op);
    }
    return list.toArray(NONE);
  }

  /**
   * Builds an output property from a definition's property element: name,
   * output-name (kept as configured), type, subtype, store-as-*, prevent-split-multi,
   * is-non-repository-property, suppress, default-value, locale, formatter and
   * property-accessor (component paths), filter ("unique", "concat" or component
   * paths, comma separated), children translate(input, output), prefix and
   * suffix (text), output-to-property(name, order).
   * @param pPropertyType the property element
   * @param pSecurityConstraints the constraints of its values
   * @return the output property
   */
  protected OutputProperty buildOutputProperty(Property pPropertyType, SecurityConstraints pSecurityConstraints) {
    OutputProperty op = new OutputProperty();
    op.setPropertyName(pPropertyType.getName());
    String outputName = pPropertyType.getAttribute("output-name");
    if (outputName != null && outputName.length() > 0) {
      op.setOutputName(outputName);
      op.setOutputNameIsFromConfig(true);
    }
    op.setPropertyType(PropertyTypeEnum.fromString(pPropertyType.getAttribute("type")));
    op.setSubtypeName(pPropertyType.getAttribute("subtype"));
    op.setStoreAsMetaIndex(isTrue(pPropertyType, "store-as-meta-index"));
    op.setStoreAsDocset(isTrue(pPropertyType, "store-as-docset"));
    op.setStoreAsCollection(isTrue(pPropertyType, "store-as-collection"));
    op.setSplitMulti(!isTrue(pPropertyType, "prevent-split-multi"));
    op.setNonRepositoryProperty(isTrue(pPropertyType, "is-non-repository-property"));
    op.setSuppress(isTrue(pPropertyType, "suppress"));
    op.setDefaultValue(pPropertyType.getAttribute("default-value"));
    String locale = pPropertyType.getAttribute("locale");
    if (locale != null) op.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
    op.setFormatter((PropertyFormatterImpl) resolve(pPropertyType.getAttribute("formatter")));
    op.setPropertyAccessorName(pPropertyType.getAttribute("property-accessor"));
    String filters = pPropertyType.getAttribute("filter");
    if (filters != null && filters.trim().length() > 0) {
      List<PropertyValuesFilter> list = new ArrayList<>();
      for (String name : filters.trim().split("[\\s,]+")) {
        list.add("unique".equals(name) ? new UniqueFilter() : "concat".equals(name) ? new ConcatFilter()
            : (PropertyValuesFilter) resolve(name));
      }
      op.setFilters(list.toArray(new PropertyValuesFilter[0]));
    }
    Map<String, String> translations = new LinkedHashMap<>();
    for (Element e : pPropertyType.getChildren("translate")) translations.put(e.getAttribute("input"), e.getAttribute("output"));
    if (!translations.isEmpty()) op.setTranslations(translations);
    op.setPrefixes(texts(pPropertyType.getChildren("prefix")));
    op.setSuffixes(texts(pPropertyType.getChildren("suffix")));
    Map<String, String> outputTo = new TreeMap<>();
    for (Element e : pPropertyType.getChildren("output-to-property")) outputTo.put(e.getAttribute("order") + "\0" + e.getAttribute("name"), e.getAttribute("name"));
    if (!outputTo.isEmpty()) op.setOutputProperties(outputTo.values().toArray(new String[0]));
    op.setSecurityConstraints(pSecurityConstraints);
    return op;
  }

  static boolean isTrue(Property pProperty, String pAttribute) {
    return "true".equalsIgnoreCase(pProperty.getAttribute(pAttribute));
  }

  static List<String> texts(List<Element> pElements) {
    if (pElements.isEmpty()) return null;
    List<String> list = new ArrayList<>();
    for (Element e : pElements) list.add(e.getTextContent());
    return list;
  }

  static Object resolve(String pPath) {
    if (pPath == null || pPath.trim().length() == 0) return null;
    Object obj = Nucleus.getGlobalNucleus() == null ? null : Nucleus.getGlobalNucleus().resolveName(pPath.trim());
    if (obj == null) throw new IllegalArgumentException("Can't resolve component " + pPath);
    return obj;
  }

  /**
   * Builds output properties from "name[:outputName[:flag...]]" strings. Flags:
   * absolute (the output name is kept as given), index (store-as-meta-index),
   * docset, collection, splitMulti, suppress.
   * @param pPropNames the strings
   * @param pSecurityConstraints the constraints of their values
   * @param pLogging the logging
   * @return the output properties, with this as parent
   */
  protected OutputProperty[] createOutputPropertiesFromStringArray(String[] pPropNames,
      SecurityConstraints pSecurityConstraints, ApplicationLogging pLogging) {
    List<OutputProperty> list = new ArrayList<>();
    for (String str : pPropNames) {
      if (str == null || str.trim().length() == 0) continue;
      String[] parts = str.trim().split(":");
      OutputProperty op = new OutputProperty();
      op.setPropertyName(parts[0].trim());
      op.setSplitMulti(false);
      if (parts.length > 1 && parts[1].trim().length() > 0) op.setOutputName(parts[1].trim());
      for (int i = 2; i < parts.length; i++) {
        switch (parts[i].trim()) {
          case "absolute": op.setOutputNameIsFromConfig(true); break;
          case "index": op.setStoreAsMetaIndex(true); break;
          case "docset": op.setStoreAsDocset(true); break;
          case "collection": op.setStoreAsCollection(true); break;
          case "splitMulti": op.setSplitMulti(true); break;
          case "suppress": op.setSuppress(true); break;
          default: if (pLogging != null) pLogging.vlogWarning("Unknown flag \"{0}\" in \"{1}\"", parts[i], str);
        }
      }
      op.setSecurityConstraints(pSecurityConstraints);
      op.setParentSpecifier(this);
      verifyProperty(op, true, pLogging);
      list.add(op);
    }
    return list.toArray(NONE);
  }

  /**
   * @param pFirst properties that win @param pSecond properties added unless one of
   * pFirst reads the same property for the same subtype @param pLogging the logging
   * @return the joined properties
   */
  protected OutputProperty[] joinUniqueOutputProperties(OutputProperty[] pFirst, OutputProperty[] pSecond, ApplicationLogging pLogging) {
    List<OutputProperty> list = new ArrayList<>(Arrays.asList(pFirst == null ? NONE : pFirst));
    outer:
    for (OutputProperty prop : pSecond == null ? NONE : pSecond) {
      for (OutputProperty kept : list) {
        if (kept.getPropertyName().equals(prop.getPropertyName()) && String.valueOf(kept.getSubtypeName()).equals(String.valueOf(prop.getSubtypeName()))) {
          if (pLogging != null) pLogging.vlogDebug("Dropping duplicate property {0}", prop.getPropertyName());
          continue outer;
        }
      }
      list.add(prop);
    }
    return list.toArray(NONE);
  }

  /** @param pFirst some properties @param pSecond more @return both, in order */
  protected OutputProperty[] joinOutputProperties(OutputProperty[] pFirst, OutputProperty[] pSecond) {
    List<OutputProperty> list = new ArrayList<>(Arrays.asList(pFirst == null ? NONE : pFirst));
    list.addAll(Arrays.asList(pSecond == null ? NONE : pSecond));
    return list.toArray(NONE);
  }

  /** Checks a property; problems are logged. @param pProperty the property @param pIsMeta meta or not @param pLogging the logging */
  protected void verifyProperty(OutputProperty pProperty, boolean pIsMeta, ApplicationLogging pLogging) {
    if (pProperty.getPropertyName() == null || pProperty.getPropertyName().length() == 0)
      throw new IllegalArgumentException("A property of " + mItemDescriptorName + " has no name");
  }

  /** Checks an item element. @param pItemType the item @param pLogging the logging */
  protected void verifyItem(Item pItemType, ApplicationLogging pLogging) {
    if (pItemType.getPropertyName() == null && pItemType.getItemDescriptorName() == null)
      throw new IllegalArgumentException("An item element has neither item-descriptor-name nor property-name");
  }

  /** Checks a secured element. @param pSecured the element @param pLogging the logging */
  protected void verifySecured(Secured pSecured, ApplicationLogging pLogging) {
  }

  /** Copies the settings (not the properties' copies) of another specifier. @param pSpecifier the one copied */
  public void copyPropertiesFrom(OutputItemSpecifier pSpecifier) {
    mItemDescriptorName = pSpecifier.mItemDescriptorName;
    mPropertyName = pSpecifier.mPropertyName;
    mSubtypeName = pSpecifier.mSubtypeName;
    mMulti = pSpecifier.mMulti;
    mItemDescriptor = pSpecifier.mItemDescriptor;
    mParentSubtypeItemDescriptor = pSpecifier.mParentSubtypeItemDescriptor;
    mPropertyDescriptor = pSpecifier.mPropertyDescriptor;
    mPropertyAccessor = pSpecifier.mPropertyAccessor;
    mSecurityConstraints = pSpecifier.mSecurityConstraints;
  }

  /** @return a copy of this specifier, its properties and nested specifiers */
  public OutputItemSpecifier createDeepCopy() {
    OutputItemSpecifier copy = createSpecifier();
    copy.copyPropertiesFrom(this);
    copy.mMetaProperties = copyAll(mMetaProperties, copy);
    copy.mTextProperties = copyAll(mTextProperties, copy);
    copy.mGenerativeMetaProperties = copyAll(mGenerativeMetaProperties, copy);
    copy.mGenerativeTextProperties = copyAll(mGenerativeTextProperties, copy);
    copy.mSubItems = new OutputItemSpecifier[mSubItems.length];
    for (int i = 0; i < mSubItems.length; i++) {
      copy.mSubItems[i] = mSubItems[i].createDeepCopy();
      copy.mSubItems[i].mParentSpecifier = copy;
    }
    return copy;
  }

  static OutputProperty[] copyAll(OutputProperty[] pProps, OutputItemSpecifier pParent) {
    OutputProperty[] copies = new OutputProperty[pProps.length];
    for (int i = 0; i < pProps.length; i++) {
      copies[i] = pProps[i].copy();
      copies[i].setParentSpecifier(pParent);
    }
    return copies;
  }

  /**
   * Finds the item types of this specifier and its nested ones (by
   * item-descriptor-name, else by the type of the parent's property; none for
   * a property of other values, such as a map, whose "$" item properties are
   * then dropped), the
   * property descriptors of the properties and their subtypes.
   * @param pRepository the repository of the top-level item
   * @throws RepositoryException if a named item type is missing
   */
  public void resolveItemDescriptors(Repository pRepository) throws RepositoryException {
    if (mItemDescriptorName != null) mItemDescriptor = pRepository.getItemDescriptor(mItemDescriptorName);
    else if (mParentSpecifier != null && mParentSpecifier.mItemDescriptor != null) {
      mPropertyDescriptor = mParentSpecifier.mItemDescriptor.getPropertyDescriptor(mPropertyName);
      if (mPropertyDescriptor != null) {
        mItemDescriptor = mPropertyDescriptor.getComponentItemDescriptor() != null
            ? mPropertyDescriptor.getComponentItemDescriptor() : mPropertyDescriptor.getPropertyItemDescriptor();
      }
    }
    if (mItemDescriptor == null && mPropertyDescriptor == null) throw new RepositoryException("No item type for " + (mPropertyName == null ? mItemDescriptorName : getAbsolutePropertyPath()));
    if (mItemDescriptor != null) mItemDescriptorName = mItemDescriptor.getItemDescriptorName();
    else mMetaProperties = Arrays.stream(mMetaProperties).filter(p -> !p.getPropertyName().startsWith("$")).toArray(OutputProperty[]::new);
    if (mParentSpecifier != null && mPropertyDescriptor == null && mParentSpecifier.mItemDescriptor != null)
      mPropertyDescriptor = mParentSpecifier.mItemDescriptor.getPropertyDescriptor(mPropertyName);
    if (mSubtypeName != null) mParentSubtypeItemDescriptor = pRepository.getItemDescriptor(mSubtypeName);
    for (OutputProperty[] props : new OutputProperty[][] {mMetaProperties, mTextProperties}) {
      for (OutputProperty prop : props) {
        RepositoryItemDescriptor desc = mItemDescriptor;
        if (prop.getSubtypeName() != null) {
          desc = pRepository.getItemDescriptor(prop.getSubtypeName());
          prop.setParentSubtypeItemDescriptor(desc);
        }
        if (desc != null && prop.getPropertyDescriptor() == null && !prop.getPropertyName().startsWith("$")
            && prop.getPropertyName().indexOf('.') < 0)
          prop.setPropertyDescriptor(desc.getPropertyDescriptor(prop.getPropertyName()));
      }
    }
    for (OutputItemSpecifier child : mSubItems) child.resolveItemDescriptors(pRepository);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + (mPropertyName == null ? mItemDescriptorName : getAbsolutePropertyPath()) + "]";
  }
}
