/*
 * Shows an XML string on the console as indented text instead of markup. present creates a fresh
 * SAX handler on each call and parses the stored string. Text content is written at its element's
 * nesting depth, and an element's href attribute, when present, is written after that text one
 * level deeper. Parse failures are logged, and lines already written stay. Returns no action and
 * no key.
 */
package com.ibm.cic.common.core.console.views;

import com.ibm.cic.common.core.console.Messages;
import com.ibm.cic.common.core.console.actions.IConAction;
import com.ibm.cic.common.core.console.manager.IConIO;
import com.ibm.cic.common.core.console.manager.rules.IConLineMatcher;
import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.OutputFormatter;
import com.ibm.cic.common.core.utils.XMLParser;
import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.BundleContext;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConViewXML extends AConView {

	/*
	 * xml parser that prints an xml string in the view in a readable form
	 */
	private static class XMLToConsoleParser extends XMLParser {

		private static final String HREF = "href"; //$NON-NLS-1$
		private static final Logger log = Logger.getLogger(XMLToConsoleParser.class);

		private OutputFormatter m_formatter;
		/**
		 * Attributes of the most recently started element, kept until the next end tag so
		 * endElement can read href; cleared after every end tag, so an element that had child
		 * elements finds null here.
		 */
		private Attributes m_attributes;

		public void format(String a_xml, OutputFormatter a_output) {
			m_formatter = a_output;
			// Offsets the incTab that startElement does for the root element, so the root's text
			// lands at the caller's starting depth.
			m_formatter.decTab(true); // remove indent
			InputSource source = new InputSource(new StringReader(a_xml));
			try {
				getParser().parse(source, this);
			} catch (SAXException e) {
				log.error(e);
			} catch (IOException e) {
				log.error(e);
			} catch (ParserConfigurationException e) {
				log.error(e);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
		 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void startElement(String uri, String name, String qName, Attributes attr) throws SAXException {

			// Text gathered before a child element starts belongs to the parent, so it is flushed
			// at the parent's depth before indenting for the child.
			String data = finishCharacters();
			if (data != null) {
				m_formatter.appendTnl(data);
			}

			m_attributes = attr;

			m_formatter.incTab();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#processingInstruction(java.lang
		 * .String, java.lang.String)
		 */
		public void processingInstruction(String target, String data) throws SAXException {
			// not needed for console viewer
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
		 * java.lang.String, java.lang.String)
		 */
		public void endElement(String uri, String name, String qName) throws SAXException {

			String data = finishCharacters();
			String href = (m_attributes != null ? parseOptionalAttribute(name, m_attributes, HREF) : null);

			if (data != null) {
				m_formatter.appendTnl(data);
				if (href != null) {
					m_formatter.incTab();
					m_formatter.appendTnl(href);
					m_formatter.decTab();
				}
			} else if (href != null) {
				m_formatter.appendTnl(href);
			}

			// Undoes the incTab from the matching startElement, keeping depth balanced across
			// nested elements.
			m_formatter.decTab();
			m_attributes = null;
		}

		public XMLToConsoleParser() {
			this(ComIbmCicCommonCorePlugin.getBundleContext());
		}

		protected XMLToConsoleParser(BundleContext context) {
			super(context, ComIbmCicCommonCorePlugin.getPluginId());
			this.context = context;
		}

		protected Logger getLogger() {
			return Logger.getLogger(XMLToConsoleParser.class);
		}

		@Override
		protected String getErrorMessage() {
			return Messages.ViewXML_ErrorParsing;
		}

		@Override
		protected String processCharacters(String trimmedChars) {
			return trimmedChars;
		}

		@Override
		protected Object getRootObject() {
			// not used
			return null;
		}
	}

	private String m_xml;

	public ConViewXML(String text) {
		m_xml = text;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.cic.common.core.console.views.IConView#getAction(com.ibm.cic.common
	 * .core.console.manager.IConIO)
	 */
	public IConAction getAction(IConIO a_input) {
		return null; // currently we consume xml only
	}

	public String findKey(IConLineMatcher a_matcher) {
		return null; // currently we consume xml only
	}

	public void present(OutputFormatter a_output) {
		// A new parser on each call keeps formatter and attribute state from carrying over between
		// presentations.
		XMLToConsoleParser xmlToConsole = new XMLToConsoleParser();
		xmlToConsole.format(m_xml, a_output);
	}
}
