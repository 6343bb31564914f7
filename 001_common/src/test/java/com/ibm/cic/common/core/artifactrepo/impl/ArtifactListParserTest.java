/*
 * Parses small artifact lists built in memory and checks the keys they produce and the failure on
 * a missing id.
 */
package com.ibm.cic.common.core.artifactrepo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * An artifact list gives the keys of its entries; an entry without a required attribute
 * fails the parse.
 */
public class ArtifactListParserTest {

	private static List parse(String entries) throws Exception {
		// Wraps the entries in an alist root element, after the XML declaration and an alist
		// version instruction.
		String xml = "<?xml version='1.0'?><?alist version='0.0.1'?><alist>" + entries + "</alist>"; //$NON-NLS-1$ //$NON-NLS-2$
		return ArtifactListParser.parseArtifactList("test.alist", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
	}

	@Test
	public void parsesKeysOfEntries() throws Exception {
		List keys = parse("<af n='eclipse' q='plugin' id='org.x' v='1.0.0' p='.jar'/><af n='native' q='zip' id='y' v='2.0.0'/>"); //$NON-NLS-1$
		assertEquals(2, keys.size());
		// Attributes map onto the key as p path, n namespace, q qualifier, id identity and v
		// version.
		assertEquals(new ArtifactKey(new Path(".jar"), "eclipse", "plugin", new SimpleIdentity("org.x"), new Version("1.0.0")), keys.get(0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The second entry has no p attribute and gets the empty path rather than null.
		assertEquals(Path.EMPTY, ((ArtifactKey) keys.get(1)).getPath());
	}

	@Test
	public void entryWithoutIdFails() throws Exception {
		try {
			parse("<af n='native' q='zip' v='2.0.0'/>"); //$NON-NLS-1$
			// Reached only if parsing succeeded, which fails the test.
			fail();
		} catch (CoreException e) {
			// a required attribute is missing
		}
	}
}
