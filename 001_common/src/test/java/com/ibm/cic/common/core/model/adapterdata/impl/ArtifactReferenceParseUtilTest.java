/*
 * Tests parsing of artifact references and the string forms of artifact keys. A reference in
 * "name=value" list form goes through ArtifactRefParser.parse, after which the parser answers
 * either an id-only identity or a full key. Parse failures surface as AdapterDataParseException,
 * which the parseError helper captures so each bad input can be checked for its message and for
 * whether basic help is flagged. Other checks cover the combined string of a key, a substitution
 * expression, and how a colon key with extra path parts is cut down.
 */
package com.ibm.cic.common.core.model.adapterdata.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.ArtifactTypesUtil;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.tests.Host;

import org.eclipse.core.runtime.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Version;

/**
 * Artifact references parsed from "name=value" lists, and artifact keys in their combined
 * string form; a key of a namespace without adapter has no artifact type (host: adapters are contributed).
 */
@RunWith(Host.class)
public class ArtifactReferenceParseUtilTest {

	@Test
	public void idOnlyReference() throws Exception {
		ArtifactReferenceParseUtil.ArtifactRefParser parser = new ArtifactReferenceParseUtil.ArtifactRefParser();
		// Blanks around the name, the equals sign and the value are dropped. Since only an id is
		// given, the result is an identity alone and no key.
		parser.parse(" id = com.example.core "); //$NON-NLS-1$
		assertEquals(new SimpleIdentity("com.example.core"), parser.getResultIdOnly()); //$NON-NLS-1$
		assertNull(parser.getResultKey());
	}

	/**
	 * Returns the exception that parsing the text throws; if parsing succeeds, fail stops the test
	 * with the text as its message, so a passing test never reaches the null return.
	 */
	private static AdapterDataParseUtil.AdapterDataParseException parseError(String text) {
		try {
			new ArtifactReferenceParseUtil.ArtifactRefParser().parse(text);
		} catch (AdapterDataParseUtil.AdapterDataParseException e) {
			return e;
		}
		fail(text);
		return null;
	}

	@Test
	public void badReferences() {
		// A bare value with no name= part is a shape error: it sets the basic-help flag, and its
		// message quotes the input.
		AdapterDataParseUtil.AdapterDataParseException e = parseError("com.example.core"); //$NON-NLS-1$
		assertTrue(e.isUserNeedsBasicHelp());
		assertTrue(e.getMessage(), e.getMessage().contains("com.example.core")); //$NON-NLS-1$
		// A repeated name is a different kind of error: no basic help, and the message names the
		// duplicated key in quotes.
		e = parseError("id=a,id=b"); //$NON-NLS-1$
		assertFalse(e.isUserNeedsBasicHelp());
		assertTrue(e.getMessage(), e.getMessage().contains("\"id\"")); //$NON-NLS-1$
		// An empty entry between two commas also counts as a shape error.
		assertTrue(parseError("id=a,,type=b").isUserNeedsBasicHelp()); //$NON-NLS-1$
		assertTrue(parseError("id=a..b").getMessage().startsWith("The id is not valid.")); //$NON-NLS-1$ //$NON-NLS-2$
		// A file-typed reference without a version is rejected, and the message mentions the
		// [version] part.
		assertTrue(parseError("type=file,id=a").getMessage().contains("[version]")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void combinedStringOfKey() {
		IArtifactKey key = new ArtifactKey(new Path("zip"), "native", "file", new SimpleIdentity("a.b"), new Version(1, 2, 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The combined string joins path, namespace, type, id and version with commas, in that
		// order.
		assertEquals("zip,native,file,a.b,1.2.0", ArtifactKeyUtil.toCombinedString(key)); //$NON-NLS-1$
		assertNull(ArtifactTypesUtil.getArtifactType(key));
		// The kind and the reference text are wrapped as ${kind:text}.
		assertEquals("${artifact:id=a.b}", AdapterDataParseUtil.getSubstitutionExpression("artifact", "id=a.b")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A colon key with more than three parts keeps the first three. */
	@Test
	public void colonKeyWithFourParts() {
		MapToLegacyKeyUtil.ColonArtifactKeyInfo info = MapToLegacyKeyUtil.parseForColonArtifactKey("artifact:/ns/x/1.0/extra"); //$NON-NLS-1$
		assertEquals("artifact:/ns/x/1.0", info.toString()); //$NON-NLS-1$
	}
}
