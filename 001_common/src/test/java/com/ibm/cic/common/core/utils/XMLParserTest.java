/*
 * Drives a small XMLParser subclass that reads root and item elements so its error reporting can
 * be checked. SAX events enter startElement and endElement, which track nesting on the inherited
 * state stack and record problems through the base class helpers; the parse then returns the
 * collected status, a CicMultiStatus whose children carry the line, the column and the system id.
 * A fatal syntax error is recorded and also thrown, and the last test checks that the parser
 * service obtained through the framework can be released and obtained again.
 */
package com.ibm.cic.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.cic.common.core.model.ParserStatus;
import com.ibm.cic.common.core.tests.Host;
import com.ibm.cic.common.logging.Logger;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.osgi.framework.Version;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/** XMLParser subclasses report errors with line and column in a CicMultiStatus. */
public class XMLParserTest {

	static {
		// Outside the OSGi framework the platform comes from these properties (see CicCommonSettings).
		if (System.getProperty("osgi.os") == null) {
			System.setProperty("osgi.os", "linux");
		}
	}

	/**
	 * The state pushed for the root element; items are accepted only while it is on top of the
	 * stack.
	 */
	private static final int ROOT_STATE = XMLParser.StateStack.INITIAL_STATE;

	/** Reads &lt;root&gt;&lt;item id="" version="" enabled=""/&gt;...&lt;/root&gt;. */
	private static class ItemParser extends XMLParser {
		final List<String> items = new ArrayList<String>();

		ItemParser() {
			super(null, "test.plugin");
			// Replaces the inherited stack with one built from these three state names.
			stateStack = new StateStack(new String[] { "ignored", "no content", "root" });
		}

		/**
		 * The system id items.xml is what each error message quotes, and getStatus returns the
		 * errors gathered during the parse.
		 */
		IStatus parse(String xml) throws Exception {
			InputSource in = new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			in.setSystemId("items.xml");
			getParser().parse(in, this);
			return getStatus();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// root is accepted only on an empty stack and item only directly under root;
			// everything else, a nested root included, is reported as an unexpected element.
			if (stateStack.size() == 0 && localName.equals("root")) {
				push(ROOT_STATE, null);
			} else if (stateStack.size() > 0 && peekState() == ROOT_STATE && localName.equals("item")) {
				// id is required and version and enabled are optional; values come back in that
				// order, and a missing attribute gives null, with an error recorded for a missing
				// required one.
				String[] values = parseAttributes(localName, attributes, new String[] { "id" }, new String[] { "version", "enabled" });
				// An absent version becomes 0.0.0; the bad version x in the second test also ends
				// up as 0.0.0, with an error recorded.
				Version v = values[1] == null ? Version.emptyVersion : parseVersion(values[1]);
				// A missing enabled defaults to true, and FALSE in capitals reads as false.
				items.add(values[0] + ' ' + v + ' ' + parseBoolean(values[2], true));
				// The no-content state makes any text inside an item an error once its end tag
				// arrives.
				push(StateStack.NO_CONTENT_STATE, localName);
			} else {
				unexpectedElementError(localName, attributes);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// finishCharacters returns the text collected since the last tag, or null when there
			// is none.
			String text = finishCharacters();
			if (text != null && peekState() == StateStack.NO_CONTENT_STATE) {
				unexpectedCharacterData(text);
			}
			pop();
		}

		@Override
		protected String getErrorMessage() {
			return "Errors in items";
		}

		@Override
		protected String processCharacters(String chars) {
			// Text is passed on unchanged, so the error for stray text can quote it.
			return chars;
		}

		@Override
		protected Object getRootObject() {
			return null;
		}

		@Override
		protected Logger getLogger() {
			return Logger.getLogger(XMLParserTest.class);
		}
	}

	@Test
	public void goodDocumentParsesWithoutErrors() throws Exception {
		ItemParser p = new ItemParser();
		// Version 1.2 prints as 1.2.0, and the second item gets the defaults 0.0.0 and true.
		IStatus status = p.parse("<root><item id='a' version='1.2' enabled='FALSE'/>\n<item id='b'/></root>");
		assertTrue(status.isOK());
		assertEquals("[a 1.2.0 false, b 0.0.0 true]", p.items.toString());
	}

	@Test
	public void errorsCarryLineAndColumn() throws Exception {
		ItemParser p = new ItemParser();
		IStatus status = p.parse("<root>\n<item version='x' extra='1'/>\n  <other/>\n<item id='c'>text</item></root>");
		assertTrue(status instanceof CicMultiStatus);
		assertEquals("Errors in items", status.getMessage());
		IStatus[] errors = status.getChildren();
		// The expected errors are, in order, three on the first item, one for the other element
		// and one for the text in the last item.
		assertEquals(5, errors.length);
		// unexpected attribute, missing id, bad version: all on the item element of line 2
		for (int i = 0; i < 3; i++) {
			assertEquals(IStatus.ERROR, errors[i].getSeverity());
			assertEquals(2, ((ParserStatus) errors[i]).getLineNumber());
			assertEquals(30, ((ParserStatus) errors[i]).getColumnNumber());
			assertTrue(errors[i].getMessage(), errors[i].getMessage().contains("items.xml"));
		}
		assertTrue(errors[0].getMessage().contains("extra"));
		assertTrue(errors[1].getMessage().contains("id"));
		assertTrue(errors[2].getMessage().contains("x"));
		assertEquals(3, ((ParserStatus) errors[3]).getLineNumber());
		assertTrue(errors[3].getMessage().contains("other"));
		assertTrue(errors[4].getMessage().contains("text"));
		// Items are recorded despite their errors: the first with a null id and version 0.0.0; the
		// unexpected element adds no entry.
		assertEquals("[null 0.0.0 true, c 0.0.0 true]", p.items.toString());
	}

	@Test
	public void malformedDocumentStopsWithAnError() throws Exception {
		ItemParser p = new ItemParser();
		try {
			// The item is never closed before root ends, so the document is not well formed and
			// the parser throws.
			p.parse("<root>\n<item id='a'></root>");
			fail();
		} catch (SAXParseException e) {
			// fatal errors are recorded, then thrown
		}
		// The fatal error stays in the status even though the parse threw.
		IStatus[] errors = p.getStatus().getChildren();
		assertEquals(1, errors.length);
		assertEquals(2, ((ParserStatus) errors[0]).getLineNumber());
		assertTrue(((ParserStatus) errors[0]).getColumnNumber() > 0);
	}

	/** A parser that released the framework's parser service is followed by one that gets it again. */
	@Test
	public void parsesAgainAfterTheServiceIsReleased() throws Exception {
		ItemParser first = new ItemParser();
		// The framework context from Host lets the parser get its parser service from the
		// framework.
		first.context = Host.context();
		assertTrue(first.parse("<root/>").isOK());
		// Releases the shared service; the second parser must then obtain it anew for its parse to
		// succeed.
		XMLParser.releaseXMLParsing();
		ItemParser second = new ItemParser();
		second.context = Host.context();
		assertTrue(second.parse("<root><item id='a'/></root>").isOK());
		XMLParser.releaseXMLParsing();
	}
}
