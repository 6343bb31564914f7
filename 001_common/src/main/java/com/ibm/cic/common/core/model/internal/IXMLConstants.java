/*
 * Names every element and attribute of the metadata XML as constants, so that reading and writing
 * use one spelling. The values are the literal strings found in documents. XML compares names
 * case-sensitively, so changing or re-casing a value changes the format, and older documents then
 * stop matching. The constants are grouped into root elements, elements nested in units, selection
 * expression elements and attributes. The Java names are unique across the groups, but the values
 * are not, so the same string can appear twice.
 */
package com.ibm.cic.common.core.model.internal;

/**
 * Element and attribute names of the metadata format, shared by {@link CICParser} and
 * {@link CICWriter}. A document holds one unit; its root element names the kind of unit and the
 * processing instruction {@link #PI_METADATA} carries the metadata version.
 */
public interface IXMLConstants {

	/** Target of the processing instruction holding <code>version="x.y.z"</code>. */
	public static final String PI_METADATA = "metadata"; //$NON-NLS-1$

	// Root elements, one per kind of unit
	public static final String OFFERING = "offering"; //$NON-NLS-1$
	public static final String FIX = "fix"; //$NON-NLS-1$
	public static final String ASSEMBLY = "assembly"; //$NON-NLS-1$
	public static final String SHAREABLE_UNIT = "shareableUnit"; //$NON-NLS-1$
	public static final String INSTALLATION_CONTEXT = "installationContext"; //$NON-NLS-1$
	public static final String SU_FRAGMENT = "suFragment"; //$NON-NLS-1$
	public static final String IU = "iu"; //$NON-NLS-1$

	// Elements inside units
	public static final String INFORMATION = "information"; //$NON-NLS-1$
	public static final String PROPERTY = "property"; //$NON-NLS-1$
	/** Reference of an offering or fix to its assembly (id, version). */
	public static final String ASSEMBLY_REF = "assemblyRef"; //$NON-NLS-1$
	public static final String FEATURE_GROUP = "featureGroup"; //$NON-NLS-1$
	/**
	 * This is the same string that Feature.getElementImage returns; keep the two equal.
	 */
	public static final String FEATURE = "feature"; //$NON-NLS-1$
	/** Holder of the expression of a feature of the dynamic kind. */
	public static final String KIND_EXPRESSION = "kindExpression"; //$NON-NLS-1$
	/**
	 * The two includes names are hyphenated, unlike the camel case used elsewhere, and must be
	 * spelled exactly so.
	 */
	public static final String INCLUDES_PROFILE = "includes-profile"; //$NON-NLS-1$
	public static final String INCLUDES_OFFERING = "includes-offering"; //$NON-NLS-1$
	public static final String APPLICABLE_OFFERING = "applicableOffering"; //$NON-NLS-1$
	public static final String CATEGORY = "category"; //$NON-NLS-1$
	public static final String PROBLEMS_RESOLVED = "problemsResolved"; //$NON-NLS-1$
	public static final String PROBLEM = "problem"; //$NON-NLS-1$
	/**
	 * Equal to SELECTOR_ATTR: one string serves as an element name and as an attribute name, and
	 * only the place where it occurs tells them apart.
	 */
	public static final String SELECTOR = "selector"; //$NON-NLS-1$
	public static final String INTERNAL_SELECTION = "internalSelection"; //$NON-NLS-1$
	public static final String REQUIRED_SHAREABLE_ENTITY = "requiredShareableEntity"; //$NON-NLS-1$
	public static final String SELECTOR_ID = "selectorId"; //$NON-NLS-1$
	public static final String INCLUDE = "include"; //$NON-NLS-1$
	public static final String INCLUDE_FRAGMENT = "includeFragment"; //$NON-NLS-1$
	public static final String ADAPTER_DATA = "adapterData"; //$NON-NLS-1$
	/** Common adapter data: the artifacts of an IU (the other two are in adapterdata.IXMLConstants). */
	public static final String ARTIFACTS = "artifacts"; //$NON-NLS-1$
	public static final String SIZE_INFO = "sizeInfo"; //$NON-NLS-1$

	// Selection expressions: a leaf or an operator over leaves
	public static final String SELECTED_BY = "selectedBy"; //$NON-NLS-1$
	/**
	 * AND, OR and NOT equal the constants of the same names in SelectionOperator, so an operator's
	 * getOpImage returns its element name here.
	 */
	public static final String AND = "and"; //$NON-NLS-1$
	public static final String OR = "or"; //$NON-NLS-1$
	public static final String NOT = "not"; //$NON-NLS-1$

	// Attributes
	public static final String ID = "id"; //$NON-NLS-1$
	/**
	 * The same word is the key inside the PI_METADATA instruction data, where it holds the
	 * metadata version rather than a unit version.
	 */
	public static final String VERSION = "version"; //$NON-NLS-1$
	public static final String NAME = "name"; //$NON-NLS-1$
	public static final String VALUE = "value"; //$NON-NLS-1$
	public static final String PROVIDER = "provider"; //$NON-NLS-1$
	public static final String DESCRIPTION = "description"; //$NON-NLS-1$
	public static final String TOLERANCE = "tolerance"; //$NON-NLS-1$
	public static final String KIND = "kind"; //$NON-NLS-1$
	/**
	 * Feature's attribute string uses this name for the selector identity, as in selector='s1'.
	 */
	public static final String SELECTOR_ATTR = "selector"; //$NON-NLS-1$
	public static final String EXCLUSIVE = "exclusive"; //$NON-NLS-1$
	public static final String VISIBLE = "visible"; //$NON-NLS-1$
	public static final String PRIVATE = "private"; //$NON-NLS-1$
	public static final String RESTRICTED = "restricted"; //$NON-NLS-1$
	public static final String INTERNAL = "internal"; //$NON-NLS-1$
	public static final String STRICT = "strict"; //$NON-NLS-1$
	public static final String SHAREABLE_ID = "shareableId"; //$NON-NLS-1$
	public static final String INSTALL_CONTEXT = "installContext"; //$NON-NLS-1$
	public static final String TARGET_ID = "targetId"; //$NON-NLS-1$
	public static final String TARGET_TOLERANCE = "targetTolerance"; //$NON-NLS-1$
	public static final String SCOPE = "scope"; //$NON-NLS-1$
	/**
	 * Spelled "adaptor", while ADAPTER_DATA and ADAPTER_ID use "adapter"; each value must be
	 * written exactly as given.
	 */
	public static final String ADAPTOR_TYPES = "adaptorTypes"; //$NON-NLS-1$
	public static final String SHAREABLE = "shareable"; //$NON-NLS-1$
	public static final String QUALIFIABLE = "qualifiable"; //$NON-NLS-1$
	public static final String ADAPTER_ID = "adapterId"; //$NON-NLS-1$
	public static final String UPDATE_RANGE = "updateRange"; //$NON-NLS-1$
	public static final String DOWNLOAD_SIZE = "downloadSize"; //$NON-NLS-1$
	public static final String INSTALL_SIZE = "installSize"; //$NON-NLS-1$
	/** Attribute of a fix that is not enhanced: the id of its internal offering. */
	public static final String OFFERING_ID = "offeringId"; //$NON-NLS-1$
	public static final String OFFERING_VERSION = "offeringVersion"; //$NON-NLS-1$
	public static final String DISPLAY_ID = "displayId"; //$NON-NLS-1$
	public static final String DIR = "dir"; //$NON-NLS-1$
	public static final String MIN_VERSION = "minVersion"; //$NON-NLS-1$
	public static final String MAX_VERSION = "maxVersion"; //$NON-NLS-1$
	public static final String MIN_USER_VERSION = "minUserVersion"; //$NON-NLS-1$
	public static final String MAX_USER_VERSION = "maxUserVersion"; //$NON-NLS-1$
	public static final String BUNDLE = "bundle"; //$NON-NLS-1$
	public static final String CLASS = "class"; //$NON-NLS-1$
	public static final String TARGET = "target"; //$NON-NLS-1$
	/** Attribute of an artifact element in <code>artifacts</code>: the artifact key string. */
	public static final String KEY = "key"; //$NON-NLS-1$
	/** Attribute of an artifact element in <code>artifacts</code>: the artifact is active. */
	public static final String ACTIVE = "active"; //$NON-NLS-1$
}
