/*
 * Streams XML to a byte stream through a buffered UTF-8 PrintWriter. It keeps only a stack with
 * the names of open elements and two flags for the innermost element. start closes the parent's
 * start tag and opens a new one; attribute appends to that tag while it is still open; end either
 * self-closes the element or writes an end tag; cdataLines writes text content. Calls must nest:
 * every start needs an end with the same name, and attributes must come before children or text.
 * Nothing reaches the stream until flush or close.
 */
package com.ibm.cic.common.core.utils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes an XML document in UTF-8, one element after another, indenting nested elements.
 * Attributes are written after {@link #start(String)} and before any content of the element.
 */
public class XMLWriter {

	/**
	 * A processing instruction, such as the one carrying a document's format version.
	 */
	public static class ProcessingInstruction {
		private final String target;
		private final String data;

		public ProcessingInstruction(String target, String data) {
			this.target = target;
			this.data = data;
		}

		/**
		 * @return the instruction as it is written, e.g. <code>&lt;?atoc version='0.0.1'?&gt;</code>
		 */
		@Override
		public String toString() {
			return "<?" + target + ' ' + data + "?>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static final String INDENT = "  "; //$NON-NLS-1$
	private static final String PROPERTY = "property"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String VALUE = "value"; //$NON-NLS-1$

	private final PrintWriter pw;
	/**
	 * Names of the open elements, innermost first; its size is the indent depth of the next start
	 * tag.
	 */
	private final Deque<String> elements = new ArrayDeque<String>();
	/** Whether the start tag of the innermost element is still open for attributes. */
	private boolean open = false;
	/** Whether the innermost element has child elements, so its end tag goes on its own line. */
	private boolean hasChildren = false;

	/**
	 * Writes the XML declaration and the processing instruction.
	 * 
	 * @param pi the processing instruction, may be null
	 */
	public XMLWriter(OutputStream out, ProcessingInstruction pi) {
		// Autoflush is off, so output stays in the buffer until flush or close.
		pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)), false);
		pw.print("<?xml version='1.0' encoding='UTF-8'?>"); //$NON-NLS-1$
		pw.println();
		if (pi != null) {
			pw.print(pi.toString());
			pw.println();
		}
	}

	/**
	 * Starts an element.
	 */
	public void start(String name) {
		// Closing the parent's tag here also marks the parent as having children, which end uses
		// to put the parent's end tag on its own line.
		closeStartTag();
		// The root element starts right after the declaration lines, which already end in a
		// newline; nested elements start on a new line.
		if (!elements.isEmpty()) {
			pw.println();
		}
		indent(elements.size());
		pw.print('<');
		pw.print(name);
		elements.push(name);
		open = true;
		// A new element has no children yet, and its tag stays open for attributes.
		hasChildren = false;
	}

	/**
	 * Ends the innermost element, which must have the given name.
	 */
	public void end(String name) {
		// The name is popped before the comparison, so after a mismatch it is no longer on the
		// stack; an end call with no open element fails in pop.
		String current = elements.pop();
		if (!current.equals(name)) {
			throw new IllegalStateException(name);
		}
		// Example: start("a"), attribute("x", "1"), start("b"), end("b"), end("a") writes "<a
		// x='1'>", then "  <b/>" on its own line, then "</a>" on a new line, followed by a final
		// newline.
		if (open) {
			pw.print("/>"); //$NON-NLS-1$
			open = false;
		} else {
			if (hasChildren) {
				pw.println();
				indent(elements.size());
			}
			pw.print("</"); //$NON-NLS-1$
			pw.print(name);
			pw.print('>');
		}
		// The element just ended was a child of the one that is now innermost, so that parent's
		// end tag will go on its own line.
		hasChildren = true;
		if (elements.isEmpty()) {
			pw.println();
		}
	}

	/**
	 * Writes an attribute of the element just started; a null value writes nothing.
	 */
	public void attribute(String name, String value) {
		// The null check comes first, so a null value is ignored even after the start tag is
		// closed.
		if (value == null) {
			return;
		}
		if (!open) {
			throw new IllegalStateException(name);
		}
		pw.print(' ');
		pw.print(name);
		pw.print("='"); //$NON-NLS-1$
		// Values are quoted with single quotes, and escape turns any ' into &apos;, so a quote in
		// the value cannot end it early.
		pw.print(XMLUtil.escape(value));
		pw.print('\'');
	}

	/**
	 * Writes an attribute with the text of an identity, a version or another value; a null value
	 * writes nothing.
	 */
	public void attribute(String name, Object value) {
		attribute(name, value == null ? null : value.toString());
	}

	public void attribute(String name, boolean value) {
		attribute(name, Boolean.toString(value));
	}

	/**
	 * Writes text as the content of the innermost element, line by line as it is.
	 * 
	 * @param inCDATA whether the text goes into a CDATA section, which keeps it readable, rather
	 *            than being escaped
	 */
	public void cdataLines(String text, boolean inCDATA) {
		// This also marks the element as having children, so after text its end tag goes on a new
		// line with indent.
		closeStartTag();
		if (inCDATA) {
			pw.print("<![CDATA["); //$NON-NLS-1$
			// "]]>" would end the section, so it is split over two sections
			pw.print(text.replace("]]>", "]]]]><![CDATA[>")); //$NON-NLS-1$ //$NON-NLS-2$
			pw.print("]]>"); //$NON-NLS-1$
		} else {
			// Escaping turns newlines into &#10;, and they are turned back into real newlines so
			// the text keeps its lines; tabs and carriage returns stay as references.
			pw.print(XMLUtil.escape(text).replace("&#10;", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Writes each property as a <code>&lt;property name='' value=''/&gt;</code> element, in the
	 * order of the properties.
	 */
	public void write(LinkedProperties properties) {
		if (properties == null) {
			return;
		}
		for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			// Keys go through String.valueOf; a null value makes writeProperty leave out the value
			// attribute.
			writeProperty(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
		}
	}

	/**
	 * Writes a <code>&lt;property name='' value=''/&gt;</code> element.
	 */
	public void writeProperty(String name, String value) {
		start(PROPERTY);
		attribute(NAME, name);
		attribute(VALUE, value);
		end(PROPERTY);
	}

	public void flush() {
		pw.flush();
	}

	/**
	 * Flushes the text and closes the stream.
	 */
	public void close() {
		// Closing the PrintWriter also closes the wrapped output stream.
		pw.close();
	}

	private void closeStartTag() {
		if (open) {
			pw.print('>');
			open = false;
		}
		hasChildren = true;
	}

	private void indent(int level) {
		for (int i = 0; i < level; i++) {
			pw.print(INDENT);
		}
	}
}
