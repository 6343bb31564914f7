/*
 * Saves and reads a properties file mapping locations to numbers, written with the escaping
 * Properties.load expects. saveLocationTruncationExceptions sorts the keys, turns each value into
 * its string form and writes the file with store. readLocationTruncationExceptions loads the file
 * through Properties, then parseTruncationExceptions keeps only values that parse as Long.
 */
package com.ibm.cic.common.core.internal.agentAndAuthor;

import com.ibm.cic.common.core.artifactrepo.impl.Messages;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.logging.LogUtil;
import com.ibm.cic.common.logging.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class TruncatedArtifactWarningExceptions {
	private static final Logger log = Logger.getLogger(TruncatedArtifactWarningExceptions.class,
			ComIbmCicCommonCorePlugin.getDefault());

	public static void saveLocationTruncationExceptions(File file, String comment, Map exceptions)
			throws IOException {
		// Keys must be mutually comparable Strings; sorting fixes the file order, e.g. keys b and
		// a are written as a then b.
		ArrayList sorted = new ArrayList(exceptions.keySet());
		Collections.sort(sorted);
		LinkedHashMap sortedMap = new LinkedHashMap(sorted.size());
		for (Iterator iterator = sorted.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			Object value = exceptions.get(key);
			sortedMap.put(key, value.toString());
		}
		// store closes this stream in its finally block, even when a write fails.
		OutputStream out = new FileOutputStream(file);
		store(sortedMap, out, comment);
	}

	public static Map readLocationTruncationExceptions(File file) throws FileNotFoundException, IOException {
		// load closes the FileInputStream once the properties are read.
		return readLocationTruncationExceptions(file.toString(), new FileInputStream(file));
	}

	public static Map readLocationTruncationExceptions(String source, InputStream in) throws FileNotFoundException,
			IOException {
		LinkedHashMap locationTruncationExceptions = null;
		Properties properties = new Properties();
		load(properties, in);
		// Entries follow the Properties iteration order, not the order in the file.
		locationTruncationExceptions = new LinkedHashMap(properties.size());
		parseTruncationExceptions(source, properties, locationTruncationExceptions);
		return locationTruncationExceptions;
	}

	public static void parseTruncationExceptions(String source, Properties properties, Map<String, Long> map) {
		for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			try {
				// A value such as 12x fails Long.valueOf, is logged with its key and source, and
				// is left out; the other entries still load.
				map.put(key, Long.valueOf(value));
			} catch (NumberFormatException e) {
				log.error(Messages.TruncatedArtifactWarningExceptions_IgnoringEntry, value, key, source, e);
			}
		}

	}

	private static void load(Properties properties, InputStream in) throws IOException {
		try {
			properties.load(in);
		} finally {
			FileUtil.close(in);
		}
	}

	private static void store(LinkedHashMap exceptions, OutputStream out, String comment) throws IOException {
		// ISO 8859-1 matches the encoding Properties.load reads back. Keys and values are escaped
		// as Properties.store does, so locations with ':', '=', '\\', blanks or other characters
		// read back unchanged.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "8859_1")); //$NON-NLS-1$
		try {
			if (comment != null) {
				writer.write('#');
				// every line of the comment is a comment line
				writer.write(LogUtil.fixNewlines(comment).replace("\n", "\n#")); //$NON-NLS-1$ //$NON-NLS-2$
				writer.newLine();
			}
			// A further comment line holds the current date, as Properties.store writes.
			writer.write('#');
			writer.write((new Date()).toString());
			writer.newLine();
			String key;
			String value;
			// The loop's update step writes a line break after every entry, the last one included.
			for (Iterator iterator = exceptions.entrySet().iterator(); iterator.hasNext(); writer.newLine()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				key = (String) entry.getKey();
				value = (String) entry.getValue();
				writer.write(escape(key, true));
				writer.write('=');
				writer.write(escape(value, false));
			}

			// Flushes the buffered writer before the finally block closes the underlying stream,
			// so no buffered text is lost.
			writer.flush();
		} finally {
			FileUtil.close(out);
		}
	}

	/**
	 * Escapes a key or value the way Properties.store does, so that Properties.load reads it back.
	 */
	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case ' ':
				// A space is escaped everywhere in a key but only in first position in a value,
				// where Properties.load would otherwise drop it. Example: key a b:c becomes a\
				// b\:c, and value " x y" becomes \ x y.
				sb.append(i == 0 || isKey ? "\\ " : " "); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case '\t': sb.append("\\t"); break; //$NON-NLS-1$
			case '\n': sb.append("\\n"); break; //$NON-NLS-1$
			case '\r': sb.append("\\r"); break; //$NON-NLS-1$
			case '\f': sb.append("\\f"); break; //$NON-NLS-1$
			case '\\': case '=': case ':': case '#': case '!':
				sb.append('\\').append(c);
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04X", Integer.valueOf(c))); //$NON-NLS-1$
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
