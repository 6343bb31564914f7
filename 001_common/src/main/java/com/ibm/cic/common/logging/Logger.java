/*
 * Filters and builds log entries per named logger and routes them to the LogManager listeners.
 * Each convenience method goes through logMessage or status, which check minLevel before doing any
 * work, and then through the private log, which builds a LogEntry and calls dispatch;
 * SupplementaryLogger overrides dispatch to write to its own file. The level comes, in this order,
 * from an explicit setMinLevel, from the logger's debug option, and otherwise is INFO. start and
 * stop keep a per-thread stack of entries for logging elapsed times.
 */
package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.ICicStatus;
import com.ibm.cic.common.core.utils.Statuses;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;

/**
 * Named logger. Entries pass the level of the logger and then go to the listeners of the
 * {@link LogManager} (console and XML log file), each with its own level.
 * <p>
 * The level of a logger comes from <code>log.properties</code> (see {@link LogManager}) and, for
 * loggers made for a plug-in or a debug option, from the Eclipse debug options: a true debug
 * option turns on all of the logger's entries, the matching <code>&lt;id&gt;/logging/...</code>
 * option gives a level by name.
 * <p>
 * Messages are NLS message fields with their arguments bound as by
 * {@link org.eclipse.osgi.util.NLS#bind(String, Object[])}; for info, warning and error entries
 * the uid is looked up from the <code>$uid</code> field of the message. When the last argument
 * is a Throwable, it is also the exception of the entry.
 */
public class Logger {

	private static final String GLOBAL_LOGGER_NAME = "global"; //$NON-NLS-1$

	/** Level of a logger that has no level set. */
	private static final int DEFAULT_LEVEL = Level.INFO;

	private static final Object[] NO_ARGS = new Object[0];

	private final String name;

	/** Entries below this level are not made. */
	private volatile int minLevel = DEFAULT_LEVEL;

	/** Level given by the logger's debug option, -1 if none. */
	private volatile int debugLevel = -1;

	/**
	 * A synchronized map, so setAttr and getAttr may be called from different threads.
	 */
	private final Map<String, String> attrs = Collections.synchronizedMap(new HashMap<String, String>());

	/** Per thread, the entries given to {@link #start(LogEntry)} and not yet stopped. */
	private final ThreadLocal<LinkedList<LogEntry>> starts = new ThreadLocal<LinkedList<LogEntry>>() {
		// Each thread gets its own stack, so a stop on one thread never pairs with a start on
		// another.
		protected LinkedList<LogEntry> initialValue() {
			return new LinkedList<LogEntry>();
		}
	};

	Logger(String name) {
		this.name = name;
	}

	/**
	 * @return the logger named after the class that calls this method
	 */
	public static Logger getLogger() {
		// getCallerClass gives the class that called this method, so the logger is named after it;
		// a helper that wraps this call would get its own name instead.
		Class caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return getLogger(caller);
	}

	/**
	 * @return the logger named after the class
	 */
	public static Logger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	/**
	 * The logger named after the class, whose level also comes from the debug option
	 * <code>&lt;plugin id&gt;/debug/&lt;simple class name&gt;</code>.
	 * 
	 * @param clazz
	 * @param plugin may be null (plug-in not started)
	 */
	public static Logger getLogger(Class clazz, Plugin plugin) {
		Logger logger = getLogger(clazz);
		// The debug option is looked up by the simple class name, so two classes with the same
		// simple name in one plug-in use the same option.
		logger.useDebugOption(LogManager.getDebugOption(LogUtil.getSimpleName(clazz.getName()), plugin));
		return logger;
	}

	/**
	 * @return the logger named <code>parent name.child</code>
	 */
	public static Logger getLogger(Logger parent, String child) {
		return getLogger(parent.getName() + '.' + child);
	}

	public static Logger getLogger(String name) {
		return LogManager.getLogger(name);
	}

	/**
	 * The logger named after a debug option, e.g. <code>com.ibm.cic.common.core/debug/downloads</code>;
	 * the option turns its debug entries on.
	 */
	public static Logger getLoggerUsingDebug(String debugOption) {
		Logger logger = getLogger(debugOption);
		logger.useDebugOption(debugOption);
		return logger;
	}

	public static Logger getGlobalLogger() {
		return getLogger(GLOBAL_LOGGER_NAME);
	}

	/**
	 * A new logger writing to its own XML file in the sub-directory <code>name</code> of the log
	 * directory, not to the main log. The file is made with the first entry.
	 */
	public static SupplementaryLogger getSupplementaryLogger(String name) {
		// makes sure logging, and with it the log directory, is set up
		getGlobalLogger();
		// Each call returns a new instance, not a cached one, so two calls with one name give two
		// loggers with separate counts.
		return new SupplementaryLogger(name);
	}

	private void useDebugOption(String debugOption) {
		// -1 means the option gives no level, and the logger keeps its current level; otherwise
		// the level is remembered, so that clearAttrs and setMinLevel(-1) can fall back to it.
		int level = LogManager.getLevelFromDebug(debugOption);
		if (level != -1) {
			debugLevel = level;
			setMinLevel(level);
		}
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/**
	 * Set the level of this logger; the listeners take its entries from this level on too.
	 * 
	 * @param level a {@link Level}, or -1 to go back to the default
	 */
	public void setMinLevel(int level) {
		// The fallback order is explicit level, then debug level, then INFO; e.g. setMinLevel(-1)
		// restores DEBUG when debugLevel is 1, and sets INFO when there is no debug level.
		int l = level != -1 ? level : debugLevel;
		minLevel = l != -1 ? l : DEFAULT_LEVEL;
		// LogManager receives l rather than minLevel, so it is passed -1 when neither an explicit
		// nor a debug level exists.
		LogManager.setLevelAll(l, this);
	}

	/**
	 * @return the attribute set for this logger in <code>log.properties</code>
	 *         (<code>&lt;logger&gt;/&lt;attribute&gt;=value</code>), or null
	 */
	public String getAttr(String attrName) {
		return attrs.get(attrName);
	}

	public void setAttr(String attrName, String value) {
		attrs.put(attrName, value);
	}

	/**
	 * Forget the attributes, and the level set from properties: the logger goes back to the level
	 * of its debug option, or the default. Used before the properties are applied again.
	 */
	public void clearAttrs() {
		attrs.clear();
		// Unlike setMinLevel(-1), this tells LogManager only when a debug level exists.
		minLevel = debugLevel != -1 ? debugLevel : DEFAULT_LEVEL;
		if (debugLevel != -1) {
			LogManager.setLevelAll(debugLevel, this);
		}
	}

	public boolean isLoggable(int level) {
		return level >= minLevel;
	}

	public boolean isDebugLoggable() {
		return isLoggable(Level.DEBUG);
	}

	/**
	 * Make an entry.
	 * 
	 * @param level
	 * @param href link that goes with the message, or null
	 * @param startNum number of the entry whose timing this entry ends, or 0
	 * @param uid uid of the message, or null
	 * @param exception or null
	 * @param message message or NLS message key text
	 * @param args arguments bound into the message
	 * @return the entry, or null if the level is not logged
	 */
	public LogEntry log(int level, String href, int startNum, String uid, Throwable exception, String message, Object... args) {
		// The level check comes first, so nothing is done for a filtered entry, not even the stack
		// walk of LogEntry.
		if (!isLoggable(level)) {
			return null;
		}
		return log(level, href, startNum, uid, exception, message, null, args);
	}

	private LogEntry log(int level, String href, int startNum, String uid, Throwable exception, String message, String additionalInfo, Object[] args) {
		LogEntry entry = new LogEntry(level, name, startNum, uid, href, exception, message, additionalInfo, args);
		// A RuntimeException from dispatch is reported and swallowed, so logging does not throw
		// into the caller; the entry is returned either way.
		try {
			dispatch(entry);
		} catch (RuntimeException e) {
			LogManager.reportError(e);
		}
		return entry;
	}

	/**
	 * Hand the entry to the listeners.
	 */
	void dispatch(LogEntry entry) {
		LogManager.logAll(entry);
	}

	private LogEntry logMessage(int level, boolean lookupUid, Throwable exception, String message, Object[] args) {
		if (!isLoggable(level)) {
			return null;
		}
		// An explicit exception wins; otherwise a Throwable given as the last argument, e.g.
		// error(msg, file, e), becomes the entry's exception while still being bound into the
		// message.
		if (exception == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			exception = (Throwable) args[args.length - 1];
		}
		return log(level, null, 0, lookupUid ? getUid(message) : null, exception, message, null, args);
	}

	/**
	 * @return the uid of the message field, from its <code>$uid</code> field, or null
	 */
	private static String getUid(String message) {
		if (message == null) {
			return null;
		}
		try {
			// The uid comes from a status built for the message; any runtime or linkage failure,
			// such as while the messages are still being set up, gives null instead of an error.
			return Statuses.ST.createStatus(IStatus.INFO, 0, null, message).getUid();
		} catch (RuntimeException e) {
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}

	/**
	 * @return the entry, for {@link #start(LogEntry)}; null if debug is not logged
	 */
	public LogEntry debug(String message, Object... args) {
		return logMessage(Level.DEBUG, false, null, message, args);
	}

	/**
	 * Debug entry for any object: a status with its children, a throwable with its stack, else
	 * the text of the object.
	 * 
	 * @return the entry, for {@link #start(LogEntry)}; null if debug is not logged
	 */
	public LogEntry debug(Object o) {
		if (o instanceof IStatus) {
			// Statuses given here are logged at DEBUG whatever their severity, unlike
			// status(IStatus).
			return status(Level.DEBUG, (IStatus) o);
		}
		if (o instanceof Throwable) {
			return debug((Throwable) o);
		}
		return logMessage(Level.DEBUG, false, null, LogUtil.toString(o), NO_ARGS);
	}

	public LogEntry debug(Throwable t) {
		return logMessage(Level.DEBUG, false, t, LogUtil.toString(t), NO_ARGS);
	}

	public void info(String message, Object... args) {
		logMessage(Level.INFO, true, null, message, args);
	}

	public void warning(String message, Object... args) {
		logMessage(Level.WARNING, true, null, message, args);
	}

	public void warning(Throwable t) {
		// The throwable is both the exception and the only argument, so the message text can show
		// it.
		logMessage(Level.WARNING, true, t, Messages.Logger_Unexpected_Exception_Warning, new Object[] { t });
	}

	public void error(String message, Object... args) {
		logMessage(Level.ERROR, true, null, message, args);
	}

	public void error(Throwable t) {
		logMessage(Level.ERROR, true, t, Messages.Logger_Unexpected_Exception_Error, new Object[] { t });
	}

	public void error(Throwable t, String message, Object... args) {
		logMessage(Level.ERROR, true, t, message, args);
	}

	/**
	 * Error entry without looking up the uid of the message; for use while the messages are set
	 * up.
	 */
	public void errorNoUid(String message, Object... args) {
		logMessage(Level.ERROR, false, null, message, args);
	}

	/**
	 * Log a status at the level of its severity (error, warning, info; OK at debug), with its
	 * uid, explanation, user action and children.
	 */
	public void status(IStatus status) {
		status(toLevel(status.getSeverity()), status);
	}

	/**
	 * Log a status unless it is OK.
	 */
	public void statusNotOK(IStatus status) {
		if (!status.isOK()) {
			status(status);
		}
	}

	private static int toLevel(int severity) {
		// Severity bits are tested from the most severe down, so a mix of ERROR and WARNING bits
		// gives ERROR, and OK, having no bits, gives DEBUG.
		if ((severity & IStatus.ERROR) != 0) {
			return Level.ERROR;
		}
		if ((severity & IStatus.WARNING) != 0) {
			return Level.WARNING;
		}
		// CANCEL is logged at INFO.
		if ((severity & (IStatus.INFO | IStatus.CANCEL)) != 0) {
			return Level.INFO;
		}
		return Level.DEBUG;
	}

	private LogEntry status(int level, IStatus status) {
		if (!isLoggable(level)) {
			return null;
		}
		String uid = null;
		String message = null;
		Object[] args = NO_ARGS;
		StringBuffer info = new StringBuffer();
		// For ICicStatus the unbound original message and its arguments are used, so the entry
		// keeps the message key; the arguments are taken only when there is an original message.
		if (status instanceof ICicStatus) {
			ICicStatus cicStatus = (ICicStatus) status;
			uid = cicStatus.getUid();
			message = cicStatus.getOrigMessage();
			if (message != null && cicStatus.getMessageArgs() != null) {
				args = cicStatus.getMessageArgs();
			}
			appendLine(info, 0, cicStatus.getExplanation());
			appendLine(info, 0, cicStatus.getUserAction());
		}
		if (message == null) {
			message = status.getMessage();
		}
		// Children start at indent 1, below the explanation and user action at 0; each deeper
		// level adds two more spaces.
		appendChildren(info, 1, status);
		return log(level, null, 0, uid, status.getException(), message, info.toString(), args);
	}

	private static void appendChildren(StringBuffer sb, int indent, IStatus status) {
		for (IStatus child : status.getChildren()) {
			// Each child becomes one line such as "WARNING: text (exception)", and its own
			// children follow it before the next sibling.
			StringBuffer line = new StringBuffer(Level.getName(toLevel(child.getSeverity()))).append(": ").append(child.getMessage()); //$NON-NLS-1$
			if (child.getException() != null) {
				line.append(" (").append(LogUtil.toString(child.getException())).append(')'); //$NON-NLS-1$
			}
			appendLine(sb, indent, line.toString());
			appendChildren(sb, indent + 1, child);
		}
	}

	private static void appendLine(StringBuffer sb, int indent, String line) {
		if (line == null || line.length() == 0) {
			return;
		}
		if (sb.length() > 0) {
			sb.append(LogUtil.NEWLINE);
		}
		for (int i = 0; i < indent; i++) {
			sb.append("  "); //$NON-NLS-1$
		}
		sb.append(line);
	}

	/**
	 * Start timing: the matching {@link #stop()} logs the time since the entry, at its level.
	 * Calls nest per thread.
	 * 
	 * @param entry from {@link #debug(String, Object...)}; null (not logged) times nothing
	 */
	public void start(LogEntry entry) {
		// A null entry is pushed as well, so the matching stop still pops it and the nesting stays
		// in step.
		starts.get().addFirst(entry);
	}

	/**
	 * End the timing of the last {@link #start(LogEntry)} of this thread and log the elapsed
	 * seconds.
	 */
	public void stop() {
		LinkedList<LogEntry> stack = starts.get();
		// A stop with nothing started logs a warning rather than throwing.
		if (stack.isEmpty()) {
			warning(Messages.Logger_Stop_Called_Without_Matching_Start, name);
			return;
		}
		LogEntry start = stack.removeFirst();
		if (start != null) {
			long elapsed = System.currentTimeMillis() - start.getTime();
			// Adding 1000 and dropping the first digit pads the milliseconds to three digits; e.g.
			// an elapsed 2045 gives "045" and the text "2.045".
			String millis = Long.toString(1000 + elapsed % 1000).substring(1);
			// Logged at the start entry's level with its number as startNum, so a reader can pair
			// the two; the private log is called directly, so this entry is written even if the
			// level was raised after start.
			log(start.getLevel(), null, start.getNum(), null, null, Messages.Logger_Elapsed_Time_Seconds_For, null, new Object[] { elapsed / 1000 + "." + millis, start.getFormattedMessage() }); //$NON-NLS-1$
		}
	}

	/**
	 * A logger with its own XML file, counting its errors and warnings; see
	 * {@link SupplementaryLoggerRunIfLastManager}.
	 */
	public static class SupplementaryLogger extends Logger {

		private static final String EXTENSION = "xml"; //$NON-NLS-1$

		private FileLog fileLog = null;

		private int errorCount = 0;

		private int warningCount = 0;

		SupplementaryLogger(String name) {
			super(name);
		}

		/**
		 * Synchronized with open, close and the counters, so the counts and the lazily opened file
		 * stay consistent across threads; entries are counted even when no file could be made.
		 */
		synchronized void dispatch(LogEntry entry) {
			if (entry.getLevel() >= Level.ERROR) {
				errorCount++;
			} else if (entry.getLevel() == Level.WARNING) {
				warningCount++;
			}
			FileLog log = open();
			if (log != null) {
				log.logEntry(entry);
			}
		}

		/**
		 * The file is made on first use only; if that fails, fileLog stays null and the next call
		 * tries again.
		 */
		private FileLog open() {
			if (fileLog == null) {
				File file = LogManager.createSupplementaryLogFile(getName(), EXTENSION);
				if (file != null) {
					fileLog = new FileLog(file);
				}
			}
			return fileLog;
		}

		public synchronized int getErrorCount() {
			return errorCount;
		}

		public synchronized int getWarningCount() {
			return warningCount;
		}

		/**
		 * @return the path of the log file, made if it is not there yet; null if it cannot be
		 *         made
		 */
		public synchronized String getPath() {
			FileLog log = open();
			return log == null || log.getFile() == null ? null : log.getFile().getPath();
		}

		/**
		 * Finish the log file; later entries are dropped.
		 */
		public synchronized void close() {
			if (fileLog != null) {
				fileLog.close();
			}
		}

		/**
		 * Close and delete the log file.
		 */
		public synchronized void delete() {
			close();
			// fileLog is kept after close, so its file can still be found and deleted here.
			if (fileLog != null && fileLog.getFile() != null) {
				fileLog.getFile().delete();
			}
		}
	}
}
