/*
 * Checks how status objects built through the Statuses factories carry messages, unique ids,
 * explanations and user actions, and how they combine into multi statuses. StatusUtil converts,
 * repairs and prints these trees, and StatusReporter picks the entry a user should see from one.
 * Each test builds a small tree and asserts on the messages, ids, severities and printed text, so
 * the expected strings fix the exact output format.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

/** Statuses with serviceability data, StatusUtil and StatusReporter. */
public class StatusesTest {

	/**
	 * A bundle message pattern with two arguments; the first test fills it with a package id and a
	 * version.
	 */
	private static final String NOT_FOUND = com.ibm.cic.common.core.internal.Messages.Repo_OfferingContentElementCantBeFound;

	@Test
	public void statusGetsUidExplanationAndUserActionFromTheBundle() {
		// Code 42 and the two arguments fill the pattern; the assertions below show that the uid,
		// explanation and user action all come from the same message key.
		ICicStatus child = Statuses.ERROR.get(42, NOT_FOUND, "pkg", "1.0");
		CicMultiStatus ms = Statuses.ST.createMultiStatus(Messages.MultipleErrors);
		ms.add(child);

		assertEquals("The package pkg version 1.0 cannot be found in the repositories.", child.getMessage());
		assertEquals(com.ibm.cic.common.core.internal.Messages.Repo_OfferingContentElementCantBeFound$uid, child.getUid());
		assertTrue(child.getUid().startsWith("CIC-COMMON-"));
		// getOrigMessage hands back the unformatted pattern itself, which is why identity rather
		// than equality is checked.
		assertSame(NOT_FOUND, child.getOrigMessage());
		assertArrayEquals(new Object[] { "pkg", "1.0" }, child.getMessageArgs());
		assertTrue(ms.isError());
		// Each nesting level is indented by two more spaces, and explanation and userAction sit
		// two spaces below their own entry; any change to the StatusUtil.toString layout breaks
		// this expected text.
		assertEquals("ERROR: Several errors occurred."
				+ "\n  ERROR: " + child.getUid() + " code=42 " + child.getMessage()
				+ "\n    explanation: The package is listed in a repository, but its content cannot be found in any repository that is open."
				+ "\n    userAction: Check that the repositories are complete and can be accessed, then try again.",
				StatusUtil.toString(ms));
	}

	@Test
	public void multiStatusSeverityIsTheHighestOfItsOwnAndItsChildren() {
		assertTrue(Statuses.ERROR.getMultiStatus().isError());
		IStatus warning = Statuses.WARNING.get(Messages.MultipleWarnings);
		// Severity 0 is OK, and the children are a warning and an OK status, so the multi status
		// takes WARNING from its highest child; adding an error child then raises it to ERROR.
		CicMultiStatus ms = Statuses.ST.createMultiStatus(0, new IStatus[] { warning, Status.OK_STATUS }, "");
		assertEquals(IStatus.WARNING, ms.getSeverity());
		ms.add(Statuses.ERROR.get(Messages.MultipleErrors));
		assertEquals(IStatus.ERROR, ms.getSeverity());
		// A message without arguments is taken as it is, not as a pattern.
		assertEquals("it's {0}", Statuses.INFO.get("it's {0}").getMessage());
	}

	@Test
	public void multiStatusWithoutMessageGetsOneOrIsReplacedByItsOnlyChild() {
		IStatus e1 = Statuses.ERROR.get(Messages.Util_Invalid_Zip_File_Format);
		IStatus e2 = Statuses.ERROR.get(Messages.FileName_ZeroPathLength);
		// With two children and an empty message, the repair keeps the same object and fills in
		// the generic several-errors message; with a single child it returns that child instead.
		CicMultiStatus two = Statuses.ST.createMultiStatus(new IStatus[] { e1, e2 }, "");
		assertSame(two, StatusUtil.fixMultiStatusNoMsgProblem(two));
		assertEquals(Messages.MultipleErrors, two.getMessage());
		assertSame(e1, StatusUtil.fixMultiStatusNoMsgProblem(Statuses.ST.createMultiStatusWithChild(e1, "")));
	}

	@Test
	public void convertingAPlainMultiStatusKeepsItsChildren() {
		MultiStatus plain = new MultiStatus("p", 3, "plain", null);
		plain.add(new Status(IStatus.WARNING, "p", "child"));
		// A plain Eclipse MultiStatus converts with its message, its child and the warning
		// severity raised from that child, but gets no uid because no bundle message lies behind
		// it.
		ICicStatus converted = StatusUtil.convertToCicStatus(plain);
		assertEquals("plain", converted.getMessage());
		assertEquals(IStatus.WARNING, converted.getSeverity());
		assertEquals(1, converted.getChildren().length);
		assertNull(converted.getUid());

		// The new status supplies the message and severity, while the only child is taken over
		// from the old status.
		IStatus kept = StatusUtil.newStatusKeepOldChildren(plain, Statuses.ERROR.get(5, "new"));
		assertEquals("new", kept.getMessage());
		assertEquals(IStatus.ERROR, kept.getSeverity());
		assertEquals(1, kept.getChildren().length);
	}

	@Test
	public void reporterShowsTheFirstChildWithAMessageAndTheTopSeverity() {
		IStatus info = Statuses.INFO.get("info");
		ICicStatus error = Statuses.ERROR.get(new IllegalStateException("boom"), Messages.Util_Invalid_Zip_File_Format);
		CicMultiStatus inner = Statuses.ST.createMultiStatus(new IStatus[] { error }, "");
		// top holds an info status and inner; inner has no message and holds only the error, so
		// the error is two levels below top.
		CicMultiStatus top = Statuses.ST.createMultiStatus(new IStatus[] { info, inner }, "");

		// top and inner both have empty messages, so the reporter descends to the error; message,
		// uid and severity come from it, it counts as a single status, and the additional info is
		// the exception's toString plus a newline.
		StatusReporter reporter = new StatusReporter(top);
		assertEquals(Messages.Util_Invalid_Zip_File_Format, reporter.getMessage());
		assertEquals(Messages.Util_Invalid_Zip_File_Format$uid, reporter.getUid());
		assertTrue(reporter.isErrorOrCancel());
		assertFalse(reporter.isMultiStatus());
		assertEquals("java.lang.IllegalStateException: boom\n", reporter.getAdditionalInfo());

		// A top with its own message is reported itself, and its child tree, with the exception
		// listed under its entry, goes into the additional info.
		StatusReporter topReporter = new StatusReporter(Statuses.ST.createMultiStatus(new IStatus[] { inner }, "Top"));
		assertEquals("Top", topReporter.getMessage());
		assertEquals("  ERROR: " + error.getUid() + " " + error.getMessage() + "\n    java.lang.IllegalStateException: boom\n",
				topReporter.getAdditionalInfo());
	}

	@Test
	public void reporterLooksBelowAPlainMultiStatusWithoutMessage() {
		// The descent also works for a plain Eclipse MultiStatus whose message is empty, not only
		// for CicMultiStatus.
		MultiStatus plain = new MultiStatus("p", 0, new IStatus[] { new Status(IStatus.ERROR, "p", "child") }, "", null);
		assertEquals("child", new StatusReporter(plain).getMessage());
	}
}
