/*
 * Tests ConvertUtil's ASCII/EBCDIC conversion of files, both in place and into new files, and of
 * strings, plus an argument check of EXTATTRUtils, all on the plain class path inside temporary
 * folders.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ASCII/EBCDIC conversion of files and strings (ConvertUtil), and the EXTATTRUtils checks. */
public class ConvertUtilTest {

	static {
		// Outside the OSGi framework the platform comes from these properties (see CicCommonSettings).
		if (System.getProperty("osgi.os") == null) {
			// The static block runs before any test, so the OS is set before a class reads it, and
			// a value given on the command line is kept.
			System.setProperty("osgi.os", "linux");
		}
	}

	/**
	 * The expected bytes of the converted file for the ASCII text Hello followed by a newline.
	 */
	private static final byte[] HELLO_EBCDIC = { (byte) 0xc8, (byte) 0x85, (byte) 0x93, (byte) 0x93, (byte) 0x96, 0x15 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsAFile() throws IOException {
		File file = tmp.newFile("hello.txt");
		Files.write(file.toPath(), "Hello\n".getBytes(StandardCharsets.US_ASCII));

		// Returns a new converted file and leaves the source as it was; the copy is deleted in
		// finally.
		File ebcdic = ConvertUtil.convertFileA2E(file);
		try {
			assertArrayEquals(HELLO_EBCDIC, Files.readAllBytes(ebcdic.toPath()));
			// Converting back in place gives the original ASCII text.
			ConvertUtil.convertAndReplaceFileE2A(ebcdic);
			assertEquals("Hello\n", new String(Files.readAllBytes(ebcdic.toPath()), StandardCharsets.US_ASCII));
		} finally {
			ebcdic.delete();
		}
		// In-place conversion rewrites the source file itself.
		ConvertUtil.convertAndReplaceFileA2E(file);
		assertArrayEquals(HELLO_EBCDIC, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void convertsAString() {
		// the ASCII bytes of the text are read as EBCDIC, and back
		String converted = ConvertUtil.convertStringA2E("Hello");
		assertEquals("\u00e7\u00c1%%?", converted);
		// Converting the result back gives the input, so the two calls round-trip.
		assertEquals("Hello", ConvertUtil.convertStringE2A(converted));
		// Plain ASCII text comes through the UTF-8 conversion unchanged.
		assertEquals("Hello", ConvertUtil.convertStringA2UTF8("Hello"));
	}

	@Test
	public void extendedAttributesAreCheckedBeforeAnyCommand() throws Exception {
		File file = tmp.newFile("a");
		try {
			// The attribute argument is rejected before any command runs, with a message that ends
			// in the usage text.
			EXTATTRUtils.addEXTATTR(file.getPath(), "aa");
			fail();
		} catch (CoreException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith(Messages.extattr_usage));
		}
	}
}
