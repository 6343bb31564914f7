/*
 * Runs inside the plug-in host. The first test logs an exception, bound messages and unbound
 * messages under an English default locale into a temporary log directory. It then passes that log
 * file through LogUtil.translate to German and parses the output as XML to check texts, keys,
 * arguments and the thread attribute. Each test first installs a bundle whose plugin.xml
 * contributes Msgs to the exportMessages extension point, and the second test calls
 * Translator.retranslate directly on bound strings.
 */
package com.ibm.cic.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.osgi.util.NLS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.ibm.cic.common.core.tests.Host;

/** An XML log is re-localised through the messages exported on exportMessages. */
@RunWith(Host.class)
public class TranslatorTest {

	/** Messages exported by the test bundle; bundle com/ibm/cic/common/logging/messages*.properties. */
	public static class Msgs extends NLS {
		public static String TranslatorTest_Copied;
		public static String TranslatorTest_Sized;
		public static String TranslatorTest_Failed;
		public static String TranslatorTest_Renamed;
		public static String TranslatorTest_Moved;
		static {
			// Fills each public static String field above from the properties entry of the same
			// name when Msgs is first initialised.
			NLS.initializeMessages("com.ibm.cic.common.logging.messages", Msgs.class); //$NON-NLS-1$
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logIsRetranslatedToTheTargetLocale() throws Exception {
		installMessagesBundle("com.ibm.cic.test.msgs");
		Locale locale = Locale.getDefault();
		File logFile;
		try {
			// English default so the log holds the English texts that the German output is checked
			// against; the previous locale is restored in the finally block.
			Locale.setDefault(Locale.ENGLISH);
			LogManager.setDirectory(tmp.newFolder("logs"));
			logFile = LogManager.getDefaultLogFile();
			Logger log = Logger.getLogger(TranslatorTest.class);
			String thread = Thread.currentThread().getName();
			// A thread name with a colon and quotes; the assertion on the thread attribute shows
			// it comes back unchanged.
			Thread.currentThread().setName("Worker-1: Copy 'a'");
			// The message holds the XML special characters <, > and &; because the parsed output
			// still contains them literally, they must have been escaped when written.
			log.error(new java.io.IOException("Cannot read <a> & <b>"));
			Thread.currentThread().setName(thread);
			// Pattern and arguments passed separately, so the log keeps a key with its args; the
			// asserts on the key and arg elements check this entry.
			log.info(Msgs.TranslatorTest_Copied, "a.txt", "b.txt");
			// Already bound text: the translation has to find c.txt and d.txt inside the English
			// sentence; it is the fifth message from the end.
			log.info(NLS.bind(Msgs.TranslatorTest_Copied, "c.txt", "d.txt"));
			log.info(NLS.bind(Msgs.TranslatorTest_Sized, "e.txt", "5"));
			// a field name that two Messages classes share; a message of the volume repositories
			log.info(com.ibm.cic.common.core.model.internal.Messages.Util_failed_to_create_executable_extension, "x", "y");
			log.info(NLS.bind(com.ibm.cic.common.core.internal.volrepo.Messages.DiskMount_wrong_disk_num, "1", "2"));
			log.warning(Msgs.TranslatorTest_Failed);
		} finally {
			// Restores the log directory so later logging no longer goes to the temporary folder;
			// logFile keeps the path for reading below.
			LogManager.resetDirectory();
			Locale.setDefault(locale);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(logFile);
		try {
			// The test closes the input itself in the finally block below; the German result is
			// collected in memory for parsing.
			LogUtil.translate(in, out, Locale.GERMAN);
		} finally {
			in.close();
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		// the text of an exception, written before its stack lines, and attribute values stay escaped
		assertTrue(texts(doc, "exception").get(0).contains("Cannot read <a> & <b>"));
		// The thread attribute sits on the parent element of the exception element.
		assertEquals("Worker-1: Copy 'a'", ((org.w3c.dom.Element) doc.getElementsByTagName("exception").item(0).getParentNode()).getAttribute("thread"));
		List<String> keys = texts(doc, "key");
		assertTrue(keys.toString(), keys.contains("Nach {1} kopiert: {0}."));
		assertTrue(texts(doc, "arg").containsAll(Arrays.asList("a.txt", "b.txt")));
		List<String> messages = texts(doc, "message");
		// Counted from the end, the messages are Failed, DiskMount, Util_failed, Sized and Copied
		// (c.txt, d.txt); the warning logged last comes out as the last message.
		assertEquals(messages.toString(), "Kopieren fehlgeschlagen.", messages.get(messages.size() - 1));
		// The German pattern "Nach {1} kopiert: {0}." bound with c.txt and d.txt gives "Nach d.txt
		// kopiert: c.txt.".
		assertEquals("Nach d.txt kopiert: c.txt.", messages.get(messages.size() - 5));
		// regex characters of a message, here the parentheses, are taken literally
		assertEquals("e.txt kopiert (5 Bytes).", messages.get(messages.size() - 4));
		// each text keeps the translation of its own class (no de file here: the default text)
		assertTrue(keys.toString(), keys.contains("Cannot create the extension {0}: {1}"));
		// The volume repository message is bound to 1 and 2 and comes out in its German form.
		assertEquals("Disk 1 erwartet, Disk 2 gefunden.", messages.get(messages.size() - 2));
	}

	/** A message that uses only its second argument, and one that the target file lacks. */
	@Test
	public void messagesWithAGapOrWithoutTranslationKeepTheirArguments() throws Exception {
		installMessagesBundle("com.ibm.cic.test.msgs2");
		Translator translator = new Translator(Locale.GERMAN);
		// The pattern uses only {1}, so b.txt must land in that slot even though {0} is absent
		// from the German text.
		assertEquals("Umbenannt:b.txt", translator.retranslate(NLS.bind(Msgs.TranslatorTest_Renamed, "a.txt", "b.txt")));
		// The target file has no entry for Moved, so the English form is kept with its argument
		// c.txt.
		assertEquals("Moved(c.txt)", translator.retranslate(NLS.bind(Msgs.TranslatorTest_Moved, "c.txt")));
	}

	/** Installs a bundle that exports the messages of Msgs for retranslation. */
	private void installMessagesBundle(String name) throws Exception {
		File bundle = tmp.newFolder(name);
		// singleton:=true is required by Eclipse for a bundle that contributes extensions;
		// Require-Bundle names the plug-in that declares exportMessages.
		write(new File(bundle, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: " + name + ";singleton:=true\nBundle-Version: 1.0.0\nRequire-Bundle: com.ibm.cic.common.core\n");
		write(new File(bundle, "plugin.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n<?eclipse version='3.4'?>\n<plugin>\n"
				+ " <extension point='com.ibm.cic.common.core.exportMessages'><messages class='" + Msgs.class.getName() + "'/></extension>\n"
				+ "</plugin>\n");
		Host.install(bundle);
	}

	private static List<String> texts(Document doc, String tag) {
		List<String> texts = new ArrayList<String>();
		NodeList list = doc.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			// Only elements whose first child is a text node count; empty elements and ones
			// starting with a child element are skipped.
			if (list.item(i).getFirstChild() != null && list.item(i).getFirstChild().getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
				texts.add(list.item(i).getFirstChild().getNodeValue().trim());
			}
		}
		return texts;
	}

	private static void write(File file, String text) throws Exception {
		// Creates META-INF and other parent folders before writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
