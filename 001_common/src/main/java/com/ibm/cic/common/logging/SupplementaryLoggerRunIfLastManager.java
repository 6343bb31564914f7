package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.utils.RefCount;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SupplementaryLoggerRunIfLastManager ensures a slog action is only done when
 * all slog owners are finished with it.
 * <p>
 * When a supplementary logger is shared between two owners, one owner may need
 * to know when the other has completed.
 */
public class SupplementaryLoggerRunIfLastManager {
	private SupplementaryLoggerRunIfLastManager() {
	}

	public static final SupplementaryLoggerRunIfLastManager INSTANCE = new SupplementaryLoggerRunIfLastManager();

	public interface ISupplementaryLoggerRunnable {
		/**
		 * Run the action which is needed when the last owner holding access to
		 * supplementary log is finished with it
		 * 
		 * @param slog
		 */
		public void run(Logger.SupplementaryLogger slog);
	}

	/**
	 * Maps each slog name to a reference count whose object is the shared supplementary logger.
	 */
	private static class SupplementaryLoggerRefCounted {
		private final Map<String, RefCount> slogs = Collections.synchronizedMap(new HashMap<String, RefCount>());

		/**
		 * The first owner creates the entry and fetches the logger; later owners only increment
		 * it, so all share one logger.
		 */
		public synchronized RefCount addRef(String slogName) {
			RefCount ref = slogs.get(slogName);
			if (ref != null) {
				ref.incrRefCount();
			} else {
				Logger.SupplementaryLogger slog = Logger.getSupplementaryLogger(slogName);
				ref = new RefCount(slog);
				slogs.put(slogName, ref);
			}
			return ref;
		}

		/**
		 * The entry is dropped at zero, so the next addRef for the name starts a fresh count and
		 * fetches the logger again; null means the name was not held.
		 */
		public synchronized RefCount removeRef(String slogName) {
			RefCount ref = slogs.get(slogName);
			if (ref != null) {
				ref.decrRefCount();
				if (ref.isZeroRefCount()) {
					slogs.remove(slogName);
				}
				return ref;
			}
			return null;
		}
	}

	/**
	 * Both INSTANCE methods that touch this map are synchronized on INSTANCE, as is
	 * runIfLastSupplementaryLogger, so count changes and the last-owner action are ordered
	 * together.
	 */
	private final SupplementaryLoggerRefCounted rcLogs = new SupplementaryLoggerRefCounted();

	/**
	 * <font color="#FF0000">Caution: Using your own slog may be dangerous
	 * because the slog resource may be shared with others. The slog object
	 * obtained from this context is usually used only while the reference count
	 * is incremented (when openRunIfLastContext is called). </font>
	 */
	public static class SupplementaryLoggerRunIfLastContext {

		private final String slogName;
		private final RefCount refCount;
		/**
		 * Usage flag which can be passed to {@link #checkUsed(Logger.SupplementaryLogger, int)}
		 * specifies slog can be used if it contains warnings or errors
		 */
		public final static int USE_IF_WARNINGS_OR_ERRORS = 0x00000001;
		/**
		 * Usage flag which can be passed to {@link #checkUsed(Logger.SupplementaryLogger, int)}
		 * specifies slog can be used if it contains error(s)
		 */
		public final static int USE_IF_ERRORS = 0x00000002;

		protected SupplementaryLoggerRunIfLastContext(String slogName, RefCount refCount) {
			this.slogName = slogName;
			this.refCount = refCount;
		}

		/**
		 * Is this context the only current holder of the supplementary logger?
		 * 
		 * @return true if the reference count is exactly one
		 */
		public boolean hasCreatedLog() {
			// Read without a lock, so the answer may already be stale when another owner opens or
			// closes at the same time.
			if (refCount.getRefCount() == 1) {
				return true;
			}
			return false;
		}

		/**
		 * Releases this owner's reference and, if it was the last owner of the
		 * supplementary logger, calls the run method of the
		 * {@link ISupplementaryLoggerRunnable} with the supplementary logger as
		 * the parameter
		 * 
		 * @param slogCheckRunnable
		 *            action to perform if the current owner is the last owner of
		 *            the supplementary logger
		 */
		public void runIfLastSupplementaryLogger(ISupplementaryLoggerRunnable slogCheckRunnable) {
			// Holding INSTANCE across remove and run means no new owner can open the same name
			// until the action finishes; the nested synchronized remove re-enters the same lock.
			synchronized (INSTANCE) { // INSTANCE sync'd twice: here and when removing ref count
				RefCount rc = INSTANCE.remove(slogName);
				if (rc == null) {
					// was removed already!?
					// indicates more owners than calls to openRunIfLastContext
					return;
				}
				// Only the caller whose release took the count to zero runs the action, so it runs
				// once per open cycle.
				if (rc.isZeroRefCount()) {
					Logger.SupplementaryLogger slog = (Logger.SupplementaryLogger) rc.getObject();
					slogCheckRunnable.run(slog);
				}
			}
		}

		/**
		 * Returns a slog to use. Returned logger may or may not already be in
		 * use by another owner.
		 * <p>
		 * <font color="#FF0000">Caution: This logger may be shared and modified
		 * by someone else. Although using this logger may be dangerous, it can
		 * be useful when someone else wants to be aware of a problem but
		 * doesn't mind or doesn't care about sharing the slog file and can
		 * afford staying in the critical region required when calling
		 * {@link #runIfLastSupplementaryLogger(ISupplementaryLoggerRunnable)}.
		 * Note the usage is very similar to the usage of an existing slog with
		 * another owner. </font>
		 * 
		 * @return supplementary logger which may be shared by others
		 */
		public Logger.SupplementaryLogger getSlog() {
			// Gives the logger held when the context was opened, even after this owner has
			// released it.
			return (Logger.SupplementaryLogger) refCount.getObject();
		}

		/***************************************************************************************
		 * HELPERS
		 **************************************************************************************/

		/**
		 * Returns true if slog has errors in its contents
		 * 
		 * @param slog
		 */
		public static boolean checkUsed(Logger.SupplementaryLogger slog) {
			return checkUsed(slog, USE_IF_ERRORS, true);
		}

		/**
		 * Returns true if slog has content matching the use flags
		 * 
		 * @param slog
		 * @param useFlags
		 *            use flags determine what log content counts as
		 *            "worth saving"
		 * @return true if slog considered "worth saving"
		 */
		public static boolean checkUsed(Logger.SupplementaryLogger slog, int useFlags) {
			return checkUsed(slog, useFlags, true);
		}

		/**
		 * Returns true if slog has content matching the use flags
		 * 
		 * @param slog
		 * @param useFlags
		 *            use flags determine what log content counts as
		 *            "worth saving"
		 * @param resetCheckpoint
		 *            currently unused
		 * @return true if slog considered "worth saving"
		 */
		public static boolean checkUsed(Logger.SupplementaryLogger slog, int useFlags, boolean resetCheckpoint) {
			// The flags are compared for equality, not tested as bits, so passing both bits
			// together (3) always returns false.
			if (useFlags == USE_IF_WARNINGS_OR_ERRORS) {
				if (slog.getErrorCount() > 0 || slog.getWarningCount() > 0) {
					return true;
				}
			}

			if (useFlags == USE_IF_ERRORS) {
				if (slog.getErrorCount() > 0) {
					return true;
				}
			}

			return false;
		}

	}

	// hide INSTANCE's remove(name) so it can only be accessed via
	// runnable return value
	private synchronized RefCount remove(String slogName) {
		// Returns the count after decrementing so the caller can tell if it was the last owner.
		RefCount rc = rcLogs.removeRef(slogName);
		return rc;
	}

	/**
	 * <b>Caution: This context object <i>must</i> be closed on all paths in order to avoid
	 * resource leak.</b> see {@link SupplementaryLoggerRunIfLastContext#runIfLastSupplementaryLogger(ISupplementaryLoggerRunnable)}
	 * 
	 * @param slogName
	 * @return context object which has already been opened for the caller
	 */
	public synchronized SupplementaryLoggerRunIfLastContext openRunIfLastContext(String slogName) {
		// Each call adds one reference and must be matched by one runIfLastSupplementaryLogger
		// call.
		RefCount rc = rcLogs.addRef(slogName);
		return new SupplementaryLoggerRunIfLastContext(slogName, rc);
	}

}
