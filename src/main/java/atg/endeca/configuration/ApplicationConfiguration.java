package atg.endeca.configuration;

import atg.endeca.assembler.configuration.HostAndPort;
import atg.nucleus.GenericService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The search applications of a deployment, one per language (unless
 * <code>multipleLanguagesInOneApplication</code>) and routing object (a site group of the
 * routing strategy, or the single routing object <code>""</code> when there is none).
 * <ul>
 * <li>application name: <code>base[_LANG][_ROUTING]</code>, where the default language
 * gets no <code>_LANG</code> part and the empty routing object no <code>_ROUTING</code>
 * part: Shop, Shop_FR, Shop_SOUTH, Shop_FR_SOUTH;</li>
 * <li>application key: <code>lang[_routing]</code>: en, fr, en_south.</li>
 * </ul>
 *
 * @param <T> the routing object type
 */
public class ApplicationConfiguration<T> extends GenericService {

  /** Gives the routing objects of the applications and the name part of each. */
  public interface RoutingStrategy<T> {
    /** @return the routing objects, each with its own applications */
    Collection<T> getRoutingObjects();

    /** @param pRoutingObject a routing object @return its part of the application key and name */
    String getRoutingName(T pRoutingObject);
  }

  /** A locale and a routing object, which together pick one application. */
  public static class RoutingDeterminant {
    private final Locale mLocale;
    private final Object mRoutingObject;

    /**
     * @param pLocale the locale
     * @param pRoutingObject the routing object
     */
    public RoutingDeterminant(Locale pLocale, Object pRoutingObject) {
      mLocale = pLocale;
      mRoutingObject = pRoutingObject;
    }

    /** @return the locale */
    public Locale getLocale() { return mLocale; }

    /** @return the routing object */
    public Object getRoutingObject() { return mRoutingObject; }

    @Override
    public String toString() { return mLocale + "/" + mRoutingObject; }
  }

  private Locale[] mLocales = new Locale[0];
  private String mBaseApplicationName;
  private String mDefaultLanguageForApplications;
  private boolean mMultipleLanguagesInOneApplication;
  private RoutingStrategy<T> mApplicationRoutingStrategy;
  private String mRecordIdName = "record.id";
  private String mRecordSourceName = "record.source";
  private String mRecordTypeName = "record.type";
  private Map<String, String> mApplicationKeyToMdexHostAndPort;
  private boolean mUseSsl;

  /** @return the locales of the content, in order */
  public Locale[] getLocales() { return mLocales; }
  /** @param pLocales the locales of the content, in order */
  public void setLocales(Locale[] pLocales) { mLocales = pLocales == null ? new Locale[0] : pLocales; }

  /** @return the name every application name starts with */
  public String getBaseApplicationName() { return mBaseApplicationName; }
  /** @param pBaseApplicationName the name every application name starts with */
  public void setBaseApplicationName(String pBaseApplicationName) { mBaseApplicationName = pBaseApplicationName; }

  /** @return the language whose applications get no language part; by default that of the first locale */
  public String getDefaultLanguageForApplications() {
    if (mDefaultLanguageForApplications != null) return mDefaultLanguageForApplications;
    return mLocales.length > 0 ? mLocales[0].getLanguage() : null;
  }
  /** @param pLanguage the language whose applications get no language part */
  public void setDefaultLanguageForApplications(String pLanguage) { mDefaultLanguageForApplications = pLanguage; }

  /** @return true if all languages share the applications of the default language */
  public boolean isMultipleLanguagesInOneApplication() { return mMultipleLanguagesInOneApplication; }
  /** @param pValue true if all languages share the applications of the default language */
  public void setMultipleLanguagesInOneApplication(boolean pValue) { mMultipleLanguagesInOneApplication = pValue; }

  /** @param pStrategy the routing strategy, or null for one application per language */
  public void setApplicationRoutingStrategy(RoutingStrategy<T> pStrategy) { mApplicationRoutingStrategy = pStrategy; }

  /** @return the record property that holds the record id */
  public String getRecordIdName() { return mRecordIdName; }
  /** @param pName the record property that holds the record id */
  public void setRecordIdName(String pName) { mRecordIdName = pName; }

  /** @return the record property that holds the repository name */
  public String getRecordSourceName() { return mRecordSourceName; }
  /** @param pName the record property that holds the repository name */
  public void setRecordSourceName(String pName) { mRecordSourceName = pName; }

  /** @return the record property that holds the item type */
  public String getRecordTypeName() { return mRecordTypeName; }
  /** @param pName the record property that holds the item type */
  public void setRecordTypeName(String pName) { mRecordTypeName = pName; }

  /** @param pMap application key to <code>host:port</code> of its search server */
  public void setApplicationKeyToMdexHostAndPort(Map<String, String> pMap) { mApplicationKeyToMdexHostAndPort = pMap; }

  /** @return application key to the host and port of its search server, or null if none is set */
  public Map<String, HostAndPort> getParsedApplicationKeyToMdexHostAndPort() {
    if (mApplicationKeyToMdexHostAndPort == null) return null;
    Map<String, HostAndPort> parsed = new LinkedHashMap<String, HostAndPort>();
    for (Map.Entry<String, String> entry : mApplicationKeyToMdexHostAndPort.entrySet()) {
      parsed.put(entry.getKey(), HostAndPort.parse(entry.getValue()));
    }
    return parsed;
  }

  /** @return true if the search servers are reached over SSL */
  public boolean isUseSsl() { return mUseSsl; }
  /** @param pUseSsl true if the search servers are reached over SSL */
  public void setUseSsl(boolean pUseSsl) { mUseSsl = pUseSsl; }

  /** @return the first locale of the default language, else the first locale, else null */
  public Locale getDefaultLocale() {
    String language = getDefaultLanguageForApplications();
    for (Locale locale : mLocales) {
      if (locale.getLanguage().equals(language)) return locale;
    }
    return mLocales.length > 0 ? mLocales[0] : null;
  }

  /**
   * @param pLocale a content locale, may be null
   * @return the configured locale whose application takes that content: the same locale,
   *         else the first of the same language, else the default locale
   */
  public Locale getApplicationLocale(Locale pLocale) {
    if (pLocale == null || mMultipleLanguagesInOneApplication) return getDefaultLocale();
    for (Locale locale : mLocales) {
      if (locale.equals(pLocale)) return locale;
    }
    for (Locale locale : mLocales) {
      if (locale.getLanguage().equals(pLocale.getLanguage())) return locale;
    }
    return getDefaultLocale();
  }

  /**
   * @param pLocale a content locale, may be null
   * @return the language of its application, as used in record-store names
   */
  public String getApplicationLanguageNameForLocale(Locale pLocale) {
    Locale locale = getApplicationLocale(pLocale);
    return locale != null ? locale.getLanguage() : pLocale != null ? pLocale.getLanguage() : getDefaultLanguageForApplications();
  }

  /**
   * @param pLocale the locale (ignored: every language has the same routing objects)
   * @return the routing objects: those of the strategy, or only <code>""</code> without one
   */
  @SuppressWarnings("unchecked")
  public Set<T> getApplicationRoutingSet(Locale pLocale) {
    if (mApplicationRoutingStrategy == null) return Collections.singleton((T) "");
    return new LinkedHashSet<T>(mApplicationRoutingStrategy.getRoutingObjects());
  }

  /** @return one determinant per locale and routing object, locale by locale */
  public List<RoutingDeterminant> getRoutingDeterminants() {
    List<RoutingDeterminant> determinants = new ArrayList<RoutingDeterminant>();
    for (Locale locale : mLocales) {
      for (T routing : getApplicationRoutingSet(locale)) {
        determinants.add(new RoutingDeterminant(locale, routing));
      }
    }
    return determinants;
  }

  /** The routing object's part of keys and names; "" for none. */
  @SuppressWarnings("unchecked")
  String getRoutingName(Object pRoutingObject) {
    String name = null;
    if (pRoutingObject != null && !"".equals(pRoutingObject)) {
      name = mApplicationRoutingStrategy != null ? mApplicationRoutingStrategy.getRoutingName((T) pRoutingObject)
          : String.valueOf(pRoutingObject);
    }
    return name == null ? "" : name;
  }

  /**
   * @param pLocale the content locale
   * @param pRoutingObject the routing object
   * @return the application name, <code>base[_LANG][_ROUTING]</code>
   */
  public String getApplicationName(Locale pLocale, Object pRoutingObject) {
    StringBuilder name = new StringBuilder(getBaseApplicationName());
    String language = getApplicationLanguageNameForLocale(pLocale);
    if (language != null && !language.equals(getDefaultLanguageForApplications())) {
      name.append('_').append(language.toUpperCase(Locale.ROOT));
    }
    String routing = getRoutingName(pRoutingObject);
    if (!routing.isEmpty()) name.append('_').append(routing.toUpperCase(Locale.ROOT));
    return name.toString();
  }

  /**
   * @param pLocale the content locale
   * @param pRoutingObject the routing object
   * @return the application key, <code>lang[_routing]</code>
   */
  public String getApplicationKey(Locale pLocale, Object pRoutingObject) {
    String routing = getRoutingName(pRoutingObject);
    String language = getApplicationLanguageNameForLocale(pLocale);
    return routing.isEmpty() ? language : language + "_" + routing;
  }

  /**
   * @param pAdapter reads the context's locale and routing object
   * @param pContext the context
   * @param <C> the context type
   * @return the key of the application the context currently stands for
   */
  public <C> String getApplicationKey(RoutingObjectAdapter<C, ?> pAdapter, C pContext) {
    return getApplicationKey(pAdapter.getCurrentLocale(pContext), pAdapter.getCurrentApplicationRoutingObject(pContext));
  }

  /** @return the key of the default locale's first application */
  public String getDefaultApplicationKey() {
    Locale locale = getDefaultLocale();
    Set<T> routing = getApplicationRoutingSet(locale);
    return getApplicationKey(locale, routing.isEmpty() ? null : routing.iterator().next());
  }
}
