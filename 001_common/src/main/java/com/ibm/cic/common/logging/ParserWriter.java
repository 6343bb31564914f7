/*
 * Reads an XML log stream with a SAX parser and writes it back out as indented UTF-8 XML, passing
 * message text through a Translator on the way. filter stores the translator and writer, writes
 * the XML declaration and then parses, so the SAX callbacks below must only run from inside
 * filter. Each callback forwards to the nested XMLWriter, which tracks nesting depth for
 * indentation. Character data from finishCharacters is flushed at every element boundary: text
 * before a child's start tag becomes retranslated text, and text at an end tag becomes that
 * element's content.
 */
package com.ibm.cic.common.logging;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.XMLParser;
import com.ibm.cic.common.core.utils.XMLUtil;
import com.ibm.cic.common.logging.parser.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class ParserWriter extends XMLParser {


	/**
	 * Writes XML text to a UTF-8 writer and keeps an indent depth that startElement raises and the
	 * endElement overloads lower, so nested tags are indented one space per level.
	 */
	private static class XMLWriter {

		private final PrintWriter pw;
		private final static char INDENT = ' ';
		private int indent = 0;

		public XMLWriter(OutputStream out) throws UnsupportedEncodingException {
			// Autoflush is on, and UTF-8 matches the encoding that filter declares in the header.
			pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true); //$NON-NLS-1$
		}

		public void endElement(String name, Object data) {
			if (data != null) {
				String s = LogUtil.toString(data);
				s = LogUtil.fixNewlines(LogUtil.escape(s));
				if (s != null) {
					// Multi-line content starts on a new line after the opening tag; single-line
					// content stays on the tag's line, giving a compact <key>text</key>.
					if (s.indexOf(LogUtil.NEWLINE) > 0) {
						newline();
						pw.print(s);
					} else {
						pw.print(s);
					}
					end(name);
					indent--;
				}
			}
		}

		private void end(String name) {
			pw.print('<');
			pw.print('/');
			pw.print(name);
			pw.print('>');
		}

		/**
		 * Closes an element that had no text of its own, with the end tag on its own indented
		 * line.
		 */
		public void endElement(String name) {
			newline();
			indent();
			end(name);
			newline();
			indent--;
		}

		private void indent() {
			for (int i = 0; i < indent; i++) {
				pw.print(INDENT);
			}
		}

		public void cdata(String string) {
			newline();
			pw.print(LogUtil.escape(string));
		}

		public void startElement(String name, Attributes attr) {
			newline();
			indent();
			indent++;

			pw.print('<');
			pw.print(name);
			// Attributes use single quotes and the local name; values are escaped.
			for (int i = 0; i < attr.getLength(); i++) {
				pw.print(INDENT);
				pw.print(attr.getLocalName(i));
				pw.print('=');
				pw.print('\'');
				pw.print(XMLUtil.escape(attr.getValue(i)));
				pw.print('\'');
			}
			pw.print('>');
		}

		private void newline() {
			pw.print(LogUtil.NEWLINE);
		}

		public void processingInstruction(String target, String data) {
			pw.print('<');
			pw.print('?');
			pw.print(target);
			pw.print(' ');
			pw.print(data);
			pw.print('?');
			pw.print('>');
			newline();
		}

		public void close() {
			pw.close();
		}
	}

	private Translator tr;
	private static final String XML_HEADER = "version=\"1.0\" encoding=\"{0}\" standalone=\"no\""; //$NON-NLS-1$

	XMLWriter writer;

	public void filter(InputStream in, OutputStream out, Translator tr) throws SAXException, IOException, ParserConfigurationException {
		this.tr = tr;
		writer = new XMLWriter(out);
		// The declaration is written before parsing, so it comes before everything the callbacks
		// emit.
		writer.processingInstruction("xml", NLS.bind(XML_HEADER, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		getParser().parse(in, this);
		writer.close();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes attr) {
		// Text collected before a child element starts is written as retranslated text ahead of
		// the child's start tag.
		String data = finishCharacters();
		if (data != null) {
			writer.cdata(tr.retranslate(data));
		}
		writer.startElement(name, attr);
	}

	@Override
	public void processingInstruction(String target, String data) {
		writer.processingInstruction(target, data);
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		String data = finishCharacters();
		if (data != null) {
			// Only these elements hold message text; other leaf content, such as method names or
			// stack frames, is copied unchanged.
			if (name.equals("key") || name.equals("arg") || name.equals("message")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				data = tr.retranslate(data);
			}
			writer.endElement(name, data);
		} else {
			writer.endElement(name);
		}
	}

	public ParserWriter(OutputStream out) {
		this(ComIbmCicCommonCorePlugin.getBundleContext());
	}

	protected ParserWriter(BundleContext context) {
		super(context, ComIbmCicCommonCorePlugin.getPluginId());
		this.context = context;
	}

	@Override
	protected String getErrorMessage() {
		return Messages.CicLogParser_error_parsing_log_record;
	}

	@Override
	protected Logger getLogger() {
		return Logger.getLogger(ParserWriter.class);
	}

	@Override
	protected Object getRootObject() {
		return null;
	}

	@Override
	protected String processCharacters(String trimmedChars) {
		return trimmedChars;
	}

}
