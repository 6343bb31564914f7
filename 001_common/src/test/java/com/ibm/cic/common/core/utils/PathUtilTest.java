/*
 * Unit tests of the PathUtil and FileName helpers for strings and Paths: simple names and
 * extensions, joining, relative and absolute forms, and the encoding done by massagePath.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Path;
import org.junit.Test;

/** Path and file-name handling and validation (PathUtil, FileName). */
public class PathUtilTest {

	@Test
	public void namesAndExtensions() {
		assertEquals("c.txt", PathUtil.getSimpleName("a/b/c.txt"));
		// Backslashes count as separators too.
		assertEquals("c", PathUtil.getSimpleName("a\\b\\c"));
		assertEquals("a/b", PathUtil.removeSimpleName("a/b/c.txt"));
		// A bare name has no parent, so the result is empty.
		assertEquals("", PathUtil.removeSimpleName("c.txt"));
		assertEquals("txt", PathUtil.getExtension("a/b/c.txt"));
		// A dot in a directory name is no extension of the file.
		assertEquals("", PathUtil.getExtension("a.b/c"));
		// The last argument makes the extension test ignore case.
		assertTrue(PathUtil.hasExtension("x/REPO.ZIP", "zip", true));
		assertFalse(PathUtil.hasExtension("x/REPO.ZIP", "zip", false));
		// The suffix keeps its dot and is taken from the last dot of the last segment.
		assertEquals(".txt", FileName.getSuffix("dir/file.name.txt"));
		assertEquals("", FileName.getSuffix("dir.d/file"));
	}

	@Test
	public void joiningAndRelativePaths() {
		assertEquals("a/b", PathUtil.concatPathSegments("a", "b"));
		// A trailing slash on the first segment is not doubled.
		assertEquals("a/b", PathUtil.concatPathSegments("a/", "b"));
		assertEquals("a/", PathUtil.addTrailingSlash("a"));
		// The segments are joined with the given char.
		assertEquals("a.b.c", PathUtil.flatten(new Path("a/b/c"), '.'));
		// 42 is padded with zeros to 4 digits.
		assertEquals("0042", PathUtil.formatZeroPaddedCount(4, 42));

		// A base without a trailing separator stands for a file, so its directory is used.
		assertEquals(new Path("sub/f.txt"), PathUtil.makeRelative(new Path("/root/x.txt"), new Path("/root/sub/f.txt")));
		// A target outside the base is returned as given, still absolute.
		assertEquals(new Path("/other/f"), PathUtil.makeRelative(new Path("/root/"), new Path("/other/f")));
		assertEquals(new Path("/root/d/f"), PathUtil.makeAbsolute(new Path("/root/d/"), new Path("f")));
		// An absolute child is returned unchanged.
		assertEquals(new Path("/abs"), PathUtil.makeAbsolute(new Path("/root/d/"), new Path("/abs")));

		// The slash before a drive letter is dropped, backslashes become slashes, and the space is
		// written as %20.
		assertEquals("C:/my%20dir/f", PathUtil.massagePath("/C:\\my dir\\f", true, PathUtil.PATH_CODING_TO_RESTRICTED, true));
		// Decoding turns %20 back into a space and keeps the leading slash.
		assertEquals("/a b", PathUtil.massagePath("/a%20b", true, PathUtil.PATH_CODING_FROM_RESTRICTED, false));
	}

	@Test
	public void lumFileNamesArePrintable() {
		// Control characters such as tab and DEL are refused.
		assertTrue(FileName.validateLumFileName("license_1.0.txt"));
		assertFalse(FileName.validateLumFileName("tab\there"));
		assertFalse(FileName.validateLumFileName("del\u007f"));
	}
}
