/*
 * Drives console dialogs through a ConIOJunit script set with AConDialog.setOverrideConIO. Each
 * addPair gives an input and the rules that the output after it must meet. After each dialog the
 * script's status must be OK, and its text is the failure message. The override is reset to null
 * after each test, so that later tests use the normal console IO.
 */
package com.ibm.cic.common.core.console.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.console.manager.ConIOJunit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Test;

/**
 * A confirm dialog answered with Cancel, and an error dialog for a status whose details are
 * shown with "D" before the suggested OK is taken by an empty entry. A status outside the mask
 * shows no dialog.
 */
public class ConMessageDialogTest {

	private final ConIOJunit io = new ConIOJunit();

	@After
	public void noOverride() {
		AConDialog.setOverrideConIO(null);
	}

	@Test
	public void confirmDialog() {
		// After input Z the output must start with an invalid-entry line, then show the title, the
		// message, the O and C options, and the prompt with O suggested.
		io.addPair("Z", new String[] { "${startsWith:The entry}", "${skipUntil:${equals:=====> Title}}", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"${skipUntil:${equals:Proceed?}}", "${skipUntil:${and:${contains:O. OK}${contains:C. Cancel}}}", //$NON-NLS-1$ //$NON-NLS-2$
				"${equals:-----> [O] }" }); //$NON-NLS-1$
		// The choice is made by a rule on its label, not by its key; choosing Cancel makes
		// openConfirm return false.
		io.addPair("${contains:Cancel}", null); //$NON-NLS-1$
		AConDialog.setOverrideConIO(io);
		assertFalse(ConMessageDialog.openConfirm(null, "Title", "Proceed?")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(io.toString(), io.getStatus().isOK());
	}

	@Test
	public void statusDialogWithDetails() {
		IStatus status = new MultiStatus("test", 0, new IStatus[] { new Status(IStatus.ERROR, "test", "Disk full") }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"Install failed", null); //$NON-NLS-1$
		io.addPair("D", new String[] { "${skipUntil:${equals:ERROR: Could not install}}", //$NON-NLS-1$ //$NON-NLS-2$
				"${skipUntil:${equals:Reason: Install failed}}", "${skipUntil:${equals:Details:}}", //$NON-NLS-1$ //$NON-NLS-2$
				"${skipUntil:${contains:Disk full}}", "${skipUntil:${contains:D. Hide details}}" }); //$NON-NLS-1$ //$NON-NLS-2$
		// An empty entry takes the suggested OK, so openError returns true.
		io.addPair("", null); //$NON-NLS-1$
		AConDialog.setOverrideConIO(io);
		assertTrue(ConStatusMessageDialog.openError(null, "Title", "Could not install", status)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(io.toString(), io.getStatus().isOK());

		// outside the mask: no dialog and no input asked for
		io.clear();
		// Mask ERROR with a WARNING status: the cleared script stays OK because no input was read,
		// and openError still returns true.
		assertTrue(ConStatusMessageDialog.openError(null, "Title", "m", new Status(IStatus.WARNING, "test", "w"), IStatus.ERROR)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(io.getStatus().isOK());
	}
}
