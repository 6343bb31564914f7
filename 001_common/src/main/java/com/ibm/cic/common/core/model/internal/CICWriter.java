/*
 * Builds each unit's XML in a StringBuffer and encodes it as UTF-8 only once the whole text is
 * complete. writeUnit picks the element writer by the unit's type, and each writer recurses into
 * its children one INDENT deeper. start() records in lastStartEnd where the text after a start tag
 * begins. end() uses that position to turn an element that got no content into a self-closing tag,
 * so one instance should build one buffer at a time. Attrs keeps attributes in the order added and
 * leaves out nulls, default flags and undefined sizes. The mode set by setMode is read on every
 * later write.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.FeatureKind;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IBuildDataElement;
import com.ibm.cic.common.core.model.IBuilderData;
import com.ibm.cic.common.core.model.IBuilderDataOwner;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFeatureBase;
import com.ibm.cic.common.core.model.IFeatureGroup;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IFixApplicableOffering;
import com.ibm.cic.common.core.model.IFixCategory;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IIncludedSuFragment;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallationContext;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingIncludes;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.IProblemResolved;
import com.ibm.cic.common.core.model.IProblemsResolved;
import com.ibm.cic.common.core.model.IRequiredShareableEntity;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.ISuFragmentSelector;
import com.ibm.cic.common.core.model.IncludedShareableEntitySelector;
import com.ibm.cic.common.core.model.Information;
import com.ibm.cic.common.core.model.adapterdata.IAdapterData;
import com.ibm.cic.common.core.utils.MetaInfo;
import com.ibm.cic.common.core.utils.XMLUtil;
import com.ibm.cic.common.downloads.SizeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Writes model units as XML documents in the format that {@link CICParser} reads: the
 * <code>&lt;?metadata version="..."?&gt;</code> processing instruction and one root element per unit.
 * <p>
 * The mode is a set of flags: {@link #MODE_NO_BUILDER_DATA} leaves builder data out and
 * {@link #MODE_INCONSISTENT_IU_CHECK} writes adapter data as the inconsistent-IU check compares it.
 * Two units written in the same mode give the same text exactly when they hold the same data.
 */
public class CICWriter implements IXMLConstants {

	/** Leave builder data out. */
	public static final int MODE_NO_BUILDER_DATA = 1;
	/** Write adapter data for the inconsistent-IU check. */
	public static final int MODE_INCONSISTENT_IU_CHECK = 8;

	/**
	 * The same constant names the encoding in the XML declaration and in the OutputStreamWriter,
	 * so the declared and actual encodings cannot differ.
	 */
	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$
	/**
	 * One nesting level; an empty indent marks a root element, which start() relies on to add the
	 * namespace declaration.
	 */
	private static final String INDENT = "  "; //$NON-NLS-1$

	/**
	 * With 0, builder data is written and adapter data is written in its normal form.
	 */
	private int mode = 0;
	/** Where the text after the last start tag written begins. */
	private int lastStartEnd = -1;

	public CICWriter() {
	}

	/**
	 * @param mode a combination of the <code>MODE_*</code> flags
	 */
	public void setMode(int mode) {
		// Replaces all flags rather than adding to them, so pass every flag wanted, for example
		// MODE_NO_BUILDER_DATA | MODE_INCONSISTENT_IU_CHECK.
		this.mode = mode;
	}

	/**
	 * Returns the XML of a unit without the document header, as written in the writer's mode.
	 */
	public static String toXML(CICWriter writer, IContent unit) {
		// The empty indent makes the unit a root, so a root element here still carries the
		// builder-data namespace declaration.
		StringBuffer sb = new StringBuffer(512);
		writer.writeUnit(sb, unit, ""); //$NON-NLS-1$
		return sb.toString();
	}

	public void writeOffering(IOffering offering, File outputFile) throws IOException {
		write(offering, outputFile);
	}

	public void writeOffering(IOffering offering, OutputStream output) {
		write(offering, output);
	}

	public void writeFix(IFix fix, File outputFile) throws IOException {
		write(fix, outputFile);
	}

	public void writeFix(IFix fix, OutputStream output) {
		write(fix, output);
	}

	public void write(IContent unit, File outputFile) throws IOException {
		// The file is opened before writing and closed in finally even when write throws; an
		// IOException from opening or closing stays checked.
		OutputStream os = new FileOutputStream(outputFile);
		try {
			write(unit, os);
		} finally {
			os.close();
		}
	}

	/**
	 * Writes the document of a unit. The stream is flushed, not closed, so that several documents
	 * can go to the entries of one jar.
	 */
	public void write(IContent unit, OutputStream output) {
		// The whole document is built in memory first, so an unsupported unit or expression throws
		// IllegalArgumentException before any byte reaches the stream.
		StringBuffer sb = new StringBuffer(4096);
		sb.append("<?xml version=\"1.0\" encoding=\"").append(ENCODING).append("\"?>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("<?").append(PI_METADATA).append(' ').append(MetaInfo.formatVersion(MetaInfo.METADATA_VERSION)).append("?>\n"); //$NON-NLS-1$
		writeUnit(sb, unit, ""); //$NON-NLS-1$
		// Ends the document with a newline after the root's closing tag.
		sb.append('\n');
		try {
			// The OutputStreamWriter is only flushed, because closing it would also close the
			// caller's stream.
			Writer w = new OutputStreamWriter(output, ENCODING);
			w.write(sb.toString());
			w.flush();
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only wraps the checked
			// exception.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// Write failures become unchecked, which is why the OutputStream overloads declare no
			// IOException.
			throw new IllegalStateException(e);
		}
	}

	private void writeUnit(StringBuffer sb, IContent unit, String indent) {
		// The first matching test wins, so a unit implementing several of these interfaces is
		// written as the earliest one listed.
		if (unit instanceof IOffering) {
			writeOfferingOrFix(sb, OFFERING, (IOfferingOrFix) unit, indent);
		} else if (unit instanceof IFix) {
			writeOfferingOrFix(sb, FIX, (IOfferingOrFix) unit, indent);
		} else if (unit instanceof IAssembly) {
			writeShareableEntity(sb, ASSEMBLY, (IShareableEntity) unit, new Attrs(), indent);
		} else if (unit instanceof IInstallationContext) {
			IInstallationContext ic = (IInstallationContext) unit;
			// Adaptor types are joined with commas and left out when there are none. The two
			// booleans go through the Object overload, so they are always written as true or
			// false.
			Attrs attrs = new Attrs().add(SCOPE, ic.getScope().getName()).add(ADAPTOR_TYPES, join(ic.getAdaptorTypes()))
					.add(SHAREABLE, ic.isShareable()).add(QUALIFIABLE, ic.isQualifiable());
			// These attributes are appended after id, version and visible by writeShareableEntity.
			writeShareableEntity(sb, INSTALLATION_CONTEXT, ic, attrs, indent);
		} else if (unit instanceof IShareableUnit) {
			writeShareableEntity(sb, SHAREABLE_UNIT, (IShareableEntity) unit, new Attrs(), indent);
		} else if (unit instanceof ISuFragment) {
			writeSuFragment(sb, (ISuFragment) unit, indent);
		} else if (unit instanceof IInstallableUnit) {
			writeInstallableUnit(sb, (IInstallableUnit) unit, indent);
		} else {
			throw new IllegalArgumentException(String.valueOf(unit));
		}
	}

	private Attrs unitAttrs(IContent unit) {
		// An IIdentity is written by its id, and a null version leaves the attribute out.
		return new Attrs().add(ID, unit.getIdentity()).add(VERSION, unit.getVersion());
	}

	/** Writes information, properties and builder data, the body common to all units. */
	private void writeCommon(StringBuffer sb, IContent unit, String indent) {
		// The order information, properties, builder data is fixed; the properties follow the
		// map's iteration order.
		writeInformation(sb, unit.getInformation(), indent);
		for (Iterator i = unit.getProperties().entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			// A property whose value is null is written with its name only.
			empty(sb, indent, PROPERTY, new Attrs().add(NAME, entry.getKey()).add(VALUE, entry.getValue()));
		}
		// Nothing is written here in MODE_NO_BUILDER_DATA.
		writeBuilderData(sb, unit, indent);
	}

	private void writeOfferingOrFix(StringBuffer sb, String element, IOfferingOrFix oof, String indent) {
		Attrs attrs = unitAttrs(oof);
		// A fix that is an IFixInternal also names its offering, written after id and version.
		if (oof instanceof IFixInternal)
			attrs.add(OFFERING_ID, ((IFixInternal) oof).getInternalOfferingId()).add(OFFERING_VERSION,
					((IFixInternal) oof).getInternalOfferingVersion());
		start(sb, indent, element, attrs);
		String in = indent + INDENT;
		writeCommon(sb, oof, in);
		// The assembly reference appears only when an assembly id is set; a null version leaves
		// out that attribute.
		if (oof.getAssemblyId() != null)
			empty(sb, in, ASSEMBLY_REF, new Attrs().add(ID, oof.getAssemblyId()).add(VERSION, oof.getAssemblyVersion()));
		// Offerings write their feature tree and profile includes. Every other IOfferingOrFix is
		// cast to IFix for its fix data.
		if (oof instanceof IOffering) {
			IOffering offering = (IOffering) oof;
			if (offering.getFeatureGroup() != null)
				writeFeature(sb, offering.getFeatureGroup(), in);
			for (Iterator i = offering.getIncludes().iterator(); i.hasNext();)
				writeIncludes(sb, (IOfferingIncludes) i.next(), in);
		} else {
			writeFixData(sb, (IFix) oof, in);
		}
		// Installable units always come last; other kinds of child are skipped.
		writeInstallableUnits(sb, oof.getChildren(), in);
		end(sb, indent, element);
	}

	private void writeFeature(StringBuffer sb, IFeatureBase feature, String indent) {
		Attrs attrs = new Attrs();
		String element;
		if (feature instanceof IFeatureGroup) {
			element = FEATURE_GROUP;
			// The exclusive flag is written only when true.
			attrs.add(EXCLUSIVE, ((IFeatureGroup) feature).hasMutuallyExclusiveChildren(), false);
		} else {
			element = FEATURE;
			IFeature f = (IFeature) feature;
			attrs.add(ID, f.getIdentity()).add(SELECTOR_ATTR, f.getSelectorIdentity());
		}
		FeatureKind kind = feature.getKind();
		// The kind is written for groups and features alike and is left out when null.
		attrs.add(KIND, kind);
		start(sb, indent, element, attrs);
		String in = indent + INDENT;
		writeInformation(sb, feature.getInformation(), in);
		writeBuilderData(sb, feature, in);
		writeExpression(sb, feature.getExpression(), in);
		// The kind expression is only reachable on AbstractFeatureBase. It gets a wrapper element,
		// with the expression one level deeper.
		if (feature instanceof AbstractFeatureBase) {
			ISelectionExpression kindExpression = ((AbstractFeatureBase) feature).getKindExpression();
			if (kindExpression != null) {
				start(sb, in, KIND_EXPRESSION, new Attrs());
				writeExpression(sb, kindExpression, in + INDENT);
				end(sb, in, KIND_EXPRESSION);
			}
		}
		// Child features and groups recurse after the group's own expression, so the tree nests in
		// the XML.
		if (feature instanceof IFeatureGroup) {
			for (Iterator i = ((IFeatureGroup) feature).getChildren().iterator(); i.hasNext();)
				writeFeature(sb, (IFeatureBase) i.next(), in);
		}
		end(sb, indent, element);
	}

	private void writeIncludes(StringBuffer sb, IOfferingIncludes includes, String indent) {
		start(sb, indent, INCLUDES_PROFILE, new Attrs().add(ID, includes.getProfileId()).add(DIR, includes.getProfileDir()));
		for (Iterator i = includes.getOfferingsInProfile().iterator(); i.hasNext();) {
			IOfferingIncludes.IOfferingInProfile oip = (IOfferingIncludes.IOfferingInProfile) i.next();
			// Each offering in the profile is one empty element; any of its seven attributes that
			// is null is left out. A profile with no offerings is closed in its start tag by
			// end().
			empty(sb, indent + INDENT, INCLUDES_OFFERING, new Attrs().add(ID, oip.getIdentity()).add(KIND, oip.getKind())
					.add(MIN_VERSION, oip.getMinVersion()).add(MAX_VERSION, oip.getMaxVersion()).add(NAME, oip.getName())
					.add(MIN_USER_VERSION, oip.getMinUserVersion()).add(MAX_USER_VERSION, oip.getMaxUserVersion()));
		}
		end(sb, indent, INCLUDES_PROFILE);
	}

	private void writeFixData(StringBuffer sb, IFix fix, String indent) {
		// Fix data is written in a fixed order: applicable offerings, categories, then problems
		// resolved.
		for (Iterator i = fix.getApplicableOfferings().iterator(); i.hasNext();) {
			IFixApplicableOffering ao = (IFixApplicableOffering) i.next();
			empty(sb, indent, APPLICABLE_OFFERING, new Attrs().add(ID, ao.getIdentity()).add(TOLERANCE, ao.getTolerance()));
		}
		for (Iterator i = fix.getCategories().iterator(); i.hasNext();) {
			IFixCategory category = (IFixCategory) i.next();
			empty(sb, indent, CATEGORY, new Attrs().add(ID, category.getId()).add(NAME, category.getNameKey()));
		}
		for (Iterator i = fix.getProblemsResolvedList().iterator(); i.hasNext();) {
			IProblemsResolved problems = (IProblemsResolved) i.next();
			// A problems-resolved group with no problems closes in its start tag.
			start(sb, indent, PROBLEMS_RESOLVED, new Attrs().add(DESCRIPTION, problems.getDescription()));
			for (Iterator j = problems.getProblems().iterator(); j.hasNext();) {
				IProblemResolved problem = (IProblemResolved) j.next();
				empty(sb, indent + INDENT, PROBLEM, new Attrs().add(DISPLAY_ID, problem.getDisplayId()).add(DESCRIPTION, problem.getDescription()));
			}
			end(sb, indent, PROBLEMS_RESOLVED);
		}
	}

	private void writeShareableEntity(StringBuffer sb, String element, IShareableEntity se, Attrs attrs, String indent) {
		// Visible is written only when false; the caller's attributes follow via addAll.
		Attrs all = unitAttrs(se).add(VISIBLE, se.isVisible(), true);
		all.addAll(attrs);
		start(sb, indent, element, all);
		String in = indent + INDENT;
		writeCommon(sb, se, in);
		for (Iterator i = se.getSelectors().iterator(); i.hasNext();)
			writeSelector(sb, (IContentSelector) i.next(), in);
		// An assembly's children are included entities or fragments. Any child that is not an
		// IIncludedShareableEntity is cast to IIncludedSuFragment.
		if (se instanceof IAssembly) {
			for (Iterator i = se.getChildren().iterator(); i.hasNext();) {
				Object child = i.next();
				if (child instanceof IIncludedShareableEntity)
					writeInclude(sb, (IIncludedShareableEntity) child, in);
				else
					writeIncludedFragment(sb, (IIncludedSuFragment) child, in);
			}
		} else {
			// Non-assembly entities write only their installable-unit children.
			writeInstallableUnits(sb, se.getChildren(), in);
		}
		end(sb, indent, element);
	}

	private void writeSelector(StringBuffer sb, IContentSelector selector, String indent) {
		// Private, restricted and internal are each written only when true.
		start(sb, indent, SELECTOR, new Attrs().add(ID, selector.getIdentity()).add(PRIVATE, selector.isPrivate(), false)
				.add(RESTRICTED, selector.isRestricted(), false).add(INTERNAL, selector.isInternal(), false));
		String in = indent + INDENT;
		writeInformation(sb, selector.getInformation(), in);
		writeBuilderData(sb, selector, in);
		writeExpression(sb, selector.getExpression(), in);
		// Internal selections are written as id references, not as nested selectors.
		for (Iterator i = selector.getInternalSelections().iterator(); i.hasNext();)
			empty(sb, in, INTERNAL_SELECTION, new Attrs().add(ID, ((IContentSelector) i.next()).getIdentity()));
		for (Iterator i = selector.getRequiredShareableEntities().iterator(); i.hasNext();) {
			IRequiredShareableEntity rse = (IRequiredShareableEntity) i.next();
			// The install-context flag appears only when true.
			start(sb, in, REQUIRED_SHAREABLE_ENTITY, new Attrs().add(SHAREABLE_ID, rse.getShareableId()).add(TOLERANCE, rse.getTolerance())
					.add(INSTALL_CONTEXT, rse.requiresInstallationContext(), false));
			// Each selector id goes through Attrs, so an IIdentity is written by its id and
			// anything else by toString.
			for (Iterator j = rse.getSelectorIds().iterator(); j.hasNext();)
				empty(sb, in + INDENT, SELECTOR_ID, new Attrs().add(ID, j.next()));
			end(sb, in, REQUIRED_SHAREABLE_ENTITY);
		}
		end(sb, indent, SELECTOR);
	}

	private void writeInclude(StringBuffer sb, IIncludedShareableEntity ise, String indent) {
		start(sb, indent, INCLUDE, new Attrs().add(ID, ise.getIdentity()).add(TOLERANCE, ise.getTolerance()));
		for (Iterator i = ise.getIncludedShareableEntitySelectors().iterator(); i.hasNext();) {
			IncludedShareableEntitySelector sel = (IncludedShareableEntitySelector) i.next();
			// Included-entity selectors reuse the selector element with only an id, and their
			// expression sits one level further in.
			start(sb, indent + INDENT, SELECTOR, new Attrs().add(ID, sel.getSelectorId()));
			writeExpression(sb, sel.getExpression(), indent + INDENT + INDENT);
			end(sb, indent + INDENT, SELECTOR);
		}
		end(sb, indent, INCLUDE);
	}

	private void writeIncludedFragment(StringBuffer sb, IIncludedSuFragment isf, String indent) {
		start(sb, indent, INCLUDE_FRAGMENT, new Attrs().add(ID, isf.getIdentity()).add(VERSION, isf.getVersion()));
		// Builder data comes before the expression, the same order the other writers use.
		writeBuilderData(sb, isf, indent + INDENT);
		writeExpression(sb, isf.getExpression(), indent + INDENT);
		end(sb, indent, INCLUDE_FRAGMENT);
	}

	private void writeSuFragment(StringBuffer sb, ISuFragment fragment, String indent) {
		// Strict and internal are written only when true.
		Attrs attrs = unitAttrs(fragment).add(TARGET_ID, fragment.getTargetId()).add(TARGET_TOLERANCE, fragment.getTargetTolerance())
				.add(STRICT, fragment.isStrict(), false).add(INTERNAL, fragment.isInternal(), false);
		start(sb, indent, SU_FRAGMENT, attrs);
		String in = indent + INDENT;
		writeCommon(sb, fragment, in);
		// Fragment selectors carry information, expression and internal selections only: no
		// builder data or required entities.
		for (Iterator i = fragment.getSelectors().iterator(); i.hasNext();) {
			ISuFragmentSelector selector = (ISuFragmentSelector) i.next();
			start(sb, in, SELECTOR, new Attrs().add(ID, selector.getIdentity()));
			writeInformation(sb, selector.getInformation(), in + INDENT);
			writeExpression(sb, selector.getExpression(), in + INDENT);
			for (Iterator j = selector.getInternalSelections().iterator(); j.hasNext();)
				empty(sb, in + INDENT, INTERNAL_SELECTION, new Attrs().add(ID, ((ISuFragmentSelector) j.next()).getIdentity()));
			end(sb, in, SELECTOR);
		}
		writeInstallableUnits(sb, fragment.getInstallableUnits(), in);
		end(sb, indent, SU_FRAGMENT);
	}

	/**
	 * Non-IU entries are skipped without error.
	 */
	private void writeInstallableUnits(StringBuffer sb, List children, String indent) {
		for (Iterator i = children.iterator(); i.hasNext();) {
			Object child = i.next();
			if (child instanceof IInstallableUnit)
				writeInstallableUnit(sb, (IInstallableUnit) child, indent);
		}
	}

	private void writeInstallableUnit(StringBuffer sb, IInstallableUnit iu, String indent) {
		start(sb, indent, IU, unitAttrs(iu).add(ADAPTER_ID, iu.getAdapterId()).add(UPDATE_RANGE, iu.getUpdateRange()));
		String in = indent + INDENT;
		writeCommon(sb, iu, in);
		writeExpression(sb, iu.getExpression(), in);
		// Sizes equal to SizeInfo.UNDEFINED are left out by the long overload of Attrs.add.
		SizeInfo sizeInfo = iu.getSizeInfo();
		if (sizeInfo != null)
			empty(sb, in, SIZE_INFO, new Attrs().add(DOWNLOAD_SIZE, sizeInfo.getDownloadSize()).add(INSTALL_SIZE, sizeInfo.getInstallSize()));
		IAdapterData data = iu.getAdapterData();
		if (data != null) {
			start(sb, in, ADAPTER_DATA, new Attrs());
			// the text of adapter data is escaped, so each line is a line of markup
			for (String line : data.toXML((mode & MODE_INCONSISTENT_IU_CHECK) != 0).split("\n")) { //$NON-NLS-1$
				// Empty lines are dropped, so a trailing newline from toXML leaves no blank line.
				if (line.length() > 0)
					sb.append(in).append(INDENT).append(line).append('\n');
			}
			end(sb, in, ADAPTER_DATA);
		}
		end(sb, indent, IU);
	}

	/**
	 * Writes a selection expression: a <code>selectedBy</code> leaf or an operator element over
	 * its operands.
	 */
	private void writeExpression(StringBuffer sb, ISelectionExpression expr, String indent) {
		// A null expression writes nothing, which lets callers pass getExpression() unchecked.
		if (expr == null)
			return;
		if (expr instanceof ISelectionExpression.ISelectedByOperator) {
			ISelectionExpression.ISelectionOperator op = ((ISelectionExpression.ISelectedByOperator) expr).getOperator();
			String element = operatorElement(op);
			start(sb, indent, element, new Attrs());
			// Unary operators nest their single operand. Anything else is cast as binary and
			// writes its operands in array order.
			if (op instanceof ISelectionExpression.IUnarySelectionOperator) {
				writeExpression(sb, ((ISelectionExpression.IUnarySelectionOperator) op).getOperand(), indent + INDENT);
			} else {
				ISelectionExpression[] operands = ((ISelectionExpression.IBinarySelectionOperator) op).getOperands();
				for (int i = 0; i < operands.length; i++)
					writeExpression(sb, operands[i], indent + INDENT);
			}
			end(sb, indent, element);
			return;
		}
		// Every leaf is one empty selected-by element; only its attributes tell the kinds apart.
		Attrs attrs = new Attrs();
		// The first matching test wins, so the predefined-id form, which adds a value attribute,
		// is tried before the plain id form.
		if (expr instanceof ISelectionExpression.ISelectedByPredefinedId) {
			ISelectionExpression.ISelectedByPredefinedId e = (ISelectionExpression.ISelectedByPredefinedId) expr;
			attrs.add(ID, e.getId()).add(VALUE, e.getValue());
		} else if (expr instanceof ISelectionExpression.ISelectedById) {
			attrs.add(ID, ((ISelectionExpression.ISelectedById) expr).getId());
		} else if (expr instanceof ISelectionExpression.ISelectedByBundle) {
			ISelectionExpression.ISelectedByBundle e = (ISelectionExpression.ISelectedByBundle) expr;
			attrs.add(BUNDLE, e.getBundleId()).add(CLASS, e.getClassName());
		} else if (expr instanceof ISelectionExpression.ISelectedByTarget) {
			attrs.add(TARGET, ((ISelectionExpression.ISelectedByTarget) expr).getTargetId());
		} else {
			// An unknown leaf aborts the whole document; nothing has reached the stream yet.
			throw new IllegalArgumentException(String.valueOf(expr));
		}
		empty(sb, indent, SELECTED_BY, attrs);
	}

	private static String operatorElement(ISelectionExpression.ISelectionOperator op) {
		// Casts to the concrete SelectionOperator to read its image. NOT and AND map to their
		// elements, and any other image is written as OR.
		String image = ((SelectionOperator) op).getOpImage();
		if (SelectionOperator.NOT.equals(image))
			return NOT;
		if (SelectionOperator.AND.equals(image))
			return AND;
		return OR;
	}

	private void writeInformation(StringBuffer sb, Information info, String indent) {
		if (info == null)
			return;
		// The information element holds the keys as given, not resolved text.
		empty(sb, indent, INFORMATION, new Attrs().add(NAME, info.getNameKey()).add(VERSION, info.getVersionKey())
				.add(PROVIDER, info.getProviderKey()).add(DESCRIPTION, info.getDescriptionKey()));
	}

	private void writeBuilderData(StringBuffer sb, IBuilderDataOwner owner, String indent) {
		if ((mode & MODE_NO_BUILDER_DATA) != 0)
			return;
		IBuilderData[] data = owner.getBuilderData();
		for (int i = 0; i < data.length; i++)
			writeBuildDataElement(sb, data[i], indent);
	}

	private void writeBuildDataElement(StringBuffer sb, IBuildDataElement element, String indent) {
		// The prefix is the one start() declares on the root element.
		String name = IBuilderData.NS_PREFIX + ':' + element.getName();
		Attrs attrs = new Attrs();
		String[] names = element.getAttributeNames();
		// Attributes keep the order of getAttributeNames.
		for (int i = 0; i < names.length; i++)
			attrs.add(names[i], element.getAttribute(names[i]));
		IBuildDataElement[] children = element.getChildren();
		String value = element.getValue();
		// With neither children nor value, the element is self-closing.
		if (children.length == 0 && value == null) {
			empty(sb, indent, name, attrs);
			return;
		}
		// Written by hand rather than with start and end, so a value sits on the start tag's line
		// and lastStartEnd is left alone. For value "a<b" with no children the result is one line,
		// <prefix:name>a&lt;b</prefix:name>.
		sb.append(indent);
		openTag(sb, name, attrs);
		sb.append('>');
		if (value != null)
			sb.append(XMLUtil.escape(value));
		// With children, the value is followed by a newline and the nested elements, and the
		// closing tag is indented to match the start tag.
		if (children.length > 0) {
			sb.append('\n');
			for (int i = 0; i < children.length; i++)
				writeBuildDataElement(sb, children[i], indent + INDENT);
			sb.append(indent);
		}
		sb.append("</").append(name).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String join(String[] values) {
		// Returning null leaves the attribute out. For {"a","b"} the result is "a,b".
		if (values == null || values.length == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	private static void openTag(StringBuffer sb, String element, Attrs attrs) {
		sb.append('<').append(element);
		// pairs alternates name and value, hence the step of 2.
		for (int i = 0; i < attrs.pairs.size(); i += 2) {
			sb.append(' ').append(attrs.pairs.get(i)).append("=\""); //$NON-NLS-1$
			// Values are escaped; attribute names are appended as they are.
			sb.append(XMLUtil.escape((String) attrs.pairs.get(i + 1))).append('"');
		}
	}

	private void start(StringBuffer sb, String indent, String element, Attrs attrs) {
		sb.append(indent);
		openTag(sb, element, attrs);
		// The namespace for builder-data elements is declared once, on the root element only.
		if (indent.length() == 0 && isRoot(element))
			sb.append(" xmlns:").append(IBuilderData.NS_PREFIX).append("=\"").append(IBuilderData.NS_URI).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(">\n"); //$NON-NLS-1$
		// Marks the buffer length just after ">\n", so end() can tell whether anything followed
		// this start tag.
		lastStartEnd = sb.length();
	}

	private static boolean isRoot(String element) {
		// Compares references, so only the interface's own constants match; an equal string built
		// elsewhere would not count as a root.
		return element == OFFERING || element == FIX || element == ASSEMBLY || element == SHAREABLE_UNIT || element == INSTALLATION_CONTEXT
				|| element == SU_FRAGMENT || element == IU;
	}

	/** Ends an element; one with no content is closed in its start tag. */
	private void end(StringBuffer sb, String indent, String element) {
		// Nothing was appended since the last start tag, so its ">\n" (2 chars) is replaced. For
		// example <selector id="x">\n becomes <selector id="x"/>\n. Only the most recent start tag
		// can collapse, because any child text moves the length past the mark.
		if (sb.length() == lastStartEnd) {
			sb.setLength(sb.length() - 2);
			sb.append("/>\n"); //$NON-NLS-1$
		} else {
			sb.append(indent).append("</").append(element).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Does not move lastStartEnd, so a parent that contains only empty children still gets a real
	 * closing tag.
	 */
	private static void empty(StringBuffer sb, String indent, String element, Attrs attrs) {
		sb.append(indent);
		openTag(sb, element, attrs);
		sb.append("/>\n"); //$NON-NLS-1$
	}

	/** Attribute names and values in order; a null value leaves its attribute out. */
	private static class Attrs {
		/**
		 * Flat list: names at even indexes, string values at the following odd ones.
		 */
		final List pairs = new ArrayList(8);

		Attrs add(String name, Object value) {
			if (value != null) {
				pairs.add(name);
				// An IIdentity is written by its id, anything else by toString.
				pairs.add(value instanceof IIdentity ? ((IIdentity) value).getId() : value.toString());
			}
			return this;
		}

		/** Adds a flag only when it differs from its default. */
		Attrs add(String name, boolean value, boolean defaultValue) {
			// A flag equal to its default is left out, so the reader must apply the same default.
			return value == defaultValue ? this : add(name, Boolean.toString(value));
		}

		Attrs add(String name, long value) {
			// SizeInfo.UNDEFINED means no attribute.
			return value == SizeInfo.UNDEFINED ? this : add(name, Long.toString(value));
		}

		void addAll(Attrs other) {
			// Appends after this object's own pairs without merging, so a name present in both
			// would be written twice.
			pairs.addAll(other.pairs);
		}
	}
}
