/*
 * Queries OfferingUtil and OfferingProperty on the example offering parsed by
 * ContentCollectionTest. Default features depend on the running OS, so the expected list is chosen
 * at run time, while the required, all-feature and version queries are fixed. A second test sets a
 * precheck.bundles property and reads the bundle entries that apply to one agent version.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.PredefinedSelectors;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Version;

/**
 * Feature and property queries on the parsed example offering.
 */
public class OfferingUtilTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	/**
	 * Keeps the feature order, because the ids are compared as one string.
	 */
	private static String ids(IFeature[] features) {
		List<String> ids = new ArrayList<String>();
		for (IFeature feature : features)
			ids.add(feature.getIdentity().getId());
		return ids.toString();
	}

	/**
	 * "windows" is dynamic with the kind expression os==win32, "other" is selected by default.
	 */
	@Test
	public void defaultAndRequiredFeatures() throws Exception {
		IOffering offering = ContentCollectionTest.parseExampleOffering();
		// On win32 the windows feature's expression holds, so it joins the defaults after main.
		boolean onWindows = "win32".equals(PredefinedSelectors.valueOf(PredefinedSelectors.OS)); //$NON-NLS-1$
		assertEquals(onWindows ? "[main, windows, other]" : "[main, other]", ids(OfferingUtil.getDefaultFeatures(offering))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("[main]", ids(OfferingUtil.getRequiredFeatures(offering))); //$NON-NLS-1$
		assertEquals("[main, docs, windows, other]", ids(OfferingUtil.getAllFeatures(offering))); //$NON-NLS-1$
		// The offering file is version 1.0.0, and its displayable form is 1.0.
		assertEquals("1.0", OfferingUtil.getDisplayableVersion(offering)); //$NON-NLS-1$
		// the offering's own IU has no expression: it is always selected
		assertEquals(1, OfferingUtil.getOfferingIUs(offering, null).size());
	}

	/**
	 * Precheck bundles apply by agent version; an offering without prerequisite or dependency
	 * bundles has none.
	 */
	@Test
	public void bundlesFromProperties() throws Exception {
		IOffering offering = ContentCollectionTest.parseExampleOffering();
		// Entries are separated by ';' and fields by ':'. The first entry has the range [1.0,2.0),
		// bundle a.check and class a.Check; the second has only 2.0 and b.check.
		offering.getProperties().setProperty("precheck.bundles", "[1.0,2.0):a.check:a.Check;2.0:b.check"); //$NON-NLS-1$ //$NON-NLS-2$
		// Version 1.5.0 falls in [1.0,2.0), so the first entry applies; the entry for 2.0 is not
		// returned.
		ISelectionExpression.ISelectedByBundle[] precheck = OfferingUtil.getPrecheckBundles(offering, new Version(1, 5, 0));
		assertEquals(1, precheck.length);
		assertEquals("a.check", precheck[0].getBundleId()); //$NON-NLS-1$
		assertEquals("a.Check", precheck[0].getClassName()); //$NON-NLS-1$
		assertEquals(0, OfferingUtil.getPrereqBundles(offering).length);
		assertEquals(0, OfferingUtil.getDependenciesBundles(offering).length);
		assertTrue(OfferingProperty.requiresAdminUser(offering));
	}
}
