/*
 * Writes a small offering metadata file into a temporary folder and reads it by path and by file
 * URL. Both reads must give the same identity, version and first child. The second test shows that
 * the two entry points treat errors differently: unparsable content read by path gives null, while
 * a URL to a missing file throws FileNotFoundException.
 */
package com.ibm.cic.common.core.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.tests.Host;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/** Host: a model object read from a metadata file, by its name or by a file: URL (download handler). */
@RunWith(Host.class)
public class CicParserUtilsTest {

	/**
	 * Declares metadata version 0.0.4 and holds one offering with a single installable unit child.
	 */
	private static final String OFFERING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?metadata version=\"0.0.4\"?>\n" //$NON-NLS-1$
			+ "<offering id=\"com.example.small\" version=\"1.2.0\">\n  <information name=\"Small\"/>\n" //$NON-NLS-1$
			+ "  <iu id=\"com.example.small.files\" version=\"1.0.0\" adapterId=\"native\"/>\n</offering>\n"; //$NON-NLS-1$

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheModelFromAFileAndAUrl() throws Exception {
		// The file name follows the id_version.offering pattern of the content it holds.
		File file = tmp.newFile("com.example.small_1.2.0.offering"); //$NON-NLS-1$
		Files.write(file.toPath(), OFFERING.getBytes(StandardCharsets.UTF_8));

		IOffering byName = (IOffering) CicParserUtils.getObjectFromFile(file.getPath());
		IOffering byUrl = (IOffering) CicParserUtils.getObjectFromFile(file.toURI().toURL(), false);
		// Both results go through the same checks, so the path and URL routes must agree.
		for (IOffering offering : new IOffering[] { byName, byUrl }) {
			assertEquals("com.example.small", offering.getIdentity().getId()); //$NON-NLS-1$
			assertEquals(new Version(1, 2, 0), offering.getVersion());
			assertEquals("com.example.small.files", ((IInstallableUnit) offering.getChildren().get(0)).getIdentity().getId()); //$NON-NLS-1$
		}
	}

	@Test
	public void badInputGivesNullButAMissingUrlIsThrown() throws Exception {
		File broken = tmp.newFile("broken.offering"); //$NON-NLS-1$
		// The content ends inside an attribute, so parsing cannot succeed.
		Files.write(broken.toPath(), "<offering id=".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		// A parse failure by path is reported as null, not thrown.
		assertNull(CicParserUtils.getObjectFromFile(broken.getPath()));
		try {
			// The file is never created, so the URL names nothing on disk.
			CicParserUtils.getObjectFromFile(new File(tmp.getRoot(), "missing.offering").toURI().toURL(), false); //$NON-NLS-1$
			fail();
		} catch (FileNotFoundException e) {
			// rethrown, unlike other transfer failures
		}
	}
}
