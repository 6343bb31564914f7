/*
 * Splits strings such as "a=1, b" into callbacks. SeparatedArgsParser cuts on one character,
 * reports the part count, then reports each part in order. NamedArgumentParser splits each part
 * again at its first name/value separator and dispatches to name-only, name/value or
 * empty-argument hooks that subclasses implement. unparse writes a map back in the same form.
 */
package com.ibm.cic.common.core.utils;

import java.util.Iterator;
import java.util.Map;

public class NamedArgumentParserUtil {

	private NamedArgumentParserUtil() {
	}

	public static class ParseException extends Exception {
		public ParseException(String msg) {
			super(msg);
		}
	}

	/**
	 * Helper for parsing a string containing sub-parts, separated by a specific separator char.
	 */
	public static abstract class SeparatedArgsParser {
	
		private final char sep;

		public SeparatedArgsParser(char sep) {
			this.sep = sep;
		}

		public SeparatedArgsParser() {
			this('=');
		}
	
		public char getArgsSeparator() {
			return sep;
		}
	
		private static int getSeparatedArgsCount(String args, char sep) {
			// The count is separators plus one, whatever lies between them: "a,,b" gives 3 and an
			// empty string gives 1.
			int n = 1;
			//find all occurrences
			for (int i = args.indexOf(sep); i != -1; i = args.indexOf(sep, i + 1)) {
				n++;
			}
			return n;
		}
	
		protected abstract void onParsedArgsCount(int args) throws ParseException;
	
		protected abstract void onParsedArg(String arg) throws ParseException;
	
		public void parse(String args) throws ParseException {
			int n = getSeparatedArgsCount(args, this.sep);
			onParsedArgsCount(n);
	
			// A string with no separator, including the empty string, goes to onParsedArg whole.
			if (n == 1) {
				onParsedArg(args);
				return;
			}
	
			// iterate through parts and call the callback
			int start = 0;
			for (int end = args.indexOf(this.sep); end != -1; end = args.indexOf(this.sep, start)) {
				onParsedArg(args.substring(start, end));
				start = end + 1;
			}
	
			// Empty parts between separators are passed on, but a trailing empty part is not:
			// "a,b," reports a count of 3 yet makes only two onParsedArg calls.
			if (start < args.length()) {
				onParsedArg(args.substring(start));
			}
		}
	}

	/**
	 * Helper for parsing a string containing separated name/value pairs
	 * (name=value,name=value).
	 */
	public static abstract class NamedArgumentParser {
	
		protected char nameValueSep;
	
		private final SeparatedArgsParser parserSepArgs;
	
		public NamedArgumentParser() {
			this(',', '=');
		}
	
		public NamedArgumentParser(char argSep, char nameValueSep) {
			this.nameValueSep = nameValueSep;
	
			parserSepArgs = new SeparatedArgsParser(argSep) {
				@Override
				protected void onParsedArg(String arg) throws ParseException {
					int i = arg.indexOf(NamedArgumentParser.this.nameValueSep);
	
					// A blank part triggers onEmptyArg and then still reaches onParsedNameOnly,
					// untrimmed, unless onEmptyArg throws.
					if (i == -1) {
						if (arg.trim().length() == 0) {
							onEmptyArg();
						}
	
						onParsedNameOnly(arg);
					} else {
						// Splits at the first separator only, so "k=v=w" gives name "k" and value
						// "v=w".
						onParsedNameValue(nameOf(arg.substring(0, i)), valueOf(arg.substring(i + 1)));
					}
				}
	
				@Override
				protected void onParsedArgsCount(int count) throws ParseException {
					NamedArgumentParser.this.onParsedArgsCount(count);
				}
			};
		}
	
		protected abstract void onParsedNameOnly(String name) throws ParseException;
	
		protected abstract void onParsedNameValue(String name, String value) throws ParseException;
	
		protected abstract void onParsedArgsCount(int count) throws ParseException;
	
		protected abstract void onEmptyArg() throws ParseException;
	
		public void parse(String properties) throws ParseException {
			parserSepArgs.parse(properties);
		}
	
		protected String nameOf(String s) {
			return s.trim();
		}
	
		protected String valueOf(String s) {
			return s.trim();
		}
	
		public String unparse(Map map) {
			StringBuffer sb = new StringBuffer(200);
			int n = 0;
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String name = (String) entry.getKey();
				String value = (String) entry.getValue();
	
				// Every entry after the first is preceded by the argument separator and a space,
				// and a null value writes only the name: {a=1, b=null} becomes "a=1, b". Keys and
				// values are cast to String, so values of other types throw ClassCastException.
				if (n++ != 0) {
					sb.append(parserSepArgs.getArgsSeparator()).append(' ');
				}
				sb.append(name);
				if (value != null) {
					sb.append(nameValueSep).append(value);
				}
			}
			return sb.toString();
		}
	
	}

}
