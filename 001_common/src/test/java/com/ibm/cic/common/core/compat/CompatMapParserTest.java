package com.ibm.cic.common.core.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * A compatibility map is parsed from its XML and queried.
 */
public class CompatMapParserTest {

	private static Locale saved;

	/** The language of names is taken from the default locale when the first map is read. */
	@BeforeClass
	public static void german() {
		saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
	}

	@AfterClass
	public static void restore() {
		Locale.setDefault(saved);
	}

	private static CompatMap parse(CompatMapParser parser, String name) throws IOException {
		InputStream is = CompatMapParserTest.class.getResourceAsStream(name);
		try {
			return parser.parse(name, is);
		} finally {
			is.close();
		}
	}

	@Test
	public void parsesAndAnswersCompatibility() throws IOException {
		CompatMapParser parser = new CompatMapParser(null);
		CompatMap map = parse(parser, "compat.xml"); //$NON-NLS-1$
		assertTrue(parser.getStatus().toString(), parser.getStatus().isOK());

		assertTrue(map.isCompatible("com.example.addon", new Version(1, 5, 0), "com.example.product", new Version(7, 2, 0))); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(map.isCompatible("com.example.addon", new Version(1, 5, 0), "com.example.product", new Version(7, 0, 0))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, map.getCompatible("com.example.product", new Version(7, 3, 0), "com.example.base").size()); //$NON-NLS-1$ //$NON-NLS-2$
		CompatMap.Information info = map.getInformation("com.example.product"); //$NON-NLS-1$
		assertEquals("7.1", info.getExternalVersion(new Version(7, 1, 0))); //$NON-NLS-1$
		assertEquals("Core", info.getFeature("core").getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The name for the language of the locale is preferred over the English one. */
	@Test
	public void nameFollowsLocaleLanguage() throws IOException {
		CompatMap map = parse(new CompatMapParser(null), "compat.xml"); //$NON-NLS-1$
		assertEquals("Beispielprodukt", map.getInformation("com.example.product").getName()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Example Product", map.getInformation("com.example.product").getName("fr")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void reportsBadRangesAndNewerFormat() throws IOException {
		CompatMapParser parser = new CompatMapParser(null);
		CompatMap map = parse(parser, "bad-range.xml"); //$NON-NLS-1$
		// the closed range is reported but kept; the overlapping one is reported and dropped
		assertEquals(IStatus.ERROR, parser.getStatus().getSeverity());
		assertEquals(2, parser.getStatus().getChildren().length);
		assertEquals(1, map.getOffering("com.example.product").getVersions().size()); //$NON-NLS-1$

		parse(parser, "newer.xml"); //$NON-NLS-1$
		assertEquals(1, parser.getStatus().getChildren().length);
		assertTrue(parser.getStatus().getChildren()[0].getMessage().indexOf("0.0.2") >= 0); //$NON-NLS-1$
	}

	@Test
	public void mergeReportsConflictingNames() throws IOException {
		CompatMap map = parse(new CompatMapParser(null), "compat.xml"); //$NON-NLS-1$
		CompatMap renamed = new CompatMapParser(null).parse("renamed", new java.io.ByteArrayInputStream( //$NON-NLS-1$
				("<?compatibility version=\"0.0.1\"?><compatibility><offering id=\"com.example.product\">" //$NON-NLS-1$
						+ "<information><name>Other</name></information><version range=\"[7.5.0,9.0.0)\"><offering id=\"com.example.base\" base=\"true\">" //$NON-NLS-1$
						+ "<version range=\"[3.0.0,4.0.0)\"/></offering></version></offering></compatibility>").getBytes("UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		IStatus status = map.mergeIn(renamed);
		assertEquals(IStatus.ERROR, status.getSeverity());
		// the part of the old range outside the merged one keeps the old answers only
		assertTrue(map.isCompatible("com.example.product", new Version(7, 2, 0), "com.example.base", new Version(2, 5, 0))); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(map.isCompatible("com.example.product", new Version(7, 2, 0), "com.example.base", new Version(3, 5, 0))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(map.isCompatible("com.example.product", new Version(7, 6, 0), "com.example.base", new Version(2, 5, 0))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** An offering that only the merged range names is not shared between the parts it was split into. */
	@Test
	public void splitRangesDoNotShareMergedOfferings() throws IOException {
		CompatMap map = parse(new CompatMapParser(null), "compat.xml"); //$NON-NLS-1$
		map.mergeIn(new CompatMapParser(null).parse("wider", new java.io.ByteArrayInputStream( //$NON-NLS-1$
				("<?compatibility version=\"0.0.1\"?><compatibility><offering id=\"com.example.product\"><version range=\"[7.5.0,9.0.0)\">" //$NON-NLS-1$
						+ "<offering id=\"com.example.other\"><version range=\"[1.0.0,2.0.0)\"/></offering></version></offering></compatibility>").getBytes("UTF-8")))); //$NON-NLS-1$ //$NON-NLS-2$
		map.mergeIn(new CompatMapParser(null).parse("same", new java.io.ByteArrayInputStream( //$NON-NLS-1$
				("<?compatibility version=\"0.0.1\"?><compatibility><offering id=\"com.example.product\"><version range=\"[7.5.0,8.0.0)\">" //$NON-NLS-1$
						+ "<offering id=\"com.example.other\"><version range=\"[5.0.0,6.0.0)\"/></offering></version></offering></compatibility>").getBytes("UTF-8")))); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(map.isCompatible("com.example.product", new Version(7, 6, 0), "com.example.other", new Version(5, 5, 0))); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(map.isCompatible("com.example.product", new Version(8, 5, 0), "com.example.other", new Version(5, 5, 0))); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
