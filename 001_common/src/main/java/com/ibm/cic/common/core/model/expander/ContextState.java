/*
 * Tracks the expander's state for one installation context and, through createSubContext, a tree
 * of child contexts. It records which shareable entities (SEs) are queued for expansion and which
 * are done, the requirements each SE declares, the tolerances SEs place on other ids, selector
 * selections saved by id, the IUs gathered per parent item and a lazily built error status.
 * Expansion runs by queuing ids with addInclude and taking them back from nextReady until allDone,
 * while selectDependentSelectors pulls in internal selections and records requirements. Selection
 * itself is delegated to a SelectorContext installed once by setSelectorContext. After expansion,
 * checkRSEs, resolve and validate report problems, and freeMemory drops the queue, done set,
 * collected contexts and saved selections, so nextReady, allDone, addInclude, saveSelection and
 * logSizeStats cannot run after it.
 */
package com.ibm.cic.common.core.model.expander;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallableUnitContainer;
import com.ibm.cic.common.core.model.IInstallationContext;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IRequiredShareableEntity;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableItem;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.model.utils.SelectorContext;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.Comparators;
import com.ibm.cic.common.core.utils.MapList;
import com.ibm.cic.common.core.utils.MapMap;
import com.ibm.cic.common.core.utils.MapSet;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.core.utils.VersionUtil;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Maintains state information for the expander. The expander creates a state
 * object for every installation context it visits.
 */
class ContextState extends SimpleContextState implements IContextState {

	private static final Logger log = SelectorExpander.log;
	/**
	 * Child loggers of the expander's logger; their debug levels gate the dumps in logSizeStats
	 * and logSEs.
	 */
	private static final Logger sizeLog = Logger.getLogger(log, "sizes"); //$NON-NLS-1$
	private static final Logger seLog = Logger.getLogger(log, "ses"); //$NON-NLS-1$

	/**
	 * Placeholder used until setSelectorContext runs; selecting or deselecting through it throws,
	 * so any selection made before a real context is installed fails at once. Other queries keep
	 * SelectorContext's own behaviour.
	 */
	private static final SelectorContext NULL_CONTEXT = new SelectorContext() {
		@Override
		public void select(IShareableEntity se, Set<IContentSelector> selectors) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void select(IShareableEntity se, IContentSelector selector) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void deselect(IShareableEntity se, IContentSelector selector) {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Created on the first error by addStatus; collectStatus hands it to the caller and nulls it.
	 */
	private CicMultiStatus status = null;

	/** Ids of SEs: included from top code but not yet completely expanded */
	private Set<IIdentity> included = new LinkedHashSet<IIdentity>(32);
	/** Required SEs mapped to the SE requiring them, checked after expansion */
	private final Map<IRequiredShareableEntity, IShareableEntity> required = new LinkedHashMap<IRequiredShareableEntity, IShareableEntity>(
			32);
	/** Ids of SEs: completely expanded -- includes DUMMY SE */
	private Set<IIdentity> done = new HashSet<IIdentity>(32);

	/**
	 * Starts as NULL_CONTEXT; the assert in setSelectorContext allows it to be replaced only once.
	 */
	private SelectorContext selectorContext = NULL_CONTEXT;
	/** Map of SE -> IU list */
	private final MapList<IShareableItem, IInstallableUnit> ius = MapList.newMapList();

	/** Resolved installation context */
	private IInstallationContext ic = null;
	/** Map of actual ICs found during collecting phase. Freed by freeMemory */
	private Map<IIdentity, IInstallationContext> ics = new HashMap<IIdentity, IInstallationContext>(4);

	/**
	 * Set by the three report methods; hasToleranceError() ORs this flag over the whole subtree.
	 */
	private boolean hasToleranceError = false;

	/** Selector tolerances saved per SE id and selector id */
	private MapMap<IIdentity, IIdentity, VersionRange> savedSelections = MapMap.newHashHash();

	ContextState() {
		// Root state: no id and no parent; children are made through createSubContext.
		this(null, null);
	}

	private ContextState(IIdentity id, ContextState parent) {
		super(id, parent);
		// Seeding done with DUMMY makes allDepsDone treat any dependency on DUMMY as finished from
		// the start.
		this.done.add(DUMMY);
	}

	@Override
	SimpleContextState createSubContext(IIdentity childId) {
		// Building ContextState children here is what makes the unchecked cast in getSubContexts
		// hold.
		return new ContextState(childId, this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(32);
		// Produces text such as "root (3 SEs, 1 fragments [...])"; the fragment count and child
		// list appear only when non-empty.
		sb.append(isRoot() ? "root" : getFullId()).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(getShareableEntities().size()).append(" SEs"); //$NON-NLS-1$
		if (!getSuFragments().isEmpty()) {
			sb.append(", ").append(getSuFragments().size()).append(" fragments"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!getSubContexts().isEmpty()) {
			sb.append(' ').append(getSubContexts());
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Empty means no sub contexts and no IUs; resolve uses this so a context with no content is
	 * never reported as unresolved.
	 */
	private boolean isEmpty() {
		if (getSubContexts().isEmpty() && ius.isEmpty())
			return true;
		else
			return false;
	}

	@Override
	public Collection<IInstallableUnit> getIUs() {
		// Sized for about two IUs per key; every per-item list is copied into the new list.
		List<IInstallableUnit> result = new ArrayList<IInstallableUnit>(2 * ius.size());
		for (List<IInstallableUnit> list : ius.valuesIterable()) {
			result.addAll(list);
		}
		return result;
	}

	@Override
	public List<IInstallableUnit> getIUs(IShareableItem si) {
		return ius.get(si);
	}

	@Override
	public void ensureSubContext(IIdentity childId) {
		// Called only for getSubContext's side effect; the returned context is discarded.
		getSubContext(childId);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<ContextState> getSubContexts() {
		// The cast holds because createSubContext always builds ContextState children.
		return (Collection<ContextState>) super.getSubContexts();
	}

	@Override
	public Collection<IShareableEntity> getShareableEntities() {
		return selectorContext.getShareableEntities();
	}

	@Override
	public Set<IContentSelector> getSelected(IShareableEntity se) {
		return selectorContext.getSelected(se);
	}

	@Override
	public Map<IIdentity, VersionRange> getTolerances(IShareableEntity se) {
		// Filled by addTolerance from both include and require tolerances.
		return tolerances.get(se);
	}

	/**
	 * For each fragment, adds the selected IUs of every shareable unit it targets, then recurses
	 * into sub contexts so the whole tree is covered.
	 */
	public void addFragmentIUs() {
		if (hasSuFragments()) {
			for (Map.Entry<ISuFragment, List<IShareableUnit>> entry : getFragmentMap().entrySet()) {
				ISuFragment fragment = entry.getKey();
				// Scoped per fragment: if a fragment targets two versions of the same unit, each
				// of its IUs is still added once.
				Set<IInstallableUnit> seen = new HashSet<IInstallableUnit>();
				for (IShareableUnit su : entry.getValue()) {
					for (IInstallableUnit iu : getSelectedIUs(su, fragment)) {
						if (seen.add(iu))
							add(iu);
					}
				}
			}
		}
		for (ContextState subContext : getSubContexts()) {
			subContext.addFragmentIUs();
		}
	}

	/**
	 * Indexes fragments by target id, then matches every SE in this context whose version lies in
	 * a fragment's target tolerance. Units become the result; assembly targets are gathered only
	 * to report errors. For example, fragment F targeting X in [1.0,2.0) maps to unit X 1.5, but
	 * if only assembly X 1.5 is present an error is added.
	 */
	@Override
	public MapList<ISuFragment, IShareableUnit> getFragmentMap() {

		MapList<IIdentity, ISuFragment> targetToFragment = MapList.newMapList();
		for (Set<ISuFragment> fragmentSet : getSuFragments().valuesIterable()) {
			for (ISuFragment fragment : fragmentSet) {
				targetToFragment.add(fragment.getTargetId(), fragment);
			}
		}
		if (targetToFragment.isEmpty())
			return MapList.empty();

		MapList<ISuFragment, IShareableUnit> result = MapList.newMapList();
		MapList<ISuFragment, IAssembly> fragmentTargetsAssembly = MapList.newMapList();

		for (IShareableEntity se : getShareableEntities()) {
			for (ISuFragment fragment : targetToFragment.get(se.getIdentity())) {
				if (fragment.getTargetTolerance().isIncluded(se.getVersion())) {
					if (se instanceof IShareableUnit) {
						result.add(fragment, (IShareableUnit) se);
					} else {
						// Any SE that is not a shareable unit is treated as an assembly here.
						fragmentTargetsAssembly.add(fragment, (IAssembly) se);
					}
				}
			}
		}
		Set<Map.Entry<ISuFragment, List<IAssembly>>> entries = fragmentTargetsAssembly.entrySet();
		for (Map.Entry<ISuFragment, List<IAssembly>> entry : entries) {
			ISuFragment fragment = entry.getKey();
			// Assembly targets are reported only when the fragment matched no unit at all; a
			// fragment hitting both a unit and an assembly stays silent.
			if (!result.contains(fragment)) {
				List<IAssembly> assemblies = entry.getValue();
				for (IAssembly assembly : assemblies) {
					addError(0, Messages.ContextState_Fragment_Targets_Assembly, fragment.getIdentity(), fragment
							.getVersion(), assembly.getIdentity(), assembly.getVersion());
				}
			}
		}
		return result;
	}

	@Override
	public List<IInstallableUnit> getSelectedIUs(IShareableUnit su, ISuFragment fragment) {
		// Keeps the fragment's IU order and evaluates each IU's expression against the unit's
		// selection together with the fragment.
		List<IInstallableUnit> fragmentIUs = fragment.getInstallableUnits();
		List<IInstallableUnit> result = new ArrayList<IInstallableUnit>(fragmentIUs.size());
		for (IInstallableUnit iu : fragmentIUs) {
			// Only include IUs that are selected
			if (selectorContext.isSelected(su, fragment, iu.getExpression())) {
				result.add(iu);
			}
		}
		return result;
	}

	/**
	 * Debug dump of each SE with its tolerances and IUs, then a check that every collected IU's
	 * parent is an SE of this context or of a parent context; any other parent is logged as an
	 * error. Recurses into sub contexts.
	 */
	void logSEs() {
		if (!seLog.isDebugLoggable())
			return;
		seLog.debug("SEs in {0}:", getFullId()); //$NON-NLS-1$
		for (IShareableEntity se : getShareableEntities()) {
			seLog.debug("  {0} {1}", se.getIdentity(), se.getVersion()); //$NON-NLS-1$
			for (Map.Entry<IIdentity, VersionRange> entry : getTolerances(se).entrySet()) {
				IIdentity id = entry.getKey();
				VersionRange tolerance = entry.getValue();
				seLog.debug("    {0} {1}", id, tolerance); //$NON-NLS-1$
			}
			for (IInstallableUnit iu : getIUs(se)) {
				seLog.debug("    {0}", iu.getIdentity()); //$NON-NLS-1$
			}
		}
		for (IShareableItem se : ius.keySet()) {
			for (IInstallableUnit iu : ius.get(se)) {
				IInstallableUnitContainer parent = iu.getParent();
				if (!getShareableEntities().contains(parent)) {
					if (getParentSEs().contains(parent)) {
						seLog.debug("IU {0} included by parent SE {1} {2}", iu.getIdentity(), parent.getIdentity(),
								parent.getVersion());
					} else {
						seLog.error("Parent {0} {1} of {2} not found in {3}", parent.getIdentity(), parent //$NON-NLS-1$
								.getVersion(), iu.getIdentity(), getFullId());
					}
				}
			}
		}
		for (ContextState subContext : getSubContexts()) {
			subContext.logSEs();
		}
	}

	@Override
	void freeMemory() {
		// Sizes are logged first because logSizeStats reads the sets nulled below; required, ius
		// and tolerances are kept because checkRSEs, getIUs and getTolerances still read them.
		logSizeStats();
		super.freeMemory();
		this.included = null;
		this.done = null;
		this.ics = null;
		this.savedSelections = null;
		for (ContextState subContext : getSubContexts()) {
			subContext.freeMemory();
		}
	}

	private void logSizeStats() {
		if (!sizeLog.isDebugLoggable())
			return;
		sizeLog.debug("Sizes for {0}", getFullId()); //$NON-NLS-1$
		sizeLog.debug("included:        {0}", included.size()); //$NON-NLS-1$
		sizeLog.debug("required:        {0}", required.size()); //$NON-NLS-1$
		sizeLog.debug("done:            {0}", done.size()); //$NON-NLS-1$
		sizeLog.debug("ius2:            {0}", ius.getStats()); //$NON-NLS-1$
		sizeLog.debug("ics:             {0}", ics.size()); //$NON-NLS-1$
		sizeLog.debug("savedSelections: {0}", savedSelections.getStats()); //$NON-NLS-1$
	}

	@Override
	public IInstallationContext getInstallationContext() {
		return ic;
	}

	void collectStatus(final CicMultiStatus ms) {
		// Visits every state in the tree, moving each one's status into ms.
		ExpanderUtils.visitContexts(this, new ExpanderUtils.IContextVisitor() {
			@Override
			public void visit(IContextState state) {
				ContextState cs = (ContextState) state;
				ms.add(cs.status);
				cs.status = null; // Ensure multistatus never added again
			}
		});
	}

	@Override
	public boolean hasToleranceError() {
		// A one-element array lets the anonymous visitor write the result; the OR makes it true if
		// any state in the tree is flagged.
		final boolean[] result = new boolean[1];
		ExpanderUtils.visitContexts(this, new ExpanderUtils.IContextVisitor() {
			@Override
			public void visit(IContextState state) {
				result[0] |= ((ContextState) state).hasToleranceError;
			}
		});
		return result[0];
	}

	void setSelectorContext(SelectorContext selectorContext) {
		assert this.selectorContext == NULL_CONTEXT;
		this.selectorContext = selectorContext;
	}

	/**
	 * Returns the required selector ids not among the selected selectors' ids, in selectorIds
	 * order; e.g. required {a, b} with only a selected gives [b].
	 */
	private static Collection<IIdentity> getUnselected(Set<IIdentity> selectorIds, Set<IContentSelector> selected) {
		Set<IIdentity> selectedIds = new HashSet<IIdentity>(selected.size());
		for (IContentSelector selector : selected) {
			selectedIds.add(selector.getIdentity());
		}
		Collection<IIdentity> result = new LinkedList<IIdentity>();
		for (IIdentity selectorId : selectorIds) {
			if (!selectedIds.contains(selectorId))
				result.add(selectorId);
		}
		return result;
	}

	/**
	 * Starts from the selectors already selected on se and pulls in what each of them depends on.
	 */
	void selectDependentSelectors(IShareableEntity se) {
		Set<IContentSelector> selectors = se.getSelectors();
		for (IContentSelector selector : selectors) {
			if (isSelected(se, selector))
				selectDependentSelectors(se, selector);
		}
	}

	/**
	 * Once the selector passes canSelectInternalSelections, every internal selection it lists is
	 * selected and expanded recursively, so a chain a->b->c ends fully selected. Each required SE
	 * is then recorded with its tolerance, and each required selector is checked on the candidates
	 * and saved to be applied later. Failing the check deselects the selector, even if it was
	 * already selected before this call.
	 */
	private void selectDependentSelectors(IShareableEntity se, IContentSelector selector) {
		// Add the selector to the context temporarily, so it works
		// as the starting point for the following searches.
		// Selector remains in the context only if it meets all requirements.
		select(se, selector);
		if (canSelectInternalSelections(se, selector)) {
			Set<IContentSelector> internalSelections = selector.getInternalSelections();
			for (IContentSelector internalSelection : internalSelections) {
				// Skipping selections that are already selected also ends the recursion when
				// internal selections refer to each other.
				if (isSelected(se, internalSelection))
					continue;
				select(se, internalSelection);

				selectDependentSelectors(se, internalSelection);
			}
			Set<IRequiredShareableEntity> rses = selector.getRequiredShareableEntities();
			for (IRequiredShareableEntity rse : rses) {
				addRequireTolerance(rse, se);
				Set<IIdentity> selectorIds = rse.getSelectorIds();
				for (IIdentity selectorId : selectorIds) {
					// Passing no offerings means a missing selector is always an error rather than
					// a warning.
					checkSelector(se, rse.getShareableId(), rse.getTolerance(), selectorId, null);
					saveSelection(rse.getShareableId(), rse.getTolerance(), selectorId);
				}
			}
		} else {
			// Remove selector, because all requirements are not met
			selectorContext.deselect(se, selector);
		}
	}

	/**
	 * Internal selections without an expression, and those already selected, never block; only an
	 * unselected one with an expression does.
	 */
	private boolean canSelectInternalSelections(IShareableEntity se, IContentSelector selector) {
		Set<IContentSelector> internalSelections = selector.getInternalSelections();
		// fails if any unselected internal selection has an expression
		for (IContentSelector internalSelection : internalSelections) {
			if (!isSelected(se, internalSelection)) {
				if (internalSelection.getExpression() != null)
					return false;
			}
		}
		return true;
	}

	boolean allDone() {
		// Expansion is finished when no queued id remains.
		return included.isEmpty();
	}

	/**
	 * Runs after expansion. A missing or unselected required SE is reported at most once per
	 * requirer, even when several selectors require the same SE; required selectors are checked for
	 * every requirement.
	 */
	@Override
	public void checkRSEs(Map<IIdentity, Version> selectedSEs) {

		// Indexes this context's SEs by id and version so each requirement can be matched to a
		// concrete SE.
		MapMap<IIdentity, Version, IShareableEntity> allSEs = MapMap.newHashHash();
		Set<IShareableEntity> ses = selectorContext.getShareableEntities();
		for (IShareableEntity se : ses) {
			allSEs.put(se.getIdentity(), se.getVersion(), se);
		}

		MapSet<IIdentity, IIdentity> reported = MapSet.newHash();
		for (Map.Entry<IRequiredShareableEntity, IShareableEntity> entry : required.entrySet()) {
			IRequiredShareableEntity rse = entry.getKey();
			IShareableEntity requirer = entry.getValue();

			Map<Version, IShareableEntity> map = allSEs.get(rse.getShareableId());
			IShareableEntity se;
			// With selectedSEs the version chosen for that id is used; if no version was chosen
			// for it, the lookup yields null and the requirement is reported as unselected or
			// unresolved. Without selectedSEs the minimum under Comparators.SE_VERSION is taken.
			if (map == null || map.isEmpty()) {
				se = null;
			} else if (selectedSEs != null) {
				se = map.get(selectedSEs.get(rse.getShareableId()));
			} else {
				se = Collections.min(map.values(), Comparators.SE_VERSION);
			}
			if (se != null) {
				Set<IContentSelector> selected = selectorContext.getSelected(se);
				// Check rse selectors are satisfied
				Collection<IIdentity> unselected = getUnselected(rse.getSelectorIds(), selected);
				for (IIdentity selectorId : unselected) {
					reportUnselectedSelectorRSE(rse, selectorId, requirer);
				}
			} else if (reported.add(rse.getShareableId(), requirer.getIdentity())) {
				// No candidate at all gives error 201; candidates that exist but are absent from
				// this context give error 203.
				if (getCandidates(rse.getShareableId()).isEmpty()) {
					reportUnresolvedRSE(rse, requirer);
				} else {
					reportUnselectedRSE(rse, requirer);
				}
			}
		}
	}

	/**
	 * Checks only candidates whose version lies in tolerance; e.g. with [1.0,2.0) and candidates
	 * 1.5 and 2.1 only 1.5 is checked. A missing selector is only logged as a warning when an
	 * offering has widened include tolerances, otherwise it is error 204; referring to an internal
	 * selector is an error too.
	 */
	void checkSelector(IShareableEntity se, IIdentity id, VersionRange tolerance, IIdentity selectorId,
			Set<IOffering> offerings) {
		for (IShareableEntity candidate : getCandidates(id)) {
			if (tolerance.isIncluded(candidate.getVersion())) {
				IContentSelector selector = candidate.getSelector(selectorId, false);
				if (selector == null) {
					if (anyWidenedTolerances(offerings)) {
						log.status(Statuses.WARNING.get(204,
								Messages.ContextState_Undefined_Selector_W, candidate.getIdentity(), candidate
										.getVersion(), selectorId));
					} else {
						addStatus(Statuses.ERROR.get(204, Messages.ContextState_Undefined_Selector,
								candidate.getIdentity(), candidate.getVersion(), selectorId));
					}
				} else if (selector.isInternal()) {
					addError(0, Messages.ContextState_Illegal_Reference_To_Internal_Selector, selectorId, candidate
							.getIdentity(), candidate.getVersion(), se.getIdentity(), se.getVersion());
				}
			}
		}
	}

	private boolean anyWidenedTolerances(Set<IOffering> offerings) {
		// Without offerings nothing can be widened.
		if (offerings == null)
			return false;
		for (IOffering offering : offerings) {
			if (OfferingUtil.areIncludeTolerancesWidened(offering))
				return true;
		}
		return false;
	}

	/**
	 * Takes the first queued id, in insertion order, whose dependents are all done, and moves it
	 * to done. If none is ready, findDone may mark other ids done and the search repeats;
	 * otherwise the queue is stuck in a cycle and one member is forced done. Expects the queue to
	 * be non-empty, as allDone reports.
	 */
	IIdentity nextReady() {
		for (Iterator<IIdentity> i = included.iterator(); i.hasNext();) {
			IIdentity id = i.next();
			if (allDepsDone(id)) {
				i.remove();
				done.add(id);
				return id;
			}
		}

		// The recursion ends because findDone returns true only after adding to done, and the set
		// of ids is finite.
		if (findDone())
			return nextReady();
		else {
			IIdentity cycleId = findOneFromCycle();
			done.add(cycleId);
			included.remove(cycleId); // Finish expansion of cycle member
			return cycleId;
		}
	}

	/**
	 * A single pass over all SE ids that marks those neither queued nor done whose dependents are
	 * all done; the return value tells nextReady whether retrying can help.
	 */
	private boolean findDone() {
		log.debug("Calling findDone"); //$NON-NLS-1$
		boolean change = false;
		for (IIdentity id : getAllSeIds()) {
			if (!included.contains(id) && !done.contains(id) && allDepsDone(id)) {
				log.debug("  mark done: {0}", id); //$NON-NLS-1$
				done.add(id);
				change = true;
			}
		}
		return change;
	}

	private boolean allDepsDone(IIdentity id) {
		// An id with no dependents is ready at once.
		for (IIdentity depId : getDependents(id)) {
			if (!done.contains(depId))
				return false;
		}
		return true;
	}

	void addInstallationContext(IInstallationContext subIC) {
		// Keyed by identity, so a later context with the same id replaces an earlier one.
		ics.put(subIC.getIdentity(), subIC);
	}

	/**
	 * Binds the child's installation context by identity. A missing one is reported only if the
	 * child has content and this state has no errors yet, so an earlier failure suppresses this
	 * follow-on message.
	 */
	void resolve(ContextState subContext) {
		IInstallationContext subIC = ics.get(subContext.getIdentity());
		if (subIC != null) {
			subContext.ic = subIC;
		} else if (!subContext.isEmpty() && (status == null || status.isOK())) {
			reportUnresolvedInstallContext(subContext.getIdentity());
		}
	}

	/**
	 * Flags error 208 for each SE whose id is also used by a fragment in this context; sub
	 * contexts are not visited.
	 */
	void validate() {
		MapSet<IIdentity, ISuFragment> fragments = getSuFragments();
		if (!fragments.isEmpty()) {
			for (IShareableEntity se : getShareableEntities()) {
				if (fragments.contains(se.getIdentity())) {
					addError(208,
							Messages.ContextState_SE_And_Fragment_With_Same_Id, se.getIdentity());
				}
			}
		}
	}

	void add(IInstallableUnit iu) {
		// IUs are grouped by their parent container, which must be an IShareableItem or the cast
		// throws.
		ius.add((IShareableItem) iu.getParent(), iu);
	}

	void select(IShareableEntity se, IContentSelector selector) {
		selectorContext.select(se, selector);
	}

	private boolean isSelected(IShareableEntity se, IContentSelector selector) {
		return selectorContext.isSelected(se, selector);
	}

	boolean isSelected(IShareableEntity se, ISelectionExpression expr) {
		return selectorContext.isSelected(se, expr);
	}

	/**
	 * Tolerances for the same SE id and selector id are unioned, so requirements for [1.0,2.0) and
	 * [2.0,3.0) together select on either range. The put is skipped only when the union returns
	 * the very object already stored.
	 */
	void saveSelection(IIdentity seId, VersionRange tolerance, IIdentity selectorId) {
		VersionRange prevTolerance = savedSelections.get(seId, selectorId);
		if (prevTolerance != null) {
			tolerance = VersionUtil.computeUnion(prevTolerance, tolerance);
		}
		if (tolerance != prevTolerance) {
			savedSelections.put(seId, selectorId, tolerance);
		}
	}

	/**
	 * Selects each saved selector that se defines, when the saved tolerance holds se's version;
	 * e.g. saved [1.0,2.0) selects it on version 1.5 but not on 2.0.
	 */
	void applySavedSelections(IShareableEntity se) {
		IIdentity seId = se.getIdentity();
		for (Map.Entry<IIdentity, VersionRange> entry : savedSelections.get(seId).entrySet()) {
			IIdentity selectorId = entry.getKey();
			VersionRange tolerance = entry.getValue();
			if (tolerance.isIncluded(se.getVersion())) {
				IContentSelector selector = se.getSelector(selectorId, false);
				if (selector != null)
					select(se, selector);
			}
		}
	}

	void removeSavedSelections(IIdentity seId) {
		// Drops every saved selection for the SE id at once.
		savedSelections.remove(seId);
	}

	void addInclude(IIdentity id) {
		included.add(id);
	}

	private void addRequireTolerance(IRequiredShareableEntity rse, IShareableEntity requirer) {
		// save the IRequiredShareableEntity to report the error after expansion
		// of all SEs is complete
		required.put(rse, requirer);
		// The requirement also narrows the requirer's tolerance for the required id, just as an
		// include does.
		addTolerance(requirer, rse.getShareableId(), rse.getTolerance());
	}

	void addIncludeTolerance(IIncludedShareableEntity ise, IShareableEntity includer) {
		// Includes narrow tolerances but are not recorded in required, so checkRSEs never checks
		// them.
		addTolerance(includer, ise.getIdentity(), ise.getTolerance());
	}

	/**
	 * Per SE, the tolerance for each id it includes or requires; insertion order is kept for
	 * logging.
	 */
	private final MapMap<IShareableEntity, IIdentity, VersionRange> tolerances = new ToleranceMap();

	/**
	 * Repeated tolerances for the same SE and id are intersected: [1.0,3.0) then [2.0,4.0) leaves
	 * [2.0,3.0), while disjoint ranges collapse to EMPTY_RANGE, which no version matches.
	 */
	private void addTolerance(IShareableEntity se, IIdentity id, VersionRange tolerance) {
		VersionRange prevTolerance = tolerances.get(se, id);
		if (prevTolerance != null) {
			// intersect with old tolerance
			tolerance = VersionUtil.computeIntersection(tolerance, prevTolerance);
			if (tolerance == null) {
				// Conflicting tolerances: use a range that includes nothing
				tolerance = VersionUtil.EMPTY_RANGE;
			}
		}
		tolerances.put(se, id, tolerance);
	}

	private void addError(int code, String msg, Object... args) {
		addStatus(Statuses.ERROR.get(code, msg, args));
	}

	/**
	 * The multistatus message names the root or this context's full id; each added status is also
	 * logged at debug level.
	 */
	private void addStatus(IStatus toAdd) {
		if (status == null) {
			status = Statuses.ST.createMultiStatus(isRoot() ? Messages.ContextState_In_Root_Installation_Context : NLS.bind(
					Messages.ContextState_In_Installation_Context, getFullId()));
		}
		status.add(toAdd);
		if (log.isDebugLoggable())
			log.debug(StatusUtil.toString(toAdd));
	}

	private void reportUnresolvedInstallContext(IIdentity id) {
		addError(205, Messages.ContextState_Installation_Context_Not_Resolved,
				id);
	}

	/** Report that the rse cannot be satisfied */
	private void reportUnresolvedRSE(IRequiredShareableEntity rse, IShareableEntity requirer) {
		// Flagging here lets hasToleranceError report the failure separately from the status.
		hasToleranceError = true;
		addError(201, Messages.ContextState_Required_Component_Not_Found, rse
				.getShareableId(), requirer.getIdentity());
	}

	/** Report that the required selector is not selected */
	private void reportUnselectedSelectorRSE(IRequiredShareableEntity rse, IIdentity selectorId, IShareableEntity requirer) {
		hasToleranceError = true;
		addError(202,
				Messages.ContextState_Required_Selector_Not_In_Feature_Selection, selectorId, rse.getShareableId(), rse
						.getContainingSelector().getIdentity(), requirer.getIdentity());
	}

	/** Report that the required component is not selected */
	private void reportUnselectedRSE(IRequiredShareableEntity rse, IShareableEntity requirer) {
		hasToleranceError = true;
		addError(203,
				Messages.ContextState_Required_Component_Not_In_Feature_Selection, rse.getShareableId(), requirer
						.getIdentity());
	}

	/**
	 * Counts each cycle member's dependents not yet done and picks one with the fewest. A member
	 * is added to a bucket only when its count is at most the running minimum, so the final
	 * minimum's bucket holds the tied members; e.g. counts A=2, B=1 choose B.
	 */
	private IIdentity findOneFromCycle() {
		MapSet<Integer, IIdentity> undone = MapSet.newHash();
		int minUndoneDeps = Integer.MAX_VALUE;
		List<IIdentity> cycle = findCircularity();
		for (IIdentity id : cycle) {
			int undoneDeps = 0;
			for (IIdentity dep : getDependents(id)) {
				if (!done.contains(dep))
					undoneDeps++;
			}
			if (undoneDeps <= minUndoneDeps) {
				minUndoneDeps = undoneDeps;
				undone.add(undoneDeps, id);
			}
		}
		Set<IIdentity> candidates = undone.get(minUndoneDeps);
		// Among tied members the first one iterated from the hash set is chosen.
		IIdentity id = candidates.iterator().next();
		log.debug(Messages.ContextState_Chose_Component_From_Cycle, id, cycle);
		return id;
	}

	/**
	 * Depth-first search from the queued ids that returns the found cycle in reverse of the order
	 * it was walked; a real cycle needs at least two members.
	 */
	private List<IIdentity> findCircularity() {

		logDependents();
		Set<IIdentity> cycle = new LinkedHashSet<IIdentity>(8);
		findCircularity(included, cycle);
		assert cycle.size() > 1;

		LinkedList<IIdentity> list = new LinkedList<IIdentity>();
		for (IIdentity id : cycle)
			list.addFirst(id);

		return list;
	}

	/**
	 * The cycle set is the current search path, skipping done ids. When an id repeats, the ids
	 * before its first occurrence are removed so only the cycle remains; e.g. path A, B, C
	 * reaching B again leaves {B, C}. On backtracking the id is taken off the path.
	 */
	private boolean findCircularity(Collection<IIdentity> ids, Set<IIdentity> cycle) {
		for (IIdentity id : ids) {
			if (!done.contains(id)) {
				if (!cycle.add(id)) {
					// Found cycle, remove trailer
					for (Iterator<IIdentity> i = cycle.iterator(); i.hasNext();) {
						IIdentity cycleId = i.next();
						if (cycleId.equals(id))
							return true;
						else
							i.remove();
					}
					assert false; // id in cycle but no longer in cycle set
					continue;
				}
				if (findCircularity(getDependents(id), cycle))
					// stop searching when found
					return true;
				cycle.remove(id);
			}
		}
		return false;
	}

	private void logDependents() {
		// Debug listing of each queued id with its dependents that are not yet done, used when a
		// cycle must be broken.
		if (!log.isDebugLoggable())
			return;
		StringBuffer sb = new StringBuffer(64 * (included.size() + 1));
		sb.append("Dependents not yet done:"); //$NON-NLS-1$
		for (IIdentity id : included) {
			sb.append("\n  ").append(id).append(':'); //$NON-NLS-1$
			for (IIdentity dep : getDependents(id)) {
				if (!done.contains(dep))
					sb.append(' ').append(dep);
			}
		}
		log.debug(sb.toString());
	}

	/**
	 * Tolerance map backed by a LinkedHashMap of initial capacity 64. Its toString formats each
	 * key as "id version" and each inner map with Util.MapFormatter("=", " "), and prints
	 * "(empty)" when it holds nothing.
	 */
	static class ToleranceMap extends MapMap.MapLinkedHashMap<IShareableEntity, IIdentity, VersionRange> {
		public ToleranceMap() {
			super(new LinkedHashMap<IShareableEntity, Map<IIdentity, VersionRange>>(64));
		}

		@SuppressWarnings("unchecked")
		@Override
		public String toString() {
			return Util.toString(toMap(), new Util.MapFormatter() {
				@Override
				protected String emptyString() {
					return "(empty)"; //$NON-NLS-1$
				}

				@Override
				protected String formatKey(Object key) {
					IShareableEntity se = (IShareableEntity) key;
					return se.getIdentity() + " " + se.getVersion(); //$NON-NLS-1$
				}

				@Override
				protected String formatValue(Object map) {
					// safe cast because of super constructor generic signature
					return Util.toString((Map<IIdentity, VersionRange>) map, new Util.MapFormatter("=", " ")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
		}
	}
}
