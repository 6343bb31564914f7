/*
 * Static helpers shared by the log writers: they create uniquely named log files, render elapsed
 * times, ISO 8601 stamps and stack traces as text, and make strings fit for XML by replacing
 * forbidden characters and escaping markup. The text helpers append to a caller's StringBuffer at
 * an indent level, so nested output such as causes lines up under its heading. translate hands a
 * whole XML log to ParserWriter together with a Translator.
 */
package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Helpers for formatting log text and creating log files.
 */
public class LogUtil {

	public static final String NEWLINE = System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$

	private static final String INDENT = "  "; //$NON-NLS-1$

	private static final String LOG_FILE_DATE_FORMAT = "yyyyMMdd_HHmm"; //$NON-NLS-1$

	private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"; //$NON-NLS-1$

	private LogUtil() {
		// static methods only
	}

	/**
	 * Create a new, empty log file named after the time, e.g. <code>20240131_1305.xml</code>, in
	 * the given directory; a counter is added to the name when the file exists already.
	 * 
	 * @param dir directory, created if needed
	 * @param time time for the name
	 * @param extension file extension, with or without the dot
	 * @return the new file or null if it could not be created
	 */
	public static File createLogFile(File dir, long time, String extension) {
		return createLogFile(dir, "", time, extension); //$NON-NLS-1$
	}

	/**
	 * Like {@link #createLogFile(File, long, String)}, the name starting with the given prefix.
	 */
	public static File createLogFile(File dir, String prefix, long time, String extension) {
		// Normalises the extension: null or empty gives no extension, "xml" becomes ".xml", and
		// ".xml" stays as it is.
		String ext = extension == null || extension.length() == 0 || extension.charAt(0) == '.' ? String.valueOf(extension == null ? "" : extension) : '.' + extension; //$NON-NLS-1$
		// A new formatter is made on every call, so no SimpleDateFormat instance is shared between
		// threads; the name has only minute precision, which is why name clashes are expected.
		String base = (prefix == null ? "" : prefix) + new SimpleDateFormat(LOG_FILE_DATE_FORMAT).format(new Date(time)); //$NON-NLS-1$
		File file = new File(dir, base + ext);
		try {
			// The mkdirs result is not checked; if the directory still does not exist,
			// createNewFile throws IOException, which is reported below and gives null.
			dir.mkdirs();
			// createNewFile fails when the file exists, so names are tried in turn as base.xml,
			// base_1.xml, base_2.xml and so on until one can be created.
			for (int i = 1; !file.createNewFile(); i++) {
				file = new File(dir, base + '_' + i + ext);
			}
			return file;
		} catch (IOException e) {
			LogManager.reportError(NLS.bind(Messages.LogUtil_Failed_To_Create_Log_File, file.getAbsolutePath(), e));
		} catch (SecurityException e) {
			LogManager.reportError(NLS.bind(Messages.LogUtil_Failed_To_Create_Log_File, file.getAbsolutePath(), e));
		}
		return null;
	}

	/**
	 * @return the part of a class name after the last dot
	 */
	public static String getSimpleName(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * Append an elapsed time as <code>[h:]mm:ss.SSS</code>.
	 */
	public static void appendElapsed(StringBuffer sb, long elapsed) {
		if (elapsed < 0) {
			sb.append('-');
			elapsed = -elapsed;
		}
		// E.g. 3723004 ms gives millis 4, seconds 3, minutes 2 and hours 1, written as
		// 1:02:03.004; under an hour the hours part is left out, so 123004 ms gives 02:03.004.
		long millis = elapsed % 1000;
		long seconds = elapsed / 1000 % 60;
		long minutes = elapsed / 60000 % 60;
		long hours = elapsed / 3600000;
		if (hours > 0) {
			sb.append(hours).append(':');
		}
		pad(sb, minutes, 2).append(':');
		pad(sb, seconds, 2).append('.');
		pad(sb, millis, 3);
	}

	private static StringBuffer pad(StringBuffer sb, long value, int width) {
		String s = Long.toString(value);
		for (int i = s.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(s);
	}

	/**
	 * @return the elapsed time formatted as in {@link #appendElapsed(StringBuffer, long)}
	 */
	public static String toElapsedTime(long elapsed) {
		StringBuffer sb = new StringBuffer(16);
		appendElapsed(sb, elapsed);
		return sb.toString();
	}

	/**
	 * @return the time in ISO 8601 form, e.g. <code>2024-01-31T13:05:00.123+01:00</code>
	 */
	public static String toISO8601(long time) {
		return new SimpleDateFormat(ISO8601_FORMAT, Locale.US).format(new Date(time));
	}

	/**
	 * Indent every line after the first, so a multi-line message stays under its heading.
	 */
	public static String indent(String s) {
		if (s == null) {
			return null;
		}
		// Line breaks are first turned into NEWLINE so that every kind of break, a lone \r
		// included, receives the indent.
		return fixNewlines(s).replace(NEWLINE, NEWLINE + INDENT);
	}

	private static void indent(StringBuffer sb, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append(INDENT);
		}
	}

	/**
	 * Append a throwable with its stack and causes, each line indented; no newline at the end.
	 * 
	 * @param limit the most frames shown per throwable, -1 for all
	 * @param sb
	 * @param indent indent level of the first line
	 * @param t
	 */
	public static void appendStackTrace(int limit, StringBuffer sb, int indent, Throwable t) {
		StackTraceElement[] enclosing = null;
		// Walks the cause chain; the first throwable is written at the given indent, each cause on
		// a new line after "Caused by: ", and every frame one level deeper.
		for (Throwable cur = t; cur != null; cur = cur.getCause()) {
			if (cur != t) {
				sb.append(NEWLINE);
				indent(sb, indent);
				sb.append("Caused by: "); //$NON-NLS-1$
			} else {
				indent(sb, indent);
			}
			sb.append(toString(cur));
			StackTraceElement[] stack = cur.getStackTrace();
			// frames shared with the enclosing throwable are not repeated
			int n = stack.length;
			if (enclosing != null) {
				// Counts back from the ends of both stacks while the frames are equal; e.g. a
				// cause of 10 frames whose last 7 match the enclosing stack keeps n = 3.
				for (int i = enclosing.length - 1; n > 0 && i >= 0 && stack[n - 1].equals(enclosing[i]); i--) {
					n--;
				}
			}
			// The limit can cut further, and the "... more" count is taken against the whole
			// stack, so with a limit of 2 in that example it reads "... 8 more".
			int shown = limit < 0 ? n : Math.min(limit, n);
			for (int i = 0; i < shown; i++) {
				sb.append(NEWLINE);
				indent(sb, indent + 1);
				sb.append("at ").append(stack[i]); //$NON-NLS-1$
			}
			if (shown < stack.length) {
				sb.append(NEWLINE);
				indent(sb, indent + 1);
				sb.append("... ").append(stack.length - shown).append(" more"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			enclosing = stack;
			// A throwable that is its own cause would make the walk repeat forever, so it stops
			// there.
			if (cur.getCause() == cur) {
				break;
			}
		}
	}

	/**
	 * Append an object, a throwable with its stack trace.
	 */
	public static void appendObject(StringBuffer sb, int indent, Object o) {
		if (o instanceof Throwable) {
			appendStackTrace(-1, sb, indent, (Throwable) o);
		} else {
			indent(sb, indent);
			sb.append(toString(o));
		}
	}

	/**
	 * Escape the XML markup characters of text content.
	 * 
	 * @return escaped text; null for null
	 */
	public static String escape(String s) {
		if (s == null) {
			return null;
		}
		// Forbidden characters are replaced before escaping, so the result is well formed; quotes
		// are left alone because only text content is escaped.
		s = replaceBadCharacters(s);
		StringBuffer sb = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String rep;
			switch (c) {
				case '&':
					rep = "&amp;"; //$NON-NLS-1$
					break;
				case '<':
					rep = "&lt;"; //$NON-NLS-1$
					break;
				case '>':
					rep = "&gt;"; //$NON-NLS-1$
					break;
				default:
					rep = null;
			}
			if (rep != null) {
				// The buffer is made only at the first markup character, copying the text before
				// it; a string without any markup comes back as the same object.
				if (sb == null) {
					sb = new StringBuffer(s.length() + 16).append(s, 0, i);
				}
				sb.append(rep);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}

	/**
	 * Use the platform line separator for every line break.
	 * 
	 * @return the text with its line breaks replaced; null for null
	 */
	public static String fixNewlines(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Replace the characters that XML does not allow (control characters other than tab and line
	 * breaks, unpaired surrogates, U+FFFE and U+FFFF) by '?'.
	 */
	public static String replaceBadCharacters(String s) {
		if (s == null) {
			return null;
		}
		char[] chars = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean bad;
			if (Character.isHighSurrogate(c)) {
				// A high surrogate is kept only when a low surrogate follows it; the pair is then
				// skipped as one, so its low half is never judged on its own.
				bad = i + 1 >= s.length() || !Character.isLowSurrogate(s.charAt(i + 1));
				if (!bad) {
					i++;
					continue;
				}
			} else {
				bad = (c < 0x20 && c != '\t' && c != '\n' && c != '\r') || Character.isLowSurrogate(c) || c == 0xFFFE || c == 0xFFFF;
			}
			if (bad) {
				if (chars == null) {
					// The characters are copied only at the first bad one; a string with no bad
					// character is returned as it is.
					chars = s.toCharArray();
				}
				chars[i] = '?';
			}
		}
		return chars == null ? s : new String(chars);
	}

	/**
	 * A toString that never throws; arrays show their elements.
	 * 
	 * @return the text of the object; null for null
	 */
	public static String toString(Object o) {
		if (o == null) {
			return null;
		}
		try {
			if (o instanceof Object[]) {
				return Arrays.deepToString((Object[]) o);
			}
			return o.toString();
		} catch (Throwable t) {
			// Catches Throwable so that a failing toString of a logged argument never breaks
			// logging; the fallback calls only getClass on the object.
			return o.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(o)) + ": " + t; //$NON-NLS-1$
		}
	}

	/**
	 * Re-localise an XML log: the message texts of the messages classes exported on the
	 * <code>exportMessages</code> extension point are replaced by their texts for the target
	 * locale.
	 * 
	 * @param in XML log
	 * @param out translated XML log, in UTF-8; closed when done
	 * @param targetLocale
	 */
	public static void translate(InputStream in, OutputStream out, Locale targetLocale) throws SAXException, IOException, ParserConfigurationException {
		new ParserWriter(out).filter(in, out, new Translator(targetLocale));
	}
}
