/*
 * Writes log entries to the console: entries at ERROR level go to System.err and all others to
 * System.out, each through a SysLog that hands formatting back to this object's synchronized
 * format method. Before each write, logEntry checks whether System.err or System.out has been
 * replaced since its SysLog was built, and swaps in a new SysLog if so. The default Formatter
 * prints a heading of elapsed time, level, thread, class or logger and method, then the indented
 * message and any stack trace.
 */
package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Encodings;
import com.ibm.cic.common.core.utils.Util;

import java.io.OutputStream;

import org.eclipse.osgi.util.NLS;

/**
 * Logs records to the console.
 */
@SuppressWarnings("nls")
public class ConsoleLog implements ILogListener {

	/**
	 * Formatter implementation
	 */
	public static interface IFormatter {
		/**
		 * Formats entry and writes to the given buffer
		 * 
		 * @param buffer
		 * @param startTime
		 * @param entry
		 */
		void format(StringBuffer buffer, long startTime, LogEntry entry);
	}

	/**
	 * Taken when this log is created; headings show each entry's time minus this value as elapsed
	 * time.
	 */
	private final long startTime = System.currentTimeMillis();

	private SysLog syserr = new SysLog(System.err);

	private SysLog sysout = new SysLog(System.out);

	private IFormatter formatter = new Formatter();

	/**
	 * Synchronized because the default Formatter keeps the previous entry between calls, and both
	 * SysLogs share one formatter.
	 */
	public synchronized String format(LogEntry entry) {
		try {
			StringBuffer sb = new StringBuffer(128);
			formatter.format(sb, startTime, entry);
			return sb.toString();
		} catch (Throwable e) {
			// Catching Throwable means a failing formatter yields an error line instead of
			// stopping the caller's logging.
			return NLS.bind(Messages.ConsoleLog_Error_Formatting_Record, e);
		}
	}

	public static void formatFullHeading(int stackTraceLimit, StringBuffer sb, LogEntry entry, long startTime) {
		formatHeading(sb, entry, startTime);
		sb.append(LogUtil.NEWLINE).append("  ");
		formatNoHeading(stackTraceLimit, sb, entry);
	}

	public static void formatHeading(StringBuffer sb, LogEntry entry, long startTime) {
		// time
		LogUtil.appendElapsed(sb, entry.getTime() - startTime);
		// level
		sb.append(' ').append(Level.getName(entry.getLevel()));
		// thread
		sb.append(" [").append(entry.getThreadName()).append(']');
		// class or logger
		String className = entry.getCallingClass();
		sb.append(' ');
		// The logger name is used only when the calling class is null.
		sb.append(className != null ? className : entry.getLoggerName());
		// method
		String sourceMethod = entry.getCallingMethod();
		if (sourceMethod != null) {
			sb.append(' ').append(sourceMethod);
		}
	}

	public static void formatLevelHeading(int stackTraceLimit, StringBuffer sb, LogEntry entry) {
		sb.append(Level.getName(entry.getLevel()));
		sb.append(": ");
		formatNoHeading(stackTraceLimit, sb, entry);
	}

	public static void formatNoHeading(int stackTraceLimit, StringBuffer sb, LogEntry entry) {
		String msg = entry.getFormattedMessage();
		String uid = entry.getUid();
		// The uid must not be null; an empty uid leaves the message unprefixed, while uid "X1"
		// with message "done" gives "X1 done".
		if (!uid.isEmpty()) {
			msg = uid + ' ' + msg;
		}
		sb.append(LogUtil.indent(msg));
		Throwable e = entry.getException();
		if (e != null) {
			sb.append(LogUtil.NEWLINE);
			LogUtil.appendStackTrace(stackTraceLimit, sb, 1, e);
		}
		sb.append(LogUtil.NEWLINE);
	}

	/*
	 * @see com.ibm.cic.common.logging.ILogListener#close()
	 */
	@Override
	public void close() {
		syserr.close();
		sysout.close();
	}

	/*
	 * If the underlying stream has changed, create a new log for the new one.
	 */
	private SysLog checkLog(SysLog log, OutputStream os) {
		// Reference comparison, so a stream replaced through System.setErr or System.setOut makes
		// a new SysLog on the next entry.
		if (os != log.getOutputStream()) {
			// different stream, make new log (close old one first)
			log.close();
			return new SysLog(os);
		}
		return log;
	}

	/*
	 * @see com.ibm.cic.common.logging.ILogListener#logEntry(com.ibm.cic.common.logging.LogEntry)
	 */
	@Override
	public synchronized void logEntry(LogEntry entry) {
		// Only ERROR entries go to System.err; every other level goes to System.out.
		if (entry.getLevel() == Level.ERROR) {
			syserr = checkLog(syserr, System.err);
			syserr.logEntry(entry);
		} else {
			sysout = checkLog(sysout, System.out);
			sysout.logEntry(entry);
		}
	}

	/**
	 * Returns the formatter.
	 * 
	 * @return Returns the formatter.
	 */
	public IFormatter getFormatter() {
		return formatter;
	}

	/**
	 * @param formatter The formatter to set.
	 */
	public void setFormatter(IFormatter formatter) {
		this.formatter = formatter;
	}

	private static class Formatter implements IFormatter {

		private LogEntry prevEntry = null;

		@Override
		public void format(StringBuffer sb, long startTime, LogEntry entry) {
			if (!omitHeading(entry)) {
				formatHeading(sb, entry, startTime);
				sb.append(LogUtil.NEWLINE);
			}
			// The message and trace are always written; only the heading is optional. 4 is the
			// stack trace limit passed to LogUtil.
			formatNoHeading(4, sb, entry);
		}

		/**
		 * True when this entry and the previous one are both DEBUG from the same logger, calling
		 * class and calling method, so a run of such lines shares one heading.
		 */
		private boolean omitHeading(LogEntry entry) {
			// if previous line was a debug from the same logger, same source
			boolean result = prevEntry != null && entry.getLevel() == Level.DEBUG && prevEntry.getLevel() == Level.DEBUG && entry.getLoggerName().equals(prevEntry.getLoggerName()) && Util.equals(entry.getCallingClass(), prevEntry.getCallingClass()) && Util.equals(entry.getCallingMethod(), prevEntry.getCallingMethod());
			// Updated on every call, including when the heading is printed, so the comparison is
			// always with the entry just before.
			prevEntry = entry;
			return result;
		}

	}

	private class SysLog extends StreamLog {
		private OutputStream os;

		public SysLog(OutputStream os) {
			setOutputStream(os);
			this.os = os;
		}

		public OutputStream getOutputStream() {
			return os;
		}

		@Override
		public String format(LogEntry entry) {
			return ConsoleLog.this.format(entry);
		}

		@Override
		public synchronized void close() {
			// StreamLog's own close is not called here; only the reference is cleared.
			os = null;
		}

		@Override
		protected Encodings getEncoding() {
			// always normal output
			return Encodings.DEFAULT;
		}
	}

}
