package atg.endeca.index;

import atg.endeca.index.admin.IndexingTask;
import atg.endeca.index.configuration.IndexingApplicationConfiguration;
import atg.endeca.index.record.Records;
import atg.nucleus.GenericService;
import atg.repository.search.indexing.Context;
import atg.repository.search.indexing.DocumentSubmitter;
import atg.repository.search.indexing.DocumentSubmitterSession;
import atg.repository.search.indexing.IndexingException;
import atg.repository.search.indexing.IndexingSynchronization;

import java.util.List;

/**
 * Override this class to export additional records, i.e. records not directly
 * exported from repository during any given indexing task. The records to be
 * exported are as required by the indexable that hosts this sync.
 * <p>
 * This synchronization if hooked properly will run once for each application.
 * <p>
 * Given that this runs once per application, and any given repository items can
 * be exported for multiple applications each synchronization must keep track
 * of its own sets (if necessary) to avoid duplicating exports.
 * <p>
 * Note: If this synchronization is used for more then one indexable, if
 * necessary you can have this synch delegate actions to other synchs registered
 * with other indexables that this sync is registered with. This sync will be
 * only given the indexable that contributed this sync, and you are free to
 * delegate beforeSessionEnd() calls to other synchs that you may want to
 * invoke/fire "on behalf of" this indexable.
 * 
 * @version $Id:
 *          //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca
 *          /index/ExporterHelperIndexingSynchronization.java#4 $
 * @param <E>
 *            the type of the PerApplicationExporter that is associated with
 *            indexable that is managing this sync definition.
 */
public abstract class ExporterHelperIndexingSynchronization<E extends PerApplicationExporter> extends GenericService implements IndexingSynchronization {
    public static String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/ExporterHelperIndexingSynchronization.java#4 $$Change: 1179550 $";

    /**
     * @beaninfo The associated exporter.
     */
    private E mExporter;

    public void setExporter(final E pExporter) {
        mExporter = pExporter;
    }

    public E getExporter() {
        return mExporter;
    }

    /**
     * Needs the exporter to be set first; delegates to its document submitter.
     */
    public DocumentSubmitter getDocumentSubmitter() {
        return getExporter().getDocumentSubmitter();
    }

    /**
     * See header comments on base interface.
     */
    @Override
    public abstract void afterSessionStart(final Context pContext) throws IndexingException;

    /**
     * Allows an implementation to decide if they want to generate additional
     * records in the context of the current indexing job (context). If
     * additional records are necessary, this should return true, else false to
     * indicate that the indexing job is already exporting all the records that
     * are required for any of the applications.
     * <p>
     * NOTE: This method is called from beforeSessionEnd() before the indexing
     * session has been closed, so it has access to data collected during the
     * entire indexing job. If this returns true then
     * createAdditionalRecordsForCurrentApplication() will be called followed by
     * exportRecords otherwise not, and
     * createAdditionalRecordsForCurrentApplication() will not even be called.
     * 
     * @param pContext
     *            the current session context
     * @return true if we need to create additional records else false indicating
     *         that additional records are not required.
     */
    protected abstract boolean shouldSubmitAdditionalRecords(final EndecaContext pContext);

    /**
     * <strong>NOTE: </strong> Will be called only if this object's
     * shouldSubmitAdditionalRecords() method returns true. In which cases it is
     * expected to create additional records to be exported.
     * 
     * @return the records to be indexed for the current application, or null
     *         or empty if there are none.
     */
    protected abstract Records createAdditionalRecordsForCurrentApplication(final EndecaContext pContext) throws IndexingException;

    /**
     * Returns the indexing task of the indexable in the current indexing job
     * that contributed this indexing synchronization.
     * 
     * @param pCurrentTask
     *            the current indexing task
     * @return an indexing task associated with this exporter if one is found
     *         else null.
     */
    protected IndexingTask getIndexingTaskOfExporter(final IndexingTask pCurrentTask) {
        // Without a current task there is no job to search, so the result is null.
        if (pCurrentTask == null) {
            return null;
        }

        final List<IndexingTask> tasks = pCurrentTask.getIndexingJob().getAllTasks();

        final E exporter = getExporter();
        for (final IndexingTask task : tasks) {
            // Matches by identity against this exact exporter instance; the first matching task
            // wins.
            if (exporter == task.getIndexable()) {
                return task;
            }
        }

        return null;
    }

    @Override
    public void beforeSessionEnd(final Context pContext) throws IndexingException {
        // Only proceed if the exporter uses the same indexing output config as
        // the current session.
        if (pContext.getIndexingOutputConfig() != getExporter().getIndexingOutputConfig()) {
            vlogWarning("Indexing output config of our exporter is not the same as the current indexing session. Giving up.");
            return;
        }

        // The context must be an EndecaContext.
        final EndecaContext econtext = (EndecaContext) pContext;
        if (!shouldSubmitAdditionalRecords(econtext)) {
            return;
        }

        // The thread-local current task is preferred. Without one, the task stored in the
        // context's global attributes is used.
        final IndexingTask task = IndexingTask.getCurrentIndexingTask() != null ? IndexingTask.getCurrentIndexingTask() : (IndexingTask) pContext
                        .getGlobalAttribute(EndecaContext.ATTR_INDEXING_TASK);

        final IndexingApplicationConfiguration indexAppConfig = getExporter().getIndexingApplicationConfiguration();

        // Create and export the additional records once for each application
        indexAppConfig.executeForEachApplication(econtext, new IndexingApplicationConfiguration.WithEachApplicationContextAction() {
            @Override
            public void performActionForApplication(final Context pContext) throws IndexingException {
                // Runs once per application. Null or empty records end this application early,
                // before any submitter session is opened.
                final Records records = createAdditionalRecordsForCurrentApplication(econtext);
                final String strAppName = getCurrentApplicationName(pContext);
                // Assuming something is getting indexed, make another document
                // submitter session and let all the
                // records to be processed by the indexing output config
                if (records == null || records.getRecordCount() == 0) {
                    vlogDebug("No additional records produced for application {0}", strAppName);
                    return;
                }

                // The caller's session is saved here and restored in the finally block, so the
                // surrounding indexing session keeps its own submitter session.
                final DocumentSubmitterSession sessionRestore = pContext.getDocumentSubmitterSession();
                final DocumentSubmitterSession session = getDocumentSubmitter().beginSession("Incremental");
                final IndexingTask taskExporter = getIndexingTaskOfExporter(task);
                IndexingTask taskRestore = null;
                // The thread-local task is swapped to the exporter's task only when one is found.
                // The finally block puts the previous task back for the calling thread.
                if (taskExporter != null) {
                    taskRestore = IndexingTask.sCurrentTaskThreadLocal.get();
                    IndexingTask.sCurrentTaskThreadLocal.set(taskExporter);
                }

                boolean bSuccess = false;
                try {
                    econtext.setDocumentSubmitterSession(session);
                    // The guard avoids building the XML string when debug logging is off.
                    if (isLoggingDebug()) {
                        vlogDebug("Exporting records {0} for locale {1} application {2}.", records, pContext.getCurrentDocumentLocale(), strAppName);
                        vlogDebug("Writing: {0}", records.getAsXMLString(ExporterHelperIndexingSynchronization.this));
                    }

                    // The exporter's own task is preferred over the current one.
                    getExporter().exportRecords(records, taskExporter != null ? taskExporter : task, econtext);
                    bSuccess = true;
                } finally {
                    if (taskExporter != null) {
                        IndexingTask.sCurrentTaskThreadLocal.set(taskRestore);
                    }
                    pContext.setDocumentSubmitterSession(sessionRestore);
                    // Cancel the session on failure, otherwise end it.
                    if (session != null) {
                        // bSuccess becomes true only after exportRecords returns, so any exception
                        // cancels the session instead of ending it.
                        if (!bSuccess) {
                            getDocumentSubmitter().cancelSession(session);
                        } else {
                            getDocumentSubmitter().endSession(session);
                        }
                    }
                }
            }
        });
    }

    /**
     * Gets the application key from the application indexing context.
     * 
     * @param pContext
     *            The context that contains the application key of the current
     *            application.
     * @return A string representing the application key.
     */
    protected String getCurrentApplicationKey(final Context pContext) {
        return getExporter().getApplicationKeyFromContext(pContext);
    }

    /**
     * Gets the name of the current application from the application indexing
     * context.
     * 
     * @param pContext
     *            The context of the current application.
     * @return The name of the current application.
     */
    protected String getCurrentApplicationName(final Context pContext) {
        return getExporter().getIndexingApplicationConfiguration().getApplicationName(pContext);
    }
}
