/*
 * Builds an offering with one IU whose properties declare a permanent enablement kind, the
 * offering id, and a licence id and version, then queries LicenseUtils for runtime licence state.
 * With no licence found, the status has no type, the permanent and floating checks are false, the
 * expiration is empty, and the kinds array falls back to the declared perm kind. The IU's
 * properties are changed in place, so later queries see the new licence id.
 */
package com.ibm.cic.common.core.model.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.licensing.common.util.LicenseStatus;

import org.junit.Test;
import org.osgi.framework.Version;

/**
 * The licence status of a licensed offering is asked of the licence server, which finds no
 * licence; the kind then falls back to the one the offering declares.
 */
public class LicenseUtilsTest {

	@Test
	public void licenseServerFindsNoLicense() throws Exception {
		IOffering offering = CicFactory.getInstance().createOffering(new SimpleIdentity("com.example.offering"), new Version(1, 0, 0)); //$NON-NLS-1$
		IInstallableUnit ipla = CicFactory.getInstance().createInstallableUnit(new SimpleIdentity("com.example.ipla"), new Version(1, 0, 0)); //$NON-NLS-1$
		offering.addInstallableUnit(ipla);
		// The test sets values on the object returned here, and LicenseUtils reads them back
		// through the IU added to the offering.
		LinkedProperties properties = ipla.getProperties();
		properties.setProperty("enablement.kind", "perm"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("enablement.offering.id", offering.getIdentity().getId()); //$NON-NLS-1$
		properties.setProperty("enablement.lum.id", "1234"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("enablement.lum.version", "7.0.200"); //$NON-NLS-1$ //$NON-NLS-2$

		LicenseStatus[] statuses = LicenseUtils.getRuntimeLicenseStatusArray(offering);
		assertEquals(1, statuses.length);
		assertNull(statuses[0].getLocalizedLicenseType());
		assertFalse(LicenseUtils.isOfferingLumPermanent(offering));
		assertFalse(LicenseUtils.isOfferingFloatingEnabled(offering));
		// No licence means no expiration, which comes back as an empty string rather than null.
		assertEquals("", LicenseUtils.getRuntimeLicenseExpiration(offering)); //$NON-NLS-1$
		assertArrayEquals(new String[] { Messages.LicenseUtils_enablementPerm },
				LicenseUtils.getRuntimeLicenseKindsArray(offering, LicenseUtils.LICENSED_ALL_FLAG));
		// licence id 35 below 7.5: no licence found for 35 either, so 37 is not asked
		properties.setProperty("enablement.lum.id", "35"); //$NON-NLS-1$ //$NON-NLS-2$
		// The same fallback kind results as with id 1234.
		assertArrayEquals(new String[] { Messages.LicenseUtils_enablementPerm },
				LicenseUtils.getRuntimeLicenseKindsArray(offering, LicenseUtils.LICENSED_ALL_FLAG));
	}
}
