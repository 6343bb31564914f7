/*
 * Under the Host runner, installs the licenses through LicenseFactoryHostTest.installLicenses,
 * fetches those of two offerings and a fix, and builds LicensePageData from them. Root nodes are
 * indexed by their labels, so the test can walk from Example through its first subgroup down to
 * Compilers, and to the Fixes root, checking each license's node and parents. The default locale
 * is set to Germany only around the language checks and restored in finally.
 */
package com.ibm.cic.common.core.console.shared.manager.licensePanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.console.shared.manager.licensePanel.LicensePageData.IGroupingNode;
import com.ibm.cic.common.core.console.shared.manager.licensePanel.LicensePageData.LanguageChoicesForLicense;
import com.ibm.cic.common.core.internal.LicenseFactory.License;
import com.ibm.cic.common.core.internal.LicenseFactoryHostTest;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.tests.Host;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Host: the licenses of two offerings and a fix are arranged by grouping and subgroups, offered
 * in English and the default locale's language, and accepted.
 */
@RunWith(Host.class)
public class LicensePageDataHostTest {

	@Test
	public void licensesGroupedAndAccepted() throws Exception {
		LicenseFactoryHostTest.installLicenses();
		License[] licenses = LicensePageData.fetchLicenses(new IOfferingOrFix[] { LicenseFactoryHostTest.OFFERING_A,
				LicenseFactoryHostTest.OFFERING_B, LicenseFactoryHostTest.FIX });
		// One license for each offering or fix passed in.
		assertEquals(3, licenses.length);
		LicensePageData data = new LicensePageData(licenses);

		// Keyed by node label; the order of the roots is not checked.
		Map<String, IGroupingNode> roots = new HashMap<String, IGroupingNode>();
		for (IGroupingNode root : data.getRootNodes())
			roots.put(root.toString(), root);
		assertEquals(2, roots.size());
		IGroupingNode example = roots.get("Example"); //$NON-NLS-1$
		// The first offering's license sits directly on the Example root.
		assertSame(licenses[0], example.getLicenses()[0].getLicense());
		// Takes the first subgroup at each level to reach Compilers.
		IGroupingNode tools = example.getSubGroups().iterator().next();
		IGroupingNode compilers = tools.getSubGroups().iterator().next();
		assertEquals("Compilers", compilers.toString()); //$NON-NLS-1$
		assertSame(tools, compilers.getParentNode());
		assertSame(licenses[1], compilers.getLicenses()[0].getLicense());
		// getLicenseNode finds the node of a license, and that node's parent is the Compilers
		// group.
		assertSame(compilers, data.getLicenseNode(licenses[1]).getParentNode());
		assertSame(licenses[2], roots.get("Fixes").getLicenses()[0].getLicense()); //$NON-NLS-1$

		// setAccepted takes a Boolean object, and isAccepted returns it.
		data.setAccepted(Boolean.TRUE);
		assertTrue(data.isAccepted().booleanValue());

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			LanguageChoicesForLicense a = LanguageChoicesForLicense.create(licenses[0]);
			// German comes first, labelled in German, then English.
			assertArrayEquals(new String[] { Locale.GERMAN.getDisplayLanguage(Locale.GERMANY), "English" }, a.getLanguageChoices()); //$NON-NLS-1$
			assertEquals("Lizenz des Angebots A.", a.getNonEnglishLicenseText()); //$NON-NLS-1$
			// The second offering's license has English text only.
			assertTrue(LanguageChoicesForLicense.create(licenses[1]).hasOnlyEnglishLicenseText());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
