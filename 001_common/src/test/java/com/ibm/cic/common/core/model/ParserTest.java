/*
 * Parses the metadata files of a resource directory one by one and all together, and parses inline
 * XML strings, then checks the resulting model. The model covers offerings with feature groups and
 * includes, installation contexts, fixes, assemblies, and the links parseAll makes between units.
 * parse fails the test unless the parser status is OK, and byId indexes contents by id. errors
 * collects the child status messages of an inline parse plus a "no content" marker. metaDir, parse
 * and byId are also used by WriterTest.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.adapterdata.IInstallSizeInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * Metadata is parsed from a file, a stream or a directory (jars: see {@link WriterTest}).
 */
public class ParserTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	/**
	 * Finds the directory through one known file in it, so every metadata file beside that file
	 * can be listed or parsed; going through a URI decodes escaped characters in the path.
	 */
	static File metaDir() throws Exception {
		return new File(ParserTest.class.getResource("meta/com.example.offering_1.0.0.offering").toURI()).getParentFile(); //$NON-NLS-1$
	}

	static IContent parse(String name) throws Exception {
		// A fresh parser per call, so the status checked belongs to this parse alone.
		Parser parser = new Parser(null);
		IContent content = parser.parse(new File(metaDir(), name));
		assertTrue(parser.getStatus().toString(), parser.getStatus().isOK());
		return content;
	}

	/**
	 * Takes a raw List because the contents arrive as plain objects; if two contents share an id,
	 * the later one replaces the earlier.
	 */
	static Map<String, IContent> byId(List contents) {
		Map<String, IContent> result = new HashMap<String, IContent>();
		for (Object o : contents)
			result.put(((IContent) o).getIdentity().getId(), (IContent) o);
		return result;
	}

	@Test
	public void parsesOfferingWithFeaturesAndIUs() throws Exception {
		IOffering offering = (IOffering) parse("com.example.offering_1.0.0.offering"); //$NON-NLS-1$
		assertEquals(new Version(1, 0, 0), offering.getVersion());
		assertEquals("Example Offering", offering.getInformation().getName()); //$NON-NLS-1$
		// Property values come back as the raw range text.
		assertEquals("[1.0.0,2.0.0)", offering.getProperty("agent.tolerance")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("com.example.assembly", offering.getAssemblyId().getId()); //$NON-NLS-1$

		IFeatureGroup root = offering.getFeatureGroup();
		// The root group has three children; features and groups are listed apart, so
		// getFeatures().get(1) is the second feature and getGroups().get(0) the first nested
		// group.
		assertEquals(3, root.getChildren().size());
		IFeature docs = (IFeature) root.getFeatures().get(1);
		assertEquals("docs", docs.getSelectorIdentity().getId()); //$NON-NLS-1$
		assertEquals("Guides & samples", docs.getInformation().getDescription()); //$NON-NLS-1$
		assertFalse(docs.isSelectedByDefault());
		IFeatureGroup platform = (IFeatureGroup) root.getGroups().get(0);
		// The nested platform group allows only one of its features to be selected.
		assertTrue(platform.hasMutuallyExclusiveChildren());
		IFeature windows = (IFeature) platform.getFeatures().get(0);
		assertSame(FeatureKind.DYNAMICALLY_SELECTED, windows.getKind());
		IFeature other = (IFeature) platform.getFeatures().get(1);
		assertTrue(other.getExpression() instanceof ISelectionExpression.ISelectedByOperator);

		// Only the first includes element is checked.
		IOfferingIncludes includes = offering.getIncludes().iterator().next();
		assertEquals("/opt/shared", includes.getProfileDir()); //$NON-NLS-1$
		assertTrue(includes.getOfferingsInProfile().get(0).getKind().isRequired());

		IInstallableUnit iu = (IInstallableUnit) offering.getChildren().get(0);
		// Child IUs are linked back to the offering that holds them.
		assertSame(offering, iu.getParent());
		assertEquals("mkdir", iu.getAdapterData().getChild(0).getElementName()); //$NON-NLS-1$
	}

	@Test
	public void parsesInstallableUnitsWithAdapterDataWithoutHost() throws Exception {
		IInstallationContext ic = (IInstallationContext) parse("com.example.ic_1.0.0.su"); //$NON-NLS-1$
		assertSame(InstallationContextScope.PROFILE_SCOPE, ic.getScope());
		assertEquals(2, ic.getAdaptorTypes().length);
		IInstallableUnit core = (IInstallableUnit) ic.getChildren().get(0);
		// The IU's expression selects by the id "core".
		assertEquals("core", ((ISelectionExpression.ISelectedById) core.getExpression()).getId()); //$NON-NLS-1$
		assertEquals(1000, core.getSizeInfo().getDownloadSize());
		// artifacts, sizeInfo, mkdir and the adapter's own extract element are all kept
		assertEquals(4, core.getAdapterData().getChildCount());
		// The install size 2500 is read from the adapter data, separate from the download size of
		// 1000 in the IU's own size info.
		assertEquals(2500, ((IInstallSizeInfo) core.getAdapterData().getInstallSizes().iterator().next()).getInstallSize());

		IFix fix = (IFix) parse("com.example.fix_1.0.1.fix"); //$NON-NLS-1$
		assertTrue(fix.isEnhancedFix());
		// The tolerance prints as a half-open range: 1.0.0 is included and 1.0.1 is excluded.
		assertEquals("[1.0.0,1.0.1)", fix.getApplicableOfferings().get(0).getTolerance().toString()); //$NON-NLS-1$
		assertEquals("Security", ((IFixCategory) fix.getCategories().get(0)).getName()); //$NON-NLS-1$
		IProblemsResolved problems = (IProblemsResolved) fix.getProblemsResolvedList().get(0);
		assertEquals("PR-2", ((IProblemResolved) problems.getProblems().get(1)).getDisplayId()); //$NON-NLS-1$
	}

	@Test
	public void parsesDirectoryAndLinksUnits() throws Exception {
		Parser parser = new Parser(null);
		// parseAll reads every file in the directory and links references between them, so the
		// assembly reached through the offering is the same object parsed from its own file.
		ICicResolver resolver = parser.parseAll(metaDir());
		assertTrue(parser.getStatus().toString(), parser.getStatus().isOK());
		Map<String, IContent> units = byId(resolver.getContents());
		// Five units: the offering, the assembly, the installation context, its nl fragment and
		// the fix.
		assertEquals(5, units.size());

		IOffering offering = (IOffering) units.get("com.example.offering"); //$NON-NLS-1$
		IAssembly assembly = (IAssembly) units.get("com.example.assembly"); //$NON-NLS-1$
		assertSame(assembly, offering.getAssembly());
		IFeature main = (IFeature) offering.getFeatureGroup().getFeatures().get(0);
		// The feature's selector is the object the assembly declares under "main", not a copy.
		assertSame(assembly.getSelector(new SimpleIdentity("main"), false), main.getSelector()); //$NON-NLS-1$
		IIncludedShareableEntity include = (IIncludedShareableEntity) assembly.getChildren().get(0);
		assertSame(units.get("com.example.ic"), include.getShareableEntity()); //$NON-NLS-1$
		IIncludedSuFragment fragment = (IIncludedSuFragment) assembly.getChildren().get(1);
		assertSame(units.get("com.example.ic.nl"), fragment.getSuFragment()); //$NON-NLS-1$

		// selections inside the assembly are linked to the selectors they name
		IContentSelector win = assembly.getSelector(new SimpleIdentity("win"), false); //$NON-NLS-1$
		assertSame(assembly.getSelector(new SimpleIdentity("main"), false), win.getInternalSelections().iterator().next()); //$NON-NLS-1$
		IRequiredShareableEntity rse = (IRequiredShareableEntity) assembly.getSelector(new SimpleIdentity("main"), false) //$NON-NLS-1$
				.getRequiredShareableEntities().iterator().next();
		assertTrue(rse.requiresInstallationContext());
		// getSelectorIds is compared as a set holding the single id "core".
		assertEquals(Collections.singleton(new SimpleIdentity("core")), rse.getSelectorIds()); //$NON-NLS-1$
	}

	/**
	 * Parses xml as if from a file named test.offering and returns one message per child status,
	 * plus "no content" when the parser returns null.
	 */
	private static List<String> errors(String xml) throws Exception {
		Parser parser = new Parser(null);
		InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8")); //$NON-NLS-1$
		IContent content = parser.parse(is, "test.offering"); //$NON-NLS-1$
		// Every message must have its {0} placeholder filled in.
		assertFalse(parser.getStatus().getMessage(), parser.getStatus().getMessage().contains("{0}")); //$NON-NLS-1$
		List<String> result = new ArrayList<String>();
		for (IStatus s : parser.getStatus().getChildren())
			result.add(s.getMessage());
		if (content == null)
			result.add("no content"); //$NON-NLS-1$
		return result;
	}

	/**
	 * Substring search over all messages; returns true as soon as one message contains part.
	 */
	private static boolean contains(List<String> messages, String part) {
		for (Iterator<String> i = messages.iterator(); i.hasNext();) {
			if (i.next().indexOf(part) >= 0)
				return true;
		}
		return false;
	}

	@Test
	public void reportsVersionAndStructureErrors() throws Exception {
		String unit = "<offering id='o' version='1.0.0'/>"; //$NON-NLS-1$
		// With the 0.0.4 processing instruction the unit parses cleanly; without it, one error is
		// reported.
		assertEquals(0, errors("<?metadata version='0.0.4'?>" + unit).size()); //$NON-NLS-1$
		assertEquals(1, errors(unit).size());
		// Version 0.1.0 is refused: a message names the version and no content comes back.
		List<String> newer = errors("<?metadata version='0.1.0'?>" + unit); //$NON-NLS-1$
		assertTrue(newer.toString(), contains(newer, "0.1.0") && contains(newer, "no content")); //$NON-NLS-1$ //$NON-NLS-2$

		String pi = "<?metadata version='0.0.4'?>"; //$NON-NLS-1$
		// one expression per element; a dynamic feature needs its expression, others may have none
		assertEquals(1, errors(pi + "<assembly id='a' version='1.0.0'><selector id='s'><selectedBy id='x'/><selectedBy id='y'/></selector></assembly>").size()); //$NON-NLS-1$
		// A dynamic feature with no kindExpression gives one error.
		assertEquals(1, errors(pi + "<offering id='o' version='1.0.0'><featureGroup><feature id='f' kind='dynamic'/></featureGroup></offering>").size()); //$NON-NLS-1$
		// A default feature that still has a kindExpression also gives one error.
		assertEquals(1, errors(pi + "<offering id='o' version='1.0.0'><featureGroup><feature id='f' kind='default'><kindExpression><selectedBy id='x'/></kindExpression></feature></featureGroup></offering>").size()); //$NON-NLS-1$
		// a selector may not be named after a predefined selector; a predefined one needs a value,
		// but isBeta alone (as the writer writes it) holds in beta mode
		assertEquals(1, errors(pi + "<assembly id='a' version='1.0.0'><selector id='os'/></assembly>").size()); //$NON-NLS-1$
		assertEquals(1, errors(pi + "<iu id='i' version='1.0.0'><selectedBy id='arch'/></iu>").size()); //$NON-NLS-1$
		assertEquals(0, errors(pi + "<iu id='i' version='1.0.0'><selectedBy id='isBeta'/></iu>").size()); //$NON-NLS-1$
		// An and element with no operands gives one error.
		assertEquals(1, errors(pi + "<iu id='i' version='1.0.0'><and/></iu>").size()); //$NON-NLS-1$
	}

	@Test
	public void readsBuilderDataOnlyWhenAsked() throws Exception {
		// The build prefix is bound to IBuilderData.NS_URI, so these elements are builder data.
		String xml = "<?metadata version='0.0.4'?><iu id='i' version='1.0.0' xmlns:build='" + IBuilderData.NS_URI //$NON-NLS-1$
				+ "'><build:source path='src'><build:file>a.txt</build:file><build:buildId/></build:source></iu>"; //$NON-NLS-1$
		Parser parser = new Parser(null);
		IContent plain = parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), "i.iu"); //$NON-NLS-1$ //$NON-NLS-2$
		// By default, elements in that namespace are skipped and no builder data is kept.
		assertEquals(0, plain.getBuilderData().length);
		parser.setParseBuildData(true);
		IContent withData = parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), "i.iu"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(parser.getStatus().isOK());
		IBuilderData data = withData.getBuilderData()[0];
		assertEquals("src", data.getAttribute("path")); //$NON-NLS-1$ //$NON-NLS-2$
		// Text content becomes a child's value; a source element holding only children has a null
		// value, as the last check shows.
		assertEquals("a.txt", data.getChildren()[0].getValue()); //$NON-NLS-1$
		assertEquals("buildId", data.getChildren()[1].getName()); //$NON-NLS-1$
		assertNull(data.getValue());
	}
}
