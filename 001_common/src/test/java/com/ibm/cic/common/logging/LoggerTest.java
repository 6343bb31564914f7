package com.ibm.cic.common.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.logging.SupplementaryLoggerRunIfLastManager.ISupplementaryLoggerRunnable;
import com.ibm.cic.common.logging.SupplementaryLoggerRunIfLastManager.SupplementaryLoggerRunIfLastContext;

/** XML log file plus console, levels from log.properties, timing and supplementary logs. */
public class LoggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void forgetLogDir() {
		LogManager.resetDirectory();
	}

	private File useLogDir(String properties) throws IOException {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "log.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
		LogManager.setDirectory(dir);
		return dir;
	}

	@Test
	public void levelsFromLogPropertiesGoToXmlFileAndConsole() throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		File logFile;
		try {
			System.setOut(new PrintStream(console, true));
			System.setErr(new PrintStream(errors, true));
			useLogDir("com.ibm.cic.test.on=DEBUG\ncom.ibm.cic.test.quiet=ERROR\n");
			logFile = LogManager.getDefaultLogFile();
			Logger.getLogger("com.ibm.cic.test.on.Sub").debug("debug {0} <&>", "one");
			Logger.getLogger("com.ibm.cic.test.quiet").warning("quiet warning");
			Logger other = Logger.getLogger("com.ibm.cic.test.other");
			other.debug("other debug");
			other.info("other info");
			other.error("failed {0}", "x", new IOException("disk", new IllegalStateException("cause")));
			other.warning(new IllegalStateException("boom"));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// console: debug of the logger set to DEBUG; info and below not (console level NOTE); errors on stderr
		assertTrue(console.toString(), console.toString().contains("debug one <&>"));
		assertFalse(console.toString().contains("other info"));
		assertTrue(errors.toString(), errors.toString().contains("failed x"));
		assertTrue(errors.toString().contains("java.io.IOException: disk"));

		LogManager.resetDirectory(); // finishes the XML file
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(logFile);
		List<String> messages = new ArrayList<String>();
		NodeList entries = doc.getDocumentElement().getElementsByTagName("entry");
		Element debugEntry = null;
		Element errorEntry = null;
		Element warningEntry = null;
		for (int i = 0; i < entries.getLength(); i++) {
			Element e = (Element) entries.item(i);
			String message = text(e, "message");
			messages.add(message);
			if (message.startsWith("debug")) {
				debugEntry = e;
			} else if (message.startsWith("failed")) {
				errorEntry = e;
			} else if ("WARNING".equals(e.getAttribute("level"))) {
				warningEntry = e;
			}
		}
		assertFalse(messages.toString(), messages.contains("quiet warning"));
		assertFalse(messages.contains("other debug"));
		assertTrue(messages.contains("other info"));
		assertEquals("DEBUG", debugEntry.getAttribute("level"));
		assertEquals("com.ibm.cic.test.on.Sub", text(debugEntry, "logger"));
		assertEquals("debug {0} <&>", text(debugEntry, "key"));
		assertEquals("one", text(debugEntry, "arg"));
		assertEquals("ERROR", errorEntry.getAttribute("level"));
		assertEquals(getClass().getName(), text(errorEntry, "class"));
		String exception = text(errorEntry, "exception");
		assertTrue(exception, exception.contains("java.io.IOException: disk"));
		assertTrue(exception.contains("java.lang.IllegalStateException: cause"));
		// the uid comes from the $uid field of the message
		assertEquals(Messages.Logger_Unexpected_Exception_Warning$uid, warningEntry.getAttribute("uid"));
	}

	@Test
	public void stopLogsElapsedTimeOfItsStartOrWarnsWithoutOne() throws Exception {
		useLogDir("com.ibm.cic.test.timing=DEBUG\n");
		// the logger's level is set before the listener is added
		Logger log = Logger.getLogger("com.ibm.cic.test.timing");
		Recorder recorder = new Recorder();
		LogManager.addListener(recorder, Level.DEBUG);
		try {
			log.start(log.debug("work {0}", "a"));
			log.stop();
			log.stop();
			Logger off = Logger.getLogger("com.ibm.cic.test.notTimed");
			off.start(off.debug("not logged"));
			off.stop();
		} finally {
			LogManager.removeListener(recorder);
		}
		assertEquals(recorder.entries.toString(), 3, recorder.entries.size());
		LogEntry start = recorder.entries.get(0);
		LogEntry stop = recorder.entries.get(1);
		assertEquals(start.getNum(), stop.getStartNum());
		assertEquals(Level.DEBUG, stop.getLevel());
		assertEquals("work a", stop.getArg(1));
		assertEquals(Level.WARNING, recorder.entries.get(2).getLevel());
	}

	@Test
	public void supplementaryLogIsCheckedByItsLastOwnerOnly() throws Exception {
		File dir = useLogDir("");
		SupplementaryLoggerRunIfLastManager manager = SupplementaryLoggerRunIfLastManager.INSTANCE;
		SupplementaryLoggerRunIfLastContext first = manager.openRunIfLastContext("TestErrors");
		SupplementaryLoggerRunIfLastContext second = manager.openRunIfLastContext("TestErrors");
		assertFalse(second.hasCreatedLog());
		final List<Logger.SupplementaryLogger> kept = new ArrayList<Logger.SupplementaryLogger>();
		ISupplementaryLoggerRunnable check = new ISupplementaryLoggerRunnable() {
			public void run(Logger.SupplementaryLogger slog) {
				if (SupplementaryLoggerRunIfLastContext.checkUsed(slog)) {
					kept.add(slog);
					slog.close();
				} else {
					slog.delete();
				}
			}
		};
		first.getSlog().error("broken {0}", "link");
		first.runIfLastSupplementaryLogger(check);
		assertTrue(kept.isEmpty());
		second.runIfLastSupplementaryLogger(check);
		assertEquals(1, kept.size());
		File slogFile = new File(kept.get(0).getPath());
		assertEquals(new File(dir, "TestErrors").getCanonicalFile(), slogFile.getParentFile().getCanonicalFile());
		assertTrue(new String(Files.readAllBytes(slogFile.toPath()), StandardCharsets.UTF_8).contains("broken {0}"));

		// a log with only warnings is not worth keeping by default
		SupplementaryLoggerRunIfLastContext warnings = manager.openRunIfLastContext("TestWarnings");
		warnings.getSlog().warning("slow");
		String path = warnings.getSlog().getPath();
		assertTrue(SupplementaryLoggerRunIfLastContext.checkUsed(warnings.getSlog(), SupplementaryLoggerRunIfLastContext.USE_IF_WARNINGS_OR_ERRORS));
		warnings.runIfLastSupplementaryLogger(check);
		assertFalse(new File(path).exists());
		assertEquals(1, kept.size());
	}

	private static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	private static class Recorder implements ILogListener {
		final List<LogEntry> entries = new ArrayList<LogEntry>();

		public void logEntry(LogEntry entry) {
			entries.add(entry);
		}

		public void close() {
			// nothing
		}
	}
}
