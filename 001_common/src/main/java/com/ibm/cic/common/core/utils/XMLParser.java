package com.ibm.cic.common.core.utils;

import com.ibm.cic.common.core.definitions.CommonDef;
import com.ibm.cic.common.core.model.ParserStatus;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLParser extends DefaultHandler implements IXMLConstants {
	public static class Attr {
		public final String name;
		public final String value;
		
		
		private static class AttrIterable implements Iterable<Attr> {
			private static class Iter implements Iterator<Attr> {
				private final Attributes attributes;
				private final int length;
				private int next = 0;
				public Iter(Attributes attributes) {
					this.attributes = attributes;
					// The length is read once, so the iteration covers exactly the attributes
					// present when iterator() was called.
					this.length = attributes.getLength();
				}
				
				public boolean hasNext() {
					if (next < length) {
						return true;
					}
					return false;
				}

				public Attr next() {
					int i = next++;
					// Values are trimmed, which matches parseAttributes.
					return new Attr(attributes.getLocalName(i), attributes.getValue(i).trim());
				}

				public void remove() {
					throw new java.lang.UnsupportedOperationException();
				}
				
			}
			
			private final Attributes attributes;

			AttrIterable(Attributes attributes) {
				this.attributes = attributes;
			}
			
			/**
			 * Each call returns a fresh iterator, so the same iterable can be looped over more
			 * than once.
			 */
			public Iterator<Attr> iterator() {
				return new Iter(attributes);
			}
		}
		
		public static Iterable<Attr> iterable(Attributes attributes) {
			return new AttrIterable(attributes);
		}
		
		Attr(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public boolean is(String n) {
			return name.equals(n);
		}
	}
	protected static final String[] NO_STRINGS = new String[0];
	/**
	* Stack of internal state that this parser is processing.
	*/
	protected StateStack stateStack = null;

	/**
	* Status indicating the result of parsing.
	*/
	protected CicMultiStatus status = null;

	/**
	* Buffer to hold any characters we encounter in the stream. These
	* characters are processed when we reach an end element tag.
	*/
	protected StringBuffer characters = null;

	/**
	* The locator tracks the current position of the parser within the
	* XML document.
	*/
	protected Locator locator = null;

	/**
	* The last line number where characters were found.
	*/
	private int lastCharactersLineNumber = 0;

	/**
	* The current bundle/plugin context
	*/
	protected BundleContext context;

	/**
	* This plugin ID will be inserted in any statuses that are created
	*/
	protected String pluginId;
	
	public XMLParser(BundleContext context, String pluginId) {
		this.context = context;
		this.pluginId = pluginId;
	}
	
	/**
	* Returns a message describing this parser.  This message is
	* used as the message for the top-level status object created by
	* this class when other errors occur.
	*/
	protected abstract String getErrorMessage();

	/**
	* Process the characters found in this element's text block.
	*/
	protected abstract String processCharacters(String chars);

	/**
	* Return the root object for processing. This object is used in
	* error messages to give more context to where the parsing is
	* occurring. Specific parsing subclasses must define this method
	* to indicate the object from which the given XMLParser has been
	* created.
	*/
	protected abstract Object getRootObject();

	protected abstract Logger getLogger();
	
	/**
	 * Return the status object resulting from parsing.
	 */
	public IStatus getStatus() {
		// When no error was ever added, this reports OK rather than null.
		return status == null ? Status.OK_STATUS : status;
	}

	// tracker for the SAX parser factory service
	private static ServiceTracker xmlTracker = null;
	/**
	 * Synchronized because the tracker is shared by all instances. It is created from the first
	 * non-null context, and again after releaseXMLParsing; other contexts are ignored. While the
	 * context stays null, each call builds a new factory.
	 */
	private static synchronized SAXParserFactory acquireXMLParsing(BundleContext context) {
		if (xmlTracker == null && context != null) {
			// first time through.  Set up the service tracker.
			xmlTracker = new ServiceTracker(context, "javax.xml.parsers.SAXParserFactory", null); //$NON-NLS-1$
			xmlTracker.open();
		}
		if (xmlTracker != null) {
			// This may return null when no factory service is registered. getParser turns that
			// into a SAXException.
			return (SAXParserFactory) xmlTracker.getService();
		}
		// No tracker available.  Let's just create a new SaxParserFactory
		return SAXParserFactory.newInstance();
	}

	/**
	* Must be called by subclasses when no longer using the XML Parsing
	 * service.
	 */
	protected static synchronized void releaseXMLParsing() {
		if (xmlTracker != null) {
			xmlTracker.close();
			xmlTracker = null;
		}
	}

	/**
	 * Return a namespace-aware, non-validating SAX parser.
	 */
	protected SAXParser getParser() throws ParserConfigurationException, SAXException {

		SAXParserFactory factory = acquireXMLParsing(context);
		if (factory == null) {
			throw new SAXException(Messages.XMLParser_no_sax_parser);
		}
		factory.setNamespaceAware(true);
		try {
			// String interning is optional. A parser that rejects the feature is still used.
			factory.setFeature("http://xml.org/sax/features/string-interning", true);//$NON-NLS-1$
		} catch (SAXException e) {
			//We can proceed without setting interning
		}
		// do not resolve external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);//$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);//$NON-NLS-1$
		} catch (SAXException | ParserConfigurationException e) {
			//We can proceed if the parser does not support these features
		}
		factory.setValidating(false);

		return factory.newSAXParser();
	}

	/**
	 * Overrides org.xml.sax.ContentHandler.setDocumentLocator.
	 * Set the document locator for this parser to use.
	 */
	public void setDocumentLocator(Locator value) {
		locator = value;
	}

	/**
	 * Overrides org.xml.sax.ContentHandler.characters.
	 * Called when there are characters inside an XML element.
	 * Characters are generally reported in chunks
	 * so gather them up until the end of the element.
	 */
	public void characters(char[] chars, int start, int length) {
		if (characters == null) {
			characters = new StringBuffer();
		}
		characters.append(chars, start, length);
		// The position is kept here because the end element that later consumes these characters
		// has no record of their line.
		lastCharactersLineNumber = getLineNumber();
	}

	/**
	 * Process any characters that have accumulated within this element.
	 * Trim the characters and reset the character stack.
	 * Return the trimmed string.
	 */
	protected String finishCharacters() {
		// Returns null when no text or only whitespace was collected. Every non-empty path empties
		// the buffer, so the next element starts with no carried-over text.
		if (characters == null || characters.length() == 0) {
			return null;
		}
		/* if we have nothing but whitespace */
		if (allWhiteSpace(characters)) {
			characters.setLength(0);
			return null;
		}
		try {
			String trimmedChars = characters.toString().trim();
			if (trimmedChars.length() == 0) {
				System.err.println("Unexpected non-whitespace characters: " + trimmedChars); //$NON-NLS-1$
				return null;
			}
			processCharacters(trimmedChars);
			return trimmedChars;
		} finally {
			characters.setLength(0);
		}
	}

	/**
	 * Checks each character in the given string to see if it is a whitespace character.
	 * Returns true if it is, false otherwise.
	 */
	private static boolean allWhiteSpace(StringBuffer sb) {
		int length = sb.length();
		for (int i = 0; i < length; i++) {
			if (!Character.isWhitespace(sb.charAt(i))) {
				return false;
			}
		}

		return true;
	}
	/**
	* Holds property names and values.
	*/
	public static class PropertyPair {
		public final String name;
		public final String value;

		public PropertyPair(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return name + '=' + value;
		}
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
		public boolean isValid() {
			return name != null && value != null;
		}
		
		
	}

	protected PropertyPair parseProperty(Attributes attributes) {
		// Both attributes are required. A missing one is reported and left null, which
		// PropertyPair.isValid reveals.
		String[] values = parseRequiredAttributes("property", attributes, "name", "value"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new PropertyPair(values[0], values[1]);
	}
	/**
	 * @see org.xml.sax.ErrorHandler#error(SAXParseException)
	 */
	public void error(SAXParseException ex) {
		addError(ex);
	}

	/**
	 * @see org.xml.sax.ErrorHandler#fatalError(SAXParseException)
	 */
	public void fatalError(SAXParseException ex) throws SAXException {
		addError(ex);
		// Records the error and then rethrows it, which stops the parse. error() only records, so
		// parsing continues after recoverable errors.
		throw ex;
	}

	/**
	 * Adds an error to the error status based on the SAXParseException.
	 */
	protected void addError(SAXParseException ex) {
		addError(ex.getMessage());
	}

	/**
	* Return any error string to precede the current error.
	*/
	protected String getErrorPrefix() {
		return null;
	}

	/**
	* Return any error string to follow the current error.
	*/
	protected String getErrorSuffix() {
		return null;
	}

	/**
	 * Returns the current line number from the parser.  If there is no current
	 * position, 0 is returned.
	 */
	public int getLineNumber() {
		return locator != null ? locator.getLineNumber() : 0;
	}
	/**
	 * Returns the line number recorded when characters were last encountered.
	 * This is needed for error handling when the end element occurs, because
	 * the end element has no information on which line contained those
	 * characters.
	 */
	public int getLastCharactersLineNumber() {
		return lastCharactersLineNumber;
	}

	/**
	 * @param key Format string that the arguments are bound into.
	 */
	public final void addError(String key, Object ...args) {
		addError(NLS.bind(key, args));
	}
	
	/**
	 * Adds an error to the error status based on the provided
	 * parsing error message.
	 */
	public final void addError(String msg) {
		//see if there is any line number information from the SAX parser
		String key = msg;
		int line = 0, column = 0;
		Object[] args = new Object[0];
		
		if (locator != null) {
			String name = locator.getSystemId();
			line = locator.getLineNumber();
			column = locator.getColumnNumber();
			
			if (name == null) {
				// With no system id, the root object is shown in parentheses instead, or nothing
				// is shown if the root object is null.
				String root = getRootObject() == null ? "" : " (" + getRootObject() + ')';//$NON-NLS-1$ //$NON-NLS-2$
				// Without a positive line number, the raw message stays as the key and is bound
				// with no arguments.
				if (line > 0) {
					if (column <= 0) {
						key = Messages.XMLParser_error_at_line;
						args = new Object[] {line, root, msg};
					} else {
						key = Messages.XMLParser_error_at_line_column;
						args = new Object[] {line, column, root, msg};
					}
					
				}
			} else {
				if (line > 0) {
					if (column <= 0) {
						key = Messages.XMLParser_error_at_name_line;
						args = new Object[] {name, line, msg};
					} else {
						key = Messages.XMLParser_error_at_name_line_column;
						args = new Object[] {name, line, column, msg};
					}
					
				}
			}
		}
		
		msg = NLS.bind(key, args);
		
		// The prefix and suffix wrap the message after the position text has been added.
		String prefix = getErrorPrefix();
		String suffix = getErrorSuffix();
		if (prefix != null) {
			msg = prefix + msg;
		}
		if (suffix != null) {
			msg += suffix;
		}
		// Each error is both logged as a warning and kept in the status. Line and column are both
		// 0 when there is no locator.
		getLogger().warning(msg);
		IStatus currStatus = new ParserStatus(IStatus.ERROR, 0, msg, line, column);
		addStatus(currStatus);
	}

	protected void addStatus(IStatus newStatus) {
		// The first error creates the multi-status, using getErrorMessage() as its top-level
		// message. Later errors are appended to it.
		if (status == null) {
			status = Statuses.ST.createMultiStatus(pluginId, 0, 0, new IStatus[] {newStatus}, null, getErrorMessage());
		} else {
			status.add(newStatus);
		}
	}

	protected void unexpectedElementError(String element) {
		unexpectedElementError(element, null);
	}

	protected void unexpectedElementError(String element, Attributes attributes) {
		unexpectedElement(element, attributes);
		// The ignored state is pushed so that the pop done for the matching end element keeps the
		// stack balanced.
		stateStack.push(StateStack.IGNORED_STATE, "unexpected element: " + element);
	}

	/**
	* Trace a message to the log
	*/
	protected void trace(String string) {
		if (!getLogger().isDebugLoggable()) {
			return;
		}
		// Indents by one space per stack entry. This requires stateStack to be set.
		int indentSize = stateStack.size();
		StringBuffer sb = new StringBuffer(string.length() + indentSize);
		for (int i = 0; i < indentSize; i++) {
			sb.append(' ');
		}
		sb.append(string);
		getLogger().debug(sb.toString());
	}

	/**
	* Trace a start or end element
	*/
	protected void trace(String element, Attributes attributes) {
		if (!getLogger().isDebugLoggable()) {
			return;
		}
		int indentSize = stateStack.size();
		StringBuffer sb = new StringBuffer(64);
		for (int i = 0; i < indentSize; i++) {
			sb.append(' ');
		}
		sb.append('<');
		// Null attributes mark an end tag, which is printed as "</element>".
		if (attributes != null) {
			sb.append(element);
			toString(sb, attributes);
		} else {
			sb.append('/').append(element);
		}
		sb.append('>');
		getLogger().debug(sb.toString());
	}

	private static String toString(Attributes attributes) {
		StringBuffer result = new StringBuffer();
		toString(result, attributes);
		return result.toString();
	}

	private static void toString(StringBuffer sb, Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i).trim();
			sb.append(' ').append(name);
			sb.append('=').append('"');
			sb.append(value);
			sb.append('"');
		}
	}

	/**
	 * Inner rather than static, so that the message can include the current stateStack. Being an
	 * AssertionError, it is not caught by handlers for Exception.
	 */
	public class BadStateError extends AssertionError {
		public BadStateError() {
			this("unexpected state: {0}", stateStack);
		}
		
		public BadStateError(Class expected, Class actual) {
			this("Expected {0} on stack, found {1}; current state is: {2}", expected, actual, stateStack);
		}
		
		public BadStateError(String element) {
			this("unexpected state for {0}: {1}", element, stateStack);
		}
		
		private BadStateError(String msg, Object ...args) {
			super(NLS.bind(msg, args));
		}
	}
	
	
	/**
	 * Reports a parsing error with the given message.
	 */
	public void error(String msg) {
		addError(msg);
	}

	/**
	 * Checks whether this element has the given required attribute, which requires a non-null value.  
	 * Adds an error if it is missing.
	 * @param element The element being parsed, just for error message purposes
	 * @param name The name of the attribute being looked for
	 * @param value The attribute value, or null if it is missing
	 */
	public void checkRequiredAttribute(String element, String name, Object value) {
		if (value == null) {
			addError(NLS.bind(Messages.XMLParser_missing_required_attribute, element, name));
		}
	}
	/**
	 * As for {@link #checkRequiredAttribute(String, String, Object)}, but returns the value as well. When an
	 * error is reported the default value is returned. 
	 */
	public String checkRequiredAttribute(String element, String name, String value, String defaultValue) {
		if (value == null) {
			addError(NLS.bind(Messages.XMLParser_missing_required_attribute, element, name));
			return defaultValue;
		}
		return value;
	}
	/**
	 * As for {@link #checkRequiredAttribute(String, String, Object)}, but returns the value as well. When an
	 * error is reported the default value is concocted by prefixing the attribute name with "no-".
	 */
	public String checkRequiredAttributeStdDefault(String element, String name, String value) {
		if (value == null) {
			addError(NLS.bind(Messages.XMLParser_missing_required_attribute, element, name));
			// For example, a missing attribute "id" yields "no-id".
			return "no-" + name; //$NON-NLS-1$
		}
		return value;
	}
	public void unexpectedAttribute(String element, Attr attr) {
		unexpectedAttribute(element, attr.name, attr.value);
	}
	public void unexpectedAttribute(String element, String attribute, String value) {
		addError(NLS.bind(Messages.XMLParser_unexpected_attribute, element, attribute, value));
	}
	public void invalidAttributeValue(String element, Attr attr) {
		invalidAttributeValue(element, attr.name, attr.value);
	}
	public void invalidAttributeValue(String element, String attribute, String value) {
		addError(NLS.bind(Messages.XMLParser_illegal_value_for_attribute, attribute, element, value));
	}
	
	public void unexpectedElement(String element, Attributes attributes) {
		String msg;
		String attrString = attributes == null ? "" : toString(attributes); //$NON-NLS-1$
		
		if (stateStack == null) {
			msg = NLS.bind(Messages.XMLParser_unexpected_element2, element, attrString);
		} else {
			String name = stateStack.peekStateName();
			
			// In the no-content state a String object on top, if present, replaces the state name
			// in the message.
			if (stateStack.peekState() == StateStack.NO_CONTENT_STATE) {
				//parsers may push the name of the current element onto the stack; use it here
				Object object = stateStack.peekObject();
				if (object instanceof String) {
					name = object.toString();
				}
			}
			
			msg = NLS.bind(Messages.XMLParser_unexpected_element, name, element, attrString);
		}
		
		addError(msg);
	}	
	
	public void unexpectedCharacterData(String cdata) {
		addError(NLS.bind(Messages.XMLParser_unexpected_character_data, stateStack.peekStateName(), cdata.trim()));
	}
	
	public void checkParentState(int expectedState, String tag) {
		// Checks the entry one below the top. That entry is the parent only if the current
		// element's own state has already been pushed.
		if (expectedState != stateStack.peekState(1)) {
			addError(NLS.bind(Messages.XMLParser_element_not_allowed, tag, stateStack.peekStateName(1)));
		}
	}
	
	protected void push(int state, Object value) {
		stateStack.push(state, value);
	}
	
	protected void pop() {
		stateStack.pop();
	}
	
	protected int peekParentState() {
		return stateStack.peekState(1);
	}
	
	protected Object peekParentObject() {
		return stateStack.peekObject(1);
	}
	
	protected <T> T peekParentObject(Class<T> clazz) {
		Object parent = peekParentObject();
		if (!clazz.isInstance(parent)) {
			throw new BadStateError(clazz, parent.getClass());
		}
		return (T) parent;
	}
	
	protected int peekState() {
		return stateStack.peekState();
	}
	
	protected Object peekObject() {
		return stateStack.peekObject();
	}
	
	protected <T> T peekObject(Class<T> clazz) {
		T result = peekObjectOpt(clazz);
		if (result == null) {
			// Also thrown when the top object is null, since null is never an instance of the
			// class.
			throw new BadStateError(clazz, peekObject().getClass());
		}
		return result;
	}
	
	/**
	 * Returns null both on a type mismatch and when the top object is null.
	 */
	protected <T> T peekObjectOpt(Class<T> clazz) {
		Object object = peekObject();
		if (!clazz.isInstance(object)) {
			return null;
		}
		return (T) object;
	}
	
	protected void checkNoAttributes(String element, Attributes attributes) {
		// With both lists empty, every attribute present is reported as unexpected.
		parseAttributes(element, attributes, NO_STRINGS, NO_STRINGS);
	}
	
	/**
	 * Parse a single optional attribute. Errors are reported.
	 * 
	 * @param element Element name for error reporting
	 * @param attributes The attributes
	 * @param name The attribute name to lookup
	 * @return Null if the attribute is not present.
	 */
	protected String parseOptionalAttribute(String element, Attributes attributes, String name) {
		// Any attribute other than this one is reported as unexpected.
		return parseAttributes(element, attributes, NO_STRINGS, new String[] {name})[0];
	}
	
	/**
	 * Parse a single required attribute. Errors are reported.
	 * 
	 * @param element Element name for error reporting
	 * @param attributes The attributes
	 * @param name The attribute name to lookup
	 * @return Returns the attribute value, or null if it is missing (an error is reported).
	 */
	protected String parseRequiredAttribute(String element, Attributes attributes, String name) {
		return parseRequiredAttributes(element, attributes, new String[] {name})[0];
	}
	
	
	protected String[] parseRequiredAttributes(String element, Attributes attributes, String name1, String name2) {
		return parseRequiredAttributes(element, attributes, new String[] {name1, name2});
	}
	
	
	/**
	 * Parse attributes and return into an array.
	 * @return The attribute values; an entry is null if that attribute is not present. 
	 */
	protected String[] parseRequiredAttributes(String element, Attributes attributes, String[] required) {
		return parseAttributes(element, attributes, required, NO_STRINGS);
	}

	/**
	 * Parse attributes and return into an array.
	 * @return The attribute values, required ones first, then optional ones. Missing ones are null. 
	 */
	protected String[] parseAttributes(String element, Attributes attributes, String[] required, String[] optional) {
		String[] result = new String[required.length + optional.length];

		// Every attribute not named in either list is reported as unexpected. Values are trimmed
		// before they are stored.
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getLocalName(i);
			String value = attributes.getValue(i).trim();
			int j;
			// A name listed as both required and optional fills only the required slot. For
			// example, with required {name, value} and optional {id}, the result has length 3 and
			// id lands at index 2.
			if ((j = Util.indexOf(required, name)) >= 0) {
				result[j] = value;
			} else if ((j = Util.indexOf(optional, name)) >= 0) {
				result[required.length + j] = value;
			} else {
				unexpectedAttribute(element, name, value);
			}
		}

		// Missing required attributes are reported only after the whole attribute list has been
		// scanned. Their slots stay null.
		for (int i = 0; i < required.length; ++i) {
			checkRequiredAttribute(element, required[i], result[i]);
		}
		
		return result;
	}

	protected boolean parseBoolean(String booleanString, boolean defaultValue) {
		if (booleanString == null)
			return defaultValue;
		// Matching ignores case. Any other non-null text is reported and yields the default.
		if (CommonDef.True.equalsIgnoreCase(booleanString))
			return true;
		if (CommonDef.False.equalsIgnoreCase(booleanString))
			return false;
		addError(NLS.bind(Messages.XMLParser_Invalid_Boolean, booleanString));
		return defaultValue;
	}

	protected Version parseVersion(String versionString) {
		try {
			// An unparsable string is reported and yields the empty version.
			return Version.parseVersion(versionString);
		} catch (IllegalArgumentException e) {
			addError(NLS.bind(Messages.XMLParser_Invalid_Version, versionString));
			return Version.emptyVersion;
		}
	}
	
	/**
	* Class used for tracking the state of the parser.
	*/
	public static class StateStack {
		/**
		 * States 0 and 1 are reserved here. Subclass states start at INITIAL_STATE, which is 2.
		 */
		public static final int IGNORED_STATE = 0;

		public static final int NO_CONTENT_STATE = IGNORED_STATE + 1;

		/**
		* This is base the first state that the stack can be pushed to.  Any constants that
		* are defined by subclasses of this parser should start with this value and increment
		* from there.
		*/
		public static final int INITIAL_STATE = NO_CONTENT_STATE + 1;

		private final List stack = new ArrayList();

		private static class Element {
			public final int state;
			public final Object object;
			public Element(int state, Object object) {
				this.state = state;
				this.object = object;
			}
			public String toString() {
				return Integer.toString(state) + ' ' + object;
			}
		}
		
		private final String[] stateNames;
		
		public StateStack() {
			this(XMLParser.NO_STRINGS);
		}
		
		public StateStack(String[] stateNames) {
			// The assert is checked only when assertions are enabled.
			assert stateNames != null;
			this.stateNames = stateNames;
		}
		
		public void pop() {
			stack.remove(stack.size() - 1);
		}

		public int peekState() {
			return peek(1).state;
		}

		/**
		 * Offset 0 is the top entry and offset 1 is the entry under it.
		 */
		public int peekState(int offset) {
			return peek(offset + 1).state;
		}

		public Object peekObject() {
			return peek(1).object;
		}

		public Object peekObject(int offset) {
			return peek(offset + 1).object;
		}

		public String peekStateName() {
			return stateName(peekState());
		}

		public String peekStateName(int offset) {
			return stateName(peekState(offset));
		}

		public void push(int state, Object object) {
			stack.add(new Element(state, object));
		}
				
		public void clear() {
			stack.clear();
		}

		public int size() {
			return stack.size();
		}

		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append('[');
			// Lists entries from the top of the stack down to the bottom.
			for (int i = stack.size() - 1; i >= 0; --i) {
				Element e = (Element) stack.get(i);
				if (i < stack.size() - 1)
					result.append(',');
				result.append(' ');
				result.append(stateName(e.state));
			}
			result.append(' ').append(']');
			return result.toString();
		}

		private Element peek(int offset) {
			// Offset 1 is the top entry, so the list index is size minus offset. For example, with
			// three entries, peek(1) reads index 2 and peek(3) reads index 0. An empty stack, or
			// an offset larger than the size, throws IndexOutOfBoundsException.
			return (Element) stack.get(stack.size() - offset);
		}
		
		String stateName(int state) {
			// Numbers outside the names array print as, for example, "State 5".
			if (state < 0 || state >= stateNames.length) {
				return new StringBuilder("State ").append(state).toString(); //$NON-NLS-1$
			}
			return stateNames[state];
		}
	}
}
