/*
 * Escapes text for XML and builds start tags with quoted, escaped attribute values; simpleElement
 * builds on unterminatedElement and adds the self-closing end.
 */
package com.ibm.cic.common.core.utils;

/**
 * Helpers to write small pieces of XML text.
 */
public class XMLUtil {

	/**
	 * Escapes the characters that cannot stand as they are in XML text or in a quoted attribute
	 * value. Tab, newline and carriage return become character references, so that they survive
	 * the normalization of attribute values by a parser.
	 * 
	 * @param s the text, may be null
	 * @return the escaped text; null for null
	 */
	public static String escape(String s) {
		if (s == null) {
			return null;
		}
		// Stays null until the first character that needs replacing, so text with nothing to
		// escape is returned as the same String object, without a copy.
		StringBuffer sb = null;
		int len = s.length();
		// Every character not listed in the switch, including other control characters, is copied
		// unchanged.
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			String replacement;
			switch (c) {
			case '&':
				replacement = "&amp;"; //$NON-NLS-1$
				break;
			case '<':
				replacement = "&lt;"; //$NON-NLS-1$
				break;
			case '>':
				replacement = "&gt;"; //$NON-NLS-1$
				break;
			case '"':
				replacement = "&quot;"; //$NON-NLS-1$
				break;
			case '\'':
				replacement = "&apos;"; //$NON-NLS-1$
				break;
			case '\t':
				replacement = "&#9;"; //$NON-NLS-1$
				break;
			case '\n':
				replacement = "&#10;"; //$NON-NLS-1$
				break;
			case '\r':
				replacement = "&#13;"; //$NON-NLS-1$
				break;
			default:
				replacement = null;
			}
			if (replacement != null) {
				if (sb == null) {
					// The 16 extra chars leave room for a few replacements before the buffer has
					// to grow.
					sb = new StringBuffer(len + 16);
					// Copies the unchanged prefix once. Example: "a<b" reaches i = 1 with sb still
					// null, copies "a", appends "&lt;", then copies 'b', giving "a&lt;b".
					sb.append(s, 0, i);
				}
				sb.append(replacement);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}

	/**
	 * Builds an empty element with attributes, e.g. <code>&lt;name a="1"/&gt;</code>.
	 * 
	 * @param name the element name
	 * @param nameValuePairs attribute names and values in turn; an attribute whose value is null
	 *            is left out
	 * @return the element text
	 */
	public static String simpleElement(String name, String[] nameValuePairs) {
		StringBuffer sb = new StringBuffer();
		unterminatedElement(name, nameValuePairs, sb, ""); //$NON-NLS-1$
		sb.append("/>"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Appends the indent and an element's start tag with its attributes, but without the closing
	 * <code>&gt;</code> or <code>/&gt;</code>, so the caller can add more before closing it.
	 * 
	 * @param name the element name
	 * @param nameValuePairs attribute names and values in turn; an attribute whose value is null
	 *            is left out
	 * @param sb the buffer to append to
	 * @param indent the text put before the element
	 */
	public static void unterminatedElement(String name, Object[] nameValuePairs, StringBuffer sb, String indent) {
		sb.append(indent).append('<').append(name);
		// Entries are read two at a time; with an odd count the last name has no value and is
		// skipped. Example: {"a", "1", "b", null} writes only a="1", which simpleElement turns
		// into <name a="1"/>.
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			Object value = nameValuePairs[i + 1];
			if (value != null) {
				// Attribute names are written as given; only the values, through their toString,
				// go through escape.
				sb.append(' ').append(nameValuePairs[i]).append("=\""); //$NON-NLS-1$
				sb.append(escape(value.toString())).append('"');
			}
		}
	}
}
