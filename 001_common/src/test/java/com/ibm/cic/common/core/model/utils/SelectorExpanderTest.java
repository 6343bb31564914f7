/*
 * Builds an assembly and a shareable unit in code, links them with an included entity, and expands
 * chosen assembly selectors with SelectorExpander. build must run before expand, since both use
 * the assembly and su fields, and each test rebuilds them. The expander maps assembly selectors
 * through the included selectors to the unit's own selectors. It then returns the IUs whose
 * expression holds plus those with no expression, a map from entity to its selected selectors, and
 * a status that reports included selectors the entity lacks.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.preferences.CicCommonSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.cic.common.core.model.CicFactory;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.IncludedShareableEntity;
import com.ibm.cic.common.core.model.IncludedShareableEntitySelector;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.internal.Expressions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * An assembly's selectors are expanded through an included shareable unit down to its IUs.
 */
public class SelectorExpanderTest {

	static {
		// An application sets the access rights mode; without the native library there is no default.
		CicCommonSettings.setAccessRightsMode(CicCommonSettings.AccessRights.NON_ADMIN_MODE);
	}

	private static final Version V1 = new Version(1, 0, 0);

	/**
	 * Set by build and read by expand and the assertions; null until build runs.
	 */
	private IAssembly assembly;
	private IShareableUnit su;

	/**
	 * Assembly a (selectors base, extra) includes su s, selecting s.core by base and s.opt (or
	 * the given selector id) by extra. s holds iu1 (core), iu2 (opt) and iu3 (no expression).
	 */
	private void build(String optSelectorId) {
		CicFactory factory = CicFactory.getInstance();
		assembly = factory.createAssembly(new SimpleIdentity("a"), V1); //$NON-NLS-1$
		// These calls with true come before expand's lookups with false, which must find these
		// same selectors.
		assembly.getSelector(new SimpleIdentity("base"), true); //$NON-NLS-1$
		assembly.getSelector(new SimpleIdentity("extra"), true); //$NON-NLS-1$
		su = factory.createShareableUnit(new SimpleIdentity("s"), V1); //$NON-NLS-1$
		su.getSelector(new SimpleIdentity("core"), true); //$NON-NLS-1$
		su.getSelector(new SimpleIdentity("opt"), true); //$NON-NLS-1$
		su.addInstallableUnit(iu("iu1", "core")); //$NON-NLS-1$ //$NON-NLS-2$
		su.addInstallableUnit(iu("iu2", "opt")); //$NON-NLS-1$ //$NON-NLS-2$
		su.addInstallableUnit(iu("iu3", null)); //$NON-NLS-1$
		// The range [1.0.0,2.0.0) covers the unit's version 1.0.0, and setShareableEntity links
		// the built unit to the entity.
		IncludedShareableEntity ise = new IncludedShareableEntity(new SimpleIdentity("s"), new VersionRange("[1.0.0,2.0.0)")); //$NON-NLS-1$ //$NON-NLS-2$
		ise.setShareableEntity(su);
		// Maps the unit's core selector to the assembly expression base, so core is chosen when
		// base is.
		ise.addIncludedSelector(new IncludedShareableEntitySelector(new SimpleIdentity("core"), Expressions.byId("base"))); //$NON-NLS-1$ //$NON-NLS-2$
		// With an id the unit lacks, such as nosuch, expansion reports an error.
		ise.addIncludedSelector(new IncludedShareableEntitySelector(new SimpleIdentity(optSelectorId), Expressions.byId("extra"))); //$NON-NLS-1$
		assembly.addChild(ise);
	}

	private IInstallableUnit iu(String id, String selectorId) {
		IInstallableUnit iu = CicFactory.getInstance().createInstallableUnit(new SimpleIdentity(id), V1);
		// A null selector id leaves the IU without an expression, so it is taken whenever its unit
		// is expanded, as iu3 shows.
		if (selectorId != null)
			iu.setExpression(Expressions.byId(selectorId));
		return iu;
	}

	private SelectorExpander expand(String... selectorIds) {
		// LinkedHashSet keeps the given order and drops repeated ids.
		Set<IContentSelector> selectors = new LinkedHashSet<IContentSelector>();
		for (String id : selectorIds)
			selectors.add(assembly.getSelector(new SimpleIdentity(id), false));
		SelectorExpander expander = new SelectorExpander(assembly, selectors);
		// Results are read only after expand has run.
		expander.expand(new NullProgressMonitor());
		return expander;
	}

	private static Set<String> ids(IInstallableUnit[] ius) {
		// TreeSet sorts the ids, so the expected strings do not depend on the expander's order.
		Set<String> result = new TreeSet<String>();
		for (IInstallableUnit iu : ius)
			result.add(iu.getIdentity().getId());
		return result;
	}

	@Test
	public void selectsIUsOfTheSelectedSelectorsAndThoseWithoutExpression() {
		build("opt"); //$NON-NLS-1$
		SelectorExpander expander = expand("base"); //$NON-NLS-1$
		assertTrue(expander.getExpansionStatus().isOK());
		// base selects core, so iu1 is in; iu2 needs opt through extra; iu3 has no expression and
		// is in.
		assertEquals("[iu1, iu3]", ids(expander.getIUs()).toString()); //$NON-NLS-1$
		// For su, the entity map holds only its core selector.
		assertEquals(Collections.singleton(su.getSelector(new SimpleIdentity("core"), false)), expander.getShareableEntityMap().get(su)); //$NON-NLS-1$

		// Adding extra selects opt as well, so all three IUs are in.
		assertEquals("[iu1, iu2, iu3]", ids(expand("base", "extra").getIUs()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void includedSelectorMissingFromTheEntityIsAnError() {
		build("nosuch"); //$NON-NLS-1$
		// The extra mapping names nosuch, which su does not define, and the first child's message
		// must name it.
		IStatus status = expand("base", "extra").getExpansionStatus(); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(status.isOK());
		assertTrue(status.getChildren()[0].getMessage(), status.getChildren()[0].getMessage().contains("nosuch")); //$NON-NLS-1$
	}
}
