/*
 * Checks that one installable unit identity, copied under two shareable units, yields a single
 * warning when the copies differ in adapter id and nothing when they match. Each test builds its
 * copies with iuIn, runs checkInconsistentIUs over them into a fresh multi-status, and then reads
 * that status.
 */
package com.ibm.cic.common.core.model.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Statuses;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * The same installable unit written differently under two shareable units is reported.
 */
public class InconsistentIUValidationTest {

	private static final Version V1 = new Version(1, 0, 0);

	/**
	 * Each call makes a new shareable unit holding its own instance of "shared.iu" 1.0.0. Two
	 * calls therefore give two copies of the same identity under different parents, differing only
	 * by the adapter id passed in.
	 */
	private static IInstallableUnit iuIn(String suId, String adapterId) {
		IShareableUnit su = CicFactory.getInstance().createShareableUnit(new SimpleIdentity(suId), V1);
		IInstallableUnit iu = CicFactory.getInstance().createInstallableUnit(new SimpleIdentity("shared.iu"), V1); //$NON-NLS-1$
		iu.setAdapterId(adapterId);
		su.addInstallableUnit(iu);
		return iu;
	}

	@Test
	public void differingCopiesAreReportedWithTheirParents() {
		CicMultiStatus status = Statuses.ST.createMultiStatus();
		new InconsistentIUValidation(status, new NullProgressMonitor()).checkInconsistentIUs(Arrays.asList(iuIn("su1", "native"), iuIn("su2", "eclipse"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(IStatus.WARNING, status.getSeverity());
		IStatus report = status.getChildren()[0];
		// The message starts with the severity and code "WARNING (9)", then the unit's identity
		// and version. The two children are one entry per differing copy with its parent.
		assertTrue(report.getMessage(), report.getMessage().startsWith("WARNING (9): The installable unit shared.iu version 1.0.0")); //$NON-NLS-1$
		assertEquals(2, report.getChildren().length);
	}

	@Test
	public void equalCopiesAreNotReported() {
		CicMultiStatus status = Statuses.ST.createMultiStatus();
		// Both copies use "native", so they are equal, nothing is added and the status stays OK.
		new InconsistentIUValidation(status, new NullProgressMonitor()).checkInconsistentIUs(Arrays.asList(iuIn("su1", "native"), iuIn("su2", "native"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(status.isOK());
	}
}
