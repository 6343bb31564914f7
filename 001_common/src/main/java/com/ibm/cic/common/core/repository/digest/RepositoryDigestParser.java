/*
 * Reads a repository digest XML document with SAX and fills in the RepositoryDigest passed to the
 * constructor. A stack of (state, object) pairs tracks nesting. startElement dispatches on the
 * state at the top of the stack to a handler. The handler creates the model object for a
 * recognised child (repository, offering, fix, toc, dictionary, information, file or property),
 * attaches it to the parent object on the stack and pushes the child's state, and endElement pops
 * it. Character data is stored only on an Information object at the top of the stack. The input
 * URL recorded by parse is passed, with the remote path, to each repository's end call when that
 * repository element closes.
 */
package com.ibm.cic.common.core.repository.digest;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.internal.downloads.FileContentInfo;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.internal.DigestAttributes;
import com.ibm.cic.common.core.repository.CicFileLocation;
import com.ibm.cic.common.core.repository.ICicLocation;
import com.ibm.cic.common.core.utils.LinkedProperties;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.XMLParser;
import com.ibm.cic.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RepositoryDigestParser extends XMLParser {

	/**
	 * State codes pushed on the stack. Each value is also the index of its name in STATE_NAMES, so
	 * a new state needs its name added at the same position.
	 */
	private static final int IGNORED_ELEMENT_STATE = 0;
	private static final int NO_CONTENT_STATE = 1;
	protected static final int INITIAL_STATE = 2;
	protected static final int REPOSITORY_DIGEST_STATE = 3;
	private static final int REPOSITORY_STATE = 4;
	private static final int OFFERING_STATE = 5;
	private static final int FIX_STATE = 6;
	private static final int BASE_OFFERING_STATE = 7;
	private static final int INFORMATION_STATE = 8;
	private static final int DICTIONARY_STATE = 9;
	private static final int FILE_STATE = 10;
	private static final int TOC_STATE = 11;

	/**
	 * Indexed by the state codes above, so STATE_NAMES[5] is "offering". The array is handed to
	 * the StateStack built in the constructor.
	 */
	protected static final String[] STATE_NAMES = new String[] { "IGNORED", "NO CONTENT", "INITIAL", "repositoryDigest", "repository", "offering", "fix", "baseOffering", "information", "dictionary", "file", "toc" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	private static final Logger log = Logger.getLogger(RepositoryDigestParser.class);

	/**
	 * Target model that the parser adds to. The parsed results are read from here, since
	 * getRootObject returns null.
	 */
	protected final RepositoryDigest m_repositoryDigest;
	/**
	 * Set by parse from the input's system id, or empty when there is none. It is passed to every
	 * repository's end call.
	 */
	private String m_inputStreamUrl;
	/**
	 * Passed unchanged, together with the input URL, to each repository's end call.
	 */
	private final ICicLocation m_remotePath;

	public RepositoryDigestParser(BundleContext context, RepositoryDigest repositoryDigest, ICicLocation remotePath) {
		super(context, ComIbmCicCommonCorePlugin.getPluginId());
		// startDocument clears this stack again, so each parse starts with only INITIAL_STATE on
		// it.
		this.stateStack = new StateStack(STATE_NAMES);
		this.m_repositoryDigest = repositoryDigest;
		this.m_remotePath = remotePath;
	}

	protected String getErrorMessage() {

		return Messages.Repo_Error_Parsing_Repository_Digest_File;
	}

	protected Object getRootObject() {
		// Parsed results live in m_repositoryDigest, so there is no separate root object.
		return null;
	}

	protected String processCharacters(String trimmedChars) {
		// Text is kept only inside an information element, where it becomes the description of the
		// Information object that handleOfferingState or handleFixState pushed. Text anywhere else
		// is returned but not stored.
		switch (stateStack.peekState()) {
		case INFORMATION_STATE: {
			Information info = (Information) stateStack.peekObject();
			info.setDescription(trimmedChars);
			break;
		}
		default:
			break;
		}
		return trimmedChars;
	}

	void parse(InputSource inputSource) throws IOException {
		// A missing system id becomes the empty string, so repository end calls are never given
		// null.
		m_inputStreamUrl = inputSource.getSystemId();
		m_inputStreamUrl = m_inputStreamUrl == null ? "" : m_inputStreamUrl; //$NON-NLS-1$
		try {
			getParser().parse(inputSource, this);
		} catch (SAXException e) {
			// SAX failures and parser-setup failures both reach the caller as IOException carrying
			// only the message. The original exception is not chained.
			throw new IOException(e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} finally {
			// The byte stream is closed whether parsing succeeded or failed, so the caller cannot
			// reuse it.
			InputStream in = inputSource.getByteStream();
			if (in != null) {
				in.close();
			}
		}
	}

	public void startDocument() {
		stateStack.clear();
		// INITIAL_STATE stays at the bottom of the stack, because endElement never pops it.
		stateStack.push(INITIAL_STATE, null);
	}

	public void endDocument() {
	}

	public void processingInstruction(String target, String data) throws SAXException {
		// Only the repositoryDigest processing instruction is checked. Its data carries the format
		// version, which must fall in the accepted tolerance range or parsing stops with an error
		// located at the instruction.
		if ("repositoryDigest".equals(target)) { //$NON-NLS-1$
			Version version = MetaInfo.extractVersion(data);
			if (!RepositoryDigest.INSTALL_REPOSITORY_DIGEST_VERSION_TOLERANCE.isIncluded(version)) {
				throw new SAXParseException(NLS.bind(Messages.TocParser_incompatible_version, new Object[] { "repository.xml", version, RepositoryDigest.INSTALL_REPOSITORY_DIGEST_VERSION_TOLERANCE }), locator); //$NON-NLS-1$
			}
		}
	}

	public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException {
		trace(name, attributes);

		// Each handler reads the parent object from the top of the stack and pushes a child state
		// only for element names it recognises.
		switch (stateStack.peekState()) {
		// all elements are ignored in this state
		case IGNORED_ELEMENT_STATE: {
			// Children of an ignored element are pushed as ignored too, so the whole subtree is
			// skipped.
			stateStack.push(IGNORED_ELEMENT_STATE, "error: " + name); //$NON-NLS-1$
			break;
		}
		case INITIAL_STATE: {
			handleInitialState(name, attributes);
			break;
		}
		case REPOSITORY_DIGEST_STATE: {
			handleRepositoryDigestState(name, attributes);
			break;
		}
		case REPOSITORY_STATE: {
			handleRepositoryState(name, attributes);
			break;
		}
		case OFFERING_STATE: {
			handleOfferingState(name, attributes);
			break;
		}
		case FIX_STATE: {
			handleFixState(name, attributes);
			break;
		}
		case INFORMATION_STATE: {
			handleInformationState(name, attributes);
			break;
		}
		case DICTIONARY_STATE: {
			handleDictionaryState(name, attributes);
			break;
		}
		case FILE_STATE: {
			handleFileState(name, attributes);
			break;
		}
		case TOC_STATE: {
			handleTocState(name, attributes);
			break;
		}
		default:
			// A child element under a property (NO_CONTENT_STATE), or in any other state not
			// listed, ends parsing with BadStateError.
			throw new BadStateError();
		}
	}

	public void endElement(String uri, String name, String qName) {
		trace(name, null);
		// The state is read before the pop, so repository and information entries finish their
		// work while their object is still on top.
		int state = stateStack.peekState();
		switch (state) {
		case NO_CONTENT_STATE:
		case INITIAL_STATE:
		case REPOSITORY_DIGEST_STATE:
		case OFFERING_STATE:
		case BASE_OFFERING_STATE:
		case DICTIONARY_STATE:
		case FIX_STATE:
		case FILE_STATE:
		case TOC_STATE: {
			// default action
			break;
		}
		case REPOSITORY_STATE: {
			// Ends the repository on top before it is popped, so a nested repository ends before
			// its parent.
			this.endRepositoryState();
			break;
		}
		case INFORMATION_STATE: {
			// Flushes the collected text while the information entry is still on top of the stack.
			finishCharacters();
			break;
		}
		default:
			throw new BadStateError();
		}

		// Keeping INITIAL_STATE means the stack is never empty when peekState is called at the
		// root level.
		if (state != INITIAL_STATE) {
			stateStack.pop();
		}
	}

	protected Logger getLogger() {
		return log;
	}

	private void handleInitialState(String name, Attributes attributes) throws SAXException {
		if (name.equals("repositoryDigest")) { //$NON-NLS-1$

			// The root element carries no object. Its repository child uses the digest's own
			// repository data.
			stateStack.push(REPOSITORY_DIGEST_STATE, null);

		} else if (name.equals("toc")) { //$NON-NLS-1$
			// A root toc element marks the older file format, which is rejected. Any other root
			// name is skipped without a push.
			throw new SAXException("old file format"); //$NON-NLS-1$
		}

	}

	private void handleRepositoryDigestState(String name, Attributes attributes) {
		if (name.equals("repository")) { //$NON-NLS-1$
			// No attributes are required. Optional values come back in the order given and are
			// null when absent, so values[2] is useContentData.
			String[] values = parseAttributes(name, attributes, new String[0], new String[] { "name", "location", "useContentData" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			RepositoryDigestRepositoryData rdd = m_repositoryDigest.getThisRepositoryData();
			if (values[2] != null) {
				// Boolean.valueOf yields true only for "true" in any letter case, so any other
				// text turns content data off. A missing attribute turns it on.
				rdd.setUseContentData(Boolean.valueOf(values[2]));
			} else {
				rdd.setUseContentData(true);
			}
			stateStack.push(REPOSITORY_STATE, rdd);
		}
	}

	private void handleRepositoryState(String name, Attributes attributes) {
		if (name.equals("offering")) { //$NON-NLS-1$
			String[] values = parseAttributes(name, attributes, new String[] { "id", "version" }, new String[] {}); //$NON-NLS-1$ //$NON-NLS-2$
			// Both id and version are required. A version string that OSGi Version cannot parse
			// raises IllegalArgumentException.
			RepositoryDigestOfferingData offering = new RepositoryDigestOfferingData(new SimpleIdentity(values[0]), new Version(values[1]));
			RepositoryDigestRepositoryData repData = (RepositoryDigestRepositoryData) stateStack.peekObject();
			repData.addOfferingData(offering);
			stateStack.push(OFFERING_STATE, offering);
		} else if (name.equals("fix")) { //$NON-NLS-1$
			String[] values = parseAttributes(name, attributes, new String[] { "id", "version", "offeringId", "offeringVersion" }, new String[] {}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// The fix identity and its offering reference are kept as plain strings, unlike the
			// typed values used for offerings.
			RepositoryDigestFixData fix = new RepositoryDigestFixData(values[0], values[1], values[2], values[3]);
			RepositoryDigestRepositoryData repData = (RepositoryDigestRepositoryData) stateStack.peekObject();
			repData.addFixData(fix);
			stateStack.push(FIX_STATE, fix);
		}

		else if (name.equals("toc")) { //$NON-NLS-1$
			String[] values = parseAttributes(name, attributes, new String[] {}, new String[] { "fileCount" }); //$NON-NLS-1$
			RepositoryDigestToc newToc;
			if (values[0] != null) {
				// fileCount is optional, and a non-numeric value raises NumberFormatException.
				int iFileCount = Integer.parseInt(values[0]);

				newToc = new RepositoryDigestToc(iFileCount);
			} else {
				newToc = new RepositoryDigestToc();
			}
			RepositoryDigestRepositoryData repData = (RepositoryDigestRepositoryData) stateStack.peekObject();
			repData.setToc(newToc);
			stateStack.push(TOC_STATE, newToc);
		} else if (name.equals("repository")) { //$NON-NLS-1$
			String[] values = parseAttributes(name, attributes, new String[] {}, new String[] { "name", "location", "useContentData" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			RepositoryDigestRepositoryData repData = (RepositoryDigestRepositoryData) stateStack.peekObject();
			// Nested repositories are looked up on the parent by name and location, and the result
			// becomes the new top of the stack.
			RepositoryDigestRepositoryData rdd = repData.getRepositoryDigestData(values[0], values[1]);
			if (values[2] != null) {
				rdd.setUseContentData(Boolean.valueOf(values[2]));
			} else {
				rdd.setUseContentData(true);
			}
			LinkedProperties parentRepProps = repData.getProperties();
			// A parent marked Unavailable passes the same value on to the child repository.
			if (parentRepProps.containsKey("Unavailable")) { //$NON-NLS-1$
				rdd.getProperties().put("Unavailable", parentRepProps.get("Unavailable")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			stateStack.push(REPOSITORY_STATE, rdd);
		} else if (name.equals("dictionary")) { //$NON-NLS-1$
			RepositoryDigestRepositoryData data = (RepositoryDigestRepositoryData) stateStack.peekObject();
			String[] values = parseAttributes(name, attributes, new String[] { "lang" }, new String[] {}); //$NON-NLS-1$
			RepositoryDigestDictionary dict = new RepositoryDigestDictionary(values[0]);
			data.addDictionary(dict);
			stateStack.push(DICTIONARY_STATE, dict);
		}

		else if (name.equals("property")) { //$NON-NLS-1$
			handleProperty(attributes);
		}
	}

	private void endRepositoryState()
	{
		RepositoryDigestRepositoryData repData = (RepositoryDigestRepositoryData) stateStack.peekObject();
		repData.end(m_inputStreamUrl, m_remotePath);
	}

	private void handleProperty(Attributes attributes) {
		// The pair is stored on whatever object is on top of the stack. Repository properties are
		// set directly, offering and fix properties are added untranslated, and dictionary
		// properties are added to the dictionary.
		PropertyPair p = parseProperty(attributes);
		if (!p.isValid()) {
			stateStack.push(NO_CONTENT_STATE, null);
			return;
		}

		// Only these four parents accept properties, and any other state on top ends parsing with
		// BadStateError.
		switch (stateStack.peekState()) {
		case REPOSITORY_STATE: {
			RepositoryDigestRepositoryData repData = (RepositoryDigestRepositoryData) stateStack.peekObject();
			repData.setProperty(p.name, p.value);
			break;
		}
		case OFFERING_STATE: {
			RepositoryDigestOfferingData odd = (RepositoryDigestOfferingData) stateStack.peekObject();
			odd.addUntranslatedProperty(p.name, p.value);
			break;
		}
		case FIX_STATE: {
			RepositoryDigestFixData fdd = (RepositoryDigestFixData) stateStack.peekObject();
			fdd.addUntranslatedProperty(p.name, p.value);
			break;
		}
		case DICTIONARY_STATE: {
			RepositoryDigestDictionary dict = (RepositoryDigestDictionary) stateStack.peekObject();
			dict.addProperty(p.name, p.value);
			break;
		}
		default:
			throw new BadStateError();
		}
		// Every accepted property pushes NO_CONTENT_STATE so that its matching endElement pops
		// this entry rather than the owning element; an invalid pair pushes the same entry.
		stateStack.push(NO_CONTENT_STATE, null);

	}

	private void handleOfferingState(String name, Attributes attributes) {
		if (name.equals("information")) { //$NON-NLS-1$
			RepositoryDigestOfferingData data = (RepositoryDigestOfferingData) stateStack.peekObject();
			// name and version are both optional, so the Information may be given null values.
			String[] values = parseAttributes(name, attributes, new String[] {}, new String[] { "name", "version" }); //$NON-NLS-1$ //$NON-NLS-2$
			data.setInformation(values[0], values[1]);
			stateStack.push(INFORMATION_STATE, data.getInformation());
		} else if (name.equals("dictionary")) { //$NON-NLS-1$
			RepositoryDigestOfferingData data = (RepositoryDigestOfferingData) stateStack.peekObject();
			String[] values = parseAttributes(name, attributes, new String[] { "lang" }, new String[] {}); //$NON-NLS-1$
			RepositoryDigestDictionary dict = new RepositoryDigestDictionary(values[0]);
			data.addDictionary(dict);
			stateStack.push(DICTIONARY_STATE, dict);
		} else if (name.equals("baseOffering")) { //$NON-NLS-1$
			RepositoryDigestOfferingData data = (RepositoryDigestOfferingData) stateStack.peekObject();
			String[] values = parseAttributes(name, attributes, new String[] {}, new String[] { "id", "version", "displayVersion" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			RepositoryDigestBaseOfferingData base = new RepositoryDigestBaseOfferingData(new SimpleIdentity(values[0]), new Version(values[1]), values[2]);
			data.setBaseOfferingInfo(base);
			stateStack.push(DICTIONARY_STATE, base);
		} else if (name.equals("file")) { //$NON-NLS-1$
			RepositoryDigestOfferingData data = (RepositoryDigestOfferingData) stateStack.peekObject();
			// A file directly under an offering goes into the offering's own toc. The FILE_STATE
			// entry holds no object.
			updateToc(data.getToc(), name, attributes);
			stateStack.push(FILE_STATE, null);
		} else if (name.equals("property")) { //$NON-NLS-1$
			handleProperty(attributes);
		}
	}

	private void handleFixState(String name, Attributes attributes) {
		if (name.equals("information")) { //$NON-NLS-1$
			RepositoryDigestFixData data = (RepositoryDigestFixData) stateStack.peekObject();
			String[] values = parseAttributes(name, attributes, new String[] {}, new String[] { "name", "version" }); //$NON-NLS-1$ //$NON-NLS-2$
			data.setInformation(values[0], values[1]);
			stateStack.push(INFORMATION_STATE, data.getInformation());
		} else if (name.equals("dictionary")) { //$NON-NLS-1$
			RepositoryDigestFixData data = (RepositoryDigestFixData) stateStack.peekObject();
			String[] values = parseAttributes(name, attributes, new String[] { "lang" }, new String[] {}); //$NON-NLS-1$
			RepositoryDigestDictionary dict = new RepositoryDigestDictionary(values[0]);
			data.addDictionary(dict);
			stateStack.push(DICTIONARY_STATE, dict);
		} else if (name.equals("file")) { //$NON-NLS-1$
			RepositoryDigestFixData data = (RepositoryDigestFixData) stateStack.peekObject();
			// As for offerings, a fix's files go into the fix's own toc.
			updateToc(data.getToc(), name, attributes);
			stateStack.push(FILE_STATE, null);
		} else if (name.equals("property")) { //$NON-NLS-1$
			handleProperty(attributes);
		}
	}

	/**
	 * The empty body means attributes reported as unexpected are dropped here with no action.
	 */
	public void unexpectedAttribute(String element, String attribute, String value) {
	}

	private void handleInformationState(String name, Attributes attributes) {
	}

	private void handleDictionaryState(String name, Attributes attributes) {
		// Only property children are stored for a dictionary, each through handleProperty.
		if (name.equals("property")) { //$NON-NLS-1$
			handleProperty(attributes);
		}
	}

	private void handleFileState(String name, Attributes attributes) {
	}

	private void handleTocState(String name, Attributes attributes) {
		// Files under a repository toc element are added to the toc object on top of the stack.
		if (name.equals("file")) { //$NON-NLS-1$

			RepositoryDigestToc data = (RepositoryDigestToc) stateStack.peekObject();
			updateToc(data, name, attributes);
			stateStack.push(FILE_STATE, null);
		}
	}

	private void updateToc(RepositoryDigestToc a_toc, String a_element, Attributes a_attributes) {

		String[] keys;
		{
			// The attribute order sets the layout of values: values[0] is name, values[1] alias,
			// values[2] size, and values[3] onward hold one entry per digest name, in DIGEST_NAMES
			// order.
			List attrNames = new ArrayList();
			attrNames.add("alias"); //$NON-NLS-1$
			attrNames.add("size"); //$NON-NLS-1$
			attrNames.addAll(DigestAttributes.DIGEST_NAMES);

			keys = (String[]) attrNames.toArray(new String[attrNames.size()]);

		}
		String[] values = parseAttributes(a_element, a_attributes, new String[] { "name" }, keys); //$NON-NLS-1$
		// The alias may be null here, and the entry turns it into an empty string. Passing null
		// content info makes the entry build content info for this file location.
		RepositoryDigestTocEntry entry = new RepositoryDigestTocEntry(new CicFileLocation(values[0]), values[1], null);

		FileContentInfo sci = entry.getContentInfo();

		if (values[2] != null) {
			// A non-numeric size raises NumberFormatException. When the attribute is absent, the
			// size is left unset.
			long size = Long.parseLong(values[2]);
			sci.setSize(size);
		}

		// values[0] is the required name, so optional values are offset by one from keys
		for (int i = 3; i < values.length; i++) {
			if (values[i] != null) {
				// For example, i = 3 reads keys[2], the first digest name.
				sci.setDigestValue(keys[i - 1], values[i]);
			}
		}

		a_toc.addEntry(entry);
	}
}
