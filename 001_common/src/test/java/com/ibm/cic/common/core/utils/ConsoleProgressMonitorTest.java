/*
 * Drives ConsoleProgressMonitor against an in-memory stream and compares the exact text printed.
 * Each test gets fresh bytes and stream fields, because JUnit makes a new instance for every test
 * method.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.internal.WebUiSafeProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.Test;

/** Console progress display. */
public class ConsoleProgressMonitorTest {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	/**
	 * Autoflush, so the bytes hold everything printed before each check.
	 */
	private final PrintStream out = new PrintStream(bytes, true);

	private String text() {
		// Carriage returns are dropped so the expected text only needs '\n' line ends.
		return bytes.toString().replace("\r", "");
	}

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	@Test
	public void barShowsRulerAndProgress() {
		// Asked for 40 columns, but the bar ends up 48 wide, as the comment below states.
		IProgressMonitor monitor = ConsoleProgressMonitor.createMonitor(out, 40);
		// The task name is printed trimmed.
		monitor.beginTask(" Installing ", 96);
		monitor.worked(24);
		// 24 of 96 units is a quarter, and a quarter of 48 columns is 12 dots on the current line,
		// after the last newline.
		assertEquals(repeat('.', 12), text().substring(text().lastIndexOf('\n') + 1));
		monitor.done();
		// A second done adds nothing, so the output ends with one newline after the bar.
		monitor.done();

		// The size is raised to 48; each quarter of the ruler is 12 chars wide.
		String quarter = repeat('-', 11) + '|';
		String labels = repeat(' ', 10) + "25%" + repeat(' ', 9) + "50%" + repeat(' ', 9) + "75%" + repeat(' ', 9) + "100%";
		// Expected text: the task name, the percentage labels, the ruler with a '|' closing each
		// quarter, then the bar filled to 48.
		assertEquals("Installing\n" + labels + '\n' + quarter + quarter + quarter + quarter + '\n' + repeat('.', 48) + '\n', text());
	}

	@Test
	public void verboseMonitorPrintsEachNewTask() {
		// The verbose monitor prints each new task or sub-task name on its own line; a sub-task
		// name repeated at once prints once, and work draws no bar.
		IProgressMonitor monitor = ConsoleProgressMonitor.createVerboseMonitor(out);
		monitor.beginTask("Task", 10);
		monitor.subTask("one");
		monitor.subTask("one");
		monitor.setTaskName("Other task");
		monitor.worked(5);
		monitor.done();
		assertEquals("Task\none\nOther task\n", text());
	}

	@Test
	public void callsOutOfOrderAreRefused() {
		// Work reported before beginTask is refused with IllegalStateException.
		IProgressMonitor monitor = ConsoleProgressMonitor.createMonitorWithUnknownWork(out);
		try {
			monitor.worked(1);
			fail();
		} catch (IllegalStateException e) {
			// not begun yet
		}
		monitor.beginTask("t", 100);
		try {
			// Negative work is refused with IllegalArgumentException, even after the task has
			// begun.
			monitor.internalWorked(-1);
			fail();
		} catch (IllegalArgumentException e) {
			// negative work
		}
		monitor.done();
		// An unknown total draws no ruler.
		assertEquals("t\n", text());
	}

	@Test
	public void cancelIsPassedOnUntilTheWebSessionEnds() {
		IProgressMonitor monitor = ConsoleProgressMonitor.createMonitor(out, 48);
		// The wrapper passes on the cancel flag of the monitor it wraps while the web session is
		// live.
		IProgressMonitor safe = new WebUiSafeProgressMonitor(monitor);
		monitor.setCanceled(true);
		assertEquals(true, safe.isCanceled());
		// JettyDataKeeper.INSTANCE is shared by the whole JVM, so the flag is cleared in finally;
		// while it is set, the wrapper reports not canceled.
		JettyDataKeeper.INSTANCE.setUISessionDestroyed(true);
		try {
			assertEquals(false, safe.isCanceled());
		} finally {
			JettyDataKeeper.INSTANCE.setUISessionDestroyed(false);
		}
		monitor.done();
	}
}
