/*
 * Tests Util's zip extraction, including its refusal of entries that point outside the target and
 * its handling of files that are not archives, along with stream copying, gunzipping and string
 * and collection helpers. Feature ids from UniqueFeatureIdGenerator, qualified-id splitting and
 * CicConstants file checks are covered too. Zips are built on the fly in a JUnit TemporaryFolder,
 * and the platform property is set up front for code that reads the platform outside OSGi.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.internal.utils.UniqueFeatureIdGenerator;
import com.ibm.cic.common.core.repository.CicFileLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Zip, stream, collection and string helpers. */
public class UtilTest {

	static {
		// Outside the OSGi framework the platform comes from these properties (see CicCommonSettings).
		if (System.getProperty("osgi.os") == null) {
			// Set only when missing, so a value given on the command line still wins.
			System.setProperty("osgi.os", "linux");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The arguments alternate entry name and text, so their count must be even; a null text writes
	 * an empty entry, as used for a directory. The file is always named test.zip, so a test can
	 * call this only once.
	 */
	private File zip(String... namesAndTexts) throws IOException {
		File zip = tmp.newFile("test.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndTexts[i]));
			if (namesAndTexts[i + 1] != null) {
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
			out.closeEntry();
		}
		out.close();
		return zip;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void unzipWritesEntriesIntoTheTargetDirectory() throws Exception {
		File zip = zip("dir/", null, "dir/a.txt", "alpha", "b.txt", "beta");
		File out = new File(tmp.getRoot(), "out");
		// out does not exist beforehand; the unzip creates it together with the entry
		// subdirectories.
		IStatus status = Util.unzipFile(false, zip, out, true);
		assertTrue(status.toString(), status.isOK());
		assertEquals("alpha", read(new File(out, "dir/a.txt")));
		assertEquals("beta", read(new File(out, "b.txt")));
		// With null for the other two arguments, the same archive passes the pre-check.
		assertTrue(Util.checkCanUnzipFile(zip, null, null).isOK());

		// With a monitor, the progress is read from the stream.
		final int[] worked = new int[2];
		// The anonymous monitor records the total passed to beginTask and sums every worked
		// increment, so the test can see that progress was both announced and reported.
		IStatus withProgress = Util.unzipFile(false, zip, new File(tmp.getRoot(), "out2"), "Unzipping", false, new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int totalWork) {
				worked[0] = totalWork;
			}

			@Override
			public void worked(int work) {
				worked[1] += work;
			}
		});
		assertTrue(withProgress.isOK());
		assertTrue(worked[0] > 0 && worked[1] > 0);
	}

	@Test
	public void entriesOutsideTheTargetAreRefused() throws Exception {
		// ../evil.txt would resolve to the temp root, outside out; good.txt is valid.
		File zip = zip("../evil.txt", "x", "good.txt", "fine");
		File out = new File(tmp.getRoot(), "out");
		// The refused entry produces exactly one child status that names it, and nothing is
		// written outside out.
		IStatus status = Util.unzipFile(false, zip, out);
		assertFalse(status.isOK());
		assertEquals(1, status.getChildren().length);
		assertTrue(status.getChildren()[0].getMessage().contains("../evil.txt"));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		// Not undoable: the other entries are still unzipped.
		assertEquals("fine", read(new File(out, "good.txt")));

		// Undoable: the first failed entry stops the unzip.
		File out2 = new File(tmp.getRoot(), "out2");
		assertFalse(Util.unzipFile(true, zip, out2).isOK());
		// Since the first entry already fails, the valid entry after it is never written to out2.
		assertFalse(new File(out2, "good.txt").exists());
	}

	@Test
	public void aFileThatIsNoZipIsReported() throws Exception {
		// Text that is not an archive; the unzip reports the invalid-format message as its first
		// child.
		File notZip = tmp.newFile("plain.zip");
		Files.write(notZip.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
		IStatus status = Util.unzipFile(false, notZip, tmp.newFolder("o"));
		assertFalse(status.isOK());
		assertEquals(Messages.Util_Invalid_Zip_File_Format, status.getChildren()[0].getMessage());
		// A file that does not exist also fails the pre-check.
		assertFalse(Util.checkCanUnzipFile(new File(tmp.getRoot(), "missing.zip"), null, null).isOK());
	}

	@Test
	public void streamsAreCopiedAndGunzipped() throws Exception {
		// 40000 bytes copied with 1000 passed as the last argument; the returned value is the
		// total byte count and the copy must match byte for byte.
		byte[] data = new byte[40000];
		Arrays.fill(data, (byte) 7);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		assertEquals(data.length, Util.copyStream(new ByteArrayInputStream(data), true, copy, true, 1000));
		assertArrayEquals(data, copy.toByteArray());

		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream gzOut = new GZIPOutputStream(gz);
		gzOut.write("compressed text".getBytes(StandardCharsets.UTF_8));
		gzOut.close();
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		Util.gunzipAndCopy(new ByteArrayInputStream(gz.toByteArray()), plain);
		assertEquals("compressed text", plain.toString("UTF-8"));
	}

	@Test
	public void stringsCollectionsAndIds() {
		// Spaces around the separator are trimmed, giving a, b and c.
		assertEquals(Arrays.asList("a", "b", "c"), Util.toList(" a, b ,c", ',', null));
		// With a as the text and x as the third argument, the set iterates x first, then a.
		assertEquals(Arrays.asList("x", "a"), Arrays.asList(Util.toOrderedSet("a", ',', "x").toArray()));
		assertArrayEquals(new String[] { "a", "b" }, Util.splitString(" a | b ", "\\|"));
		// splice returns a new array with the extra values appended after the given ones.
		assertArrayEquals(new Object[] { 1, 2, 3 }, Util.splice(new Integer[] { 1 }, 2, 3));
		assertEquals("a;b", Util.toString(new java.util.LinkedHashSet<String>(Arrays.asList("a", "b")), ';'));
		assertTrue(Util.isValidUrl("http://host/x"));
		assertFalse(Util.isValidUrl("no url"));

		// Only the first double dot splits, so the rest, child..x, stays intact.
		assertArrayEquals(new String[] { "parent", "child..x" }, IdentityUtil.splitQualifiedId("parent..child..x"));
		// Without a separator, the first part is null and the whole text is the second.
		assertArrayEquals(new String[] { null, "plain" }, IdentityUtil.splitQualifiedId("plain"));

		// The first request for a base returns it unchanged and the second appends _2; an empty or
		// null base falls back to feature with a counter starting at 1.
		UniqueFeatureIdGenerator ids = new UniqueFeatureIdGenerator(null);
		assertEquals("main", ids.generateIdFrom("main"));
		assertEquals("main_2", ids.generateIdFrom("main"));
		assertEquals("feature_1", ids.generateIdFrom(""));
		assertEquals("feature_2", ids.generateIdFrom(null));

		assertTrue(CicConstants.fileMatchesDEFAULT_EXTENSIONS("x.offering"));
		assertNull(CicConstants.getFileExt(String.class));
		// A zip name in the middle of an http location counts as an archive in the path; a local
		// path through a dir.zip that was never created in the temp folder does not.
		assertTrue(CicConstants.hasArchiveInPath(new CicFileLocation("http://host/repo.zip/dir/x.iu")));
		assertFalse(CicConstants.hasArchiveInPath(new CicFileLocation(tmp.getRoot().getPath() + "/dir.zip/x.iu")));
	}

	/** A generated id skips an id that is already taken: with x and x_2 known, x gives x_3. */
	@Test
	public void generatedIdSkipsAnExistingId() {
		// x is taken by the first call and x_2 by the second, so a second request for x skips _2
		// and returns x_3.
		UniqueFeatureIdGenerator ids = new UniqueFeatureIdGenerator(null);
		ids.generateIdFrom("x");
		ids.generateIdFrom("x_2");
		assertEquals("x_3", ids.generateIdFrom("x"));
	}
}
