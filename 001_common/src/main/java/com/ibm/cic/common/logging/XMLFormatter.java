/*
 * Builds the text of an XML log file in pieces, using one reusable StringBuffer. getHead returns
 * the XML declaration, an optional stylesheet instruction and the opening log tag with its start
 * time; format returns one entry element per LogEntry; getTail closes the log element. Every
 * public method drains the buffer through getString, which also resets indentation, so each call
 * returns a separate fragment. openElement raises the indent depth and endElement lowers it.
 */
package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.utils.Encodings;
import com.ibm.cic.common.core.utils.XMLUtil;

import org.eclipse.osgi.util.NLS;

class XMLFormatter implements IXMLConstants {

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"{0}\" standalone=\"no\"?>"; //$NON-NLS-1$
	private static final String XML_STYLESHEET = "<?xml-stylesheet type=\"text/xsl\" href=\"{0}\"?>"; //$NON-NLS-1$

	/**
	 * The declaration line is always written; the stylesheet line is added only when stylesheet is
	 * non-null.
	 */
	public static String getXMLHeader(String stylesheet, Encodings encoding) {
		StringBuffer result = new StringBuffer();

		result.append(NLS.bind(XML_HEADER, encoding.getName())).append(LogUtil.NEWLINE);
		if (stylesheet != null) {
			result.append(NLS.bind(XML_STYLESHEET, stylesheet)).append(LogUtil.NEWLINE);
		}

		return result.toString();
	}

	private final long startTime;

	public XMLFormatter(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Leaves the log element open; getTail writes its end tag, so head, entries and tail must be
	 * joined in that order to form one document.
	 */
	public String getHead(String xslFile, Encodings encoding) {
		append(getXMLHeader(xslFile, encoding));
		openElement("log"); //$NON-NLS-1$
		appendAttr("start", LogUtil.toISO8601(this.startTime)); //$NON-NLS-1$
		closeElement();

		return getString();
	}

	public String getTail() {
		endElement("log"); //$NON-NLS-1$
		return getString();
	}

	/**
	 * If any Throwable is raised while building the entry, the partial text is discarded and
	 * replaced by an entry holding the thrown object, so the call still returns one entry element.
	 */
	public String format(LogEntry entry) {
		try {
			appendEntry(entry);
			return getString();
		} catch (Throwable e) {
			getString(); // reset
			startElement("entry"); //$NON-NLS-1$
			LogUtil.appendObject(sb, 0, e);
			endElement("entry"); //$NON-NLS-1$
			return getString();
		}
	}

	private void appendEntry(LogEntry entry) {
		openElement("entry"); //$NON-NLS-1$
		appendAttr("num", Integer.toString(entry.getNum())); //$NON-NLS-1$
		appendAttr("time", Long.toString(entry.getTime())); //$NON-NLS-1$
		// Elapsed time is measured from the same startTime that the head writes as its start
		// attribute.
		appendAttr("elapsed", LogUtil.toElapsedTime(entry.getTime() - startTime)); //$NON-NLS-1$
		appendAttr("level", Level.getName(entry.getLevel())); //$NON-NLS-1$
		appendAttr("uid", entry.getUid()); //$NON-NLS-1$
		appendAttr("thread", XMLUtil.escape(entry.getThreadName())); //$NON-NLS-1$
		// startNum is written only when it is positive.
		if (entry.getStartNum() > 0) {
			appendAttr("startNum", Integer.toString(entry.getStartNum())); //$NON-NLS-1$
		}
		closeElement();

		appendElement("logger", entry.getLoggerName()); //$NON-NLS-1$
		String className = entry.getCallingClass();
		// The class element appears only when the calling class differs from the logger name;
		// getLoggerName must not return null here.
		if (!entry.getLoggerName().equals(className)) {
			appendElement("class", className); //$NON-NLS-1$
		}
		appendElement("method", entry.getCallingMethod()); //$NON-NLS-1$
		String href = entry.getHref();
		int argCount = entry.getArgCount();
		// Three message shapes: with arguments, a message element holding a key child and one arg
		// child per argument; with no arguments but an href, a single message element with an href
		// attribute; otherwise a plain message element.
		if (argCount != 0) {
			openElement("message"); //$NON-NLS-1$
			appendAttr("href", href); //$NON-NLS-1$
			closeElement();
			appendElement("key", entry.getMessageWithAdditionalInfo()); //$NON-NLS-1$
			for (int i = 0; i < argCount; i++) {
				appendElement("arg", entry.getArg(i)); //$NON-NLS-1$
			}
			endElement("message"); //$NON-NLS-1$
		} else if (href != null) {
			appendElement("message", "href", href, entry.getMessageWithAdditionalInfo()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			appendElement("message", entry.getMessageWithAdditionalInfo()); //$NON-NLS-1$
		}

		Throwable exception = entry.getException();
		if (exception != null) {
			startElement("exception"); //$NON-NLS-1$
			addContent(LogUtil.escape(LogUtil.replaceBadCharacters(entry.getException().toString())));

			StackTraceElement[] parentStack = exception.getStackTrace();
			for (StackTraceElement element : parentStack) {
				appendElement("stack", element); //$NON-NLS-1$
			}

			// Each cause adds a caused-by line, followed only by its frames that are not shared
			// with the tail of the previous throwable's stack.
			for (Throwable cause = exception.getCause(); cause != null; cause = cause.getCause()) {
				StackTraceElement[] curStack = cause.getStackTrace();
				appendElement("stack", Messages.XMLFormatter_CausedBy + LogUtil.replaceBadCharacters(cause.toString())); //$NON-NLS-1$

				int n = findNonMatchingStack(parentStack, curStack);
				for (int i = 0; i < n; i++) {
					appendElement("stack", curStack[i]); //$NON-NLS-1$
				}
				parentStack = curStack;
			}
			endElement("exception"); //$NON-NLS-1$
		}
		endElement("entry"); //$NON-NLS-1$
	}

	/**
	 * Compares the two stacks from their last frames backwards and returns how many leading frames
	 * of currStack to print. Example: parent length 5, current length 4, last two frames equal,
	 * third-from-last differs (i=3): returns 4-3+1=2, so frames 0 and 1 are printed; if every
	 * compared frame matches, it returns 0.
	 */
	private static int findNonMatchingStack(StackTraceElement[] parentStack, StackTraceElement[] currStack) {
		int parentLength = parentStack.length;
		int currLength = currStack.length;
		for (int i = 1; i <= currLength && i <= parentLength; i++) {
			if (!parentStack[parentLength - i].equals(currStack[currLength - i])) {
				return currLength - i + 1;
			}
		}
		return 0;
	}

	private final StringBuffer sb = new StringBuffer(512);

	private int indent = 0;
	private static final char INDENT = ' ';

	/**
	 * Drains the buffer and resets indentation, so the next fragment starts at depth zero.
	 */
	private String getString() {
		String result = sb.toString();
		sb.setLength(0);
		indent = 0;
		return result;
	}

	private StringBuffer append(char c) {
		return sb.append(c);
	}

	private StringBuffer append(String s) {
		return sb.append(s);
	}

	private void indent() {
		for (int i = 0; i < indent; i++) {
			append(INDENT);
		}
	}

	private void newline() {
		append(LogUtil.NEWLINE);
	}

	private void startElement(String name) {
		openElement(name);
		closeElement();
	}

	private void openElement(String name) {
		indent();
		indent++;
		append('<').append(name);
	}

	private void closeElement() {
		append('>');
		newline();
	}

	/**
	 * A null or empty value leaves out the attribute entirely; the value is written as given, so
	 * callers escape it where needed, as is done for the thread name.
	 */
	private void appendAttr(String name, String value) {
		if (value != null && value.length() > 0) {
			append(INDENT).append(name).append('=').append('\'').append(value).append('\'');
		}
	}

	private void endElement(String name) {
		indent--;
		indent();
		append('<').append('/').append(name).append('>');
		newline();
	}

	private void addContent(String text) {
		indent();
		append(text);
		newline();
	}

	/**
	 * A null object writes nothing, not even an empty element.
	 */
	private void appendElement(String name, Object object) {
		if (object != null) {
			indent();
			append('<').append(name).append('>');
			append(LogUtil.escape(LogUtil.toString(object)));
			append('<').append('/').append(name).append('>');
			newline();
		}
	}

	/**
	 * Unlike the two-argument form, this always writes the element; appendAttr still drops the
	 * attribute when attrValue is null or empty.
	 */
	private void appendElement(String name, String attrName, String attrValue, Object object) {
		indent();
		append('<').append(name);
		appendAttr(attrName, attrValue);
		append('>');
		append(LogUtil.escape(LogUtil.toString(object)));
		append('<').append('/').append(name).append('>');
		newline();
	}

}
