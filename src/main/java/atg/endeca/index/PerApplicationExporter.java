package atg.endeca.index;

import atg.core.util.StringUtils;
import atg.endeca.configuration.ApplicationConfiguration;
import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.endeca.index.record.Record;
import atg.endeca.index.record.Records;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceAdminServlet;
import atg.nucleus.ServiceException;
import atg.repository.search.indexing.BulkLoaderResults;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.ContextPropertiedThread;
import atg.repository.search.indexing.DocumentSubmitter;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IncrementalLoaderResults;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.LoaderResults;
import atg.repository.search.indexing.specifier.OutputProperty;
import atg.repository.search.indexing.submitter.NullDocumentSubmitter;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

//------------------------------------------------------------------------------

/**
 * An exporter (an abstract indexable constructed to manage export of one or more records from Nucleus) that is
 * executed once for each application (collecting its instructions from {@link IndexingApplicationConfiguration}
 * and {@link ApplicationConfiguration}).
 */
public abstract
    class PerApplicationExporter
    extends GenericService
    implements IndexableSetIndexables
{
    //----------------------------------------
    /** Class version string */
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/PerApplicationExporter.java#4 $$Change: 1179550 $";

    /**
     * The key name for a property stored in a context object found in global attributes.
     * A non null value for this key indicates the content generation is part of a test
     * run, as opposed to being part of an index.
     *
     * This is exported for other classes to leverage.
     */
    public static final String TEST_GENERATION_CONTEXT_ATTRIBUTE = "PerApplicationExporter.isTestGeneration";

    //-------------------------------------
    // PROPERTIES
    //-------------------------------------

    //----------------------------------------
    /** Indexing application configuration. */
    private
    IndexingApplicationConfiguration
    mIndexingApplicationConfiguration;

    /** A flag indicating whether to echo records to standard out. */
    private
    boolean mEchoRecordsToStdout;

    /** The document submitter where records will be sent. */
    private
    DocumentSubmitter
    mDocumentSubmitter;

    /** An indexing output configuration. */
    private
    EndecaIndexingOutputConfig
    mIndexingOutputConfig;

    /** Post processors for submitted records. */
    private
    RecordsSubmittedPostProcessor[] mRecordsSubmittedPostProcessors;

    //----------------------------------------
    /**
     * Ignored; only logs a warning.
     *
     * <p>DEPRECATED: The default language must now be set via
     * {@link IndexingApplicationConfiguration}'s
     * {@link ApplicationConfiguration}.
     */
    public void setDefaultLanguageForRecordStores(String pDefaultLanguageForRecordStores)
    {
        // The argument is never stored; the default language comes only from the
        // ApplicationConfiguration of the indexing application configuration.
        vlogWarning("setDefaultLanguageForRecordStores invocations ignored. Now set via ApplicationConfiguration.");
    }
    /**
     * @see #setDefaultLanguageForRecordStores(String)
     */
    public String getDefaultLanguageForRecordStores()
    {
      IndexingApplicationConfiguration indexConfig = getIndexingApplicationConfiguration();
      ApplicationConfiguration appConfig = indexConfig.getApplicationConfiguration();

      return appConfig.getDefaultLanguageForApplications();
    }
    /**
     * @see #setDefaultLanguageForRecordStores
     */
    public boolean isSingleLanguageOverride()
    {
        // True whenever the application configuration has a default language, whatever was passed
        // to setDefaultLanguageForRecordStores.
        return null != getDefaultLanguageForRecordStores();
    }

    /** A convenience method for ApplicationConfiguration.getLocales. */
    public Locale[] getLocales() {
      return getIndexingApplicationConfiguration().getApplicationConfiguration().getLocales();
    }

   //----------------------------------------
    /** Sets the indexing application configuration. */
    public void setIndexingApplicationConfiguration(IndexingApplicationConfiguration pIndexingApplicationConfiguration)
    {
        mIndexingApplicationConfiguration = pIndexingApplicationConfiguration;
    }
    /** @see #setIndexingApplicationConfiguration */
    @NotNull
    public IndexingApplicationConfiguration getIndexingApplicationConfiguration()
    {
        return mIndexingApplicationConfiguration;
    }

    //----------------------------------------
    /** Sets the value of {@link #isEchoRecordsToStdout}. */
    public void setEchoRecordsToStdout(boolean pEchoRecordsToStdout)
    {
        mEchoRecordsToStdout = pEchoRecordsToStdout;
    }
    /** Returns the value of {@link #isEchoRecordsToStdout}. */
    public boolean isEchoRecordsToStdout()
    {
        return mEchoRecordsToStdout;
    }

    //----------------------------------------
    /**
     * Sets the document submitter where content of the indexing job will be sent (for instance, a sub-submitter
     * which will write to an XML file).
     */
    public void setDocumentSubmitter(DocumentSubmitter pDocumentSubmitter)
    {
        mDocumentSubmitter = pDocumentSubmitter;
    }
    /** Returns a document submitter or sub-submitter configured for the target location or resource. */
    @NotNull
    public DocumentSubmitter getDocumentSubmitter()
    {
        return mDocumentSubmitter;
    }

    /** Sets an indexing output configuration. */
    public void setIndexingOutputConfig(EndecaIndexingOutputConfig pIndexingOutputConfig)
    {
        mIndexingOutputConfig = pIndexingOutputConfig;
    }
    /**
     * Retrieves an indexing output configuration.
     */
    public EndecaIndexingOutputConfig getIndexingOutputConfig()
    {
        return mIndexingOutputConfig;
    }

    //----------------------------------------
    /** Sets Post processors for submitted records. */
    public void setRecordsSubmittedPostProcessors(RecordsSubmittedPostProcessor[] pRecordsSubmittedPostProcessors)
    {
        mRecordsSubmittedPostProcessors = pRecordsSubmittedPostProcessors;
    }
    /** Retrieves post processors for submitted records. */
    public RecordsSubmittedPostProcessor[] getRecordsSubmittedPostProcessors()
    {
        return mRecordsSubmittedPostProcessors;
    }

    //-------------------------------------
    // METHODS
    //-------------------------------------

    //----------------------------------------
    /**
     * Exports all applications.
     */
    protected
    void export(final IndexingTask pTask)
        throws IndexingException
    {
        DocumentSubmitterSession session = null;
        boolean bSuccess = false;
        try {
            // The session is opened first so the finally block can tell whether there is anything
            // to end or cancel; if beginSession throws, session stays null and neither
            // beforeSessionEnd, endSession nor cancelSession runs.
            session = getDocumentSubmitter().beginSession("Full");

            final IndexingApplicationConfiguration indexConfig = getIndexingApplicationConfiguration();
            final ApplicationConfiguration appConfig = indexConfig.getApplicationConfiguration();

            EndecaContext context = createContext();
            // The context starts with the default locale; the per-application action casts each
            // context it receives to EndecaContext, so contexts passed to it must be of that type.
            initContext(context, pTask, session, appConfig.getDefaultLocale());

            indexConfig.executeForEachApplication(
                context,
                new IndexingApplicationConfiguration.WithEachApplicationContextAction() {
                  public void performActionForApplication(Context pContext)
                      throws IndexingException
                  {
                    // Passing null records makes exportRecords build them through
                    // createExportRecords, once per application.
                    exportRecords(null, pTask, (EndecaContext) pContext);
                  }
                });
            // Set only after every application has been exported; any exception leaves it false,
            // so the session is cancelled rather than ended.
            bSuccess = true;
        }
        finally
        {
          if (session != null) {
            // Runs before the session is ended or cancelled and receives the outcome. If it
            // throws, neither endSession nor cancelSession is called.
            beforeSessionEnd(bSuccess);
            if (!bSuccess) {
              getDocumentSubmitter().cancelSession(session);
            }
            else {
              getDocumentSubmitter().endSession(session);
            }
          }
        }

    }

    //----------------------------------------
    /**
     * Method run immediately before a session is closed.
     *
     * <p>By default, this callback does nothing.
     */
    protected
    void beforeSessionEnd(boolean bSuccess)
    {
    }

    //----------------------------------------
    /** Allows extending classes to generate custom Context types. */
    protected
    EndecaContext createContext()
    {
        return new EndecaContext();
    }

    //----------------------------------------
    /** Initializes the context */
    protected
    void initContext(EndecaContext pContext,
                               IndexingTask pTask,
                               DocumentSubmitterSession pSession,
                               Locale pLocale)
    {
        pContext.setDocumentSubmitterSession(pSession);

        // Only a ContextPropertiedThread receives the context; on other threads it reaches callers
        // only through the parameters.
        Thread thread = Thread.currentThread();
        if (thread instanceof ContextPropertiedThread) {
            ((ContextPropertiedThread) thread).setContext(pContext);
        }

        pContext.setCurrentDocumentLocale(pLocale);
    }

    //----------------------------------------
    /** Performs export. */
    public
    void exportRecords(Records pRecords,
                                             IndexingTask pTask,
                                             EndecaContext pContext)
        throws IndexingException
    {
        boolean bCompleted = false;

        EndecaContext context = pContext;
        DocumentSubmitterSession session = pContext.getDocumentSubmitterSession();
        // The previous current context is kept and put back in the finally block, so a nested call
        // leaves the outer context in place.
        Context contextRestore = CurrentContext.INSTANCE.setCurrentContext(context);

        Records records = pRecords;
        try {
            // Callers may pass prebuilt records; null means build them here with the context's
            // current locale.
            if (records == null) {
                records = createExportRecords(context,
                                                    context.getCurrentDocumentLocale());
            }
            if (isEchoRecordsToStdout()) {
                if (records != null) {
                    System.out.println("" + getName() + ": " + records.getAsXMLString(this));
                }
                else {
                    System.out.println("" + getName() + ": null.");
                }
            }
            // A null result counts as completion, not failure, and the post-processors are not
            // called.
            if (records == null) {
                vlogDebug("No records produced.");
                bCompleted = true;
                return;
            }

            // Record submitter sessions take Record objects directly; any other session receives
            // each record serialized to an XML string.
            if (session instanceof RecordSubmitterSession) {
                RecordSubmitterSession rsSession = (RecordSubmitterSession) session;
                for (Record record : records.getRecords()) {
                    rsSession.submitRecord(context, record);
                    // pTask may be null, in which case nothing is counted.
                    if (pTask != null) {
                        pTask.incrementSuccessCount();
                    }
                }
            }
            else {
                for (Record record : records.getRecords()) {
                    session.submitDocument(context, record.getAsXMLString(this));
                    if (pTask != null) {
                        pTask.incrementSuccessCount();
                    }
                }
            }
            // Post-processors run only after every record has been submitted; if any submission
            // throws, they do not run.
            afterRecordSubmits(pContext, pTask, records);

            bCompleted = true;
        }
        finally
        {
            CurrentContext.INSTANCE.setCurrentContext(contextRestore);

            // Failure is counted once per call, not per record, and records already submitted keep
            // their success counts. Example: if the fourth of five records throws, success rises
            // by 3 and failure by 1.
            if (!bCompleted && pTask != null) {
              pTask.incrementFailureCount();
            }
        }
    }

     //----------------------------------------
     /**
      * A convenience method to allow user-defined post-submit processing for
      * extending classes.
      *
      * By default, this function calls {@link #getRecordsSubmittedPostProcessors} and
      * calls {@link RecordsSubmittedPostProcessor#processSubmittedRecords} on
      * any discovered processors.
      *
      * @param pContext The context provided to {@link #exportRecords}.
      * @param pTask The indexing session's task.
      * @param pRecords The records submitted to the submitter. This value will never
      * be null, but it may be empty.
      */
     protected void afterRecordSubmits(EndecaContext pContext,
                                                                           IndexingTask pTask,
                                                                           Records pRecords)
        throws IndexingException
     {
        RecordsSubmittedPostProcessor[] postProcessors = getRecordsSubmittedPostProcessors();

        if (postProcessors != null) {
            for (RecordsSubmittedPostProcessor processorCur : postProcessors) {
                // Null entries in the array are skipped.
                if (processorCur != null) {
                    processorCur.processSubmittedRecords(pContext, pTask, this, pRecords);
                }
            }
        }
     }

    //----------------------------------------
    /**
     * Returns the application key for a context.
     */
    public
    String getApplicationKeyFromContext(Context pContext)
    {
        return (getIndexingApplicationConfiguration()
                .getApplicationKeyFromContext(pContext));
    }

    //----------------------------------------
    /** Should provide a set of records external to the {@link #exportRecords} method. */
    abstract
    protected
    Records createExportRecords(EndecaContext pContext, Locale pLocale)
        throws IndexingException;

    //----------------------------------------
    /** Not supported - throws an {@link IndexingException}. */
    public
    LoaderResults performPartialUpdate(IndexingTask pTask)
        throws IndexingException
    {
        // Always throws; isNeededForIncremental returns false for this exporter.
        throw new IndexingException("Schema export not supported for incremental updates.");
    }

    //----------------------------------------
    /** Exports all documents by calling {@link #export}. */
    public
    BulkLoaderResults performBaselineUpdate(IndexingTask pTask)
        throws IndexingException
    {
        export(pTask);

        // The results always report success; a failed export surfaces as an exception from export
        // instead.
        return new MinimalBulkLoaderResults(true);
    }

    @Override
    public boolean isNeededForIncremental() {
      return false;
    }

    //----------------------------------------
    /** Null implementation - extend to use. */
    public
    void postIndexingCleanup(IndexingTask pTask,
                                                     boolean pSuccess,
                                                     LoaderResults pLoaderResults)
    {
    }

    //----------------------------------------
    /** Always false. */
    public
    boolean mayNeedCleanup ()
    {
        return false;
    }

    //----------------------------------------
    /** Always false. */
    public boolean cancel(IndexingTask indexingTask, boolean pIsFullIndex)
      throws IndexingException {
      return false;
    }

    //----------------------------------------
    /** Always true. */
    public
    boolean isSupportsStatusCounts()
    {
        return true;
    }

    //----------------------------------------
    /** Requires at least one configured locale. */
    @Override
    public void doStartService() throws ServiceException {
        super.doStartService();
        // The locales come from the application configuration; a null or empty array stops the
        // service from starting.
        if (getLocales() != null && getLocales().length != 0) {
            return;
        }
        throw new ServiceException("Property \"locales\" is required.");
    }

    //----------------------------------------
    /** A trivial extension of bulk loader results that only specifies successful output.
     */

    public static
    class MinimalBulkLoaderResults
        extends BulkLoaderResults
    {
        boolean mSuccessful;

        @Override
        public boolean isSuccessful() {
            return mSuccessful;
        }

        public MinimalBulkLoaderResults(boolean pSuccessful)
        {
            mSuccessful = pSuccessful;
        }

        /** Not supported - throws an {@link UnsupportedOperationException}. */
        public int getGeneration()
        {
            // getGeneration always throws; only isSuccessful carries information.
            throw new UnsupportedOperationException();
        }
    }

    //----------------------------------------
    /** A trivial extension of incremental loader results that only specifies successful
     * output.
     *
     */
    public
    static
    class MinimalIncrementalLoaderResults
        extends IncrementalLoaderResults
    {
        public MinimalIncrementalLoaderResults(boolean pSuccessful)
        {
            super(pSuccessful, null);
        }

        /** Not supported - throws an {@link UnsupportedOperationException}. */
        @Override
        public Set<Integer> getGenerations()
        {
            throw new UnsupportedOperationException();
        }
    }

    //----------------------------------------
    /*
     * Sets the locale parameter on the current Dynamo request, creating and installing
     * a fake request if there is none. Returns the value to pass to
     * restoreDynamoRequestLocale: the previous locale, or the fake request.
     */
    protected
    Object setDynamoRequestLocale(Locale pLocale)
    {
        // The return value is either the previous locale, which may be null, or the fake request;
        // restoreDynamoRequestLocale tells them apart by type.
        if (ServletUtil.getCurrentRequest() != null) {
            Locale localeOld = (Locale)
                    ServletUtil.getCurrentRequest().getObjectParameter(ServletUtil.LOCALE_PARAM);
            ServletUtil.getCurrentRequest().setParameter(ServletUtil.LOCALE_PARAM.getName(), pLocale);
            return localeOld;
        }
        else {
            DynamoHttpServletRequest requestFake = new DynamoHttpServletRequest();
            requestFake.pushFrame();
            ServletUtil.setCurrentRequest(requestFake);
            requestFake.setParameter(ServletUtil.LOCALE_PARAM.getName(), pLocale);
            return requestFake;
        }
    }

    //----------------------------------------
    /* Undoes {@link #setDynamoRequestLocale} using the value it returned.
     */
    protected
    void restoreDynamoRequestLocale(Object pRestoreValue)
    {
        // A null value means a request existed with no locale parameter, so the parameter is set
        // back to null. This branch needs the current request to still be in place.
        if ((pRestoreValue == null) || (pRestoreValue instanceof Locale)) {
            ServletUtil.getCurrentRequest().setParameter(
                    ServletUtil.LOCALE_PARAM.getName(),
                    pRestoreValue);
        }
        else if (pRestoreValue instanceof DynamoHttpServletRequest) {
            // Removing the fake request returns the thread to having no current request.
            ServletUtil.setCurrentRequest(null);
        }
        else {
            // setDynamoRequestLocale never returns any other type.
            throw new IllegalArgumentException("pRestoreValue is of an unknown type.");
        }
    }

    //----------------------------------------
    /**
     * Renders the XML that will be generated on a <code>exportRecords</code> invocation and
     * returns it as a buffer.
     */
    public
    String createExportRecordsAsXML()
        throws IndexingException
    {
        EndecaContext context = createContext();
        // The global attribute marks this as a test generation, so other code can tell it apart
        // from a real index run.
        context.setGlobalAttribute(TEST_GENERATION_CONTEXT_ATTRIBUTE, Boolean.TRUE);

        IndexingApplicationConfiguration indexConfig = getIndexingApplicationConfiguration();
        ApplicationConfiguration<?> appConfig = indexConfig.getApplicationConfiguration();

        // The NullDocumentSubmitter session and the null task mean nothing is submitted and no
        // counts change.
        initContext(context,
                    null,
                    (new NullDocumentSubmitter()).beginSession("full"),
                    appConfig.getDefaultLocale());

        Context contextRestore = CurrentContext.INSTANCE.setCurrentContext(context);
        try
        {
            // Declared final so the anonymous action can append to it.
            final StringBuffer strbufResult = new StringBuffer();
            indexConfig.executeForEachApplication(context,
                                                  new IndexingApplicationConfiguration.WithEachApplicationContextAction() {
                public void performActionForApplication(Context pContext) throws IndexingException {
                    Records records = createExportRecords((EndecaContext) pContext,
                                                          pContext.getCurrentDocumentLocale());
                    // No records, which exportRecords takes as completion too, add no XML.
                    if (records != null) {
                        strbufResult.append(records.getAsXMLString(PerApplicationExporter.this));
                    }
                    // Each application's XML is followed by a blank line.
                    strbufResult.append("\n\n");
                }
            });
            return(strbufResult.toString());
        }
        finally
        {
            // The previous current context is restored even when generation throws.
            CurrentContext.INSTANCE.setCurrentContext(contextRestore);
        }
    }

    //----------------------------------------
    public Set<String> getIndexingOutputConfigPaths() {
      return getIndexingOutputConfig().getIndexingOutputConfigPaths();
    }

    //----------------------------------------
    public boolean isForceToBaseline() {
      return false;
    }

    //----------------------------------------
    /**
     * Returns the exporter-based admin servlet.
     */
     protected Servlet createAdminServlet()
     {
          return new LocaledExporterAdminServlet(reResolveThis(), getNucleus());
     }

    //----------------------------------------
     /**
      * A simple administration servlet that offers a link to show the XML output
      * of this exporter, and shows it when the <code>showXML</code> query parameter is true.
      */
     class LocaledExporterAdminServlet
         extends ServiceAdminServlet
     {
          LocaledExporterAdminServlet(Object pService, Nucleus pNucleus)
          {
              super(pService, pNucleus);
          }

          protected void printAdmin(HttpServletRequest pRequest,
                                                                  HttpServletResponse pResponse,
                                                                  ServletOutputStream pOut)
              throws ServletException,
                     IOException
          {
              // Only the exact string "true" shows the XML. The output is HTML-escaped so the
              // record XML is displayed as text inside the pre block.
              if ("true".equals(pRequest.getParameter("showXML"))) {
                  try {
                      pOut.println("<h4>" + getXmlOutputTitle() + "</h4>");
                      pOut.println("<pre>");
                      pOut.println(StringUtils.escapeHtmlString(createExportRecordsAsXML()));
                      pOut.println("</pre>");
                  }
                  catch (IndexingException e)
                  {
                      // Wrap this as a servlet exception - one can deal with the stack trace.
                      throw new ServletException(e);
                  }
              }
              else {
                  String serviceName = formatServiceName(pRequest.getPathInfo(), pRequest);
                  // Links back to this same service with showXML=true; encodeURL is applied to the
                  // link.
                  pOut.println("<p><a href=\"" + pResponse.encodeURL(serviceName + "?showXML=true") + "\">Show XML Output</a><p>");
              }
          }
     }

    //----------------------------------------
    public void setIndexables(Indexable[] pIndexables) {
        //No-op
    }

    //----------------------------------------
    protected
    String getXmlOutputTitle()
    {
        return "XML Output";
    }

    //----------------------------------------
    /**
     * Returns the response to {@link OutputProperty#isDimension()}, or, when that is
     * null, whether the property is stored as a collection, docset or meta index.
     */
    protected
    boolean isEndecaDimensionProperty(OutputProperty pProperty)
    {
        Boolean storeAsDim = pProperty.isDimension();

        // An explicit isDimension value wins, even when it is false; only null falls back to the
        // storage flags.
        if (storeAsDim == null) {
            // Treated as a dimension if it is a MetaIndex, DocSet, or Collection.
            storeAsDim = pProperty.isStoreAsCollection() || pProperty.isStoreAsDocset() || pProperty.isStoreAsMetaIndex();
        }

        return(storeAsDim);
    }

    /**
     * The type parameter lets a post-processor receive a specific exporter subclass;
     * afterRecordSubmits passes this exporter through the raw array type.
     */
    public interface RecordsSubmittedPostProcessor<T extends PerApplicationExporter> {
        public void processSubmittedRecords(EndecaContext pContext,
                                                                                    IndexingTask pTask,
                                                                                    T pExporter,
                                                                                    Records pRecords)
            throws IndexingException;
    }
}
