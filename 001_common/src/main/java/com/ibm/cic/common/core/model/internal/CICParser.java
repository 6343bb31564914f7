/*
 * Turns metadata XML into model units with a SAX handler built on XMLParser. Each start tag looks
 * at the state and object on top of the state stack, attaches what it builds to that object and
 * pushes a new entry, and each end tag finishes that entry and pops it. Fields such as path, root,
 * versionSeen and pendingInternalSelections belong to the document being read and are reset by
 * parseOne, while the status collects problems for a whole parse, parseAll or parseJar call. Batch
 * parses drop units whose id and version repeat, then hand the rest to CicResolver.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.internal.utils.CicConstants;
import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.FeatureKind;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IBuildDataElement;
import com.ibm.cic.common.core.model.IBuilderData;
import com.ibm.cic.common.core.model.IBuilderDataOwner;
import com.ibm.cic.common.core.model.ICicResolver;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingIncludes;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.ISelectionExpressionContainer;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.ISuFragmentSelector;
import com.ibm.cic.common.core.model.IncludedShareableEntity;
import com.ibm.cic.common.core.model.IncludedShareableEntitySelector;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.InstallationContextScope;
import com.ibm.cic.common.core.model.PredefinedSelectors;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.adapterdata.CommonAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.model.adapterdata.IAdapterDataParser;
import com.ibm.cic.common.core.model.adapterdata.IArtifact;
import com.ibm.cic.common.core.model.adapterdata.IErrorReporter;
import com.ibm.cic.common.core.model.adapterdata.IInstallSizeInfo;
import com.ibm.cic.common.core.model.adapterdata.SizeInfoParserHelper;
import com.ibm.cic.common.core.model.build.internal.BuilderData;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.core.utils.XMLParser;
import com.ibm.cic.common.downloads.SizeInfo;
import com.ibm.cic.common.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads the metadata documents that {@link CICWriter} writes, one unit per document: the
 * <code>&lt;?metadata version="..."?&gt;</code> processing instruction, checked against
 * {@link MetaInfo#METADATA_TOLERANCE}, then the unit's root element. Problems are collected in
 * {@link #getStatus()} with their line and column; only an unreadable document gives no unit.
 * <p>
 * Adapter data of an IU is given to the {@link IAdapterDataParser} of the artifact repository
 * adapter named by the IU's adapter id (extension point <code>artifactRepositoryAdapter</code>);
 * the common adapter data (<code>artifacts</code>, <code>mkdir</code>, <code>sizeInfo</code>) and
 * the adapter data of adapters that are not there are kept as they are written.
 */
public class CICParser extends XMLParser implements IXMLConstants, IErrorReporter {

	private static final Logger log = Logger.getLogger(CICParser.class);

	/**
	 * Extension point in this plugin's namespace; each contribution's namespace attribute names
	 * the adapter id it serves.
	 */
	private static final String ADAPTER_EXTENSION_POINT = "artifactRepositoryAdapter"; //$NON-NLS-1$
	private static final String ADAPTER_NAMESPACE = "namespace"; //$NON-NLS-1$

	// States
	private static final int S_INITIAL = StateStack.INITIAL_STATE;
	/**
	 * One state per kind of element whose children are read; the object pushed with it is what
	 * those children attach to.
	 */
	private static final int S_UNIT = S_INITIAL + 1;
	private static final int S_FEATURE = S_INITIAL + 2;
	private static final int S_KIND_EXPRESSION = S_INITIAL + 3;
	private static final int S_INCLUDES = S_INITIAL + 4;
	private static final int S_PROBLEMS = S_INITIAL + 5;
	private static final int S_SELECTOR = S_INITIAL + 6;
	private static final int S_RSE = S_INITIAL + 7;
	private static final int S_INCLUDE = S_INITIAL + 8;
	private static final int S_INCLUDED_SELECTOR = S_INITIAL + 9;
	private static final int S_INCLUDE_FRAGMENT = S_INITIAL + 10;
	private static final int S_IU = S_INITIAL + 11;
	private static final int S_ADAPTER_DATA = S_INITIAL + 12;
	/**
	 * Any element below adapter data except the top-level artifacts element, which gets
	 * S_ARTIFACTS so that its direct children are read as artifacts.
	 */
	private static final int S_ADAPTER_ELEMENT = S_INITIAL + 13;
	private static final int S_ARTIFACTS = S_INITIAL + 14;
	private static final int S_OPERATOR = S_INITIAL + 15;
	private static final int S_BUILD = S_INITIAL + 16;

	/**
	 * One name per state in numeric order, after those of the three StateStack states, so adding a
	 * state means adding its name at the matching place; S_SELECTOR and S_INCLUDED_SELECTOR share
	 * one name.
	 */
	private static final String[] STATE_NAMES = { "ignored", "no-content", "initial", "unit", FEATURE, KIND_EXPRESSION, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			INCLUDES_PROFILE, PROBLEMS_RESOLVED, SELECTOR, REQUIRED_SHAREABLE_ENTITY, INCLUDE, SELECTOR, INCLUDE_FRAGMENT, IU,
			ADAPTER_DATA, "adapter data element", ARTIFACTS, "operator", "builder data" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Off by default: builder-data elements are then ignored along with their content.
	 */
	private boolean includeBuildData = false;
	/**
	 * Path of the document being read, used as the error prefix; link clears it so resolver
	 * problems carry no prefix.
	 */
	private String path;
	/**
	 * Unit made from the current document's root element; stays null when the root is not a unit
	 * element.
	 */
	private IContent root;
	/**
	 * Set by the metadata processing instruction; startUnit reports a root element that arrives
	 * without it.
	 */
	private boolean versionSeen;
	/** Internal selections of the current unit, linked when the unit ends: selector, id. */
	private final List pendingInternalSelections = new ArrayList();

	public CICParser(BundleContext context) {
		super(context, ComIbmCicCommonCorePlugin.getPluginId());
		// The stack and the fields above hold one document's progress, so one instance reads one
		// document at a time.
		stateStack = new StateStack(STATE_NAMES);
	}

	/**
	 * Returns the error message for a selector id that names a predefined selector or a variable,
	 * which a selector may not be named after, or null if the id is allowed.
	 */
	public static String getErrMsgIfOneOfThePredefineds(String id) {
		// Example: an id that PredefinedSelectors lists or treats as a variable gives the bound
		// message, and any other id gives null; startSelector uses this to reject such selectors.
		if (PredefinedSelectors.contains(id) || PredefinedSelectors.isVariable(id))
			return NLS.bind(Messages.CICParser_selector_id_is_one_of_the_predefineds, id);
		return null;
	}

	/**
	 * Sets whether elements in the builder data namespace are read (they are skipped otherwise).
	 */
	public void setIncludeBuildData(boolean includeBuildData) {
		this.includeBuildData = includeBuildData;
	}

	/**
	 * Parses one document. The status of this parse replaces the one of the previous parse.
	 * 
	 * @return the unit, or null if the document holds none
	 */
	public IContent parse(InputStream is, String path) throws SAXException, IOException, ParserConfigurationException {
		// Only the status is reset here; parseOne resets the per-document fields.
		status = null;
		return parseOne(is, path);
	}

	private IContent parseOne(InputStream is, String docPath) throws SAXException, IOException, ParserConfigurationException {
		// The per-document fields are reset because parseDir and parseJar reuse this parser for
		// many documents; the status is left alone so it collects problems across them.
		this.path = docPath;
		root = null;
		versionSeen = false;
		pendingInternalSelections.clear();
		try {
			// This object is the SAX handler, so the callbacks below build the unit into root
			// while the parser reads.
			getParser().parse(is, this);
		} catch (SAXParseException e) {
			// already reported by fatalError
			return null;
		} catch (SAXException e) {
			// Other SAX errors, including the incompatible-version error from
			// processingInstruction, are reported with the document path, and no unit is returned.
			addError(NLS.bind(Messages.CICParser_error_parsing, docPath, e.getMessage()));
			return null;
		} finally {
			// Cleared even when parsing fails, so nothing after this document sees its locator.
			locator = null;
		}
		return root;
	}

	/**
	 * Parses every metadata file (by its extension) in a directory and its subdirectories, then
	 * links the offerings and fixes to their assemblies.
	 */
	public ICicResolver parseAll(File dir) {
		status = null;
		List contents = new ArrayList();
		// The status is reset once for the whole directory, so problems from every file and from
		// linking end up together.
		parseDir(dir, contents);
		return link(contents);
	}

	private void parseDir(File dir, List contents) {
		// listFiles gives null when the path is not a directory or cannot be listed, which ends
		// this branch without a report.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				parseDir(file, contents);
			} else if (CicConstants.fileMatchesDEFAULT_EXTENSIONS(file.getName())) {
				try {
					InputStream is = new FileInputStream(file);
					try {
						// add drops a null result, and reports and drops a repeated id and
						// version.
						add(contents, parseOne(is, file.getPath()));
					} finally {
						is.close();
					}
				} catch (Exception e) {
					// One unreadable file is reported with its path and the loop goes on with the
					// rest.
					addError(NLS.bind(Messages.CICParser_error_parsing, file.getPath(), e.getMessage()));
				}
			}
		}
	}

	/**
	 * Parses every metadata entry (by its extension) of a jar, then links the offerings and fixes
	 * to their assemblies.
	 */
	public ICicResolver parseJar(File jar) throws IOException {
		status = null;
		List contents = new ArrayList();
		JarFile jarFile = new JarFile(jar);
		try {
			for (Enumeration e = jarFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				// Directories and entries without a metadata extension are skipped.
				if (entry.isDirectory() || !CicConstants.fileMatchesDEFAULT_EXTENSIONS(entry.getName()))
					continue;
				InputStream is = jarFile.getInputStream(entry);
				try {
					// The path is the jar path, then '!', then the entry name, e.g.
					// repo.jar!meta/a.xml, so errors point inside the jar.
					add(contents, parseOne(is, jar.getPath() + '!' + entry.getName()));
				} catch (Exception ex) {
					// A failing entry is reported and the loop continues; its stream is closed
					// either way.
					addError(NLS.bind(Messages.CICParser_error_parsing_jar, jar.getPath() + '!' + entry.getName(), ex.getMessage()));
				} finally {
					is.close();
				}
			}
		} finally {
			// Closed even if reading the entry list fails; linking below does not need the jar.
			jarFile.close();
		}
		return link(contents);
	}

	private void add(List contents, IContent content) {
		if (content == null)
			return;
		// A linear scan by ContentIdVersion, so the first unit read with an id and version wins
		// and each later one is reported and dropped.
		ContentIdVersion key = ContentIdVersion.create(content);
		for (Iterator i = contents.iterator(); i.hasNext();) {
			if (key.equals(ContentIdVersion.create((IContent) i.next()))) {
				addError(NLS.bind(Messages.CICParser_two_units_with_the_same_id, content.getIdentity(), content.getVersion()));
				return;
			}
		}
		contents.add(content);
	}

	/** Resolves each offering and fix against the units parsed with it. */
	private ICicResolver link(List contents) {
		// Clears the document context so resolver problems are not tagged with the last file's
		// path.
		locator = null;
		path = null;
		CicResolver resolver = new CicResolver(contents);
		// A non-OK result is merged into this parser's status, yet the resolver is returned either
		// way.
		IStatus s = resolver.resolve();
		if (!s.isOK())
			addStatus(s);
		return resolver;
	}

	protected String getErrorMessage() {
		return Messages.CICParser_error_parsing_meta_data;
	}

	protected String getErrorPrefix() {
		// Example: path a/b.xml gives the prefix 'a/b.xml: '; with no path there is none.
		return path == null ? null : path + ": "; //$NON-NLS-1$
	}

	protected Object getRootObject() {
		return root;
	}

	protected Logger getLogger() {
		return log;
	}

	/*
	 * Handlers
	 */

	public void processingInstruction(String target, String data) throws SAXException {
		// Only the metadata target is read; other processing instructions are ignored.
		if (PI_METADATA.equals(target)) {
			versionSeen = true;
			Version version = MetaInfo.extractVersion(data);
			// An incompatible version aborts the parse through the SAXException, which parseOne
			// catches and reports.
			if (!MetaInfo.METADATA_TOLERANCE.isIncluded(version))
				throw new SAXException(NLS.bind(Messages.CICParser_unit_has_incompatible_version, version, MetaInfo.METADATA_TOLERANCE));
		}
	}

	public void startDocument() {
		// Cleared per document, so a parse that failed midway leaves nothing behind; the initial
		// state carries no object.
		stateStack.clear();
		push(S_INITIAL, null);
	}

	public void startElement(String uri, String name, String qName, Attributes attributes) {
		trace(name, attributes);
		// Text gathered since the last tag belongs to the enclosing element, so it is handed over
		// before the new element starts.
		finishCharacters();
		int state = peekState();
		Object object = peekObject();

		// The order of these checks matters: an ignored subtree swallows everything, adapter data
		// claims all its descendants whatever their namespace, and builder-data elements come
		// before the state rules.
		if (state == StateStack.IGNORED_STATE) {
			// Pushing even for ignored children keeps the stack in step with endElement, which
			// pops once per element.
			push(StateStack.IGNORED_STATE, name);
		} else if (state == S_ADAPTER_DATA || state == S_ADAPTER_ELEMENT || state == S_ARTIFACTS) {
			startAdapterElement(state, uri, name, qName, attributes);
		} else if (IBuilderData.NS_URI.equals(uri)) {
			// Builder-data elements are known by namespace URI and may appear at any level outside
			// ignored content and adapter data.
			startBuildData(state, object, name, qName, attributes);
		} else if (state == StateStack.NO_CONTENT_STATE) {
			// Elements pushed with NO_CONTENT_STATE, such as information or property, may not have
			// children.
			unexpectedElementError(name, attributes);
		} else if (state == S_INITIAL) {
			// The document's root element must name a unit.
			startUnit(name, attributes);
		} else if (isExpression(name) && (object instanceof ISelectionExpressionContainer || object instanceof OperatorBuilder)) {
			// Expressions are taken only where the top object can hold one: an expression
			// container or an open and, or or not.
			startExpression(object, name, attributes);
		} else if (state == S_UNIT || state == S_IU) {
			// Nested IUs are pushed as S_IU, so their children go through the same unit rules as
			// the root.
			startInUnit((IContent) object, name, attributes);
		} else if (state == S_FEATURE) {
			startInFeature((IFeatureBase) object, name, attributes);
		} else if (state == S_INCLUDES && name.equals(INCLUDES_OFFERING)) {
			startIncludedOffering((OfferingIncludes) object, name, attributes);
		} else if (state == S_PROBLEMS && name.equals(PROBLEM)) {
			// DISPLAY_ID is required and DESCRIPTION optional; the values come back in that order.
			String[] v = parseAttributes(name, attributes, new String[] { DISPLAY_ID }, new String[] { DESCRIPTION });
			((ProblemsResolved) object).addProblem(new ProblemsResolved.Problem(v[0], v[1]));
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (state == S_SELECTOR) {
			startInSelector(object, name, attributes);
		} else if (state == S_RSE && name.equals(SELECTOR_ID)) {
			((RequiredShareableEntity) object).addSelectorId(id(parseRequiredAttribute(name, attributes, ID)));
			// The id goes onto the required shareable entity at once; the entity itself joins its
			// selector only at its end tag.
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (state == S_INCLUDE && name.equals(SELECTOR)) {
			// Starts with no expression; nested expression elements may set one before the end tag
			// adds it to the include.
			push(S_INCLUDED_SELECTOR, new IncludedShareableEntitySelector(id(parseRequiredAttribute(name, attributes, ID)), null));
		} else {
			unexpectedElementError(name, attributes);
		}
	}

	public void endElement(String uri, String name, String qName) {
		// Pending text is flushed first so it reaches the element that is ending.
		finishCharacters();
		int state = peekState();
		Object object = peekObject();
		// callers take the adapter data of an IU as always there: one without it gets empty data
		if (object instanceof IInstallableUnit && ((IInstallableUnit) object).getAdapterData() == null)
			((IInstallableUnit) object).setAdapterData(new GenericAdapterData());
		// Each adapter element is closed with its parser, if it has one, and popped below.
		if (state == S_ADAPTER_ELEMENT || state == S_ARTIFACTS) {
			endAdapterElement(state, object, uri, name, qName);
		} else if (state == S_ADAPTER_DATA) {
			// The adapter data gets its IU as parent only after its whole element has been read.
			endAdapterData((AdapterDataState) object);
		} else if (state == S_UNIT) {
			// Internal selections are resolved at the root unit's end, once every selector of the
			// unit is known.
			endUnit((IContent) object);
		} else if (state == S_FEATURE) {
			// Checks that a feature whose kind needs an expression got one.
			endFeature((IFeatureBase) object);
		} else if (state == S_RSE) {
			RequiredShareableEntity rse = (RequiredShareableEntity) object;
			// one without its (reported) tolerance is left out: the tolerance is part of its hash
			if (rse.getTolerance() != null)
				((ContentSelector) peekParentObject()).addRequiredShareableEntity(rse);
		} else if (state == S_INCLUDED_SELECTOR) {
			// added once complete, as its expression may take part in its hash
			((IIncludedShareableEntity) peekParentObject()).addIncludedSelector((IncludedShareableEntitySelector) object);
		} else if (state == S_OPERATOR) {
			OperatorBuilder builder = (OperatorBuilder) object;
			// Popped before the result is passed on, so peekObject now gives the enclosing
			// container or operator; the early return avoids a second pop.
			pop();
			ISelectionExpression expr = builder.build();
			// A null result has already been reported and sets nothing.
			if (expr != null)
				setExpression(peekObject(), expr);
			trace(name, null);
			return;
		}
		// Every other state is popped here, ignored and no-content ones included.
		pop();
		trace(name, null);
	}

	protected String processCharacters(String chars) {
		int state = peekState();
		// Adapter elements may send text to the adapter's parser, to their generic copy, or to
		// both, depending on which they have.
		if (state == S_ADAPTER_ELEMENT || state == S_ARTIFACTS) {
			AdapterElement element = (AdapterElement) peekObject();
			if (element.parser != null)
				element.parser.characters(chars);
			// Appended to what the copy already holds, which starts as NO_ELEMENT_TEXT.
			if (element.data != null)
				element.data.text = element.data.text + chars;
		} else if (state == S_BUILD) {
			IBuildDataElement element = (IBuildDataElement) peekObject();
			// Builder-data text replaces any earlier value instead of appending.
			element.setValue(chars);
		} else if (state != StateStack.IGNORED_STATE) {
			// Text anywhere else outside ignored elements is reported.
			unexpectedCharacterData(chars);
		}
		return chars;
	}

	/*
	 * Units
	 */

	private void startUnit(String name, Attributes attributes) {
		// Reported but not fatal: a document without the processing instruction still yields its
		// unit.
		if (!versionSeen)
			addError(Messages.CICParser_missing_metadata_version);
		IContent unit;
		if (name.equals(INSTALLATION_CONTEXT)) {
			// Defaults when attributes are absent: visible and shareable true, qualifiable false;
			// the scope is set only when given.
			String[] v = parseAttributes(name, attributes, new String[] { ID, VERSION }, new String[] { VISIBLE, SCOPE, ADAPTOR_TYPES,
					SHAREABLE, QUALIFIABLE });
			InstallationContext ic = new InstallationContext(unitId(v[0]), parseVersion(v[1]));
			ic.setVisible(parseBoolean(v[2], true));
			if (v[3] != null)
				ic.setScope(InstallationContextScope.nameToInstallContextScope(v[3]));
			ic.setAdaptorTypes(v[4]);
			ic.setIsShareable(parseBoolean(v[5], true));
			ic.setIsQualifiable(parseBoolean(v[6], false));
			unit = ic;
		} else if (name.equals(SU_FRAGMENT)) {
			// Target id and tolerance are required; strict and internal default to false.
			String[] v = parseAttributes(name, attributes, new String[] { ID, VERSION, TARGET_ID, TARGET_TOLERANCE }, new String[] { STRICT,
					INTERNAL });
			ISuFragment fragment = CicFactory.getInstance().createSuFragment(unitId(v[0]), parseVersion(v[1]));
			fragment.setTargetId(id(v[2]));
			fragment.setTargetTolerance(parseVersionRange(v[3]));
			fragment.setStrict(parseBoolean(v[4], false));
			fragment.setInternal(parseBoolean(v[5], false));
			unit = fragment;
		} else if (name.equals(IU)) {
			// An IU can be a document's root as well as a child of a container.
			unit = createInstallableUnit(name, attributes);
		} else if (name.equals(OFFERING) || name.equals(ASSEMBLY) || name.equals(SHAREABLE_UNIT)) {
			// se marks an assembly or shareable unit, the two that read visible; offerings take no
			// optional attribute, so v has only two entries for them.
			boolean se = !name.equals(OFFERING);
			String[] v = parseAttributes(name, attributes, new String[] { ID, VERSION }, se ? new String[] { VISIBLE } : NO_STRINGS);
			IIdentity id = unitId(v[0]);
			Version version = parseVersion(v[1]);
			if (name.equals(OFFERING)) {
				unit = CicFactory.getInstance().createOffering(id, version);
			} else if (name.equals(ASSEMBLY)) {
				unit = CicFactory.getInstance().createAssembly(id, version);
			} else {
				unit = CicFactory.getInstance().createShareableUnit(id, version);
			}
			if (se)
				((IShareableEntity) unit).setVisible(parseBoolean(v[2], true));
		} else if (name.equals(FIX)) {
			String[] v = parseAttributes(name, attributes, new String[] { ID, VERSION }, new String[] { OFFERING_ID, OFFERING_VERSION });
			IFix fix = CicFactory.getInstance().createFix(unitId(v[0]), parseVersion(v[1]));
			// Other IFix implementations keep only id and version; the offering attributes then go
			// unused.
			if (fix instanceof IFixInternal) {
				((IFixInternal) fix).setInternalOfferingId(id(v[2]));
				// An offering version without an offering id is reported and ignored; with both,
				// the version is parsed and kept.
				if (v[3] != null && v[2] == null)
					addError(NLS.bind(Messages.CICParser_attributeIgnoredInEnhancedFix, OFFERING_VERSION, name));
				else if (v[3] != null)
					((IFixInternal) fix).setInternalOfferingVersion(parseVersion(v[3]));
			}
			unit = fix;
		} else {
			unexpectedElementError(name, attributes);
			return;
		}
		// Line of the start tag, from the SAX locator.
		unit.setLineNumber(getLineNumber());
		// root is set before any child is read, so the unit is returned even when its content has
		// problems, unless a SAX exception ends the parse.
		root = unit;
		push(S_UNIT, unit);
	}

	private IInstallableUnit createInstallableUnit(String name, Attributes attributes) {
		String[] v = parseAttributes(name, attributes, new String[] { ID, VERSION }, new String[] { ADAPTER_ID, UPDATE_RANGE });
		IInstallableUnit iu = CicFactory.getInstance().createInstallableUnit(unitId(v[0]), parseVersion(v[1]));
		// Set here as well because nested IUs do not go through startUnit.
		iu.setLineNumber(getLineNumber());
		// The adapter id later picks the adapter data parser in findAdapterDataParser.
		iu.setAdapterId(v[2]);
		if (v[3] != null)
			iu.setUpdateRange(parseVersionRange(v[3]));
		return iu;
	}

	private void endUnit(IContent unit) {
		// The list holds pairs, a selector then the id it selects, so each turn reads two entries.
		for (Iterator i = pendingInternalSelections.iterator(); i.hasNext();) {
			Object selector = i.next();
			String selectedId = (String) i.next();
			if (selector instanceof ShareableEntitySelector) {
				IShareableEntity se = (IShareableEntity) unit;
				// An id the entity does not declare gets a new ShareableEntitySelector that is
				// linked but not added to the entity.
				IContentSelector selected = findSelector(se, id(selectedId));
				((ShareableEntitySelector) selector).addInternalSelection(selected != null ? (ShareableEntitySelector) selected
						: new ShareableEntitySelector(id(selectedId)));
			} else {
				ISuFragment fragment = (ISuFragment) unit;
				// For fragments the lookup creates missing selectors, so an undeclared id is added
				// to the fragment.
				ISuFragmentSelector selected = fragment.getSelector(id(selectedId), true);
				((ISuFragmentSelector) selector).addInternalSelection(selected);
			}
		}
		// Cleared so the pairs never carry over to the next unit.
		pendingInternalSelections.clear();
	}

	private static IContentSelector findSelector(IShareableEntity se, IIdentity id) {
		// Linear search by identity equality; null when no selector matches.
		for (Iterator i = se.getSelectors().iterator(); i.hasNext();) {
			IContentSelector selector = (IContentSelector) i.next();
			if (selector.getIdentity().equals(id))
				return selector;
		}
		return null;
	}

	/** Children common to every unit, then the children of each kind. */
	private void startInUnit(IContent unit, String name, Attributes attributes) {
		if (name.equals(INFORMATION)) {
			unit.setInformation(parseInformation(name, attributes));
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(PROPERTY)) {
			PropertyPair pair = parseProperty(attributes);
			// Pairs that PropertyPair.isValid rejects are skipped.
			if (pair.isValid())
				unit.getProperties().setProperty(pair.name, pair.value);
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(IU) && (unit instanceof IInstallableUnitContainer) && !(unit instanceof IAssembly)) {
			// IUs nest in any IU container except an assembly, whose children are includes only.
			IInstallableUnit iu = createInstallableUnit(name, attributes);
			addInstallableUnit((IInstallableUnitContainer) unit, iu);
			push(S_IU, iu);
		} else if (unit instanceof IOfferingOrFix) {
			// After the common children each kind gets its own handler, so offerings and IUs never
			// reach the selector and include branches below.
			startInOfferingOrFix((IOfferingOrFix) unit, name, attributes);
		} else if (unit instanceof IInstallableUnit) {
			startInInstallableUnit((IInstallableUnit) unit, name, attributes);
		} else if (name.equals(SELECTOR) && (unit instanceof IShareableEntity)) {
			startSelector((IShareableEntity) unit, name, attributes);
		} else if (name.equals(SELECTOR) && (unit instanceof ISuFragment)) {
			String selectorId = parseRequiredAttribute(name, attributes, ID);
			// getSelector with create set means a repeated selector element reopens the existing
			// selector instead of adding another.
			ISuFragmentSelector selector = ((ISuFragment) unit).getSelector(id(selectorId), true);
			push(S_SELECTOR, selector);
		} else if (name.equals(INCLUDE) && (unit instanceof IAssembly)) {
			String[] v = parseRequiredAttributes(name, attributes, ID, TOLERANCE);
			// Id and tolerance are both required; the include joins the assembly now, its
			// selectors one by one as their elements end.
			IncludedShareableEntity ise = new IncludedShareableEntity(id(v[0]), parseVersionRange(v[1]));
			((IAssembly) unit).addChild(ise);
			push(S_INCLUDE, ise);
		} else if (name.equals(INCLUDE_FRAGMENT) && (unit instanceof IAssembly)) {
			String[] v = parseAttributes(name, attributes, new String[] { ID }, new String[] { VERSION });
			// A fragment include takes an optional exact version rather than a range.
			IncludedSuFragment isf = new IncludedSuFragment(id(v[0]), v[1] == null ? null : parseVersion(v[1]));
			((IAssembly) unit).addChild(isf);
			push(S_INCLUDE_FRAGMENT, isf);
		} else {
			unexpectedElementError(name, attributes);
		}
	}

	private void addInstallableUnit(IInstallableUnitContainer container, IInstallableUnit iu) {
		for (Iterator i = container.getChildren().iterator(); i.hasNext();) {
			Object child = i.next();
			// A repeated id and version is reported once, but the IU is still added below.
			if (child instanceof IInstallableUnit && ((IInstallableUnit) child).getIdentity().equals(iu.getIdentity())
					&& ((IInstallableUnit) child).getVersion().equals(iu.getVersion())) {
				addError(NLS.bind(Messages.CICParser_duplicate_iu, iu.getIdentity(), iu.getVersion()));
				break;
			}
		}
		// Each container type has its own add method; anything not a shareable unit or fragment is
		// cast to IOfferingOrFix.
		if (container instanceof IShareableUnit)
			((IShareableUnit) container).addInstallableUnit(iu);
		else if (container instanceof ISuFragment)
			((ISuFragment) container).addInstallableUnit(iu);
		else
			((IOfferingOrFix) container).addInstallableUnit(iu);
		// The parent link is set here for every kind of container.
		iu.setParent(container);
	}

	private void startInOfferingOrFix(IOfferingOrFix oof, String name, Attributes attributes) {
		if (name.equals(ASSEMBLY_REF)) {
			String[] v = parseAttributes(name, attributes, new String[] { ID }, new String[] { VERSION });
			oof.setAssemblyId(id(v[0]));
			// The assembly version is optional; without it the offering refers to its assembly by
			// id alone.
			if (v[1] != null)
				oof.setAssemblyVersion(parseVersion(v[1]));
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(FEATURE_GROUP) && oof instanceof IOffering) {
			IOffering offering = (IOffering) oof;
			FeatureGroup group = createFeatureGroup(name, attributes);
			// Only the first feature group is kept; a second is reported but still pushed so its
			// content is read and checked.
			if (offering.getFeatureGroup() != null)
				addError(NLS.bind(Messages.CICParser_offering_extra_feature_group, offering.getIdentity()));
			else
				offering.setFeatureGroup(group);
			push(S_FEATURE, group);
		} else if (name.equals(INCLUDES_PROFILE) && oof instanceof IOffering) {
			String[] v = parseAttributes(name, attributes, new String[] { ID }, new String[] { DIR });
			OfferingIncludes includes = new OfferingIncludes(v[0], v[1]);
			// An include with a profile id already present is reported but added anyway.
			for (Iterator i = ((IOffering) oof).getIncludes().iterator(); i.hasNext();) {
				if (((IOfferingIncludes) i.next()).getProfileId().equals(v[0]))
					addError(NLS.bind(Messages.CICParser_duplicate_offering_include, v[0]));
			}
			((IOffering) oof).addIncludes(includes);
			push(S_INCLUDES, includes);
		} else if (name.equals(APPLICABLE_OFFERING) && oof instanceof IFix) {
			// The tolerance may be absent or unreadable, leaving a null range in the applicable
			// offering.
			String[] v = parseAttributes(name, attributes, new String[] { ID }, new String[] { TOLERANCE });
			((IFix) oof).getApplicableOfferings().add(new FixApplicableOffering(id(v[0]), parseVersionRange(v[1])));
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(CATEGORY) && oof instanceof IFix) {
			String[] v = parseAttributes(name, attributes, new String[] { ID }, new String[] { NAME });
			FixCategory category = new FixCategory(v[0]);
			// The name attribute serves as both the name key and the name.
			category.setNameKey(v[1]);
			category.setName(v[1]);
			((IFix) oof).getCategories().add(category);
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(PROBLEMS_RESOLVED) && oof instanceof IFix) {
			// The description is optional; the problem elements inside are added in S_PROBLEMS.
			ProblemsResolved problems = new ProblemsResolved(parseOptionalAttribute(name, attributes, DESCRIPTION));
			((IFix) oof).getProblemsResolvedList().add(problems);
			push(S_PROBLEMS, problems);
		} else {
			unexpectedElementError(name, attributes);
		}
	}

	/*
	 * Features
	 */

	private FeatureGroup createFeatureGroup(String name, Attributes attributes) {
		// No attribute is required; exclusive defaults to false and kind stays unset when absent.
		String[] v = parseAttributes(name, attributes, NO_STRINGS, new String[] { KIND, EXCLUSIVE });
		FeatureGroup group = new FeatureGroup();
		if (v[0] != null)
			group.setKind(parseKind(v[0]));
		group.setMutuallyExclusiveChildren(parseBoolean(v[1], false));
		return group;
	}

	private FeatureKind parseKind(String value) {
		try {
			// The text must match a FeatureKind constant exactly, case included; anything else is
			// reported and gives null.
			return FeatureKind.valueOf(value);
		} catch (IllegalArgumentException e) {
			invalidAttributeValue(FEATURE, KIND, value);
			return null;
		}
	}

	private void startInFeature(IFeatureBase feature, String name, Attributes attributes) {
		if (name.equals(INFORMATION)) {
			feature.setInformation(parseInformation(name, attributes));
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(KIND_EXPRESSION)) {
			checkNoAttributes(name, attributes);
			// The kind attribute was read at the start tag, so the holder is known here; null
			// means this kind takes no expression, and the element is reported and its content
			// ignored.
			ISelectionExpressionContainer holder = ((AbstractFeatureBase) feature).getKindExpressionHolder();
			if (holder == null) {
				addError(NLS.bind(Messages.CICParser_only_feature_kind_dynamic_can_have_expression, featureName(feature)));
				push(StateStack.IGNORED_STATE, name);
			} else {
				push(S_KIND_EXPRESSION, holder);
			}
		} else if (feature instanceof IFeatureGroup && name.equals(FEATURE_GROUP)) {
			// Groups nest; each child group or feature is pushed so its own children are read in
			// S_FEATURE.
			FeatureGroup group = createFeatureGroup(name, attributes);
			((IFeatureGroup) feature).addChild(group);
			push(S_FEATURE, group);
		} else if (feature instanceof IFeatureGroup && name.equals(FEATURE)) {
			String[] v = parseAttributes(name, attributes, new String[] { ID }, new String[] { SELECTOR_ATTR, KIND });
			Feature child = new Feature(id(v[0]));
			// The selector attribute is optional; without it the feature has no selector identity.
			child.setSelectorIdentity(id(v[1]));
			if (v[2] != null)
				child.setKind(parseKind(v[2]));
			((IFeatureGroup) feature).addChild(child);
			push(S_FEATURE, child);
		} else {
			unexpectedElementError(name, attributes);
		}
	}

	private void endFeature(IFeatureBase feature) {
		ISelectionExpressionContainer holder = ((AbstractFeatureBase) feature).getKindExpressionHolder();
		// The reverse of the check in startInFeature: a kind that needs an expression but ended
		// without one is reported.
		if (holder != null && holder.getExpression() == null)
			addError(NLS.bind(Messages.CICParser_feature_kind_dynamic_should_have_expression, featureName(feature)));
	}

	private static String featureName(IFeatureBase feature) {
		if (feature instanceof Feature)
			return ((Feature) feature).getIdentity().getId();
		// Groups have no id, so they are named by their information name, or by the element name
		// when they have no information.
		return feature.getInformation() == null ? FEATURE_GROUP : feature.getInformation().getName();
	}

	private void startIncludedOffering(OfferingIncludes includes, String name, Attributes attributes) {
		String[] v = parseAttributes(name, attributes, new String[] { ID, KIND, MIN_VERSION, MAX_VERSION }, new String[] { NAME,
				MIN_USER_VERSION, MAX_USER_VERSION });
		IOfferingIncludes.IOfferingInProfile.Kind kind = IOfferingIncludes.IOfferingInProfile.Kind.REQUIRED;
		try {
			// Upper-cased in the root locale, so required and REQUIRED both match; an unknown or
			// missing value is reported and REQUIRED is kept.
			kind = IOfferingIncludes.IOfferingInProfile.Kind.valueOf(v[1].toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			invalidAttributeValue(name, KIND, v[1]);
		}
		OfferingIncludes.OfferingInProfile oip = new OfferingIncludes.OfferingInProfile(kind, id(v[0]), parseVersion(v[2]),
				parseVersion(v[3]));
		// The name and the two user versions are optional and passed on as text.
		oip.setInfo(v[4], v[5], v[6]);
		includes.addOfferingInProfile(oip);
		push(StateStack.NO_CONTENT_STATE, name);
	}

	/*
	 * Selectors
	 */

	private void startSelector(IShareableEntity se, String name, Attributes attributes) {
		String[] v = parseAttributes(name, attributes, new String[] { ID }, new String[] { PRIVATE, RESTRICTED, INTERNAL });
		// A missing id has already been reported by parseAttributes, so the predefined check is
		// skipped then.
		String errMsg = v[0] == null ? null : getErrMsgIfOneOfThePredefineds(v[0]);
		if (errMsg != null) {
			addError(errMsg);
			// The rejected selector and all its content are ignored, so no partial selector is
			// added.
			push(StateStack.IGNORED_STATE, name);
			return;
		}
		ShareableEntitySelector selector = new ShareableEntitySelector(id(v[0]));
		// Defaults are not private, not restricted and not internal; the selector joins the entity
		// at its start tag.
		selector.setKeepPrivate(parseBoolean(v[1], false));
		selector.setRestricted(parseBoolean(v[2], false));
		selector.setInternal(parseBoolean(v[3], false));
		se.addSelector(selector);
		push(S_SELECTOR, selector);
	}

	private void startInSelector(Object selector, String name, Attributes attributes) {
		if (name.equals(INFORMATION)) {
			Information information = parseInformation(name, attributes);
			// Selectors of shareable entities and of fragments share no setter, hence the branch.
			if (selector instanceof IContentSelector)
				((IContentSelector) selector).setInformation(information);
			else
				((ISuFragmentSelector) selector).setInformation(information);
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(INTERNAL_SELECTION)) {
			// Stored as a selector and id pair and linked in endUnit, because the selected
			// selector may be declared later in the document.
			pendingInternalSelections.add(selector);
			pendingInternalSelections.add(parseRequiredAttribute(name, attributes, ID));
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(REQUIRED_SHAREABLE_ENTITY) && selector instanceof ContentSelector) {
			// Only ContentSelector instances may hold required shareable entities; for other
			// selectors the element is an error.
			String[] v = parseAttributes(name, attributes, new String[] { SHAREABLE_ID, TOLERANCE }, new String[] { INSTALL_CONTEXT });
			RequiredShareableEntity rse = new RequiredShareableEntity(id(v[0]));
			rse.setTolerance(parseVersionRange(v[1]));
			// The tolerance is required and installation context defaults to false; endElement
			// adds the entity to the selector.
			rse.setRequiresInstallationContext(parseBoolean(v[2], false));
			push(S_RSE, rse);
		} else {
			unexpectedElementError(name, attributes);
		}
	}

	/*
	 * Installable units and their adapter data
	 */

	private void startInInstallableUnit(IInstallableUnit iu, String name, Attributes attributes) {
		if (name.equals(SIZE_INFO)) {
			String[] v = parseAttributes(name, attributes, NO_STRINGS, new String[] { DOWNLOAD_SIZE, INSTALL_SIZE });
			// Both sizes are optional; a missing or non-numeric value becomes SizeInfo.UNDEFINED,
			// e.g. 12x is reported and stored as undefined.
			iu.setSizeInfo(new SizeInfo(parseLong(name, DOWNLOAD_SIZE, v[0]), parseLong(name, INSTALL_SIZE, v[1])));
			push(StateStack.NO_CONTENT_STATE, name);
		} else if (name.equals(ADAPTER_DATA)) {
			checkNoAttributes(name, attributes);
			// One adapter-data element per IU; a later one is reported and skipped whole.
			if (iu.getAdapterData() != null) {
				addError(NLS.bind(Messages.CICParser_err_multiple_adapterSpecificData, iu.getIdentity()));
				push(StateStack.IGNORED_STATE, name);
				return;
			}
			// A parser is looked up for each adapter-data element; with none, the content is kept
			// only as generic data.
			AdapterDataState state = new AdapterDataState(iu, findAdapterDataParser(iu.getAdapterId()));
			if (state.parser != null)
				state.parser.initialize(iu, this);
			push(S_ADAPTER_DATA, state);
		} else {
			unexpectedElementError(name, attributes);
		}
	}

	private long parseLong(String element, String attribute, String value) {
		// Absent means undefined, not zero.
		if (value == null)
			return SizeInfo.UNDEFINED;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			invalidAttributeValue(element, attribute, value);
			return SizeInfo.UNDEFINED;
		}
	}

	/**
	 * Returns a new parser for the adapter data of the adapter with this id: the class of the
	 * contribution on <code>artifactRepositoryAdapter</code> whose namespace is the id, if it is an
	 * {@link IAdapterDataParser} or adapts to one. A new instance is made for each IU, as a parser
	 * keeps the state of the IU it reads. Returns null when there is no such contribution (or no
	 * extension registry).
	 */
	private IAdapterDataParser findAdapterDataParser(String adapterId) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (adapterId == null || registry == null)
			return null;
		IConfigurationElement[] elements = registry.getConfigurationElementsFor(ComIbmCicCommonCorePlugin.getPluginId(), ADAPTER_EXTENSION_POINT);
		for (int i = 0; i < elements.length; i++) {
			// Contributions with another namespace are skipped; the first one that yields a parser
			// ends the search.
			if (!adapterId.equals(elements[i].getAttribute(ADAPTER_NAMESPACE)))
				continue;
			try {
				// Each call makes a new instance of the contribution's class.
				Object adapter = elements[i].createExecutableExtension(CLASS);
				if (adapter instanceof IAdapterDataParser)
					return (IAdapterDataParser) adapter;
				if (adapter instanceof IAdaptable)
					return ((IAdaptable) adapter).getAdapter(IAdapterDataParser.class);
			} catch (CoreException e) {
				// A contribution that fails to load is logged and the search moves on.
				log.error(e.toString(), e);
			}
		}
		return null;
	}

	private void startAdapterElement(int state, String uri, String name, String qName, Attributes attributes) {
		// At the adapter-data element itself the top object is its AdapterDataState and there is
		// no parent element; deeper down both come from the parent AdapterElement.
		AdapterDataState data = state == S_ADAPTER_DATA ? (AdapterDataState) peekObject() : ((AdapterElement) peekObject()).state;
		AdapterElement parent = state == S_ADAPTER_DATA ? null : (AdapterElement) peekObject();
		// the children of the common elements and of the data no parser takes are kept as written
		GenericData generic = new GenericData(name, attributes, getLineNumber());
		// By default the element is kept only as generic data, with no parser.
		AdapterElement element = new AdapterElement(data, generic, null);
		if (state == S_ARTIFACTS) {
			IArtifact artifact = null;
			if (data.parser != null) {
				// Children of the top-level artifacts element are artifacts: the parser builds
				// each from its element and key attribute, and the element stays marked so its end
				// tag goes to endArtifact.
				artifact = data.parser.startArtifact(uri, name, qName, attributes, attributes.getValue(KEY));
				element.parser = data.parser;
				element.artifact = true;
			}
			if (artifact != null) {
				generic.artifact = artifact;
				// The artifact is recorded with its active flag, false when absent, and the
				// generic copy remembers it.
				data.getAdapterData().addArtifact(artifact, parseBoolean(attributes.getValue(ACTIVE), false));
			}
		} else if (name.equals(SIZE_INFO) && parent == null) {
			// A top-level size-info element is read by SizeInfoParserHelper, reporting through
			// this parser, and is also kept generically.
			IInstallSizeInfo sizeInfo = new SizeInfoParserHelper(this).parseSizeInfoElement(name, qName, attributes);
			data.getAdapterData().addInstallSizeInfo(sizeInfo, false);
		} else if (data.parser != null && parent == null && !name.equals(ARTIFACTS)
				&& !name.equals(com.ibm.cic.common.core.model.adapterdata.IXMLConstants.MKDIR_ELEMENT_NAME)) {
			// Any other top-level element except the artifacts list and mkdir goes to the
			// adapter's parser alone, with no generic copy.
			data.parser.startElement(uri, name, qName, attributes);
			element = new AdapterElement(data, null, data.parser);
		} else if (parent != null && parent.parser != null && !parent.artifact) {
			// Children of a parser-only element go to the parser too; children of an artifact
			// element are kept only as generic data.
			data.parser.startElement(uri, name, qName, attributes);
			element = new AdapterElement(data, null, data.parser);
		}
		// Only elements with a generic copy are attached: top-level ones to the adapter data,
		// nested ones to their parent's copy.
		if (element.data != null) {
			if (parent == null)
				data.getAdapterData().addChild(generic);
			else if (parent.data != null)
				parent.data.children.add(generic);
		}
		// The top-level artifacts element itself is kept as generic data; its S_ARTIFACTS state is
		// what makes its direct children artifacts.
		push(name.equals(ARTIFACTS) && parent == null ? S_ARTIFACTS : S_ADAPTER_ELEMENT, element);
	}

	private void endAdapterElement(int state, Object object, String uri, String name, String qName) {
		AdapterElement element = (AdapterElement) object;
		// Artifact elements end with endArtifact and parser-only elements with endElement;
		// generic-only elements need nothing.
		if (element.artifact) {
			element.parser.endArtifact();
		} else if (element.parser != null) {
			element.parser.endElement(uri, name, qName);
		}
	}

	private void endAdapterData(AdapterDataState state) {
		// getAdapterData creates the data if no child asked for it yet, so an empty adapter-data
		// element still gets data and a parent.
		IAdapterData data = state.getAdapterData();
		data.setParent(state.iu);
	}

	/*
	 * Selection expressions
	 */

	private static boolean isExpression(String name) {
		// The four element names that build selection expressions.
		return name.equals(SELECTED_BY) || name.equals(AND) || name.equals(OR) || name.equals(NOT);
	}

	private void startExpression(Object container, String name, Attributes attributes) {
		if (name.equals(SELECTED_BY)) {
			String[] v = parseAttributes(name, attributes, NO_STRINGS, new String[] { ID, VALUE, BUNDLE, CLASS, TARGET });
			// Which attributes are present picks the expression: id first, then bundle with an
			// optional class, then target; with none of them the missing id is reported.
			ISelectionExpression expr = null;
			try {
				// a predefined selector needs a value (isBeta alone holds in beta mode), any other id
				// takes none (a variable may)
				if (v[0] != null && v[1] == null && !PredefinedSelectors.isVariable(v[0]) && !PredefinedSelectors.IS_BETA.equals(v[0]))
					expr = SelectionExpression.createSelectedById(v[0]);
				else if (v[0] != null)
					expr = SelectionExpression.createSelectedByPredefinedId(v[0], v[1]);
				else if (v[2] != null)
					expr = SelectionExpression.createSelectedByBundle(v[2], v[3]);
				else if (v[4] != null)
					expr = SelectionExpression.createSelectedByTarget(v[4]);
				else
					checkRequiredAttribute(name, ID, null);
			} catch (IllegalArgumentException e) {
				// Factory methods reject bad combinations with IllegalArgumentException; the
				// message is reported and no expression is set.
				addError(e.getMessage());
			}
			if (expr != null)
				setExpression(container, expr);
			// selectedBy has no children; its expression was already set on the container at the
			// start tag.
			push(StateStack.NO_CONTENT_STATE, name);
		} else {
			checkNoAttributes(name, attributes);
			// and, or and not take no attributes; their operands are gathered on an
			// OperatorBuilder until the end tag.
			push(S_OPERATOR, new OperatorBuilder(name));
		}
	}

	private void setExpression(Object container, ISelectionExpression expr) {
		// Inside an operator every expression becomes an operand; there is no limit at this point.
		if (container instanceof OperatorBuilder) {
			((OperatorBuilder) container).operands.add(expr);
			return;
		}
		ISelectionExpressionContainer owner = (ISelectionExpressionContainer) container;
		// A container takes one expression; a second is reported and dropped, and the first is
		// kept.
		if (owner.getExpression() == null)
			owner.setExpression(expr);
		else
			addError(Messages.CICParser_there_can_be_only_one_selection_expression);
	}

	/** Operands of an <code>and</code>, <code>or</code> or <code>not</code> element. */
	private class OperatorBuilder {
		final String name;
		final List operands = new ArrayList(2);

		OperatorBuilder(String name) {
			this.name = name;
		}

		ISelectionExpression build() {
			// With no operands the error is reported and nothing is built, so the enclosing
			// container gets no expression from it.
			if (operands.isEmpty()) {
				addError(NLS.bind(Messages.CICParser_element_should_have_atleast_one_element, name, SELECTED_BY));
				return null;
			}
			ISelectionExpression[] ops = (ISelectionExpression[]) operands.toArray(new ISelectionExpression[operands.size()]);
			try {
				SelectionOperator operator;
				if (name.equals(NOT)) {
					// not uses only its first operand; e.g. not with two selectedBy children
					// negates just the first and reports the second.
					if (ops.length > 1)
						addError(NLS.bind(Messages.CICParser_onlyFirstElementUsed, name));
					operator = SelectionOperator.createNot(ops[0]);
				} else if (name.equals(AND)) {
					operator = SelectionOperator.createAnd(ops);
				} else {
					// Any name other than not and and is built as or; isExpression lets only these
					// three reach here.
					operator = SelectionOperator.createOr(ops);
				}
				return SelectionExpression.createSelectedByOperator(operator);
			} catch (RuntimeException e) {
				// Failures from SelectionOperator or SelectionExpression are reported by message
				// and give null.
				addError(e.getMessage());
				return null;
			}
		}
	}

	/*
	 * Builder data
	 */

	private void startBuildData(int state, Object object, String name, String qName, Attributes attributes) {
		// With builder data off, the whole subtree is ignored whatever it contains.
		if (!includeBuildData) {
			push(StateStack.IGNORED_STATE, name);
			return;
		}
		IBuildDataElement element;
		if (state == S_BUILD) {
			// Nested elements become children through newChild, which takes the local name;
			// top-level ones use the qualified name as written.
			element = ((IBuildDataElement) object).newChild(name);
		} else if (object instanceof IBuilderDataOwner) {
			// A top-level element attaches to an object that can own builder data; under anything
			// else it is an error.
			BuilderData data = new BuilderData(qName);
			((IBuilderDataOwner) object).addBuilderData(data);
			element = data;
		} else {
			unexpectedElementError(name, attributes);
			return;
		}
		// Attributes are copied by local name, so any prefixes are dropped.
		for (int i = 0; i < attributes.getLength(); i++)
			element.setAttribute(attributes.getLocalName(i), attributes.getValue(i));
		push(S_BUILD, element);
	}

	/*
	 * Values
	 */

	private Information parseInformation(String name, Attributes attributes) {
		// All four attributes are optional and are stored through the key setters.
		String[] v = parseAttributes(name, attributes, NO_STRINGS, new String[] { NAME, VERSION, PROVIDER, DESCRIPTION });
		Information information = new Information();
		information.setNameKey(v[0]);
		information.setVersionKey(v[1]);
		information.setProviderKey(v[2]);
		information.setDescriptionKey(v[3]);
		return information;
	}

	private static IIdentity id(String id) {
		// Null stays null, so optional ids pass straight through.
		return id == null ? null : new SimpleIdentity(id);
	}

	/** The id of a unit; a missing one (reported already) gets the placeholder XMLParser uses. */
	private static IIdentity unitId(String id) {
		// Unlike id, this never returns null, so unit constructors always receive an identity.
		return new SimpleIdentity(id == null ? "no-" + ID : id); //$NON-NLS-1$
	}

	private VersionRange parseVersionRange(String range) {
		// Absent gives null quietly; unreadable text is reported and also gives null, which the
		// required-shareable-entity check in endElement relies on.
		if (range == null)
			return null;
		try {
			return new VersionRange(range);
		} catch (IllegalArgumentException e) {
			addError(NLS.bind(Messages.CICParser_error_parsing, range, e.getMessage()));
			return null;
		}
	}

	/*
	 * Adapter data kept as written
	 */

	/** The adapter data of one IU while it is read. */
	private static class AdapterDataState {
		final IInstallableUnit iu;
		final IAdapterDataParser parser;
		private IAdapterData data;

		AdapterDataState(IInstallableUnit iu, IAdapterDataParser parser) {
			this.iu = iu;
			this.parser = parser;
		}

		IAdapterData getAdapterData() {
			// Made on first use, the parser's own data when there is a parser and generic data
			// otherwise; later calls return the same object.
			if (data == null)
				data = parser != null ? parser.getAdapterData() : new GenericAdapterData();
			return data;
		}
	}

	/** One element inside adapter data: kept as written, given to the parser, or both. */
	private static class AdapterElement {
		final AdapterDataState state;
		/**
		 * Null when the element goes to the parser alone.
		 */
		final GenericData data;
		/**
		 * Not final: startAdapterElement sets parser and artifact when an artifact element is
		 * handed to the parser.
		 */
		IAdapterDataParser parser;
		boolean artifact;

		AdapterElement(AdapterDataState state, GenericData data, IAdapterDataParser parser) {
			this.state = state;
			this.data = data;
			this.parser = parser;
		}
	}

	/** Adapter data of an IU whose adapter is not there. */
	static class GenericAdapterData extends IAdapterData {
	}

	/** An element of adapter data as written: name, attributes, text and children. */
	static class GenericData extends CommonAdapterData {
		private final String name;
		/**
		 * Flattened as name, value, name, value: attribute i sits at 2i and its value at 2i+1, so
		 * two attributes fill four slots.
		 */
		private final String[] attributes;
		String text = NO_ELEMENT_TEXT;
		/**
		 * Nested generic copies in document order, filled by startAdapterElement.
		 */
		List children = new ArrayList(1);
		IArtifact artifact;

		GenericData(String name, Attributes attributes, int lineNumber) {
			this.name = name;
			this.attributes = new String[attributes.getLength() * 2];
			for (int i = 0; i < attributes.getLength(); i++) {
				this.attributes[2 * i] = attributes.getLocalName(i);
				this.attributes[2 * i + 1] = attributes.getValue(i);
			}
			setLineNumber(lineNumber);
		}

		public String getElementName() {
			return name;
		}

		protected NameValuePairs getAttrNameValuePairs() {
			// A new NameValuePairs on each call, rebuilt in the original attribute order.
			NameValuePairs pairs = new NameValuePairs();
			for (int i = 0; i < attributes.length; i += 2)
				pairs.add(attributes[i], attributes[i + 1]);
			return pairs;
		}

		protected String getElementText() {
			return text;
		}

		public CommonAdapterData[] getChildren() {
			return (CommonAdapterData[]) children.toArray(new CommonAdapterData[children.size()]);
		}

		public IArtifact getArtifact() {
			return artifact;
		}

		public void setArtifact(IArtifact artifact) {
			this.artifact = artifact;
		}

		public Object clone() throws CloneNotSupportedException {
			// super.clone copies fields shallowly, so the children list is replaced by clones of
			// each child; the attribute array and artifact stay shared.
			GenericData clone = (GenericData) super.clone();
			clone.children = new ArrayList(children.size());
			for (Iterator i = children.iterator(); i.hasNext();)
				clone.children.add(((CommonAdapterData) i.next()).clone());
			return clone;
		}
	}
}
