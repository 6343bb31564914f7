/*
 * Captures one log record in final fields at the moment it is made: a process-wide sequence
 * number, the time, the thread name and, as caller, the first stack frame outside the logging
 * classes. Logger builds entries and hands them to the listeners, which read them through the
 * getters. getFormattedMessage binds the arguments with NLS only when it is read, then appends the
 * additional information after a line break.
 */
package com.ibm.cic.common.logging;

import org.eclipse.osgi.util.NLS;

/**
 * One record written by a {@link Logger}: the message key (or text) with its arguments, the level,
 * the time, the logging thread and the calling class and method.
 */
public class LogEntry {

	/** Classes (with their nested classes) whose frames are skipped when the caller is looked up. */
	private static final String[] LOGGING_FRAMES = { "com.ibm.cic.common.logging.Logger", //$NON-NLS-1$
			"com.ibm.cic.common.logging.LogEntry", //$NON-NLS-1$
			"com.ibm.cic.common.logging.ExceptionUtil", //$NON-NLS-1$
			"com.ibm.cic.common.core.internal.utils.CicCommonCoreTrace", //$NON-NLS-1$
			"com.ibm.cic.common.core.internal.utils.CicCommonCoreDateTrace", //$NON-NLS-1$
			"com.ibm.cic.common.core.internal.utils.CicCommonCorePluginTrace" }; //$NON-NLS-1$

	private static final Object[] NO_ARGS = new Object[0];

	private static int lastNum = 0;

	private final int level;
	private final String loggerName;
	private final long time;
	private final int num;
	private final int startNum;
	private final String threadName;
	private final String callingClass;
	private final String callingMethod;
	private final String message;
	private final String additionalInfo;
	private final Object[] args;
	private final String uid;
	private final String href;
	private final Throwable exception;

	/**
	 * Package-private, so only this package creates entries; because time, thread and caller are
	 * read here, an entry must be built on the thread and inside the call that logs it.
	 */
	LogEntry(int level, String loggerName, int startNum, String uid, String href, Throwable exception, String message, String additionalInfo, Object[] args) {
		this.level = level;
		this.loggerName = loggerName;
		this.time = System.currentTimeMillis();
		this.num = nextNum();
		this.startNum = startNum;
		this.threadName = Thread.currentThread().getName();
		// After this uid and message are never null, so formatters need no null checks for them;
		// href, additionalInfo and exception may stay null.
		this.uid = uid == null ? "" : uid; //$NON-NLS-1$
		this.href = href;
		this.exception = exception;
		this.message = message == null ? "" : message; //$NON-NLS-1$
		this.additionalInfo = additionalInfo;
		this.args = args == null ? NO_ARGS : args;

		String className = null;
		String methodName = null;
		// Walks the current stack from the top and takes the first frame not in LOGGING_FRAMES; if
		// every frame is a logging frame, caller class and method stay null.
		for (StackTraceElement frame : new Throwable().getStackTrace()) {
			if (!isLoggingFrame(frame.getClassName())) {
				className = frame.getClassName();
				methodName = frame.getMethodName();
				break;
			}
		}
		this.callingClass = className;
		this.callingMethod = methodName;
	}

	/**
	 * Synchronized so two threads never get the same number; numbers start at 1, which lets a
	 * startNum of 0 mean that there is no start entry.
	 */
	private static synchronized int nextNum() {
		return ++lastNum;
	}

	private static boolean isLoggingFrame(String className) {
		for (String name : LOGGING_FRAMES) {
			// Matches the exact name or a nested class ('$' right after it), so
			// Logger$SupplementaryLogger is skipped but a class named LoggerFactory in the same
			// package is not.
			if (className.startsWith(name) && (className.length() == name.length() || className.charAt(name.length()) == '$')) {
				return true;
			}
		}
		return false;
	}

	public int getLevel() {
		return level;
	}

	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * @return the time the entry was made, in milliseconds
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return the sequence number of this entry, unique in this process
	 */
	public int getNum() {
		return num;
	}

	/**
	 * @return the number of the entry that started the timing this entry ends, or 0
	 */
	public int getStartNum() {
		return startNum;
	}

	public String getThreadName() {
		return threadName;
	}

	/**
	 * @return the class that made the entry, or null if not known
	 */
	public String getCallingClass() {
		return callingClass;
	}

	/**
	 * @return the method that made the entry, or null if not known
	 */
	public String getCallingMethod() {
		return callingMethod;
	}

	/**
	 * @return the message with its arguments bound, followed by any additional information
	 */
	public String getFormattedMessage() {
		// Without arguments the text is returned unbound, so braces in a plain message are kept
		// exactly as written.
		String result = args.length == 0 ? message : NLS.bind(message, args);
		return appendAdditionalInfo(result);
	}

	/**
	 * @return the message as given, arguments not bound, followed by any additional information
	 */
	public String getMessageWithAdditionalInfo() {
		return appendAdditionalInfo(message);
	}

	private String appendAdditionalInfo(String msg) {
		if (additionalInfo == null || additionalInfo.length() == 0) {
			return msg;
		}
		return msg + LogUtil.NEWLINE + additionalInfo;
	}

	/**
	 * @return the uid of the message, or an empty string; never null
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @return the link that goes with the message, or null
	 */
	public String getHref() {
		return href;
	}

	public int getArgCount() {
		return args.length;
	}

	public Object getArg(int i) {
		return args[i];
	}

	/**
	 * @return the exception of the entry, or null
	 */
	public Throwable getException() {
		return exception;
	}

	public String toString() {
		return Level.getName(level) + ' ' + loggerName + ": " + getFormattedMessage(); //$NON-NLS-1$
	}
}
