/*
 * Holds static helpers only. StandardNamedArgumentParser plugs into
 * NamedArgumentParserUtil.NamedArgumentParser: the base class splits the text and calls back per
 * argument, and these callbacks fill an ordered map or throw AdapterDataParseException, whose flag
 * tells the caller whether to show the basic syntax.
 */
package com.ibm.cic.common.core.model.adapterdata.impl;

import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.utils.NamedArgumentParserUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Parsing helpers for adapter data: name/value argument lists and ${var:arg} expressions.
 */
public class AdapterDataParseUtil {

	private AdapterDataParseUtil() {
	}

	/**
	 * A parse error. A syntax error that users fix by learning the basic syntax says so through
	 * isUserNeedsBasicHelp.
	 */
	public static class AdapterDataParseException extends NamedArgumentParserUtil.ParseException {
		private final boolean userNeedsBasicHelp;

		public AdapterDataParseException(String msg) {
			this(msg, false);
		}

		public AdapterDataParseException(String msg, boolean userNeedsBasicHelp) {
			super(msg);
			this.userNeedsBasicHelp = userNeedsBasicHelp;
		}

		public boolean isUserNeedsBasicHelp() {
			return userNeedsBasicHelp;
		}
	}

	/**
	 * Parses "name=value,name=value" into a map in the order given. Every argument needs a value,
	 * and a name may be given once.
	 */
	public static class StandardNamedArgumentParser extends NamedArgumentParserUtil.NamedArgumentParser {
		private final Map<String, String> result = new LinkedHashMap<String, String>();

		public StandardNamedArgumentParser(char argSep, char nameValueSep) {
			super(argSep, nameValueSep);
		}

		/**
		 * Parses the text; the result replaces that of an earlier parse.
		 */
		public void parse(String text) throws AdapterDataParseException {
			// Cleared first so names from an earlier text never mix in; if this parse fails, the
			// arguments read before the failure remain.
			result.clear();
			try {
				super.parse(text);
			} catch (AdapterDataParseException e) {
				// Exceptions thrown by the callbacks below pass through unchanged, keeping their
				// help flag.
				throw e;
			} catch (NamedArgumentParserUtil.ParseException e) {
				// Errors from the base parser are rewrapped with the same message and no help
				// flag.
				throw new AdapterDataParseException(e.getMessage());
			}
		}

		/**
		 * @return the names and values parsed, in order
		 */
		public Map getResult() {
			// This is the live map, not a copy, so the next parse clears it.
			return result;
		}

		protected void onParsedNameOnly(String name) throws NamedArgumentParserUtil.ParseException {
			// Called for an argument with a name but no value; the message gives the trimmed name
			// and the expected separator and asks for basic help.
			throw new AdapterDataParseException(NLS.bind(Messages.AdapterDataParseUtil_missingValueShowProperSyntax, name.trim(), String.valueOf(nameValueSep)), true);
		}

		protected void onParsedNameValue(String name, String value) throws NamedArgumentParserUtil.ParseException {
			// Names are compared as passed in, so a=1,a=2 fails on the second a while the first
			// stays in the map.
			if (result.containsKey(name))
				throw new AdapterDataParseException(NLS.bind(Messages.AdapterDataParseUtil_argumentUsedMoreThanOnce, name));
			result.put(name, value);
		}

		protected void onParsedArgsCount(int count) throws NamedArgumentParserUtil.ParseException {
		}

		protected void onEmptyArg() throws NamedArgumentParserUtil.ParseException {
			throw new AdapterDataParseException(Messages.AdapterDataParseUtil_emptyArgumentNotAllowed, true);
		}
	}

	/**
	 * @return the expression that substitutes a variable with an argument, "${var:arg}"
	 */
	public static String getSubstitutionExpression(String var, String arg) {
		// Example: var env and arg HOME give ${env:HOME}; neither part is escaped or checked.
		return "${" + var + ':' + arg + '}'; //$NON-NLS-1$
	}
}
