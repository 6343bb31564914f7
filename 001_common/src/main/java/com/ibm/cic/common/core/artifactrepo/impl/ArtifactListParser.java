package com.ibm.cic.common.core.artifactrepo.impl;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.utils.CicCommonCorePluginTrace;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.IArtifactKey;
import com.ibm.cic.common.core.model.adapterdata.impl.ArtifactKey;
import com.ibm.cic.common.core.utils.FileUtil;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.XMLParser;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for artifact list (alist) XML. 
 */
public class ArtifactListParser {
	private final static CicCommonCorePluginTrace trace = ComIbmCicCommonCorePlugin.getTrace();

	/**
	 * Parse the artifact list XML into a new list
	 * 
	 * @param file
	 *            The file containing the XML
	 * @return The list of artifact keys
	 */
	public static List parseArtifactList(File file) throws CoreException, ParserConfigurationException, SAXException, IOException{
		// The stream is always closed, even when parsing throws.
		FileInputStream in = new FileInputStream(file);
		try {
			return parseArtifactList(file.toString(), in);
		} finally {
			FileUtil.close(in);
		}
	}
	
	/**
	 * Parse the artifact list XML into the given collection
	 * 
	 * @param artifactKeys 
	 *            The collection to add the parsed keys into
	 * @param file
	 *            The file containing the XML
	 * @return The parsing status
	 */
	public static IStatus parseArtifacts(Collection artifactKeys, File file) throws ParserConfigurationException, SAXException, IOException{
		FileInputStream in = new FileInputStream(file);
		try {
			return parseArtifacts(artifactKeys, file.toString(), in);
		} finally {
			FileUtil.close(in);
		}
	}
	
	/**
	 * Parse the artifact list XML into the given collection
	 * 
	 * @param artifactKeys
	 *            The collection to add the parsed keys into
	 * @param location
	 *            The location used for tracing
	 * @param input
	 *            The XML in the form of a stream
	 * @return The parsing status
	 */
	public static IStatus parseArtifacts(Collection artifactKeys, String location, InputStream input) throws ParserConfigurationException, SAXException, IOException{
		trace.entering(location);
		ArtifactListHandler listHandler = new ArtifactListHandler(artifactKeys);
		listHandler.parse(input);
		IStatus status = listHandler.getStatus();
		// A handler that recorded no problems leaves its status null, which is reported as OK.
		if (status==null) {
			status = Status.OK_STATUS;
		}
		trace.exiting();
		return status;
	}
	
	/**
	 * Parse the artifact list XML into a new list
	 * 
	 * @param location
	 *            The location used for tracing
	 * @param input
	 *            The XML in the form of a stream
	 * @return The list of artifact keys
	 * @throws CoreException 
	 *            if parsing reported an error
	 */
	public static List parseArtifactList(String location, InputStream input) throws CoreException, ParserConfigurationException, SAXException, IOException {
		trace.entering(location);

		List list = new LinkedList();
		IStatus status = parseArtifacts(list, location, input);
		
		// Only ERROR severity turns into an exception; warnings are dropped and the keys parsed so
		// far are returned.
		if (status.matches(IStatus.ERROR)) {
			throw new CoreException(status);
		}
		trace.exiting();
		return list;
	}

	/**
	 * SAX handler driven by a state stack: INITIAL at document start, alist for the root, NO
	 * CONTENT for each af entry, IGNORED for anything skipped.
	 */
	private static class ArtifactListHandler extends XMLParser
	implements ArtifactListXMLConstants, ArtifactListVersionInfo {
		private static final int IGNORED_ELEMENT_STATE	= 0;
		private static final int NO_CONTENT_STATE		= 1;
		private static final int INITIAL_STATE			= 2;
		private static final int ALIST_STATE 			= 3;

		/**
		 * Indexed by the state constants above, so the order must match their values 0 to 3.
		 */
		private static final String STATE_NAMES[] = {
			"IGNORED", //$NON-NLS-1$
			"NO CONTENT", //$NON-NLS-1$
			"INITIAL", //$NON-NLS-1$
			"alist" //$NON-NLS-1$ 
		};
		private static final String ATTR_ROOT = "root"; //$NON-NLS-1$
		private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
		
		private Version version;
		private Version effectiveVersion;
		private final Collection artifactKeys;
		

		ArtifactListHandler(Collection collection) {
			super(ComIbmCicCommonCorePlugin.getBundleContext(), ComIbmCicCommonCorePlugin.getPluginId());
			artifactKeys = collection;
			stateStack = new StateStack(STATE_NAMES);
		}

		/**
		 * Synchronized because the status and the state stack are per-instance fields reset and
		 * filled by each parse.
		 */
		synchronized Collection parse(InputStream in) throws SAXException, IOException, ParserConfigurationException {
			status = null;
			getParser().parse(in, this);
			return artifactKeys;
		}

		/**
		 * The version comes from a processing instruction whose target is alist, so it must appear
		 * before the root element to be seen by the check.
		 */
		public void processingInstruction(String target, String data) {
			if (ELEM_ALIST.equals(target)) {
				version = MetaInfo.extractVersion(data);
			}
		}

		private void checkVersionCompatibility() {
			if (version == null) {
				// Report the missing version
				checkRequiredAttribute(ATTR_ROOT, ATTR_VERSION, null);
				// Without a version the whole root content is ignored; children then land in
				// IGNORED state and add no keys.
				stateStack.push(IGNORED_ELEMENT_STATE, null);
				// and don't grok any details.
				return;
			}

			try {
				effectiveVersion = version;
				
				// A version outside ALIST_TOLERANCE records an error and ignores the root content.
				if (!ALIST_TOLERANCE.isIncluded(effectiveVersion)) {
					addError(NLS.bind(Messages.ArtifactListParser_incompatible_version, version, ALIST_TOLERANCE));
					stateStack.push(IGNORED_ELEMENT_STATE, null);
				}
			} catch (IllegalArgumentException e) {
				invalidAttributeValue(ATTR_ROOT, ATTR_VERSION, version.toString());
				stateStack.push(IGNORED_ELEMENT_STATE, null);
			}
		}

		public void startDocument() {
			stateStack.clear();
			stateStack.push(INITIAL_STATE, null);
		}

		public void endDocument() {
			// done
		}

		private void handleInitialState(String element, Attributes attributes) {
			if (element.equals(ELEM_ALIST)) {
				stateStack.push(ALIST_STATE, artifactKeys);
			} else {
				unexpectedElementError(element, attributes);
			}
			// Runs after the root state has been pushed, so an IGNORED push sits above it and is
			// popped when the root element ends.
			checkVersionCompatibility();
		}

		public void startElement(String uri, String name, String qName, Attributes attributes) {
			trace(name, attributes);
			switch (stateStack.peekState()) {
			case IGNORED_ELEMENT_STATE:
				// nested elements of an ignored element are ignored too
				stateStack.push(IGNORED_ELEMENT_STATE, new StringBuilder("error: ").append(name).toString()); //$NON-NLS-1$
				break;
			case NO_CONTENT_STATE:
				unexpectedElementError(name, attributes);
				break;
			case INITIAL_STATE:
				handleInitialState(name, attributes);
				break;
			case ALIST_STATE:
				handleAlistState(name, attributes);
				break;
			default:
				throw new BadStateError();
			} // switch
		}

		private void handleAlistState(String element, Attributes attributes) {
			if (element.equals("af")) { //$NON-NLS-1$
				parseArtifactAttributes(attributes);
			} else {
				unexpectedElement(element, attributes); // recorded in error status
				// Pushed so the matching endElement pop stays balanced and any children are
				// reported as unexpected.
				stateStack.push(NO_CONTENT_STATE, null);
			}
		}

		private void parseArtifactAttributes(Attributes attributes) {
			String strNs = null, strQual = null, strId = null;
			Version elemVersion = null;
			IPath elemPath = null;
			for (int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.getLocalName(i);
				// Values are trimmed, so surrounding whitespace never reaches keys or versions.
				String attrValue = attributes.getValue(i).trim();
				if (attrName.equals("n")) { //$NON-NLS-1$
					strNs = attrValue;
				} else if (attrName.equals("q")) { //$NON-NLS-1$
					strQual = attrValue;
				} else if (attrName.equals("id")) { //$NON-NLS-1$
					strId = attrValue;
				} else if (attrName.equals("v")) { //$NON-NLS-1$
					try {
						elemVersion = new Version(attrValue);
					} catch (IllegalArgumentException iae) {
						invalidAttributeValue(ELEM_ALIST, attrName, attrValue);
					}
				} else if (attrName.equals("p")) { //$NON-NLS-1$
					elemPath = new Path(attrValue);
				} else {
					unexpectedAttribute(ELEM_ALIST, attrName, attrValue);
				}
			}
			checkRequiredAttribute(ELEM_ALIST, "n", strNs); //$NON-NLS-1$
			checkRequiredAttribute(ELEM_ALIST, "q", strQual); //$NON-NLS-1$
			checkRequiredAttribute(ELEM_ALIST, "id", strId); //$NON-NLS-1$
			checkRequiredAttribute(ELEM_ALIST, "v", elemVersion); //$NON-NLS-1$

			Object parent = stateStack.peekObject();

			switch (stateStack.peekState()) {
			case ALIST_STATE:
				Collection list = (Collection) parent;
				// A missing p attribute gives an empty path, not null.
				IPath path = (elemPath == null) ? Path.EMPTY : elemPath;
				//The artifact key may not be valid if any of the components is missing, but only add it if everything is present
				if(strNs!=null&&strQual!=null&&strId!=null&&elemVersion!=null){
					IArtifactKey key = new ArtifactKey(path, strNs, strQual, new SimpleIdentity(strId), elemVersion);
					list.add(key);
				}
				// Each af entry gets a NO CONTENT state, so nested elements inside it are errors.
				stateStack.push(NO_CONTENT_STATE, null);
				break;
			default:
				throw new BadStateError("af"); //$NON-NLS-1$
			}
		}

		public void endElement(String uri, String name, String qName) {
			trace(name, null);
			stateStack.pop();
		}

		protected String getErrorMessage() {
			return Messages.ArtifactListParser_Error_Parsing_Artifact_List;
		}
		protected Logger getLogger() {
			return Logger.getLogger(ArtifactListParser.class);
		}
		protected Object getRootObject() {
			return null;
		}
		protected String processCharacters(String trimmedChars) {
			return null;
		}

	}

	interface ArtifactListXMLConstants extends ArtifactTableOfContents.XMLConstants {
		static final String ELEM_ALIST = "alist"; //$NON-NLS-1$
	}
}
