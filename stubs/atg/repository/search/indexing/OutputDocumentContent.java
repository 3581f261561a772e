// Stand-in for the indexing framework's output document (the host platform is not available).
package atg.repository.search.indexing;

import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.repository.search.indexing.formatter.PropertyFormatterImpl;
import atg.repository.search.indexing.specifier.OutputItemSpecifier;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.specifier.SecurityConstraints;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The document of one item (one variant of it): when written, it reads the
 * values of the output properties from the context's top-level item (and the
 * nested items of the specifier), through the property accessors, filters and
 * formatters, and writes them with a LocaleAwareESXMLWriter.
 */
public class OutputDocumentContent {

  static final PropertyAccessorImpl DEFAULT_ACCESSOR = new PropertyAccessorImpl();
  static final PropertyFormatterImpl DEFAULT_FORMATTER = new PropertyFormatterImpl();

  /** One formatted value of an output property. */
  static class PropertyValue {
    final OutputProperty mProperty;
    final String mValue;
    final SecurityConstraints mSecurityConstraints;
    PropertyValue(OutputProperty pProperty, String pValue, SecurityConstraints pSecurityConstraints) {
      mProperty = pProperty;
      mValue = pValue;
      mSecurityConstraints = pSecurityConstraints;
    }
  }

  boolean mPrettyPrint;
  List<PropertyValue> mMetaValues, mTextValues;

  /** @return true if the XML is indented */
  public boolean isPrettyPrint() { return mPrettyPrint; }
  /** @param pPrettyPrint true to indent the XML */
  public void setPrettyPrint(boolean pPrettyPrint) { mPrettyPrint = pPrettyPrint; }

  /** @return a new writer for this document */
  protected LocaleAwareESXMLWriter createESXMLWriter() { return new LocaleAwareESXMLWriter(this); }

  /**
   * Writes the document as a document element holding a meta element per
   * value of the meta properties and the text of the text properties as body.
   * @param pWriter where the XML goes @param pContext the context of the item
   * @throws IOException on a write error @throws XMLWriterException on a badly nested write
   */
  public void writeContent(Writer pWriter, Context pContext) throws IOException, XMLWriterException {
    LocaleAwareESXMLWriter xw = createESXMLWriter();
    xw.setWriter(pWriter);
    xw.setPrettyPrint(isPrettyPrint());
    xw.writeOpenTagOpen("document");
    if (pContext.getCurrentURL() != null) xw.writeTagAttribute("url", pContext.getCurrentURL());
    xw.writeOpenTagClose();
    writeMetaProperties(xw, pContext);
    writeTextProperties(xw, pContext);
    xw.writeCloseTag();
  }

  /**
   * Calls writeMetaProperty once per value of each meta property.
   * @param pWriter the writer @param pContext the context
   * @throws IOException on a write error @throws XMLWriterException on a badly nested write
   */
  protected void writeMetaProperties(LocaleAwareESXMLWriter pWriter, Context pContext) throws IOException, XMLWriterException {
    collectValues(pContext);
    for (PropertyValue pv : mMetaValues) pWriter.writeMetaProperty(pv.mProperty, pv.mValue, pv.mSecurityConstraints, null);
  }

  /**
   * Calls writeTextProperty once per value of each text property, then writes
   * the body and the bodies of the other languages.
   * @param pWriter the writer @param pContext the context
   * @throws IOException on a write error @throws XMLWriterException on a badly nested write
   */
  protected void writeTextProperties(LocaleAwareESXMLWriter pWriter, Context pContext) throws IOException, XMLWriterException {
    collectValues(pContext);
    for (PropertyValue pv : mTextValues) pWriter.writeTextProperty(pv.mProperty, pv.mValue, pv.mSecurityConstraints);
    pWriter.writeBody();
    for (Locale locale : new ArrayList<>(pWriter.getDelayedLocales())) pWriter.writeBody(locale.getLanguage());
  }

  /**
   * Reads the values of the context's top-level item, once.
   * @param pContext the context, holding the top-level item and its specifier
   */
  protected synchronized void collectValues(Context pContext) {
    if (mMetaValues != null) return;
    mMetaValues = new ArrayList<>();
    mTextValues = new ArrayList<>();
    RepositoryItem item = pContext.getTopLevelItem();
    OutputItemSpecifier spec = pContext.getTopLevelSpecifier();
    if (item == null) throw new IllegalStateException("No item in the context");
    if (spec == null) spec = pContext.getIndexingOutputConfig().getOutputItemSpecifier();
    collect(pContext, spec, item, item, false);
  }

  void collect(Context pContext, OutputItemSpecifier pSpec, Object pValue, RepositoryItem pTop, boolean pPush) {
    IndexingOutputConfig ioc = pContext.getIndexingOutputConfig();
    if (pPush) pContext.pushParent(pValue, pSpec);
    try {
      for (boolean meta : new boolean[] {true, false}) {
        OutputProperty[] props = meta ? pSpec.getMetaProperties() : pSpec.getTextProperties();
        if (pSpec.getPropertyAccessor() instanceof AdditionalPropertiesPropertyAccessor)
          props = ((AdditionalPropertiesPropertyAccessor) pSpec.getPropertyAccessor()).getOutputProperties(pContext, pValue, pSpec, meta);
        Map<OutputProperty, Object> generated = null;
        for (OutputProperty prop : props) {
          if (!applies(pContext, prop, pValue)) continue;
          PropertyAccessorImpl acc = accessorFor(ioc, prop.getPropertyAccessor());
          if (acc instanceof GenerativePropertyAccessor) {
            if (!(pValue instanceof RepositoryItem)) continue;
            Map<OutputProperty, Object> map = ((GenerativePropertyAccessor) acc).generateProperties(pContext, (RepositoryItem) pValue, prop);
            if (map == null) continue;
            if (generated == null) generated = new LinkedHashMap<>();
            generated.putAll(map);
            for (Map.Entry<OutputProperty, Object> entry : map.entrySet()) addValues(ioc, entry.getKey(), entry.getValue(), meta);
          }
          else addValues(ioc, prop, read(pContext, acc, prop.getPropertyName(), prop, pValue, meta), meta);
        }
        if (ioc.getIndexingSynchronizations() != null) for (IndexingSynchronization sync : ioc.getIndexingSynchronizations())
          if (sync instanceof ProcessingPropertiesCallback)
            ((ProcessingPropertiesCallback) sync).processingProperties(pContext, pTop, pSpec, props, meta, generated);
      }
      for (OutputItemSpecifier child : pSpec.getSubItems()) {
        Object childValue = read(pContext, accessorFor(ioc, child.getPropertyAccessor()), child.getPropertyName(), null, pValue, true);
        for (Object element : flatten(childValue, new ArrayList<>())) collect(pContext, child, element, pTop, true);
      }
    } finally {
      if (pPush) pContext.popParent();
    }
  }

  static PropertyAccessorImpl accessorFor(IndexingOutputConfig pConfig, PropertyAccessorImpl pAccessor) {
    if (pAccessor != null) return pAccessor;
    return pConfig.getDefaultPropertyAccessor() != null ? pConfig.getDefaultPropertyAccessor() : DEFAULT_ACCESSOR;
  }

  /** A property is written unless suppressed, limited to another subtype, or to another language. */
  boolean applies(Context pContext, OutputProperty pProperty, Object pValue) {
    if (pProperty.isSuppress()) return false;
    if (pProperty.getSubtypeName() != null && pValue instanceof RepositoryItem) {
      try {
        if (pProperty.getParentSubtypeItemDescriptor() == null) {
          if (!pProperty.getSubtypeName().equals(((RepositoryItem) pValue).getItemDescriptor().getItemDescriptorName())) return false;
        }
        else if (!RepositoryUtils.isTypeOfItemDesc(((RepositoryItem) pValue).getItemDescriptor(), pProperty.getParentSubtypeItemDescriptor()))
          return false;
      } catch (Exception e) {
        return false;
      }
    }
    Locale docLocale = pContext.getCurrentDocumentLocale();
    return pProperty.getLocale() == null || docLocale == null || pProperty.getLocale().getLanguage().equals(docLocale.getLanguage());
  }

  static Object read(Context pContext, PropertyAccessorImpl pAccessor, String pName, OutputProperty pProperty, Object pValue, boolean pMeta) {
    if (pValue instanceof RepositoryItem) {
      RepositoryItem item = (RepositoryItem) pValue;
      return pMeta ? pAccessor.getMetaPropertyValue(pContext, item, pName, pProperty == null ? null : pProperty.getPropertyType())
          : pAccessor.getTextPropertyValue(pContext, item, pName, pProperty.getPropertyType());
    }
    return pName.startsWith("$") ? null : PropertyAccessorImpl.getPropertyPathValue(pValue, pName);
  }

  static List<Object> flatten(Object pValue, List<Object> pList) {
    if (pValue instanceof Collection) for (Object v : (Collection<?>) pValue) flatten(v, pList);
    else if (pValue instanceof Object[]) for (Object v : (Object[]) pValue) flatten(v, pList);
    else if (pValue != null) pList.add(pValue);
    return pList;
  }

  /**
   * Adds the values of a property: one per element of a collection (repository
   * items as their ids), the default value if there is none, through the
   * filters, the formatter, the translations, prefixes and suffixes; joined
   * by a space if the property does not split multiple values.
   */
  void addValues(IndexingOutputConfig pConfig, OutputProperty pProperty, Object pRaw, boolean pMeta) {
    List<Object> raw = new ArrayList<>();
    for (Object v : flatten(pRaw, new ArrayList<>())) raw.add(v instanceof RepositoryItem ? ((RepositoryItem) v).getRepositoryId() : v);
    if (raw.isEmpty() && pProperty.getDefaultValue() != null) raw.add(pProperty.getDefaultValue());
    ValueAndSecurity[] vas = new ValueAndSecurity[raw.size()];
    for (int i = 0; i < vas.length; i++) vas[i] = new ValueAndSecurity(raw.get(i), pProperty.getSecurityConstraints());
    if (pProperty.getFilters() != null) for (PropertyValuesFilter filter : pProperty.getFilters()) vas = filter.filter(pProperty.getPropertyName(), vas);
    PropertyFormatterImpl formatter = pProperty.getFormatter() != null ? pProperty.getFormatter()
        : pConfig.getDefaultFormatter() != null ? pConfig.getDefaultFormatter() : DEFAULT_FORMATTER;
    List<PropertyValue> values = new ArrayList<>();
    for (ValueAndSecurity v : vas) {
      String str = formatter.formatPropertyValue(pProperty, v.getValue());
      if (str == null) continue;
      if (pProperty.getTranslations() != null && pProperty.getTranslations().containsKey(str)) str = pProperty.getTranslations().get(str);
      if (pProperty.getPrefixes() != null) str = String.join("", pProperty.getPrefixes()) + str;
      if (pProperty.getSuffixess() != null) str = str + String.join("", pProperty.getSuffixess());
      values.add(new PropertyValue(pProperty, str, v.getSecurityConstraints()));
    }
    if (!pProperty.isSplitMulti() && values.size() > 1) {
      StringBuilder sb = new StringBuilder();
      for (PropertyValue pv : values) sb.append(sb.length() > 0 ? " " : "").append(pv.mValue);
      values = Arrays.asList(new PropertyValue(pProperty, sb.toString(), values.get(0).mSecurityConstraints));
    }
    (pMeta ? mMetaValues : mTextValues).addAll(values);
  }

  /**
   * Writes the document's XML. Meta values become meta elements; text without
   * a locale is gathered into the body, text of a property with a locale into
   * the body of its language, whose locale is delayed until writeBody(language).
   */
  public static class LocaleAwareESXMLWriter extends XMLWriter {

    StringBuilder mBody = new StringBuilder();
    Map<Locale, StringBuilder> mDelayedText = new LinkedHashMap<>();
    List<Locale> mDelayedLocales = new ArrayList<>();

    /** @param pContent the document written */
    public LocaleAwareESXMLWriter(OutputDocumentContent pContent) { }

    /** @return the locales whose body has not been written yet */
    public List<Locale> getDelayedLocales() { return mDelayedLocales; }

    /**
     * Writes {@code <meta name="..." scheme="..." groups="...">value</meta>}.
     * @param pMetaProperty the property @param pPropertyValue the value
     * @param pSecurityConstraints the groups allowed, or null @param pScheme a scheme, or null
     * @throws IOException on a write error @throws XMLWriterException on a badly nested write
     */
    public void writeMetaProperty(OutputProperty pMetaProperty, String pPropertyValue,
        SecurityConstraints pSecurityConstraints, String pScheme) throws IOException, XMLWriterException {
      writeOpenTagOpen("meta");
      writeTagAttribute("name", pMetaProperty.getOutputName());
      if (pScheme != null) writeTagAttribute("scheme", pScheme);
      if (pSecurityConstraints != null && pSecurityConstraints.getGroups() != null)
        writeTagAttribute("groups", String.join(",", pSecurityConstraints.getGroups()));
      writeOpenTagClose();
      writeCData(pPropertyValue);
      writeCloseTag();
    }

    /**
     * Gathers text for the body of the document, or of the property's language.
     * @param pTextProperty the property @param pCData the text @param pSecurityConstraints the groups allowed
     * @throws IOException on a write error @throws XMLWriterException on a badly nested write
     */
    public void writeTextProperty(OutputProperty pTextProperty, String pCData, SecurityConstraints pSecurityConstraints)
        throws XMLWriterException, IOException {
      StringBuilder sb = mBody;
      Locale locale = pTextProperty.getLocale();
      if (locale != null) {
        sb = mDelayedText.computeIfAbsent(locale, l -> new StringBuilder());
        if (!mDelayedLocales.contains(locale)) mDelayedLocales.add(locale);
      }
      sb.append(sb.length() > 0 ? " " : "").append(pCData);
    }

    /** Writes the gathered text as a body element, if any. @throws XMLWriterException on a badly nested write @throws IOException on a write error */
    public void writeBody() throws XMLWriterException, IOException {
      writeBodyElement(null, mBody);
    }

    /**
     * Writes the gathered text of a language as a body element with a lang attribute.
     * @param pLanguage the language @throws XMLWriterException on a badly nested write @throws IOException on a write error
     */
    public void writeBody(String pLanguage) throws XMLWriterException, IOException {
      for (Locale locale : new ArrayList<>(mDelayedLocales)) {
        if (!locale.getLanguage().equals(pLanguage)) continue;
        mDelayedLocales.remove(locale);
        writeBodyElement(pLanguage, mDelayedText.remove(locale));
      }
    }

    void writeBodyElement(String pLanguage, StringBuilder pText) throws XMLWriterException, IOException {
      if (pText == null || pText.length() == 0) return;
      writeOpenTagOpen("body");
      if (pLanguage != null) writeTagAttribute("lang", pLanguage);
      writeOpenTagClose();
      writeCData(pText.toString());
      writeCloseTag();
      pText.setLength(0);
    }
  }
}
