/*
 * Installs a bundle whose plugin.xml contributes license texts, then asks the license factory for
 * the texts bound to two offerings and a fix. The three static units supply the identities and
 * versions that those bindings name. The assertions cover the label, the primary flag, the
 * subgroups and the text returned for each locale. A binding must match both the unit kind and the
 * exact version, and a license type argument narrows which contributed texts come back.
 */
package com.ibm.cic.common.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.internal.LicenseFactory.License;
import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.tests.Host;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.core.runtime.FileLocator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * Host: license texts contributed on <code>licenseText</code> are found for the offerings
 * and the fix they are bound to, in English and in German.
 */
@RunWith(Host.class)
public class LicenseFactoryHostTest {

	/**
	 * Offering A at 1.0.0 is the version the binding names; the same id at 2.0.0 finds nothing
	 * further down.
	 */
	public static final IOffering OFFERING_A = CicFactory.getInstance().createOffering(new SimpleIdentity("com.example.a"), new Version(1, 0, 0)); //$NON-NLS-1$
	public static final IOffering OFFERING_B = CicFactory.getInstance().createOffering(new SimpleIdentity("com.example.b"), new Version(2, 0, 0)); //$NON-NLS-1$
	/**
	 * The fix shares its id and version with notFix below, so a match cannot rest on identity and
	 * version alone.
	 */
	public static final IFix FIX = CicFactory.getInstance().createFix(new SimpleIdentity("com.example.fix"), new Version(1, 0, 1)); //$NON-NLS-1$

	/** Installs the test bundle contributing the license texts. */
	public static void installLicenses() throws Exception {
		// FileLocator.toFileURL turns the bundle resource URL into a file URL, so its path names a
		// directory on disk that Host.install can read.
		URL pluginXml = FileLocator.toFileURL(LicenseFactoryHostTest.class.getResource("licenses/plugin.xml")); //$NON-NLS-1$
		// The directory holding plugin.xml is the root of the bundle that gets installed.
		Host.install(new File(pluginXml.getPath()).getParentFile());
	}

	@Test
	public void licensesBoundToOfferingsAndFix() throws Exception {
		installLicenses();
		LicenseFactory factory = LicenseFactory.getInstance();

		License[] a = factory.findLicenseTextFor(OFFERING_A);
		assertEquals(1, a.length);
		assertTrue(a[0].isPrimary());
		assertEquals("License A", a[0].getLicenseLabel()); //$NON-NLS-1$
		assertEquals("License of offering A.", a[0].getLicenseText(Locale.ENGLISH)); //$NON-NLS-1$
		// Offering A has a German text of its own, so Locale.GERMANY gets it; for offering B
		// below, Locale.GERMANY returns the English text.
		assertEquals("Lizenz des Angebots A.", a[0].getLicenseText(Locale.GERMANY)); //$NON-NLS-1$

		License[] b = factory.findLicenseTextFor(OFFERING_B);
		assertEquals(1, b.length);
		assertFalse(b[0].isPrimary());
		// getSubGroups is compared as a list, so both the names and their order must match.
		assertEquals(Arrays.asList("Tools", "Compilers"), b[0].getSubGroups()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("License of offering B.", b[0].getLicenseText(Locale.GERMANY)); //$NON-NLS-1$

		// the byte order mark of the text file is left out
		License[] fix = factory.findLicenseTextFor(FIX);
		assertEquals(1, fix.length);
		assertEquals("License of the fix.", fix[0].getLicenseText(Locale.ENGLISH)); //$NON-NLS-1$

		// the binding names the version 1.0.0 of offering A, and an offering is not a fix
		IOffering otherA = CicFactory.getInstance().createOffering(new SimpleIdentity("com.example.a"), new Version(2, 0, 0)); //$NON-NLS-1$
		assertEquals(0, factory.findLicenseTextFor(otherA).length);
		IOffering notFix = CicFactory.getInstance().createOffering(new SimpleIdentity("com.example.fix"), new Version(1, 0, 1)); //$NON-NLS-1$
		assertEquals(0, factory.findLicenseTextFor(notFix).length);
	}

	/**
	 * When a license of the extension has the asked type, only licenses of that type are taken;
	 * otherwise only licenses without a type.
	 */
	@Test
	public void licenseTypeSelectsTheTexts() throws Exception {
		installLicenses();
		LicenseFactory factory = LicenseFactory.getInstance();
		// Offering B has a license of the permanent type, so only that text is returned and its
		// untyped license is left out.
		License[] permanent = factory.findLicenseTextFor(OFFERING_B, LicenseFactory.LICENSE_TYPE_PERMANENT);
		assertEquals(1, permanent.length);
		assertEquals("Permanent license of offering B.", permanent[0].getLicenseText(Locale.ENGLISH)); //$NON-NLS-1$
		// Offering A still gets one license when asked for the permanent type.
		assertEquals(1, factory.findLicenseTextFor(OFFERING_A, LicenseFactory.LICENSE_TYPE_PERMANENT).length);
	}
}
