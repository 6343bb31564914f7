/*
 * Drives a depth-first walk from walkIncludes. Each unit passes through walk, which records it in
 * an identity map shared by the whole walk, runs doUnit and then doAssembly or doShareableUnit,
 * and then descends according to the unit's kind. walkChildren follows installable units only, and
 * unresolved decides through canHaveUnresolvedIncludes whether a missing link ends the walk. Hook
 * failures and unresolved links both surface as InvocationTargetException.
 */
package com.ibm.cic.common.core.model;

import java.lang.reflect.InvocationTargetException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Walks a unit and everything it includes: an offering or fix, its installable units and its
 * assembly; an assembly and the shareable entities and fragments it includes; a shareable unit or
 * fragment and its installable units. Each unit is visited once; subclasses override the hooks.
 */
public abstract class Walker {

	/**
	 * Visits the unit and all units it includes. A hook that throws, or an include that is not
	 * resolved while {@link #canHaveUnresolvedIncludes()} is false, ends the walk.
	 * 
	 * @param unit the unit to start from
	 * @throws InvocationTargetException wrapping the exception of a hook, or an
	 *             IllegalStateException naming an unresolved include
	 */
	public void walkIncludes(IContent unit) throws InvocationTargetException {
		// A fresh identity map per call, so keys compare by reference: two distinct objects with
		// equal id and version are both visited, and a later walk starts over.
		walk(unit, new IdentityHashMap<IContent, IContent>());
	}

	/**
	 * Called for every unit reached, before its kind-specific hook.
	 */
	public void doUnit(IContent unit) throws Exception {
	}

	public void doAssembly(IAssembly assembly) throws Exception {
	}

	/**
	 * Not called for assemblies, which take the first branch; fragments and installable units get
	 * doUnit alone.
	 */
	public void doShareableUnit(IShareableUnit su) throws Exception {
	}

	/**
	 * Tells whether an offering whose assembly is not resolved, or an included entity or fragment
	 * that is not resolved, is passed over (true) or ends the walk (false).
	 * 
	 * @return false by default
	 */
	protected boolean canHaveUnresolvedIncludes() {
		return false;
	}

	private void walk(IContent unit, Map<IContent, IContent> visited) throws InvocationTargetException {
		// put returns the earlier mapping, so non-null means this very object was reached before;
		// this also ends cycles among includes.
		if (visited.put(unit, unit) != null)
			return;
		try {
			doUnit(unit);
			if (unit instanceof IAssembly) {
				doAssembly((IAssembly) unit);
			} else if (unit instanceof IShareableUnit) {
				doShareableUnit((IShareableUnit) unit);
			}
		} catch (Exception e) {
			// The wrapped exception propagates out of every level, ending the whole walk.
			throw new InvocationTargetException(e);
		}
		if (unit instanceof IOfferingOrFix) {
			IOfferingOrFix oof = (IOfferingOrFix) unit;
			walkChildren(unit, visited);
			IAssembly assembly = oof.getAssembly();
			if (assembly != null) {
				walk(assembly, visited);
			} else if (oof.getAssemblyId() != null) {
				// Reached only when an assembly id is given but no assembly was set; an offering
				// with neither is walked without complaint.
				unresolved(unit, oof.getAssemblyId());
			}
		} else if (unit instanceof IAssembly) {
			for (Iterator i = unit.getChildren().iterator(); i.hasNext();) {
				Object child = i.next();
				IContent included = null;
				IIdentity id = null;
				if (child instanceof IIncludedShareableEntity) {
					included = ((IIncludedShareableEntity) child).getShareableEntity();
					id = ((IIncludedShareableEntity) child).getIdentity();
				} else if (child instanceof IIncludedSuFragment) {
					included = ((IIncludedSuFragment) child).getSuFragment();
					id = ((IIncludedSuFragment) child).getIdentity();
				}
				if (included != null) {
					walk(included, visited);
				} else {
					// An include whose entity or fragment was never set goes to unresolved with
					// the include's own id.
					unresolved(unit, id);
				}
			}
		} else if (unit instanceof IShareableUnit || unit instanceof ISuFragment) {
			// Installable units match none of these branches, so the walk stops at them.
			walkChildren(unit, visited);
		}
	}

	private void walkChildren(IContent unit, Map<IContent, IContent> visited) throws InvocationTargetException {
		if (!unit.hasChildren())
			return;
		for (Iterator i = unit.getChildren().iterator(); i.hasNext();) {
			Object child = i.next();
			if (child instanceof IInstallableUnit) {
				walk((IInstallableUnit) child, visited);
			}
		}
	}

	private void unresolved(IContent unit, IIdentity includeId) throws InvocationTargetException {
		if (!canHaveUnresolvedIncludes()) {
			// Example message: unresolved include a.b in my.assembly 1.0.0; when
			// canHaveUnresolvedIncludes is true the include is skipped and its siblings are still
			// walked.
			throw new InvocationTargetException(new IllegalStateException("unresolved include " + includeId + " in " + unit.getIdentity() + ' ' + unit.getVersion())); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
