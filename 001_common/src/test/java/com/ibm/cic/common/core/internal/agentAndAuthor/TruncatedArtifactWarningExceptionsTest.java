/*
 * Round-trips a map from artifact location to length through the file save and read methods. It
 * also checks that the stream reader drops entries whose value does not parse as a number.
 */
package com.ibm.cic.common.core.internal.agentAndAuthor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Truncated-artifact exceptions (location to length) are saved and read back. */
public class TruncatedArtifactWarningExceptionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedLocationsReadBackUnchanged() throws Exception {
		Map<String, Long> exceptions = new LinkedHashMap<String, Long>();
		exceptions.put("plain/artifact.jar", Long.valueOf(10));
		// Keys hold characters that are special in properties-file syntax (colon, equals, space,
		// backslash, hash, exclamation mark) and a non-ASCII letter, so equal maps after reading
		// show they survive saving.
		exceptions.put("http://host:8080/repo/a b=c.zip", Long.valueOf(20));
		exceptions.put("C:\\repo\\caf\u00e9#1!.jar", Long.valueOf(30));
		File file = new File(tmp.getRoot(), "truncated.properties");

		// The second argument is a two-line header; reading back gives only the three entries, so
		// neither header line turns into an entry.
		TruncatedArtifactWarningExceptions.saveLocationTruncationExceptions(file, "line one\nline 2", exceptions);

		assertEquals(exceptions, TruncatedArtifactWarningExceptions.readLocationTruncationExceptions(file));
	}

	@Test
	public void entriesWithoutANumberAreSkipped() throws Exception {
		// The value of "b" does not parse as a long, so only "a" with 1 is returned.
		byte[] content = "a=1\nb=not a number\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<?, ?> read = TruncatedArtifactWarningExceptions.readLocationTruncationExceptions("test",
				new ByteArrayInputStream(content));
		assertEquals(1, read.size());
		assertEquals(Long.valueOf(1), read.get("a"));
	}
}
