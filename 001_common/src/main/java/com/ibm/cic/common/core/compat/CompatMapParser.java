/*
 * Builds a CompatMap from compatibility XML through SAX callbacks, using a stack of states that
 * each say which child elements are allowed. startDocument pushes the initial state with a new
 * CompatMap. Each startElement runs the handler for the state on top, which checks the element and
 * its attributes, adds a model object to its parent, and pushes the next state with that object.
 * endElement pops. Text is accepted only inside name elements and goes to the enclosing
 * Information or Feature. parse records SAX and configuration errors, unwinds to the initial state
 * and returns the map.
 */
package com.ibm.cic.common.core.compat;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.core.utils.XMLParser;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Problems found in the content are recorded with addError, and parsing goes on, so one run can
 * report several errors.
 */
public class CompatMapParser extends XMLParser {
	private static final Logger log = Logger
			.getLogger(CompatMapParser.class);

	/*
	 * States
	 */

	private int nextStateOrdinal = 0;
	/**
	 * Indexed by ordinal. Slots that no State fills stay null.
	 */
	private final List states = new ArrayList();

	/**
	 * The result index equals the state ordinal, and null slots stay null. The constructor calls
	 * this after every State field has registered, because field initializers run before the
	 * constructor body.
	 */
	public String[] getStateNames() {
		String[] result = new String[states.size()];
		for (int i = 0; i < result.length; ++i) {
			State state = (State) states.get(i);
			if (state != null)
				result[i] = state.name;
		}
		return result;
	}

	public State getState(int n) {
		return (State) states.get(n);
	}

	/**
	 * The ordinal must not go back: the assertion catches that only when assertions are enabled.
	 * Moving nextStateOrdinal past the given ordinal lets the one-argument State constructor
	 * continue the sequence: after initial at 2, compatibility gets 3 and feature ends at 11.
	 */
	private void addState(int ordinal, State state) {
		// Catch attempt to add state out of sequence
		assert ordinal >= nextStateOrdinal;
		nextStateOrdinal = ordinal + 1;
		// Pads with nulls so that set never indexes past the end.
		while (states.size() <= ordinal)
			states.add(null);
		states.set(ordinal, state);
	}

	/**
	 * A state gets registered as it's instantiated
	 * 
	 */
	private class State {
		private final int ordinal;
		private final String name;

		/**
		 * Reads the outer parser's counter, so the order of the State field declarations fixes
		 * each ordinal.
		 */
		private State(String name) {
			this(name, nextStateOrdinal);
		}

		private State(String name, int ordinal) {
			this.ordinal = ordinal;
			this.name = name;
			addState(ordinal, this);
		}

		public int getOrdinal() {
			return ordinal;
		}

		public String toString() {
			return name;
		}

	}

	/*
	 * Define all states. Instantiating a state registers it. Use less
	 * indentation if it improves readability.
	 */
	private final State STATE_IGNORED = new State("ignored", 0); //$NON-NLS-1$
	private final State STATE_NO_CONTENT = new State("no-content", 1); //$NON-NLS-1$
	private final State STATE_INITIAL = new State("initial", 2); //$NON-NLS-1$
	/**
	 * The indentation mirrors XML nesting. The outer and inner offering and version states share
	 * names and differ only by identity.
	 */
	private final State STATE_COMPATIBILITY = new State("compatibility"); //$NON-NLS-1$
		private final State STATE_OUTER_OFFERING = new State("offering"); //$NON-NLS-1$
			private final State STATE_OUTER_VERSION = new State("version"); //$NON-NLS-1$
				private final State STATE_INFORMATION = new State("information"); //$NON-NLS-1$
					private final State STATE_NAME = new State("name"); //$NON-NLS-1$
				private final State STATE_INNER_OFFERING = new State("offering"); //$NON-NLS-1$
					private final State STATE_INNER_VERSION = new State("version"); //$NON-NLS-1$
						private final State STATE_FEATURES = new State("features"); //$NON-NLS-1$
							private final State STATE_FEATURE = new State("feature"); //$NON-NLS-1$

	/**
	 * Set by each parse call and put in front of error messages.
	 */
	private String errorPrefix = null;	


	public CompatMapParser(BundleContext context) {
		super(context, ComIbmCicCommonCorePlugin.getPluginId());
		// stateStack is inherited and built here from the ordinal-indexed names.
		stateStack = new StateStack(getStateNames());
	}
	
	public String toString() {
		return stateStack.toString();
	}

	public CompatMap parse(File file) throws IOException {
		// The stream is closed in the finally block even when parsing throws. Only IOException
		// reaches the caller.
		InputStream is = new FileInputStream(file);
		try {
			return parse(file.getPath(), is);
		} finally {
			is.close();
		}
	}

	public CompatMap parse(String name, InputStream is) throws IOException {
		Assert.isNotNull(name);
		Assert.isNotNull(is);
		// Clears the inherited status so that errors from an earlier run do not carry over.
		status = null;
		errorPrefix = name + ": "; //$NON-NLS-1$
		try {
			// SAX and configuration failures become recorded errors, not exceptions. That includes
			// the version check in processingInstruction.
			getParser().parse(is, this);
		} catch (SAXException e) {
			addError(e.getMessage());
		} catch (ParserConfigurationException e) {
			addError(e.getMessage());
		}

		// Now pop the state stack to the initial state
		while (peek() != STATE_INITIAL)
			pop();

		// The loop above drops states left open by a truncated document, so the top object is the
		// CompatMap pushed in startDocument.
		return (CompatMap) peekObject();
	}

	protected String getErrorMessage() {
		return Messages.CompatMapParser_Error_Parsing;
	}

	protected Logger getLogger() {
		return log;
	}

	protected Object getRootObject() {
		return null;
	}
	
	protected String getErrorPrefix() {
		return errorPrefix;
	}
	
	/*
	 * Handlers
	 */

	public void processingInstruction(String target, String data)
			throws SAXException {
		// Other processing instructions are ignored. TOLERANCE admits only one version, so any
		// other declared version stops parsing.
		if (CompatMapXml.PI.COMPATIBILITY.equals(target)) {
			Version version = MetaInfo.extractVersion(data);
			if (!CompatMapXml.PI.TOLERANCE.isIncluded(version))
				throw new SAXException(NLS.bind(Messages.CompatMapParser_Incompatible_Version,
						version, CompatMapXml.PI.TOLERANCE));
		}
	}

	public void startDocument() {
		// Clearing the stack lets one parser instance be used for several documents.
		stateStack.clear();
		push(STATE_INITIAL, new CompatMap());
	}

	public void endDocument() {
		// Nothing to do
	}

	public void startElement(String uri, String name, String qName,
			Attributes attributes) {
		trace(name, attributes);
		// Runs before peek, so buffered text is handled while the state it arrived in is still on
		// top.
		finishCharacters();

		State state = peek();
		final int stackSize = stateStack.size();

		// States must handle every element. A well-formed file only has
		// elements in the expected order. Only the top of the state stack can
		// be advanced.
		if (state == STATE_IGNORED) {
			// Each nested element under an ignored one pushes another ignored entry, so its
			// matching end pops it and the stack stays balanced.
			push(STATE_IGNORED,
					new StringBuilder().append("error: ").append(name).toString()); //$NON-NLS-1$
		} else if (state == STATE_NO_CONTENT) {
			// Each branch, error reporting included, must leave exactly one new stack entry, as
			// the assertion below requires.
			unexpectedElementError(name);
		} else if (state == STATE_INITIAL) {
			// Possible errors recoverable without ignoring element
			handleInitialState(name, attributes);
		} else if (state == STATE_COMPATIBILITY) {
			handleCompatibilityState(name, attributes);
		} else if (state == STATE_OUTER_OFFERING) {
			handleOuterOfferingState(name, attributes);
		} else if (state == STATE_OUTER_VERSION) {
			handleOuterVersionState(name, attributes);
		} else if (state == STATE_INFORMATION) {
			handleInformationState(name, attributes);
		} else if (state == STATE_NAME) {
			// Elements nested in a name are not allowed. Marking them no-content reports any
			// deeper element.
			push(STATE_NO_CONTENT, STATE_NAME);
		} else if (state == STATE_INNER_OFFERING) {
			handleInnerOfferingState(name, attributes);
		} else if (state == STATE_INNER_VERSION) {
			handleInnerVersionState(name, attributes);
		} else if (state == STATE_FEATURES) {
			handleFeaturesState(name, attributes);
		} else if (state == STATE_FEATURE) {
			handleFeatureState(name, attributes);
		} else {
			// Reached only if a state was registered without a branch here.
			throw new BadStateError();
		}

		// There should be exactly one more element on the stack
		// since the top-most state handled the start element
		assert stateStack.size() == stackSize + 1 : "Failed to push element on stack";
	}

	public void endElement(String uri, String name, String qName) {
		finishCharacters();
		// Each start pushed exactly one entry, so one pop returns to the parent's state.
		pop();
		trace(name, null);
	}

	protected String processCharacters(String trimmedChars) {
		trace(trimmedChars);

		State state = peek();

		if (state == STATE_NAME) { 
			// The name arrives in one or more chunks.  Append each chunk to the name.
			String lang = (String) peekObject();
			State parentState = peekParent();
			if (parentState == STATE_INFORMATION) {
				((CompatMap.Information) peekParentObject()).addName(trimmedChars, lang);
			} else if (parentState == STATE_FEATURE) {
				((CompatMap.Feature) peekParentObject()).addName(trimmedChars, lang);
			} else {
				throw new BadStateError();
			}
		} else if (state != STATE_IGNORED) {
			// Text is reported everywhere except in names and ignored regions.
			unexpectedCharacterData(trimmedChars);
		}
		
		// The return value is only used when waiting for multiple calls.
		return trimmedChars;
	}

	private void handleInitialState(String name, Attributes attributes) {
		// No attributes expected
		if (name.equals(CompatMapXml.Elements.COMPATIBILITY))
			push(STATE_COMPATIBILITY, peekObject());
		else
			unexpectedElementError(name);
	}

	private void handleCompatibilityState(String name, Attributes attributes) {
		CompatMap compatMap = (CompatMap) peekObject();
		if (name.equals(CompatMapXml.Elements.OFFERING)) {
			String[] values = parseAttributes(name, attributes,
					new String[] { CompatMapXml.Attrs.ID },
					new String[] { CompatMapXml.Attrs.EXTENSION });
			// values[0] is the required id and values[1] the optional extension flag, which
			// defaults to false when absent.
			String id = values[0];
			boolean isExtension = parseBoolean(values[1], false);
			CompatMap.OuterOffering offering = new CompatMap.OuterOffering(id, isExtension);
			compatMap.addOffering(offering);
			push(STATE_OUTER_OFFERING, offering);
		} else {
			unexpectedElementError(name);
		}
	}

	private void handleOuterOfferingState(String name, Attributes attributes) {
		CompatMap.OuterOffering offering = (CompatMap.OuterOffering) peekObject();
		if (name.equals(CompatMapXml.Elements.INFORMATION)) {
			CompatMap.Information information = new CompatMap.Information();
			// A second information element is reported but still replaces the first.
			if (offering.getInformation() != CompatMap.Information.NULL)
				addError(Messages.CompatMapParser_One_Information_Allowed);
			offering.setInformation(information);
			push(STATE_INFORMATION, information);
		} else if (name.equals(CompatMapXml.Elements.VERSION)) {
			String rangeString = parseRequiredAttribute(name, attributes,
					CompatMapXml.Attrs.RANGE);
			VersionRange range = parseVersionRange(rangeString);
			CompatMap.OuterVersion version = new CompatMap.OuterVersion(range);
			// A conflicting range is reported and not added. The version is still pushed so its
			// children parse without adding to the offering.
			VersionRange conflict = offering.getConflictingRange(range); 
			if (conflict != null)
				addError(NLS.bind(Messages.CompatMapParser_Conflicting_Version_Ranges, conflict, range));
			else
				offering.addVersion(version);
			push(STATE_OUTER_VERSION, version);
		} else {
			unexpectedElementError(name);
		}
	}

	private void handleOuterVersionState(String name, Attributes attributes) {
		CompatMap.OuterVersion version = (CompatMap.OuterVersion) peekObject();
		if (name.equals(CompatMapXml.Elements.OFFERING)) {
			String[] values = parseAttributes(name, attributes,
					new String[] { CompatMapXml.Attrs.ID },
					new String[] { CompatMapXml.Attrs.BASE });
			String id = values[0];
			boolean isBase = parseBoolean(values[1], false);
			// Offerings repeated under one version merge into a single InnerOffering. A differing
			// base flag is reported, and the first flag stays.
			CompatMap.InnerOffering offering = version.getOffering(id);
			if (offering == null) {
				offering = new CompatMap.InnerOffering(id, isBase);
				version.addOffering(offering);
			} else if (offering.isBase() != isBase) {
				addError(NLS.bind(Messages.CompatMapParser_Inconsistent_IsBase, id));
			}
			push(STATE_INNER_OFFERING, offering);
		} else {
			unexpectedElementError(name);
		}
	}

	private void handleInformationState(String name, Attributes attributes) {
		CompatMap.Information information = (CompatMap.Information) peekObject();
		if (name.equals(CompatMapXml.Elements.VERSION)) {
			String[] values = parseRequiredAttributes(name, attributes,
					CompatMapXml.Attrs.EXTERNAL, CompatMapXml.Attrs.INTERNAL);
			String external = values[0];
			// The external string is kept as written, while the internal value must parse as an
			// OSGi Version.
			Version internal = parseVersion(values[1]);
			information.addVersion(external, internal);
			push(STATE_NO_CONTENT, CompatMapXml.Elements.VERSION);
		} else if (name.equals(CompatMapXml.Elements.NAME)) {
			String lang = parseOptionalAttribute(name, attributes,
					CompatMapXml.Attrs.LANG);
			// No model object is created yet: the name text is attached in processCharacters.
			push(STATE_NAME, lang);
		} else if (name.equals(CompatMapXml.Elements.FEATURE)) {
			String id = parseRequiredAttribute(name, attributes,
					CompatMapXml.Attrs.ID);
			CompatMap.Feature feature = new CompatMap.Feature(id);
			information.addFeature(feature);
			push(STATE_FEATURE, feature);
		} else {
			unexpectedElementError(name);
		}
	}

	private void handleInnerOfferingState(String name, Attributes attributes) {
		CompatMap.InnerOffering offering = (CompatMap.InnerOffering) peekObject();
		if (name.equals(CompatMapXml.Elements.VERSION)) {
			String rangeString = parseRequiredAttribute(name, attributes,
					CompatMapXml.Attrs.RANGE);
			VersionRange range = parseVersionRange(rangeString);
			CompatMap.InnerVersion version = new CompatMap.InnerVersion(range);
			// Conflicts are handled as in the outer offering: reported, not added, but still
			// pushed.
			VersionRange conflict = offering.getConflictingRange(range);
			if (conflict != null)
				addError(NLS.bind(Messages.CompatMapParser_Conflicting_Version_Ranges, conflict, range));
			else
				offering.addVersion(version);
			push(STATE_INNER_VERSION, version);
		} else {
			unexpectedElementError(name);
		}
	}
	
	private void handleInnerVersionState(String name, Attributes attributes) {
		CompatMap.InnerVersion version = (CompatMap.InnerVersion) peekObject();
		if (name.equals(CompatMapXml.Elements.FEATURES)) {
			checkNoAttributes(name, attributes);
			// The features state carries the same InnerVersion object, so its feature children add
			// to it.
			push(STATE_FEATURES, version);
		} else {
			unexpectedElementError(name);
		}
	}
	
	private void handleFeaturesState(String name, Attributes attributes) {
		CompatMap.InnerVersion version = (CompatMap.InnerVersion) peekObject();
		if (name.equals(CompatMapXml.Elements.FEATURE)) {
			String id = parseRequiredAttribute(name, attributes, CompatMapXml.Attrs.ID);
			// Only the feature id is stored, and the element may have no content.
			version.addFeature(id);
			push(STATE_NO_CONTENT, CompatMapXml.Elements.FEATURE);
		} else {
			unexpectedElementError(name);
		}
	}
	
	private void handleFeatureState(String name, Attributes attributes) {
		// A feature under information accepts only name children.
		if (name.equals(CompatMapXml.Elements.NAME)) {
			String lang = parseOptionalAttribute(name, attributes, CompatMapXml.Attrs.LANG);
			push(STATE_NAME, lang);
		} else {
			unexpectedElementError(name);
		}
	}

	/**
	 * The range must include its minimum and exclude its maximum: "[1.0.0,2.0.0)" passes.
	 * "[1.0.0,2.0.0]" is reported but still returned. Unparsable or empty ranges are reported and
	 * replaced by the empty range.
	 */
	private VersionRange parseVersionRange(String range) {
		VersionRange versionRange;
		try {
			versionRange = new VersionRange(range);
		} catch (IllegalArgumentException e) {
			addError(NLS.bind(Messages.CompatMapParser_Invalid_Version_Range, range));
			return VersionRange.emptyRange;
		}
		if (versionRange.equals(VersionRange.emptyRange)) {
			addError(Messages.CompatMapParser_Empty_Version_Range);
			return VersionRange.emptyRange;
		}
		if (!versionRange.getIncludeMinimum()
				|| versionRange.getIncludeMaximum()) {
			addError(NLS.bind(Messages.CompatMapParser_Version_Range_Bounds, range));
		}
		return versionRange;
	}

	/*
	 * Convenience methods
	 */

	private State peek() {
		// Maps the ordinal on top of the inherited stack back to its State object.
		return getState(peekState());
	}

	private State peekParent() {
		return getState(peekParentState());
	}

	private void push(State state, Object object) {
		// The stack stores ordinals, not State objects.
		push(state.getOrdinal(), object);
	}
}
