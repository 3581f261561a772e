package atg.endeca.index.admin;

import atg.core.util.ResourceUtils;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The enumeration of possible statuses for the various index jobs.
 */
public enum Status {
	
	/**
	 * Indicates the job is not yet running, but is waiting an available thread
	 * to start running.
	 */
	PENDING,
	/**
	 * Indicates that the job is running.
	 */
	RUNNING,
	/**
	 * Indicates that the job has finished running and now is waiting for the
	 * cleanup thread to complete the cleanup step for the job.
	 */
	WAITING_FOR_CLEANUP,
	/**
	 * Indicates that the cleanup thread is running the cleanup step for the
	 * job.
	 */
	CLEANING,
	/**
	 * Indicates that the job is performing the cancelation or undo process.
	 */
	CANCELING,
	/**
	 * Indicates that the job has run successfully.
	 */
	COMPLETE,
	/**
	 * Indicates that the job was successfully canceled or undone.
	 */
	CANCELED;
	
	/**
	 * The class version string.
	 */
	public static final String CLASS_VERSION = "$Id: //product/DAF/version/11.2/Endeca/Index/src/java/classes/atg/endeca/index/admin/Status.java#3 $";

	/**
	 * Loaded once when the enum class initializes; getDisplayName uses it whenever no locale is
	 * given.
	 */
	static ResourceBundle sResourceBundle = 
			ResourceUtils.getBundle(getResourceBundleName());

	/**
	 * Returns the name of the resource bundle in which this class is localized.
	 * 
	 * @return The name of the resource bundle in which this class is localized.
	 */
	public static String getResourceBundleName() {
		// The bundle name is the fully qualified class name plus "Tags", which gives
		// "atg.endeca.index.admin.StatusTags".
		return Status.class.getName() + "Tags";
	}

	/**
	 * Returns a localized string description of this status suitable for
	 * display.
	 * 
	 * @param pLocale
	 *            The {@code Locale} for which to format this object.
	 * @return The string representation of this status suitable for display.
	 */
	public String getDisplayName(Locale pLocale) {
		ResourceBundle bundle;
		if (pLocale == null) {
			bundle = sResourceBundle;
		}
		else {
			bundle = ResourceUtils.getBundle(getResourceBundleName(), pLocale);
		}
		// A missing key falls back to the constant name, so a status without a translation still
		// shows as, for example, "WAITING_FOR_CLEANUP".
		if (bundle.containsKey(name())) {
			return bundle.getString(name());
		}
		else {
			return name();
		}
	}

	/**
	 * Checks if the status indicates that the job is actively running.
	 * 
	 * @return true if the status indicates the job is in-process, otherwise
	 *         false.
	 */
	public boolean isInProcess() {
		// RUNNING, WAITING_FOR_CLEANUP, CLEANING and CANCELING count as in process. A newly added
		// constant also counts as in process unless it is excluded here.
		return this != Status.PENDING && this != Status.COMPLETE && this != Status.CANCELED;
	}

	/**
	 * Checks if the status indicates that the job is no longer in the
	 * {@link #PENDING} status.
	 * 
	 * @return true if the job has started running.
	 */
	public boolean hasStarted() {
		return this != Status.PENDING;
	}

	/**
	 * Checks if the job has finished running. A job has finished if it has a
	 * status of {@link #COMPLETE} or {@link #CANCELED}. Note - a status of
	 * {@link #WAITING_FOR_CLEANUP} indicates the job itself has finished, but
	 * not the entire operation.
	 * 
	 * @return true if the job has finished running. false, otherwise.
	 */
	public boolean isFinished() {
		return this == COMPLETE || this == CANCELED;
	}

	/**
	 * Utility method that returns a {@link Status} status for the given ordinal
	 * value.
	 * 
	 * @param pOrdinal
	 *            The ordinal value of the status to return.
	 * @return The {@link Status} status for the given ordinal value, or null
	 *         if there is none.
	 */
	public static Status getStatusForOrdinal(int pOrdinal) {
		// Ordinals follow declaration order, so reordering the constants changes which status a
		// stored ordinal maps to. Negative or out-of-range ordinals return null rather than
		// throwing.
		for (Status statusCur : Status.values()) {
			if (statusCur.ordinal() == pOrdinal) {
				return statusCur;
			}
		}
		return null;
	}
}
