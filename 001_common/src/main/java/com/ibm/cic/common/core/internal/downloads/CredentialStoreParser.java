/*
 * Reads a credential store XML document into a list of CredentialStoreEntry objects: a store
 * element holds entry elements, which hold the leaf elements protocol, host, port, realm, scheme
 * and proxy. Each opening element pushes a state and an object on the state stack: the list for
 * store, an entry for entry, and a StringBuffer for each leaf. Text is appended to the top buffer,
 * and on close the popped object is handed to the object now on top. Whenever an unexpected-input
 * callback runs, the result is dropped to null, so parse returns either a complete list or null.
 */
package com.ibm.cic.common.core.internal.downloads;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.downloads.CredentialStoreEntry.ProxyType;
import com.ibm.cic.common.core.utils.Statuses;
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

public class CredentialStoreParser extends XMLParser {
	
	/**
	 * Ignored state nests: any child of an ignored element is pushed as ignored too, so each end
	 * tag still pops its own frame.
	 */
	private final static int IGNORED_ELEMENT_STATE = 0; // when parsing an unknown element
	private final static int INITIAL_STATE = 2;
	private final static int CREDENTIAL_STORE_STATE = 3;
	private final static int ENTRY_STATE = 4;
	private final static int PROTOCOL_ENTRY_STATE = 5;
	private final static int HOST_ENTRY_STATE = 6;
	private final static int PORT_ENTRY_STATE = 7;
	private final static int REALM_ENTRY_STATE = 8;
	private final static int SCHEME_ENTRY_STATE = 9;
	private final static int PROXY_ENTRY_STATE = 10;
	
	/**
	 * Null until a store element opens, and reset to null by each unexpected-input callback.
	 */
	private List entries = null;
	
	protected Logger log = Logger.getLogger(getClass(), ComIbmCicCommonCorePlugin.getDefault());
	
	// <store>
	public final static String CREDENTIAL_STORE = "store"; //$NON-NLS-1$
	public final static String ENTRY = "entry"; //$NON-NLS-1$
	public final static String PROTOCOL = "protocol"; //$NON-NLS-1$
	public final static String HOST = "host"; //$NON-NLS-1$
	public final static String PORT = "port"; //$NON-NLS-1$
	public final static String REALM = "realm"; //$NON-NLS-1$
	public final static String SCHEME = "scheme"; //$NON-NLS-1$
	public final static String PROXY_TYPE = "proxy"; //$NON-NLS-1$
	
	/**
	 * The multi-status created here is what startElement checks before handling an element.
	 */
	public CredentialStoreParser(BundleContext context, String pluginId) {
		super(context, pluginId);
		stateStack = new XMLParser.StateStack();
		status = Statuses.ST.createMultiStatus();
	}
	
	protected String getErrorMessage() {
		return com.ibm.cic.common.downloads.Messages.CredentialStoreParser_parsing_error;
	}

	protected Logger getLogger() {
		return log;
	}
	
	public Object getRootObject() {
		return entries;
	}
	
	/**
	 * This override and the three below let the base class report the problem first, then drop the
	 * result, so a partly read document yields null.
	 */
	public void unexpectedAttribute(String element, String attribute, String value) {
		super.unexpectedAttribute(element, attribute, value);
		entries = null;
		return;
	}

	public void unexpectedCharacterData(String cdata) {
		super.unexpectedCharacterData(cdata);
		entries = null;
		return;
	}

	public void unexpectedElement(String element, Attributes attributes) {
		super.unexpectedElement(element, attributes);
		entries = null;
		return;

	}

	protected void unexpectedElementError(String element, Attributes attributes) {
		super.unexpectedElementError(element, attributes);
		entries = null;
		return;
	}
	
	public List parse(IPath path) throws ParserConfigurationException, SAXException, IOException {
		// The stream opened here is closed by this method.
		InputStream stream = new FileInputStream(path.toFile());
		try {
			return parse(stream);
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Returns null when the document held no store element or hit unexpected input, and an empty
	 * list for an empty store.
	 */
	public List parse(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = getParser();
		parser.parse(stream, this);
		return (List) getRootObject();	
	}
	
	/**
	 * Clearing the stack lets one parser read several documents in turn.
	 */
	public void startDocument() throws SAXException {
		super.startDocument();
		stateStack.clear();
		stateStack.push(INITIAL_STATE, null);
	}
	
	/** 
	 * @return trimmedChars
	 * @see com.ibm.cic.common.core.utils.XMLParser#processCharacters(java.lang.String)
	 */
	protected String processCharacters(String trimmedChars) {
		// Text is accepted only inside the six leaf elements; text directly inside store or entry
		// counts as unexpected and nulls the result.
		switch (stateStack.peekState()) {
		case PROTOCOL_ENTRY_STATE:	
		case HOST_ENTRY_STATE:
		case PORT_ENTRY_STATE:
		case REALM_ENTRY_STATE:
		case SCHEME_ENTRY_STATE:
		case PROXY_ENTRY_STATE:
			setValue(trimmedChars);
			break;
		default :
			unexpectedCharacterData(trimmedChars);
			break;
		}
		return trimmedChars;
	}
	
	/**
	 * Appends rather than replaces, so several calls for one leaf are joined in its buffer.
	 */
	protected void setValue(String trimmedChars) {
		Object obj = stateStack.peekObject();
		if (obj instanceof StringBuffer) {
			StringBuffer buf = (StringBuffer) stateStack.peekObject();
			buf.append(trimmedChars);
		}
	}
	
	public void startElement(String uri, String name, String qname, Attributes attributes) {
		// Once the status is no longer OK, new elements are neither checked nor pushed.
		if (!status.isOK())
			return;
		
		finishCharacters();
		
		// Leaf states have no case here, so an element nested inside, say, host pushes nothing.
		switch (stateStack.peekState()) {
		case IGNORED_ELEMENT_STATE :
			stateStack.push(IGNORED_ELEMENT_STATE, "error: " + name); //$NON-NLS-1$
			break;
		case INITIAL_STATE :
			handleInitialState(name, attributes);
			break;
		case CREDENTIAL_STORE_STATE :
			handleCredentialStoreState(name, attributes);
			break;
		case ENTRY_STATE :
			handleEntryState(name, attributes);
			break;
		}
	}
		
	/**
	 * Popping before dispatch leaves the parent's object on top, where handleEndElementStates
	 * picks it up.
	 */
	public void endElement(String uri, String localName, String qName) {
		finishCharacters();
		int state = stateStack.peekState();
		Object obj = stateStack.peekObject();
		stateStack.pop();
		
		handleEndElementStates(state, obj);
	}
	
	/**
	 * For example, closing port with buffer 8080 calls setPort(8080) on the entry beneath it, and
	 * closing entry appends that entry to the list beneath it. Leaf elements missing from an entry
	 * leave its fields null and its port 0.
	 */
	protected void handleEndElementStates(int state, Object obj) {
		Object parentObject = stateStack.peekObject();
		CredentialStoreEntry entry;
		switch (state) {
		case CREDENTIAL_STORE_STATE:
			// The same instance pushed in handleInitialState, unless unexpected input has reset the
			// result to null, which it then stays.
			entries = (entries == null) ? null : (List) obj;
			break;
		// Entries are appended in document order.
		case ENTRY_STATE:
			List list = (List) parentObject;
			list.add(obj);
			break;
		case PROTOCOL_ENTRY_STATE:
			entry = (CredentialStoreEntry) parentObject;
			entry.setProtocol(((StringBuffer) obj).toString());
			break;
		case HOST_ENTRY_STATE:
			entry = (CredentialStoreEntry) parentObject;
			entry.setHost(((StringBuffer) obj).toString());
			break;
		case PORT_ENTRY_STATE:
			entry = (CredentialStoreEntry) parentObject;
			entry.setPort(safeInt(((StringBuffer) obj).toString()));
			break;	
		case REALM_ENTRY_STATE:
			entry = (CredentialStoreEntry) parentObject;
			entry.setRealm(((StringBuffer) obj).toString());
			break;
		case SCHEME_ENTRY_STATE:
			entry = (CredentialStoreEntry) parentObject;
			entry.setScheme(((StringBuffer) obj).toString());
			break;
		case PROXY_ENTRY_STATE:
			entry = (CredentialStoreEntry) parentObject;
			handleProxy(entry, ((StringBuffer) obj).toString());
			break;
		}
	}
	
	/**
	 * Matching ignores case: "socks proxy" maps to SOCKS_PROXY, "HTTP Proxy" to HTTP_PROXY, and
	 * any other text, including empty, to NO_PROXY.
	 */
	protected void handleProxy(CredentialStoreEntry entry, String value){
		entry.setProxyType(getProxyType(value));
		return; 
				
	}
	//get the right proxy type. If it's wrong, give it NO_PROXY
	private ProxyType getProxyType(String proxy) {
		if (proxy.equalsIgnoreCase(ProxyType.SOCKS_PROXY.getName())){
			return ProxyType.SOCKS_PROXY;
		}else if(proxy.equalsIgnoreCase(ProxyType.HTTP_PROXY.getName())){
			return ProxyType.HTTP_PROXY;
		}else{
			return ProxyType.NO_PROXY;
		}		
	}
	
	/**
	 * Text that is empty, not a number or beyond int range gives -1 instead of throwing.
	 */
	private int safeInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * Each leaf gets a fresh buffer, so a leaf repeated within one entry overwrites the earlier
	 * value when it closes. Unknown child names are reported as errors.
	 */
	protected void handleEntryState(String name, Attributes attributes) {
		if (name.equals(PROTOCOL)) {
			stateStack.push(PROTOCOL_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(HOST)) {
			stateStack.push(HOST_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(PORT)) {
			stateStack.push(PORT_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(REALM)) {
			stateStack.push(REALM_ENTRY_STATE, new StringBuffer());
		} else if (name.equals(SCHEME)) {
			stateStack.push(SCHEME_ENTRY_STATE, new StringBuffer());
		}else if(name.equals(PROXY_TYPE)){
			stateStack.push(PROXY_ENTRY_STATE, new StringBuffer());
		} else {
			unexpectedElementError(name, attributes);
		}
		
	}
	
	/**
	 * Only entry is valid inside store; each one starts from createCredentialStoreEntry, so
	 * subclasses can supply their own entry type.
	 */
	private void handleCredentialStoreState(String name, Attributes attributes) {
		if (!name.equals(ENTRY)) {
			unexpectedElementError(name, attributes);
			return;
		}
		 
		CredentialStoreEntry entry = createCredentialStoreEntry();
		stateStack.push(ENTRY_STATE, entry);
	}
	
	/**
	 * Creates a new credential store entry. Subclasses can override if necessary.
	 * 
	 * @return the new credential store entry
	 */
	protected CredentialStoreEntry createCredentialStoreEntry() {
		return new CredentialStoreEntry();
	}

	/**
	 * A store element at top level opens a new list, which is both the stack object and the
	 * eventual result.
	 */
	private void handleInitialState(String name, Attributes attributes) {
		if (!name.equals(CREDENTIAL_STORE)) {
			unexpectedElementError(name, attributes);
			return;
		}
		
		entries = new LinkedList();
		stateStack.push(CREDENTIAL_STORE_STATE, entries);
	}

}
