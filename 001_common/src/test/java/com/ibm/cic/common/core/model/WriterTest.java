/*
 * Writes every parsed metadata unit back to XML and parses it again. The second write must give
 * identical text, and the file name chosen by the writer must match the source name. Further tests
 * check the XML form used to compare IUs and whether writeDir and writeJar output reads back
 * through parseAll and parseJar as the same units. write serializes one unit to a UTF-8 string,
 * and read parses such a string, failing on any error status.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.internal.CICWriter;
import com.ibm.cic.common.core.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * Units are written back to XML, a directory or a jar, and what is written reads back equal.
 */
public class WriterTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	private static String write(IContent unit) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Writer.write(unit, out);
		return out.toString("UTF-8"); //$NON-NLS-1$
	}

	private static IContent read(String xml, String name) throws Exception {
		Parser parser = new Parser(null);
		IContent content = parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), name); //$NON-NLS-1$
		assertTrue(parser.getStatus().toString(), parser.getStatus().isOK());
		return content;
	}

	@Test
	public void everyUnitReadsBackEqual() throws Exception {
		// Uses ParserTest's resource directory and helpers, so any file added there is
		// round-tripped as well.
		for (String name : ParserTest.metaDir().list()) {
			IContent unit = ParserTest.parse(name);
			String xml = write(unit);
			IContent again = read(xml, name);
			// The second write is compared with the first, not with the source file, so the
			// writer's own formatting is allowed but nothing may be lost or altered by a round
			// trip.
			assertEquals(name, xml, write(again));
			// The name the writer would give the unit must equal the name of the file it came
			// from.
			assertEquals(name, Writer.getFileName(unit), name);
			for (Object child : unit.getChildren()) {
				if (child instanceof IInstallableUnit) {
					IInstallableUnit iu = (IInstallableUnit) child;
					// Child IUs are matched by position, so parsing must keep child order.
					IInstallableUnit iu2 = (IInstallableUnit) again.getChildren().get(unit.getChildren().indexOf(iu));
					assertTrue(iu.getIdentity().getId(), Util.xmlEquals(iu, iu2));
				}
			}
		}
	}

	/** The text compared by the inconsistent-IU check differs exactly where the units differ. */
	@Test
	public void toXmlTellsUnitsApart() throws Exception {
		IShareableUnit su = (IShareableUnit) ParserTest.parse("com.example.ic_1.0.0.su"); //$NON-NLS-1$
		IInstallableUnit iu = (IInstallableUnit) su.getChildren().get(1);
		IInstallableUnit copy = (IInstallableUnit) read(write(iu), "copy.iu"); //$NON-NLS-1$
		CICWriter writer = new CICWriter();
		writer.setMode(9);
		// A copy that went through write and read must give the same text as the original.
		assertEquals(CICWriter.toXML(writer, iu), CICWriter.toXML(writer, copy));
		// Changing only the adapter id must make the two IUs compare unequal.
		copy.setAdapterId("eclipse"); //$NON-NLS-1$
		assertTrue(!Util.xmlEquals(iu, copy));
	}

	@Test
	public void directoryAndJarReadBackEqual() throws Exception {
		Parser parser = new Parser(null);
		// One parser serves every parse below; its status is read right after each call.
		Map<String, IContent> units = ParserTest.byId(parser.parseAll(ParserTest.metaDir()).getContents());
		IOffering offering = (IOffering) units.get("com.example.offering"); //$NON-NLS-1$

		File dir = Files.createTempDirectory("meta").toFile(); //$NON-NLS-1$
		Writer.writeDir(offering, dir);
		Map<String, IContent> fromDir = ParserTest.byId(parser.parseAll(dir).getContents());
		assertTrue(parser.getStatus().toString(), parser.getStatus().isOK());
		// At least two files must come back, and the offering read from them must find its
		// assembly again.
		assertTrue(fromDir.keySet().toString(), fromDir.size() >= 2);
		for (IContent unit : fromDir.values())
			assertEquals(write(units.get(unit.getIdentity().getId())), write(unit));
		assertTrue(((IOffering) fromDir.get("com.example.offering")).getAssembly() != null); //$NON-NLS-1$

		File jar = new File(dir, "meta.jar"); //$NON-NLS-1$
		Writer.writeJar(offering, jar);
		Map<String, IContent> fromJar = ParserTest.byId(parser.parseJar(jar).getContents());
		assertTrue(parser.getStatus().toString(), parser.getStatus().isOK());
		// The jar must hold the same units as the directory, each writing identically.
		assertEquals(fromDir.keySet(), fromJar.keySet());
		for (IContent unit : fromJar.values())
			assertEquals(write(fromDir.get(unit.getIdentity().getId())), write(unit));

		// a second unit with the same kind, id and version is reported and left out
		File copy = new File(dir, "copy"); //$NON-NLS-1$
		copy.mkdir();
		Files.copy(new File(dir, Writer.getFileName(offering)).toPath(), new File(copy, "again.offering").toPath()); //$NON-NLS-1$
		// The extra copy is a second offering with the same kind, id and version, so the count
		// stays the same and the status carries exactly one child report.
		assertEquals(fromDir.size(), parser.parseAll(dir).getContents().size());
		assertEquals(1, parser.getStatus().getChildren().length);
	}
}
