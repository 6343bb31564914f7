/*
 * Renders IProgressMonitor calls as text on a PrintStream. ConsoleProgressMonitor is the entry
 * point: it enforces a start, begun, done order and holds the cancel flag, which a SIGINT handler
 * installed at construction sets. It forwards each call to a writer. ProgressBarWriter draws a
 * percentage ruler and fills it with dots in proportion to the work done when the total is known,
 * or prints a dot at most every two seconds when it is not. VerboseProgressWriter always uses the
 * timed dots and prints task and subtask names as they change. The factory methods link each
 * writer and monitor to each other, because the writer reads the monitor's state in done().
 */
package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.logging.Logger;

import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * In order for the monitor to display accurately, callers must call monitor
 * methods in proper order. <br/>
 * Usage:
 * <ol><li>Call beginTask()</li> 
 * <li>Call internalWorked(double) or worked(int) </li>
 * <li>Call done()</li>
 */
public class ConsoleProgressMonitor implements IProgressMonitor {

	/**
	 * Holds all drawing state: work so far, characters printed, the last character and the last
	 * output time. It has no cancel support of its own; the owning monitor holds the cancel flag.
	 */
	public static class ProgressBarWriter implements IProgressMonitor {

		private final static int MIN_SIZE = 48;

		/**
		 * Must be set through setMonitor before done() is called, because done() reads its state;
		 * the factory methods do this.
		 */
		private ConsoleProgressMonitor monitor;

		PrintStream out;

		private final int size;

		public ProgressBarWriter(PrintStream out, int size) {
			this.out = out;
			this.size = adjustSize(size);
		}

		public void beginTask(String name, int maxWork) {
			internalBeginTask(name, maxWork, false);
		}

		/**
		 * With silent set, the task name is not echoed here. A negative maxWork means an unknown
		 * total, so no ruler is printed and workPerChar stays -1. Example: maxWork 1000 with size
		 * 76 gives workPerChar of about 13.16, so 100 units of work fill 7 characters.
		 */
		void internalBeginTask(String name, int maxWork, boolean silent) {
			setTaskName(name);
			totalWork = maxWork;
			workPerChar = (isTotalWorkKnown()) ? totalWork / size : -1;
			if (task.length() != 0) {
				if (!silent) out.println(task);
			}
			if (isTotalWorkKnown()) {
				out.println(getRulerLabels());
				out.println(getRuler());
			}
			// Starts the two-second clock used by the timed dot and by the character toggle.
			lastTime = System.currentTimeMillis();
		}

		public void done() {
			// The monitor sets its DONE state only after calling this, so the check passes on a
			// normal finish and skips drawing when beginTask was never called.
			if (monitor.getState() == ConsoleProgressMonitor.BEGUN_STATE) {
				// Adding the full total completes the bar; curWork is clamped to the total, so the
				// bar ends at exactly size characters.
				if (isTotalWorkKnown()) workWithKnownTotal(totalWork);
				ensureNewLine();
			}
		}

		public void internalWorked(double work) {
			if (isTotalWorkKnown())
				workWithKnownTotal(work);
			else
				workWithUnknownTotal(work);
		}

		public boolean isCanceled() {
			return false;
		}

		public void setCanceled(boolean value) {
			// do nothing
		}

		public void setTaskName(String name) {
			task = (name == null) ? "" : name.trim(); //$NON-NLS-1$
		}

		public void subTask(String name) {
		}
		
		public void worked(int work) {
			internalWorked(work);
		}
		
		public void setMonitor(ConsoleProgressMonitor monitor) {
			this.monitor = monitor;
		}

		public int getSize() {
			return size;
		}

		// ----------

		protected char getProgressChar() {
			return '.';
		}

		protected char getAlternateProgressChar() {
			return ':';
		}

		/**
		 * Two seconds in milliseconds: the minimum quiet time before a timed dot or a character
		 * toggle.
		 */
		protected char getMinTimePerProgressChar() {
			return 2000;
		}

		protected char getRulerChar() {
			return '-';
		}

		protected char getRulerTickMarkChar() {
			return '|';
		}

		// ----------

		String task = ""; //$NON-NLS-1$
		
		private double totalWork = -1.0;

		private double workPerChar = -1.0;

		private double curWork = 0;

		private int curChars = 0;

		long lastTime = 0;
		
		private char lastProgressChar = 0;
		
		/**
		 * True only when the JVM has a console. The backspace toggle in workWithKnownTotal runs
		 * only while this is set, and the monitor's setConsoleActive can override it.
		 */
		private boolean isConsoleActive = (System.console() != null);
		
		private boolean isConsoleActive() {
			return isConsoleActive;
		}
		
		private void setConsoleActive(boolean isConsoleActive) {
			this.isConsoleActive = isConsoleActive;
		}

		/**
		 * Raises the size to at least MIN_SIZE, then rounds it up to a multiple of four so the
		 * ruler splits into four equal quarters. Example: 50 becomes 52, 76 stays 76 and 10
		 * becomes 48.
		 */
		private static int adjustSize(int size) {
			int adjustedSize = (size < MIN_SIZE) ? MIN_SIZE : size;
			adjustedSize = (adjustedSize + 3) & (~3);
			return adjustedSize;
		}

		private boolean isTotalWorkKnown() {
			return (totalWork < 0) ? false : true;
		}

		private boolean isTotalWorkZero() {
			return (totalWork == 0) ? true : false;
		}

		private void workWithKnownTotal(double work) {
			curWork += work;
			if (curWork > totalWork) curWork = totalWork;
			int newCurChars; 
			// A zero total would make workPerChar zero, so the bar is filled at once instead of
			// dividing by it.
			if (isTotalWorkZero())
				newCurChars = size;
			else
				newCurChars = (int)(curWork / workPerChar);
			if (newCurChars > curChars) {
				// out a progress char
				int delta = newCurChars - curChars;
				// Back up one char if we need to replace the alternate char with
				// a regular char.
				if (lastProgressChar == getAlternateProgressChar()) {
					out.print('\b');
					++delta;
				}
				char progressChar = getProgressChar();
				for (int i = 0; i < delta; ++i) {
					out.print(progressChar);
				}
				lastProgressChar = progressChar;
				curChars = newCurChars;
				lastTime = System.currentTimeMillis();
			}
			else if (lastProgressChar != 0 && isConsoleActive()){
				// check if we should replace a progress char with an alternate
				// progress char
				long currentTime = System.currentTimeMillis();
				long delta = currentTime - lastTime;
				if (delta > getMinTimePerProgressChar()) {
					char progressChar = getProgressChar();
					char alternateProgressChar = getAlternateProgressChar();
					char curProgressChar = (lastProgressChar == progressChar) ? alternateProgressChar: progressChar;
					out.print('\b');
					out.print(curProgressChar);
					lastProgressChar = curProgressChar;
					lastTime = currentTime;
				}
			}
		}

		/**
		 * The work amount is ignored. A dot is printed only if more than two seconds have passed
		 * since the last output, so frequent calls print at most one dot per two seconds.
		 */
		private void workWithUnknownTotal(double work) {
			long currentTime = System.currentTimeMillis();
			long delta = currentTime - lastTime;
			if (delta > getMinTimePerProgressChar()) {
				char progressChar = getProgressChar();
				out.print(progressChar);
				lastProgressChar = progressChar;
				lastTime = currentTime;
			}
		}
		
		/**
		 * Places each label so its second character sits over the quarter's tick mark. Example:
		 * size 76 gives 19 chars per quarter and labels starting at columns 17, 36, 55 and 74. The
		 * loop pads with spaces until the buffer reaches that column, which relies on the previous
		 * label ending before it; MIN_SIZE keeps the quarters wide enough for that.
		 */
		protected String getRulerLabels() {
			int charsPerQuarter = size/4;
			StringBuffer sb = new StringBuffer(size + 2);
			for (int i = 1; i <= 4; ++i) {
				int tab = (i * charsPerQuarter) - 2;
				while (sb.length() != tab) {
					sb.append(' ');
				}
				sb.append(25*i);
				sb.append('%');
			}
			return sb.toString();
		}

		/**
		 * Each quarter is charsPerQuarter-1 ruler chars followed by a tick, so the ruler is
		 * exactly size chars long; for size 76 the ticks fall at columns 18, 37, 56 and 75.
		 */
		protected String getRuler() {
			int charsPerQuarter = size/4;
			int rulerCharsPerQuarter = charsPerQuarter - 1;
			StringBuffer sb = new StringBuffer(size);
			char rulerChar = getRulerChar();
			char rulerTickMarkChar = getRulerTickMarkChar();
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < rulerCharsPerQuarter; ++j) {
					sb.append(rulerChar);
				}
				sb.append(rulerTickMarkChar);
			}
			return sb.toString();
		}

		/**
		 * Ends a line only when dots were printed since the last newline. Clearing
		 * lastProgressChar also stops the toggle from backspacing over a line that has already
		 * ended.
		 */
		protected void ensureNewLine() {
			if (lastProgressChar != 0) {
				out.println();
				lastProgressChar = 0;
			}
		}

	}

	/**
	 * Prints task and subtask names on their own lines and shows progress only as timed dots,
	 * whatever total the caller gives.
	 */
	public static class VerboseProgressWriter extends ProgressBarWriter {

		protected VerboseProgressWriter(PrintStream out) {
			super(out, DEFAULT_PROGRESS_BAR_SIZE);
		}

		@Override
		public void beginTask(String name, int maxWork) {
			// Forces an unknown total and a silent start. The name is still printed, once, by the
			// overridden setTaskName that internalBeginTask calls.
			internalBeginTask(name, -1, true);
		}

		@Override
		public void setTaskName(String name) {
			String newTask = (name == null) ? "" : name.trim(); //$NON-NLS-1$
			// Blank names and repeats of the current name print nothing.
			if (newTask.length() != 0 && !newTask.equals(task)) {
				println(newTask);
				task = newTask;
			}
		}

		@Override
		public void subTask(String name) {
			String newSubTask = (name == null) ? "" : name.trim(); //$NON-NLS-1$
			if (newSubTask.length() != 0 && !newSubTask.equals(subTask)) {
				println(newSubTask);
				subTask = newSubTask;
			}
		}

		private String subTask = ""; //$NON-NLS-1$

		/**
		 * Finishes any dot line first, then restarts the two-second clock so the next dot waits
		 * after the message.
		 */
		private void println(String s) {
			ensureNewLine();
			out.println(s);
			lastTime = System.currentTimeMillis();
		}

	}

	public static final int DEFAULT_PROGRESS_BAR_SIZE = 76;

	public static final char DEFAULT_PROGRESS_BAR_CHAR = '.';

	public static final char DEFAULT_ALTERNATE_PROGRESS_BAR_CHAR = ':';

	public static final int DEFAULT_MIN_TIME_PER_PROGRESS_BAR_CHAR = 2 * 1000;
	
	public static final char DEFAULT_RULER_CHAR = '-';
	
	public static final char DEFAULT_RULER_TICK_MARK_CHAR = '|';

	public static IProgressMonitor createMonitor(PrintStream out, int size) {
		ProgressBarWriter progressWriter = new ProgressBarWriter(out, size);
		ConsoleProgressMonitor monitor = new ConsoleProgressMonitor(progressWriter);
		progressWriter.setMonitor(monitor);
		return monitor;
	}

	public static IProgressMonitor createMonitor() {
		return createMonitor(System.out, DEFAULT_PROGRESS_BAR_SIZE);
	}
	
	public static IProgressMonitor createMonitorWithUnknownWork(PrintStream out) {
		IProgressMonitor progressWriter = createMonitor(out, DEFAULT_PROGRESS_BAR_SIZE);
		// Forces -1 into beginTask so the monitor behind it draws timed dots rather than a ruler,
		// whatever total the caller passes.
		IProgressMonitor monitor = new ProgressMonitorWrapper(progressWriter) {
			@Override
			public void beginTask(String name, int totalWork) {
				super.beginTask(name, -1);
			}
		};
		return monitor;
	}
	
	public static IProgressMonitor createMonitorWithUnknownWork() {
		return createMonitorWithUnknownWork(System.out);
	}

	public static IProgressMonitor createVerboseMonitor(PrintStream out) {
		VerboseProgressWriter verboseProgressWriter = new VerboseProgressWriter(out);
		ConsoleProgressMonitor monitor = new ConsoleProgressMonitor(verboseProgressWriter);
		verboseProgressWriter.setMonitor(monitor);
		return monitor;
	}

	public static IProgressMonitor createVerboseMonitor() {
		return createVerboseMonitor(System.out);
	}

	/**
	 * Installs the SIGINT handler right away, so an interrupt cancels this monitor from
	 * construction until done() restores the previous handler.
	 */
	public ConsoleProgressMonitor(IProgressMonitor progressWriter) {
		this.progressWriter = progressWriter;
		externalSignalHandler = new ExtSignalHandler();
	}

	public void beginTask(String name, int maxWork) {
		// A monitor can begin only once; a second beginTask, or one after done(), throws.
		if (state != START_STATE) throw new IllegalStateException();
		state = BEGUN_STATE;
		progressWriter.beginTask(name, maxWork);
	}

	public void done() {
		// Repeated calls do nothing. The writer's done() runs before the state changes, because
		// the writer checks for BEGUN_STATE.
		if (state == DONE_STATE) return;
		progressWriter.done();
		externalSignalHandler.done();
		state = DONE_STATE;
	}

	public void internalWorked(double work) {
		// Negative work is rejected before the state check, and work is accepted only between
		// beginTask and done.
		if (work < 0) throw new IllegalArgumentException();
		checkBegunState();
		progressWriter.internalWorked(work);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}

	public void setTaskName(String name) {
		checkBegunState();
		progressWriter.setTaskName(name);
	}

	public void subTask(String name) {
		checkBegunState();
		progressWriter.subTask(name);
	}

	public void worked(int work) {
		internalWorked(work);
	}

	public int getState() {
		return state;
	}
	
	/**
	 * The cast holds for monitors built by the factory methods, whose writers are
	 * ProgressBarWriter or its subclass.
	 */
	public void setConsoleActive(boolean isConsoleActive) {
		((ProgressBarWriter)progressWriter).setConsoleActive(isConsoleActive);
	}
	

	// ----------

	class ExtSignalHandler implements SignalHandler {

		/**
		 * Null when registration failed or after done(). done() restores only a non-null handler,
		 * so a second call does nothing.
		 */
		private SignalHandler oldHandler;

		private final Signal extSignal;

		public ExtSignalHandler() {
			extSignal = new Signal("INT"); //$NON-NLS-1$
			try {
				// Signal.handle replaces the current SIGINT handler and returns the one it
				// replaced, which done() puts back.
				oldHandler = Signal.handle(extSignal, this);
			} catch (IllegalArgumentException e) {
				Logger.getLogger().error(e);
			}
		}

		public void handle(Signal sig) {
			// While this handler is in place, SIGINT no longer takes its previous action; it only
			// sets the flag, which running work sees through isCanceled().
			canceled = true;
		}

		public void done() {
			if (oldHandler != null) {
				try {
					Signal.handle(extSignal, oldHandler);
				} catch (IllegalArgumentException e) {
					Logger.getLogger().error(e);
				}
				oldHandler = null;
			}
		}

	}

	private void checkBegunState() {
		if (state != BEGUN_STATE) throw new IllegalStateException();
	}

	private boolean canceled = false;

	private int state = START_STATE;

	// Only a single progress monitor can handle ext-signals so the last one
	// gets it.

	ExtSignalHandler externalSignalHandler;

	/**
	 * States move only forward: START to BEGUN in beginTask, then to DONE in done(), which can
	 * also be reached directly from START.
	 */
	public static final int START_STATE = 0;

	public static final int BEGUN_STATE = 1;

	public static final int DONE_STATE = 2;

	private final IProgressMonitor progressWriter;

}
