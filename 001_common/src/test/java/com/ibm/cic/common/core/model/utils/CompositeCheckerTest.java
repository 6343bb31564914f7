/*
 * Checks the parsed example offering with CompositeChecker after optionally registering a
 * com.example.base offering of a given version, then reads the first child of the result. A
 * version inside the range passes. 3.0.0 equals the exclusive upper bound and is reported too new,
 * 1.0.0 is below the lower bound and is reported too old, and with no base registered the check
 * gives an ERROR naming the missing package.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.SimpleIdentity;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * A composite offering includes com.example.base in [2.0.0, 3.0.0) (required).
 */
public class CompositeCheckerTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	private static IStatus checkWithBase(Version baseVersion) throws Exception {
		IOffering composite = ContentCollectionTest.parseExampleOffering();
		CompositeChecker checker = new CompositeChecker();
		// Null skips registration, which leaves the included offering absent.
		if (baseVersion != null)
			checker.offeringOrFix(CicFactory.getInstance().createOffering(new SimpleIdentity("com.example.base"), baseVersion)); //$NON-NLS-1$
		// The composite is parsed afresh on each call, so one check does not see another's
		// registration.
		return checker.check(composite);
	}

	@Test
	public void includedOfferingsMustBePresentAndInRange() throws Exception {
		assertTrue(checkWithBase(new Version(2, 5, 0)).isOK());
		assertTrue(checkWithBase(new Version(3, 0, 0)).getChildren()[0].getMessage().contains("too new")); //$NON-NLS-1$
		assertTrue(checkWithBase(new Version(1, 0, 0)).getChildren()[0].getMessage().contains("too old")); //$NON-NLS-1$
		IStatus missing = checkWithBase(null);
		assertEquals(IStatus.ERROR, missing.getSeverity());
		assertEquals("The package Base, required by Example Offering, is missing.", missing.getChildren()[0].getMessage()); //$NON-NLS-1$
	}
}
