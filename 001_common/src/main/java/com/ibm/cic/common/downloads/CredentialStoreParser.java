/*
 * Reads a credential store XML document with SAX into a list of CredentialStoreEntry objects. A
 * stack of state and object pairs tracks nesting. startElement pushes a state for each recognised
 * child together with the object it builds, and character data is appended to a leaf's
 * StringBuffer. endElement pops that pair and hands the object to the one now on top. The expected
 * shape is store, then entry, then protocol, host, port, realm, scheme or proxy, and any
 * unexpected element, attribute or text clears the result, so parse returns null.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.MultiStatus;
import com.ibm.cic.common.core.utils.XMLParser;
import com.ibm.cic.common.logging.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.BundleContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A parser class which uses SAX to parse xml credential data
 */

public class CredentialStoreParser extends XMLParser {

	/**
	 * Values pushed on the stack. IGNORED_ELEMENT_STATE marks a subtree whose content is skipped.
	 */
	private final static int IGNORED_ELEMENT_STATE          = 0;
	
	private final static int INITIAL_STATE                  = 2;
	private final static int CREDENTIAL_STORE_STATE         = 3;
	private final static int ENTRY_STATE                    = 4;
	private final static int PROTOCOL_ENTRY_STATE           = 5;
	private final static int HOST_ENTRY_STATE               = 6;
	private final static int PORT_ENTRY_STATE               = 7;
	private final static int REALM_ENTRY_STATE              = 8;
	private final static int SCHEME_ENTRY_STATE             = 9;
	private final static int PROXY_ENTRY_STATE              = 10;
	
	/**
	 * Set when the store element opens, and reset to null by every unexpected-content hook below.
	 */
	private List entries = null;
	
	protected Logger log = Logger.getLogger(getClass(), ComIbmCicCommonCorePlugin.getDefault());
	
	public static final String CREDENTIAL_STORE = "store"; //$NON-NLS-1$
	public static final String ENTRY = "entry"; //$NON-NLS-1$
	public static final String PROTOCOL = "protocol"; //$NON-NLS-1$
	public static final String HOST = "host"; //$NON-NLS-1$
	public static final String PORT = "port"; //$NON-NLS-1$
	public static final String REALM = "realm"; //$NON-NLS-1$
	public static final String SCHEME = "scheme"; //$NON-NLS-1$
	public static final String PROXY_TYPE = "proxy"; //$NON-NLS-1$
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            The bundle context of the caller
	 * @param pluginId
	 *            The plugin id of the caller
	 */
	public CredentialStoreParser(BundleContext context, String pluginId) {
		super(context, pluginId);
		
		// Each parser has its own stack and status, and startElement checks that status before
		// doing any work.
		this.stateStack = new XMLParser.StateStack();
		this.status = new MultiStatus();
	}
	
	protected String getErrorMessage() {
		return Messages.CredentialStoreParser_parsing_error; 
	}
	
	protected Logger getLogger() {
		return this.log;
	}
	
	protected Object getRootObject() {
		return this.entries;
	}
	
	/**
	 * Each unexpected-content hook keeps the base class handling and then drops the result, so a
	 * partly valid file gives null rather than a partial list.
	 */
	public void unexpectedAttribute(String element, String attribute, String value) {
		super.unexpectedAttribute(element, attribute, value);
		this.entries = null;;
	}
	
	public void unexpectedCharacterData(String cdata){
		super.unexpectedCharacterData(cdata);
		this.entries = null;
	}
	
	public void unexpectedElement(String element, Attributes attributes) {
		super.unexpectedElement(element, attributes);
		this.entries = null;
	}
	
	protected void unexpectedElementError(String element, Attributes attributes) {
		super.unexpectedElementError(element, attributes);
		this.entries = null;
	}
	
	public List parse(IPath path)
		throws ParserConfigurationException, SAXException, IOException {
		
		// The stream opened here is closed by this method.
		InputStream stream = new FileInputStream(path.toFile());
		try {
			return parse(stream);
		} finally {
			stream.close();
		}
	}
	
	public List parse(InputStream stream)
		throws ParserConfigurationException, SAXException, IOException {
			
		// This object is passed as the SAX handler, so the callbacks below run inside the parse
		// call.
		SAXParser parser = getParser(); //Get the parser
		parser.parse(stream, this);
		return (List) getRootObject();
	}
	
	public void startDocument() throws SAXException {
		super.startDocument();
		// Seeding INITIAL_STATE means the first element goes to handleInitialState, which accepts
		// only store.
		this.stateStack.clear();
		this.stateStack.push(INITIAL_STATE, null);
	}
	
	protected String processCharacters(String trimmedChars) {
		// Text counts only inside the six leaf elements. Text directly inside store or entry is
		// reported as unexpected and clears the result.
		switch (this.stateStack.peekState()) {
			case PROTOCOL_ENTRY_STATE:
			case HOST_ENTRY_STATE:
			case PORT_ENTRY_STATE:
			case REALM_ENTRY_STATE:
			case SCHEME_ENTRY_STATE:
			case PROXY_ENTRY_STATE:
				setValue(trimmedChars);
				break;
			default:
				this.unexpectedCharacterData(trimmedChars);
				break;
		}
		return trimmedChars;
	}
	
	protected void setValue(String trimmedChars) {
		Object obj = this.stateStack.peekObject();
		// In leaf states the top object is the StringBuffer pushed by handleEntryState, so text
		// that arrives in several chunks is joined here.
		if (obj instanceof StringBuffer) {
			StringBuffer buf = (StringBuffer) this.stateStack.peekObject();
			buf.append(trimmedChars);
		}
	}
	
	public void startElement(String uri, String name, String qname,
		Attributes attributes) throws SAXException {
		
		// Once status records a problem, further elements are skipped.
		if (!this.status.isOK())
			return;
		
		// Pending text is flushed before the stack changes, so it is credited to the element that
		// encloses it.
		finishCharacters();
		
		switch (this.stateStack.peekState()) {
			// Children of an ignored element are ignored too. Each is pushed with an error label,
			// so endElement has a pair to pop.
			case IGNORED_ELEMENT_STATE:
				this.stateStack.push(IGNORED_ELEMENT_STATE, new StringBuffer(
					"error: ").append(name).toString()); //$NON-NLS-1$
					break;
				
				case INITIAL_STATE:
					handleInitialState(name, attributes);
					break;
				case CREDENTIAL_STORE_STATE: 
					handleCredentialStoreState(name, attributes); 
				break;
				case ENTRY_STATE:
					handleEntryState(name, attributes);
					break;
	
			default:
				break;
		} // switch
	}
	
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
		
		// The closing element's text is handled while its state is still on top.
		finishCharacters();
		
		int state = this.stateStack.peekState();
		Object obj = this.stateStack.peekObject();
		// Popping before the dispatch lets handleEndElementStates see the parent as the top
		// object.
		this.stateStack.pop();

		handleEndElementStates(state, obj);
	}

	protected void handleEndElementStates(int state, Object obj) {
		// The parent is the list for ENTRY_STATE and the CredentialStoreEntry for the leaf states.
		Object parentObject = this.stateStack.peekObject();
		switch (state) {
			case CREDENTIAL_STORE_STATE:
				this.entries = (List) obj;
				break;
			case ENTRY_STATE: 
				List list = (List) parentObject;
				list.add(obj);
				break;
			// Leaf elements may come in any order, and an absent one leaves its field as
			// createCredentialStoreEntry left it.
			case PROTOCOL_ENTRY_STATE:
				CredentialStoreEntry entry = (CredentialStoreEntry)parentObject;
				entry.setProtocol(((StringBuffer)obj).toString());
				break;
			case HOST_ENTRY_STATE:
				entry = (CredentialStoreEntry)parentObject;
				entry.setHost(((StringBuffer)obj).toString());
				break;
			case PORT_ENTRY_STATE:
				entry = (CredentialStoreEntry)parentObject;
				// Port text that is not a number becomes -1, so "80x" gives -1 while "8080" gives
				// 8080.
				entry.setPort(safeInt(((StringBuffer)obj).toString()));
				break;
			case REALM_ENTRY_STATE:
				entry = (CredentialStoreEntry)parentObject;
				entry.setRealm(((StringBuffer)obj).toString());
				break;
			case SCHEME_ENTRY_STATE:
				entry = (CredentialStoreEntry)parentObject;
				entry.setScheme(((StringBuffer)obj).toString());
				break;
			case PROXY_ENTRY_STATE:
				entry = (CredentialStoreEntry)parentObject;
				entry.setProxyType(getProxyType(((StringBuffer)obj).toString()));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Names are matched ignoring case, so "socks proxy" gives SOCKS_PROXY. Any other text,
	 * including "No Proxy", gives NO_PROXY.
	 */
	private CredentialStoreEntry.ProxyType getProxyType(String proxy){
		if(proxy.equalsIgnoreCase(CredentialStoreEntry.ProxyType.SOCKS_PROXY.getName())){
			return CredentialStoreEntry.ProxyType.SOCKS_PROXY;
		}
		if(proxy.equalsIgnoreCase(CredentialStoreEntry.ProxyType.HTTP_PROXY.getName())){
			return CredentialStoreEntry.ProxyType.HTTP_PROXY;
		}
		return CredentialStoreEntry.ProxyType.NO_PROXY;
		
	}
	
	private int safeInt(String str){
		try{
			return Integer.parseInt(str);
		}catch(NumberFormatException e){
			return -1;
		}
	}
	
	/**
	 * Each recognised field gets a fresh StringBuffer to collect its text. Any other name goes to
	 * unexpectedElementError, which clears the result.
	 */
	protected void handleEntryState(String name, Attributes attributes) {
		if (name.equals(PROTOCOL)) {
			this.stateStack.push(PROTOCOL_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(HOST)) {
			this.stateStack.push(HOST_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(PORT)) {
			this.stateStack.push(PORT_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(REALM)) {
			this.stateStack.push(REALM_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(SCHEME)) {
			this.stateStack.push(SCHEME_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(PROXY_TYPE)) {
			this.stateStack.push(PROXY_ENTRY_STATE, new StringBuffer());
		} else {
			this.unexpectedElementError(name, attributes);
		}
	}
	
	private void handleCredentialStoreState(String name, Attributes attributes) {
		if (name.equals(ENTRY)) {
			// Uses the factory, so subclasses can supply their own entry type.
			CredentialStoreEntry entry = createCredentialStoreEntry();
			this.stateStack.push(ENTRY_STATE, entry);
		} else {
			this.unexpectedElementError(name, attributes);
		}
	}
	
	/**
	 * Factory method to create CredentialStoreEntry objects.  Allows subclasses
	 * to override the type of credential store object used in the list.
	 * 
	 * @return A new CredentialStoreEntry
	 */
	protected CredentialStoreEntry createCredentialStoreEntry() {
		return new CredentialStoreEntry();
	}
	
	private void handleInitialState(String name, Attributes attributes) {
		if (name.equals(CREDENTIAL_STORE)) {
			// A new list is made for each store element and kept as the store state's object, so
			// closing entries can append to it.
			this.entries = new LinkedList();
			this.stateStack.push(CREDENTIAL_STORE_STATE, this.entries);
		} else {
			this.unexpectedElementError(name, attributes);
		}
	}
	
	
}
