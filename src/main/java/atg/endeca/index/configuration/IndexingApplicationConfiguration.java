package atg.endeca.index.configuration;

import atg.endeca.configuration.ApplicationConfiguration;
import atg.endeca.index.EndecaContext;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.IndexingException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

/**
 * <p>
 * Configuration properties for indexing applications. This manages the
 * configuration and routing for per-application settings, the CAS, and the EAC
 * for a given deployment. Users may provide a custom implementation of
 * {@link ContextRoutingObjectAdapter} to communicate to this class how to
 * translate between indexing application index and the value each index config
 * group uses.
 * </p>
 * 
 * <p>
 * Users that need to override the default implementation of this class can 
 * do so use a configuration layer to provide filesystem-level overrides that 
 * supply their custom implementation. Their subclass must be a subclass of
 * this class: 
 * atg.endeca.index.configuration.IndexingApplicationConfiguration
 * </p>
 */
public class IndexingApplicationConfiguration extends GenericService {
  /**
   * The class version string.
   */
  public static String CLASS_VERSION =
    "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/configuration/IndexingApplicationConfiguration.java#4 $" +
    "$Change: 1179550 $";

	/**
	 * doStartService warns about this level only when it is non-null and the server is not JBoss.
	 */
	private Level mCxfLogLevelOverride = Level.WARNING;
	
	/**
	 * Set the logging level to use for CXF framework logging. This defaults to
	 * {@link Level#WARNING}, and it is strongly recommended to not change this
	 * default value.
	 * 
	 * @param pCxfLogLevelOverride
	 *            The logging level indexing seeing when no application
	 *            indexing is occurring.
	 */
  public void setCxfLogLevelOverride(Level pCxfLogLevelOverride) {
    this.mCxfLogLevelOverride = pCxfLogLevelOverride;
  }

  /**
   * @return Returns the logging level indexing seeing when no application
   *         indexing is occurring.
   */
  public Level getCxfLogLevelOverride() {
    return this.mCxfLogLevelOverride;
  }

  private String mEACHostName;

  /**
   * Sets the host to which the Endeca Application Controller belongs.
   * 
   * @param pEACHostName
   *          The host to which the Endeca Application Controller belongs.
   */
  public void setEACHostName(String pEACHostName) {
    this.mEACHostName = pEACHostName;
  }

  /**
   * Gets the host to which the Endeca Application Controller belongs.
   * 
   * @return The host to which the Endeca Application Controller belongs.
   */
  public String getEACHostName() {
    return mEACHostName;
  }

  /**
   * 0 means unset, and doStartService rejects it.
   */
  private int mEACPort;

  /**
   * Sets the port to which the Endeca Application Controller is running.
   * 
   * @param pEACPort
   *          The port to which the Endeca Application Controller is running.
   */
  public void setEACPort(int pEACPort) {
    this.mEACPort = pEACPort;
  }

  /**
   * Gets the port to which the Endeca Application Controller is running.
   * 
   * @return The port to which the Endeca Application Controller is running.
   */
  public int getEACPort() {
    return mEACPort;
  }

  private String mCASHostName;

  /**
   * Sets the host to which the CAS belongs.
   * 
   * @param pCASHostName
   *          The host to which the CAS belongs.
   */
  public void setCASHostName(String pCASHostName) {
    this.mCASHostName = pCASHostName;
  }

  /**
   * Gets the host to which the CAS belongs.
   * 
   * @return The host to which the CAS belongs.
   */
  public String getCASHostName() {
    return mCASHostName;
  }

  /**
   * 0 means unset, and doStartService rejects it.
   */
  private int mCASPort;

  /**
   * Sets the port to which the CAS belongs.
   * 
   * @param pCASPort
   *          The port to which the CAS belongs.
   */
  public void setCASPort(int pCASPort) {
    this.mCASPort = pCASPort;
  }

  /**
   * Gets the port to which the CAS belongs.
   * 
   * @return The port to which the CAS belongs.
   */
  public int getCASPort() {
    return mCASPort;
  }

	/**
	 * The default adapter ignores sets and returns one fixed object for every context, so every
	 * routing determinant is compared with that single value.
	 */
	private ContextRoutingObjectAdapter<Object> mRoutingObjectAdapter =
			new SingleContextRoutingObjectAdapter<Object>("");

	/**
	 * Provides a particular implementation of a object adapter to manage the
	 * indexing application routing objects. Routing objects are the opaque
	 * structures for associating the indexing content crawling with a
	 * particular indexing application. This could be a site id, a grouping id,
	 * a dimension id, etc.
	 * <p>
	 * Custom implementations will need to be provided in client projects for
	 * handling the customer routing objects.
	 * </p>
	 * 
	 * @param pRoutingObjectAdapter
	 *            The object providing context routing to assist in managing the
	 *            index routing from a indexer context.
	 */
	public void setRoutingObjectAdapter(
			ContextRoutingObjectAdapter<Object> pRoutingObjectAdapter) {
		this.mRoutingObjectAdapter = pRoutingObjectAdapter;
	}

	/**
	 * Gets the implementation of the routing object adapter.
	 * 
	 * @return The implementation of the routing object adapter.
	 */
	public ContextRoutingObjectAdapter<Object> getRoutingObjectAdapter() {
		return this.mRoutingObjectAdapter;
	}

	private ApplicationConfiguration mApplicationConfiguration;

	/**
	 * Provide a particular implementation for application routing.
	 * 
	 * @param pApplicationConfiguration
	 *            The implementation for application routing.
	 */
	public void setApplicationConfiguration(
			ApplicationConfiguration pApplicationConfiguration) {
		this.mApplicationConfiguration = pApplicationConfiguration;
	}

	/**
	 * Gets the implementation for application routing
	 * 
	 * @return The implementation for application routing
	 */
	public ApplicationConfiguration getApplicationConfiguration() {
		return this.mApplicationConfiguration;
	}

	/**
	 * MessageFormat pattern. Application "ATG", language "en" and suffix "schema" give
	 * "ATG_en_schema". Single quotes act as escapes in this syntax, so a literal quote must be
	 * doubled.
	 */
	private String mRecordStoreNameFormatString = "{0}_{1}_{2}";

	/**
	 * <p>
	 * Sets the format string used to generate the Endeca table names assigned
	 * to the Endeca Record Stores and Endeca Dgraph. This is provided to
	 * implementations in various formats, but the base format string you can
	 * include the following place holders for replacement:
	 * </p>
	 * <ul>
	 * <li><b>{0}</b> - Endeca application name</li>
	 * <li><b>{1}</b> - Endeca application language</li>
	 * <li><b>{2}</b> - Endeca application data store suffix (schema, content,
	 * metadata, dgraph)</li>
	 * </ul>
	 * <p>
	 * The default format is: <b>{0}_{1}_{2}<b>
	 * </p>
	 * <p>
	 * Please note that in many implementations of Endeca application names an
	 * application name suffix is added following the {0} component.
	 * </p>
	 * 
	 * @param pRecordStoreNameFormatString
	 *            The name of the Endeca data store name for an Endeca
	 *            application. In the base Endeca application, this is the
	 *            table name assign to the Endeca Record Store and to Endeca
	 *            Dgraph (note: that they each serve different purposes.).
	 *            Depending on the implementation of the IAR the Endeca
	 *            application name may also be used here instead.
	 */
	public void setRecordStoreNameFormatString(
			String pRecordStoreNameFormatString) {
		this.mRecordStoreNameFormatString = pRecordStoreNameFormatString;
	}

	/**
	 * Gets the format string used to generate the Endeca table names assigned
	 * to the Endeca Record Stores and Endeca Dgraph.
	 * 
	 * @return The format string used to generate the Endeca table names. See
	 *         {@link #setRecordStoreNameFormatString(String)} for information
	 *         on the proper formatting for this value.
	 */
	public String getRecordStoreNameFormatString() {
		return mRecordStoreNameFormatString;
	}

	/**
	 * Returns the application locale for the current document locale of the
	 * given context.
	 * 
	 * @param pContext
	 *            The {@link Context} whose current document locale is used.
	 * @return The application locale associated with the given index
	 *         context.
	 */
	public Locale getCurrentRecordStoreLocaleForContext(Context pContext) {
		return this.getApplicationConfiguration().getApplicationLocale(
				pContext.getCurrentDocumentLocale());
	}

	/**
	 * Returns the application key for the context.
	 * 
	 * @param pContext
	 *            The {@link Context} whose application key is returned.
	 */
	public String getApplicationKeyFromContext(Context pContext) {
		return getApplicationConfiguration().getApplicationKey(
				getRoutingObjectAdapter(), pContext);
	}

	/**
	 * Updates (or initializes) the context object to the next
	 * application-specific routing value for the given locale. This method is
	 * a core method used internally by Endeca framework for iterating through
	 * applications, but may be used by Endeca framework extensions that are
	 * extending the base Endeca application framework.
	 * 
	 * @param pContext
	 *            The {@link Context} to update.
	 * @param pLocale
	 *            The locale to use for determining the next application for
	 *            the context.
	 * @return true if the context is pointing at the next application. If
	 *         there are no more applications for the context and the locale,
	 *         this returns false.
	 */
	public boolean setupContextForNextApplication(Context pContext, Locale
			pLocale) {
		Iterator<Object> iterCur;
		// The key is scoped by this component's absolute name, so two configuration components can
		// iterate over the same context without clashing.
		String strIterKey = getAbsoluteName() + ".splitIterator";
		boolean bEndReached = false;
		iterCur = (Iterator<Object>) pContext.getAttribute(strIterKey);
		// The first call for a context starts a fresh iteration over the routing set for pLocale.
		// Later calls resume the stored iterator and ignore pLocale until that iteration ends.
		if (iterCur == null) {
			// Initialize the split iterator
			Set<Object> existingValues =
					getApplicationConfiguration()
					.getApplicationRoutingSet(pLocale);
			// A null routing set ends the iteration at once, and no iterator is stored.
			if (existingValues == null) {
				vlogWarning("getApplicationRoutingSet() returned null for locale {0}", pLocale);
				return false;
			}
			iterCur = existingValues.iterator();
			pContext.setAttribute(strIterKey, iterCur);
		}
		if (!iterCur.hasNext()) {
			// Removing the iterator once it is exhausted lets the next call with this context
			// start over. A caller that stops early leaves it stored, and the next call resumes
			// from that point.
			pContext.removeAttribute(strIterKey);
			bEndReached = true;
		}
		else {
			Object newValue = iterCur.next();
			// This goes through the adapter. With SingleContextRoutingObjectAdapter the set does
			// nothing.
			setCurrentApplicationRoutingObject(pContext, newValue);
		}
		return !bEndReached;
	}

	/**
	 * Utility method that is a pass through to the configured
	 * {@link #getRoutingObjectAdapter()} implementation.
	 * 
	 * @param pContext
	 *            The context for which a current routing object is set.
	 * @param pRoutingObject
	 *            The routing object to set.
	 */
	protected void setCurrentApplicationRoutingObject(Context pContext,
			Object pRoutingObject) {
		getRoutingObjectAdapter().setCurrentApplicationRoutingObject(
				pContext, pRoutingObject);
	}

	/**
	 * Utility method that is a pass through to the configured
	 * {@link #getRoutingObjectAdapter()} implementation.
	 * 
	 * @param pContext
	 *            The context for which a current routing object is returned.
	 * @return The routing object to as set in the passed in context. If no
	 *         object has been set in the current context, this may return
	 *         null.
	 */
	public Object getCurrentApplicationRoutingObject(Context pContext) {
		return getRoutingObjectAdapter().getCurrentApplicationRoutingObject(
			pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doStartService() throws ServiceException {
		super.doStartService();
		// Required properties are checked after the superclass starts. A port of 0 counts as
		// missing.
		if (getCASHostName() == null) {
			throw new ServiceException("Property CASHostName is required.");
		}
		if (getCASPort() == 0) {
			throw new ServiceException("Property CASPort is required.");
		}
		if (getEACHostName() == null) {
			throw new ServiceException("Property EACHostName is required.");
		}
		if (getEACPort() == 0) {
			throw new ServiceException("Property EACPort is required.");
		}
		if (getApplicationConfiguration() == null) {
			throw new ServiceException(
					"Property applicationConfiguration is required.");
		}
		if (getCxfLogLevelOverride() != null && !ServletUtil.isJBoss()) {
			vlogWarning("Will set Endeca CXF logging (org.apache.cxf.interceptor.LoggingInInterceptor and org.apache.cxf.interceptor.LoggingOutInterceptor) to level {0}. Set cxfLogLevelOverride property of this "
					+ "component to null to disable, otherwise this setting "
					+ "will be re-applied on each index.",
					getCxfLogLevelOverride());
		}
	}

	/**
	 * For Endeca indexing and crawling, we set the dynamo request values
	 * because individual sites or locales may need to push request values in
	 * order to classify Endeca records, which leverage information like
	 * locale parameters or even things specific to the site currency.
	 * <p>
	 * This method supports localized and stubbed HTTP request operations.
	 * 
	 * @param pLocale
	 *            The locale to push onto the Dynamo HTTP requests.
	 * @return The return value is needed to reset this HTTP request level
	 *         value.
	 */
	protected Object setDynamoRequestLocale(Locale pLocale) {
		// When a request already exists, return its previous locale parameter, which may be null,
		// so it can be put back afterwards.
		if (ServletUtil.getCurrentRequest() != null) {
			Locale localeOld =
					(Locale) ServletUtil.getCurrentRequest()
							.getObjectParameter(ServletUtil.LOCALE_PARAM);
			ServletUtil.getCurrentRequest().setParameter(
					ServletUtil.LOCALE_PARAM.getName(), pLocale);
			return localeOld;
		}
		else {
			// With no current request, a fake one is installed. Returning the request object
			// signals restoreDynamoRequestLocale to clear the current request rather than reset a
			// parameter.
			DynamoHttpServletRequest requestFake = new DynamoHttpServletRequest();
			requestFake.pushFrame();
			ServletUtil.setCurrentRequest(requestFake);
			requestFake.setParameter(ServletUtil.LOCALE_PARAM.getName(),
					pLocale);
			return requestFake;
		}
	}

	/**
	 * Restores the Dynamo HTTP request value parameter after a locale push in
	 * {@link #setDynamoRequestLocale(Locale)}
	 * 
	 * @param pRestoreValue
	 *            The locale or the fake HTTP Request object to restore.
	 */
	protected void restoreDynamoRequestLocale(Object pRestoreValue) {
		// This must be given exactly what setDynamoRequestLocale returned. A Locale or null is
		// written back as the parameter value.
		if (pRestoreValue == null || pRestoreValue instanceof Locale) {
			ServletUtil.getCurrentRequest().setParameter(
					ServletUtil.LOCALE_PARAM.getName(), pRestoreValue);
		}
		else if (pRestoreValue instanceof DynamoHttpServletRequest) {
			ServletUtil.setCurrentRequest(null);
		}
		else {
			throw new IllegalArgumentException(
					"pRestoreValue is of an unknown type.");
		}
	}

	/**
	 * This method iterates on a series of internal and external tasks whose
	 * parameters combined form a set of applications from which operation
	 * execution will occur. For example, compare application names, compare
	 * record names, extract record data, etc. This is all encapsulated under
	 * the operation method.
	 * <p>
	 * A simple example is using the locale dimension configuration property to
	 * split into locale routing choices which then identifies an application
	 * index with path to the actions.
	 * </p>
	 * <p>
	 * When using locale as the only dimension, for example,
	 * <ul>
	 * <li>en -> ATG_{suffix}</li>
	 * <li>ru -> ATG_RU_{suffix}</li>
	 * </ul>
	 * We're in effect iterating on pairs of construction information:
	 * <ul>
	 * <li>en -> ATG</li>
	 * <li>ru -> ATG_RU</li>
	 * </ul>
	 * </p>
	 * <p>
	 * When using locale and site ids as separate dimensions, on the other
	 * hand, we're in effect iterating on:
	 * <ul>
	 * <li>en_site1 -> ATG_SITE1_{suffix}</li>
	 * <li>ru_site1 -> ATG_RU_SITE1_{suffix}</li>
	 * <li>en_atg -> ATG_ATG_{suffix}</li>
	 * <li>ru_atg -> ATG_RU_ATG_{suffix}</li>
	 * </ul>
	 * </p>
	 * 
	 * @param pContext
	 *            The context to use for the operation state.
	 * @param pAction
	 *            The method to call with each iterated application for this
	 *            client indexing application.
	 * @throws IndexingException
	 */
	public void executeForEachApplication(Context pContext,
			WithEachApplicationContextAction pAction) throws IndexingException {
		// Each determinant pairs a locale with a routing object. The action runs only for
		// applications whose current routing object equals the determinant's.
		List<ApplicationConfiguration.RoutingDeterminant> determinants =
				getApplicationConfiguration().getRoutingDeterminants();
		for (ApplicationConfiguration.RoutingDeterminant determinant :
				determinants) {
			Object objRestore = null;
			Locale localeCur = determinant.getLocale();
			// The request locale is pushed for each determinant and restored in finally, even when
			// the action throws.
			try {
				if (objRestore == null) {
					objRestore = setDynamoRequestLocale(localeCur);
				}
				else {
					setDynamoRequestLocale(localeCur);
				}
				// Set the document locale before iterating, because adapters read the current
				// locale from the context.
				pContext.setCurrentDocumentLocale(localeCur);
				// The whole routing set for the locale is walked for every determinant, so N
				// determinants that share a locale walk it N times. Running to exhaustion also
				// removes the stored iterator.
				while (setupContextForNextApplication(pContext, localeCur)) {
					// equals is called on the determinant's routing object, so that object must be
					// non-null. A null current routing object simply does not match.
					if (determinant.getRoutingObject().equals(
							getRoutingObjectAdapter()
							.getCurrentApplicationRoutingObject(pContext))) {
						pAction.performActionForApplication(pContext);
					}
				}
			} finally {
				// A null previous locale is put back as well.
				restoreDynamoRequestLocale(objRestore);
			}
		}
	}

	/**
	 * Utility method to return the applications name for a given context.
	 * 
	 * @param pContext
	 *            The context to use to determine the application name.
	 * @return The application name for this context, undecorated (like with a
	 *         suffix). Null when the context doesn't map to a specific
	 *         application.
	 */
	public String getApplicationName(Context pContext) {
		return getApplicationConfiguration().getApplicationName(
				getRoutingObjectAdapter().getCurrentLocale(pContext),
				getRoutingObjectAdapter()
						.getCurrentApplicationRoutingObject(pContext));
	}

	/**
	 * Utility method to return the application key for a given context.
	 * 
	 * @param pContext
	 *            The context to use to determine the application key.
	 * @return The application key for this context. Note that this method
	 *         doesn't check the context state to return null when the context
	 *         doesn't map to a specific application; any invalid state usage
	 *         can result in requesting an application key for any locale
	 *         regardless of the current iteration state.
	 */
	public String getApplicationKey(Context pContext) {
		return getApplicationConfiguration().getApplicationKey(
				getRoutingObjectAdapter().getCurrentLocale(pContext),
				getRoutingObjectAdapter()
						.getCurrentApplicationRoutingObject(pContext));
	}

	/**
	 * Returns an array of application names for all configured applications.
	 * 
	 * @return An array of application names for all configured applications.
	 * @throws IndexingException
	 */
	public String[] getApplicationNames() throws IndexingException {
		// A fresh context keeps this walk's iterator state separate from any other caller's.
		Context context = new EndecaContext();
		// The set removes duplicate names when several determinants map to the same application.
		// The order of the returned array is unspecified.
		final Set<String> appNames = new HashSet<String>();
		executeForEachApplication(context, new WithEachApplicationContextAction() {
			@Override
			public void performActionForApplication(Context pContext)
					throws IndexingException {
				appNames.add(getApplicationConfiguration().getApplicationName(
						pContext.getCurrentDocumentLocale(),
						getCurrentApplicationRoutingObject(pContext)));
			}
		});
		return appNames.toArray(new String[0]);
	}

	/**
	 * Returns a record store name for the given locale, routing object, and
	 * store type. The given routing object is context-independent, so the
	 * static site component of the application name may vary based on the
	 * given locale. This provides a way to easily query application names
	 * without in-depth context modification for purpose of private-use
	 * application page independence.
	 * <p>
	 * This may be used with any Endeca data store type.
	 * </p>
	 * 
	 * @param pLocale
	 *            The locale for which the application should be determined.
	 *            For example, the Russian locale results in the "_RU" portion
	 *            of the application name used.
	 * @param pRoutingObject
	 *            This is an arbitrary string tag used to provide an
	 *            alternative endeca application using the given locale
	 *            parameter. This has an affect on the application name, when
	 *            used, like names ending in "_X" where "X" is the routing
	 *            object.
	 * @param pEndecaDataStoreType
	 *            The Endeca data store type, such as "schema", "content",
	 *            "metadata", etc. Note, since these strings are dictated by
	 *            the Endeca service at a high level, the Endeca data store
	 *            types are not localized.
	 * @return The record store name for the provided locale, routing object, 
	 *         and store type.
	 */
	public String getRecordStoreName(Locale pLocale, Object pRoutingObject,
			String pEndecaDataStoreType) {
		String strAppName =
				getApplicationConfiguration().getApplicationName(pLocale,
						pRoutingObject);
		// The language comes from pLocale, not from any context. With the default pattern, "ATG",
		// "en" and "schema" give "ATG_en_schema".
		return MessageFormat.format(getRecordStoreNameFormatString(), strAppName,
				getApplicationConfiguration().getApplicationLanguageNameForLocale
				(pLocale), pEndecaDataStoreType);
	}

	/**
	 * Returns the language that is used for generating record store names when
	 * the current context locale is not used.
	 * 
	 * @return The language to use when generating record store names when the
	 *         current context locale is not used.
	 */
	public String getDefaultLanguageForRecordStores() {
		return getApplicationConfiguration().getDefaultLanguageForApplications();
	}

	/**
	 * This interface is used with the
	 * {@link IndexingApplicationConfiguration#executeForEachApplication(Context, WithEachApplicationContextAction)}
	 * method. The method
	 * {@link WithEachApplicationContextAction#performActionForApplication(Context)}
	 * is called for each indexing application to apply to this operation.
	 */
	public static interface WithEachApplicationContextAction {
		/**
		 * Performs an action for the given context. For a set of Endeca
		 * applications running in this site, this is the call method for
		 * each Endeca application.
		 * 
		 * @param pContext
		 *            The {@link Context} to use for the action.
		 */
		void performActionForApplication(Context pContext)
				throws IndexingException;
	}

	/**
	 * Test harness
	 * 
	 * @param pArgs
	 *            Command line arguments.
	 * @throws IndexingException
	 */
	public static void main(String[] pArgs) throws IndexingException {
		// Uses the default single-object routing adapter, because none is set here.
		final IndexingApplicationConfiguration config =
				new IndexingApplicationConfiguration();
		Locale[] locales = { Locale.US, Locale.FRANCE, Locale.GERMANY };
		ApplicationConfiguration appConfig = new ApplicationConfiguration();
		appConfig.setLocales(locales);
		appConfig.setBaseApplicationName("ATG");
		config.setApplicationConfiguration(appConfig);

		// The second pass sets the default language to "fr", so its effect on names can be
		// compared with the first pass.
		for (int i = 0; i < 2; i++) {
			System.out.println("-----");
			final Context context = new EndecaContext();
			if (i > 0) {
				appConfig.setDefaultLanguageForApplications("fr");
			}
			config.executeForEachApplication(context,
					new WithEachApplicationContextAction() {
						@Override
						public void performActionForApplication(Context pContext)
								throws IndexingException {
							Object objRouting =
									config.getCurrentApplicationRoutingObject(pContext);
							System.out
									.println("perApplicationKeyFromContext = "
											+ config.getApplicationKeyFromContext(pContext));
							System.out
									.println("appName = "
											+ config.getApplicationConfiguration().
											getApplicationName(pContext.getCurrentDocumentLocale(),
													objRouting));
							System.out
									.println("recordStoreName = "
											+ config.getRecordStoreName(pContext.getCurrentDocumentLocale(),
													objRouting, "schema"));
						}
					});
		}

	}
}
