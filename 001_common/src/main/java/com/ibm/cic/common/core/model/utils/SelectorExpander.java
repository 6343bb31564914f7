package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.internal.ComIbmCicCommonCorePlugin;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IIncludedSuFragment;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IRequiredShareableEntity;
import com.ibm.cic.common.core.model.ISelectableNode;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.IncludedShareableEntity;
import com.ibm.cic.common.core.model.IncludedShareableEntitySelector;
import com.ibm.cic.common.core.model.internal.IncludedSuFragment;
import com.ibm.cic.common.core.model.internal.InstallationContext;
import com.ibm.cic.common.core.model.internal.Messages;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Computes which shareable entities, selectors, SU fragments and installable units an install
 * needs, starting from a root entity and its chosen selectors. Call expand() before any getter, or
 * they throw IllegalStateException.
 */
public class SelectorExpander {

	private static final Logger log = Logger.getLogger(SelectorExpander.class, ComIbmCicCommonCorePlugin.getDefault());
	
	private static final int ERROR_CODE_RSE_INCOMPATIBLE_WITH_ISE = 1;
	private static final int ERROR_CODE_RSE_TO_IC_RESOLVED_TO_NON_IC = 2;
	
	private final IShareableEntity rootEntity;
	private final Set<IContentSelector> rootEntitySelectors;
	private final boolean expandSUs;
	
	private final CicMultiStatus rootStatus;
	/**
	 * Stays null until expand() runs; checkExpanded() relies on that.
	 */
	private SelectorExpander.ShareableEntityMap shareableEntities; // all the shareable entities (assemblies and SU's) to install. (includes
															// versions)
	private Set<ISuFragment> suFragments; // all the fragments to install.
	/**
	 * Null when expandSUs is false, so IU getters throw IllegalStateException in that mode.
	 */
	private TwoTierMap installableUnits; // all the IUs to install. Mapped by qualified id and version for easy lookup.
	/**
	 * Names the entity whose expansion is in progress, for error messages. It is set and restored
	 * around each nested expansion.
	 */
	private IShareableEntity currentEntity; // for error msgs
	
	
	/**
	 * Expands SUs down to their IUs by default.
	 */
	public SelectorExpander(IShareableEntity entity, Set<IContentSelector> entitySelectors) {
		this(entity, entitySelectors, true);
	}
	
	/**
	 * The selector set is stored as given, and both arguments must be non-null.
	 */
	protected SelectorExpander(IShareableEntity entity, Set<IContentSelector> entitySelectors, boolean expandSUs) {
		Assert.isNotNull(entity, " Entity"); //$NON-NLS-1$
		Assert.isNotNull(entitySelectors, " Selectors"); //$NON-NLS-1$
		this.rootEntity = entity;
		this.rootEntitySelectors = entitySelectors;
		this.expandSUs = expandSUs;
		this.rootStatus = Statuses.ST.createMultiStatus();
	}
	
	public IStatus getExpansionStatus() {
		if (rootStatus.isOK()) {
			return Status.OK_STATUS;
		}
		if (rootStatus.matches(IStatus.CANCEL)) {
			return Status.CANCEL_STATUS;
		}
		// The default message is set only the first time a non-OK, non-cancel status is returned.
		if (rootStatus.getMessage().length() == 0) {
			rootStatus.setMessage(NLS.bind(Messages.SelectorExpander_Expanding_features, rootEntity.getName()));
		}
		return rootStatus;
	}
	
	/**
	 * Expands the SEs and IUs required by this install based on the provided selections.
	 * @param context
	 * @param monitor
	 * @return the status of the expansion
	 */
	public IStatus expand(SelectorContext context, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		currentEntity = null;
		int policy = 3;
		// Every call starts from empty maps, so repeated calls do not carry results over.
		installableUnits = expandSUs ? new TwoTierMap(8,policy) : null;
		shareableEntities = new ShareableEntityMap(8,policy);
		suFragments = new LinkedHashSet();
		
		//Special case to handle root being the top SE
		selectIf(true, rootEntity, rootEntitySelectors);
		
		expandShareableEntity(rootEntity, context, monitor);
		
		// Fragments are only collected while assemblies expand, and their targets are looked up
		// among the selected SEs. So IUs can be attached only after the whole tree is done.
		if (expandSUs) {
			addFragmentIUs(context);
		}

		log.debug(this);
		return this.getExpansionStatus();
	}

	public IStatus expand(IProgressMonitor monitor) {
		SelectorContext context = new SelectorContext(rootEntity, rootEntitySelectors);
		return expand(context, monitor);
	}
	
	public final IInstallableUnit[] getIUs() {
		checkIUs();
		Collection<IInstallableUnit> ius = installableUnits.values();
		return ius.toArray(new IInstallableUnit[ius.size()]);
	}
	
	public final int getIUCount() {
		checkIUs();
		return installableUnits.values().size();
	}
	
	public final Collection<SelectorExpander.ShareableEntityAndSelection> getShareableEntitiesAndSelection() {
		return getShareableEntityMap().getValues();
	}
	
	public final SelectorExpander.ShareableEntityMap getShareableEntityMap() {
		checkExpanded();
		return shareableEntities;
	}
	
	public final Set<ISuFragment> getSuFragments() {
		checkExpanded();
		return suFragments;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer(100);
		
		result.append(rootEntity.getIdentity()).append( ' ' ).append( rootEntity.getVersion() ).append( ": " ).append( Util.toSelectorIdString(this.rootEntitySelectors) ); //$NON-NLS-1$

		if (shareableEntities != null && shareableEntities.size()  > 0) {
			result.append("\nshareable entities:"); //$NON-NLS-1$
			for (SelectorExpander.ShareableEntityAndSelection seAndSel : getShareableEntitiesAndSelection()) {
				IShareableEntity se = seAndSel.se;
				result.append("\n  ").append(se.getIdentity()).append( ' ' ).append( se.getVersion() ).append( ": " ).append( Util.toSelectorIdString(seAndSel.selection) ); //$NON-NLS-1$
			}
		}
		if (suFragments != null && !suFragments.isEmpty()) {
			result.append("\nsuFragments:"); //$NON-NLS-1$
			for (ISuFragment fragment : suFragments) {
				result.append("\n  ").append(fragment.getIdentity()).append( ' ' ).append( fragment.getVersion() ); //$NON-NLS-1$
			}
		}
		if (installableUnits != null && installableUnits.size()  > 0) {
			result.append("\ninstallable units:"); //$NON-NLS-1$
			Collection<IInstallableUnit> ius = installableUnits.values();
			for (IInstallableUnit iu : ius) {
				result.append("\n  ").append(iu.getIdentity()).append( ' ' ).append( iu.getVersion() ); //$NON-NLS-1$
			}
		}
		return result.toString();
	}

	protected final IInstallableUnit getInstallableUnit(IInstallableUnit iu) {
		checkIUs();
		return (IInstallableUnit) installableUnits.get(iu.getQualifiedId(), iu.getVersion());
	}

	/**
	 * This overridable method is called to find the shareable entity that matches the given ISE.
	 * A normal resolution is to just return the SE contained by the ISE. 
	 * @param ise
	 * @param monitor
	 * @return
	 */
	protected IShareableEntity findShareableEntity(IIncludedShareableEntity ise, IProgressMonitor monitor) {
		return ise.getShareableEntity();
	}
	
	/**
	 * This overridable method is called to find the shareable entity that matches the given RSE.
	 * @param rse
	 * @return
	 */
	protected IShareableEntity findShareableEntity(IRequiredShareableEntity rse) {
		checkExpanded();
		IIdentity id = rse.getShareableId();
		VersionRange tolerance = rse.getTolerance();
		
		// Go through each SE with that id and stop as soon as we find one which satisfies the
		// tolerance. If none of them do, report an error and return null.
		List<String> notSatisfiedByAnyIncludes = new LinkedList<String>();
		// The first entry in map order that fits the tolerance wins. If no SE with this id is
		// selected at all, null is returned and no error is reported.
		for (SelectorExpander.ShareableEntityAndSelection seAndSel : shareableEntities.getAll(id)) {
			IShareableEntity includedSE = seAndSel.se;
			if (tolerance.isIncluded(includedSE.getVersion())) {
				return includedSE;
			}
			notSatisfiedByAnyIncludes.add(NLS.bind(Messages.SelectorExpander_Required_component_incompatible_with_included_component, new Object[]{getContainingEntityInfo(), id, tolerance, includedSE.getVersion()}));
		}
		reportErrorMessages(notSatisfiedByAnyIncludes);
		return null;
	}
	
	/**
	 * This overridable method is called to find the shareable units that matches the given fragment.
	 * @param suFragment
	 * @return
	 */
	protected List<IShareableUnit> findTargetSUs(ISuFragment suFragment) {
		List<IShareableUnit> targetSUs = new LinkedList<IShareableUnit>();
		IIdentity targetSUID = suFragment.getTargetId();
		VersionRange tolerance = suFragment.getTargetTolerance();
		
		for (ShareableEntityAndSelection seAndSel : shareableEntities.getAll(targetSUID)) {
			IShareableEntity includedSE = seAndSel.se;
			// Assemblies that share the target id are skipped, as are SUs outside the tolerance.
			if (includedSE instanceof IShareableUnit && tolerance.isIncluded(includedSE.getVersion())) {
				targetSUs.add((IShareableUnit) includedSE);
			}
		}
		
		return targetSUs;
	}
	
	/**
	 * This is a hook for subclasses. By default any resolved target counts as valid.
	 */
	protected boolean isValid(IShareableEntity target, IShareableEntity sourceParent, IncludedShareableEntity ise) {
		if (target != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the shareable entity and selection to the map if the assertion holds; otherwise
	 * checks whether the shareable entity is already in the map.
	 * @param assertion
	 * @param se
	 * @param selectors
	 * @return true if the shareable entity is selected
	 */
	protected boolean selectIf(boolean assertion, IShareableEntity se, Set<IContentSelector> selectors) {
		if (assertion) {
			return getShareableEntityMap().put(se, selectors);
		} else {
			if (se != null && getShareableEntityMap().contains(se)) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Adds the IU if the assertion holds; otherwise checks whether the IU is already added.
	 * @param assertion
	 * @param iu
	 * @return false if the IU was previously added with a different parent, or if it is not selected
	 */
	protected boolean selectIf(boolean assertion, IInstallableUnit iu) {
		checkIUs();
		if (assertion) {
			// A hit already stored under a different parent makes this return false.
			IInstallableUnit existing = (IInstallableUnit) installableUnits.put(iu.getQualifiedId(), iu.getVersion(), iu);
			if (existing != null && !existing.getParent().equals(iu.getParent())) {
				// already selected under a different parent
				return false;  
			}
			return true;
		} else {
			return installableUnits.containsKey(iu.getQualifiedId(), iu.getVersion());
		}
	}

	private void expandShareableEntity(IShareableEntity se, SelectorContext context, IProgressMonitor monitor) {
		log.debug("Expanding {0} {1}", se.getIdentity(), se.getVersion()); //$NON-NLS-1$
		
		// Saved and restored so that errors raised after a nested expansion name the outer entity
		// again.
		IShareableEntity previousEntity = currentEntity;
		currentEntity = se;
		
		// On cancel nothing more is expanded, and getExpansionStatus() then reports CANCEL_STATUS.
		if (monitor.isCanceled()) {
			rootStatus.setCanceled();
		} else if (se instanceof IAssembly) {
			expandAssembly((IAssembly) se, context, monitor);
		} else if (se instanceof IShareableUnit) {
			expandShareableUnit((IShareableUnit) se, context, monitor);
		} else {
			// Only assemblies and SUs can be expanded.
			throw new AssertionError(se);
		}

		currentEntity = previousEntity;
	}
	
	private void expandAssembly(IAssembly asm, SelectorContext context, IProgressMonitor monitor) {
		// expand any dependencies we might have
		List<ISelectableNode> children = asm.getChildren();
		// Work is one tick for the dependent selectors plus up to two per child, one to resolve it
		// and one to expand it. For example, 3 children give 7 ticks.
		SubMonitor sm = SubMonitor.convert(monitor, 1 + 2 * children.size());
		
		// first select and expand any dependent selectors
		// We have to do this now because our child SE's might depend on it
		selectDependentSelectors(asm, context, sm.newChild(1));
		
		for (ISelectableNode unit : children) {
			if (unit instanceof IIncludedSuFragment) {
				// Any child that is not a fragment must be an IncludedShareableEntity, or the cast
				// below throws.
				ISuFragment fragment = ((IncludedSuFragment) unit).getSuFragment();
				if (fragment != null) suFragments.add(fragment);
			} else {
				// This is a shareable entity
				IncludedShareableEntity ise = (IncludedShareableEntity) unit;
				IShareableEntity se = findShareableEntity(ise, sm.newChild(1));
				// A null se gets no selection, never sets newSelectorsSelected, and so is never
				// put in the map.
				Set<IContentSelector> selection = se != null ? getShareableEntitySelection(se) : null;				
				boolean selectionWasNull = false;
				if (selection == null) {
					// setup an empty selection list to hold any newly selected selectors
					selection = new LinkedHashSet<IContentSelector>(4);
					selectionWasNull = true;
				}
				
				boolean newSelectorsSelected = false;
				if (includeAllArtifacts(se, context)) {
					Set<IContentSelector> selectors = se.getSelectors();
					// select every selector of the SU that has no expression
					for (IContentSelector selector : selectors) {
						// Only selectors without an expression are taken; the rest wait for an
						// explicit selection.
						if (!context.isSelected(se, selector) || !selection.contains(selector)) {
							if (selector.getExpression() == null) {
								newSelectorsSelected = true;
								context.select(se, selector);
								selection.add(selector);
							}
						}
					}				
				} else {
					// Process the selectors specifically selected for this SE only
					Set<IncludedShareableEntitySelector> ises = ise.getIncludedShareableEntitySelectors();
					for (IncludedShareableEntitySelector sel : ises) {
						IIdentity selectorId = sel.getSelectorId();

						// First we must decide if the expression is satisfied (or missing)
						// Lack of an expression results in the selector being selected
						if (context.isSelected(asm, sel.getExpression()) && isValid(se, asm, ise) && se != null) {
							IContentSelector selector = se.getSelector(selectorId, false);

							if (selector == null) {
								reportUndefinedSelector(se, selectorId);
							} else {
								if (!(context.isSelected(se, selector) && selection.contains(selector))) {
									// store away the selection
									newSelectorsSelected = true;
									context.select(se, selector);
									selection.add(selector);
								}
							}
						}
					}
				}

				// If this was the first time through for this SE and the selector is not going to get
				// selected then don't declare the SE selected. 
				boolean selected = selectIf(selectionWasNull && newSelectorsSelected, se, selection);
				
				// Only expand again if it is selected and something new was selected
				if (selected && newSelectorsSelected) {
					// Expansion recurses only when something new was added. A repeat visit with no
					// new selectors stops here, and this ends cycles between assemblies.
					expandShareableEntity(se, context, sm.newChild(1));
				} 
			}
		}
	}
	
	private boolean includeAllArtifacts(IShareableEntity se, SelectorContext context) {
		if (se instanceof IShareableUnit && context.includeAllSuArtifacts()) {
			IShareableUnit su = (IShareableUnit) se;
			// A missing property or any value other than "true" (case ignored) gives false.
			String propVal = su.getProperty("includeAllArtifacts"); //$NON-NLS-1$
			return Boolean.parseBoolean(propVal);
		} 
		
		return false;
	}
	

	private void expandShareableUnit(IShareableUnit su, SelectorContext context, IProgressMonitor monitor) {
		// SUs that define an installation context are neither expanded nor scanned for dependent
		// selectors.
		if (isInstallationContext(su)) {
			return;
		}
		SubMonitor sm = SubMonitor.convert(monitor, 2);

		// first select and expand any dependent selectors
		// We have to do this now because our child IU's might depend on it
		selectDependentSelectors(su, context, sm.newChild(1));
		
		// Dependent selectors and required SEs are still processed without SU expansion; only IUs
		// are skipped.
		if(!expandSUs) {
			return;
		}
		
		List<IInstallableUnit> children = su.getChildren();
		
		IProgressMonitor pm = sm.newChild(1);
		pm.beginTask("", children.size()); //$NON-NLS-1$
		
		for (IInstallableUnit iu : children) {
			ISelectionExpression selExpr = iu.getExpression(); 
			// Select it if it is part of the default selection (i.e. no expression)
			// or if it matches the expression
			selectIf(selExpr == null || context.isSelected(su, selExpr), iu);
			pm.worked(1);
		}
	}
	
	protected void addFragmentIUs(SelectorContext context) {
		for (ISuFragment fragment : getSuFragments()) {
			List<IShareableUnit> targetSUs = findTargetSUs(fragment);
			if (targetSUs.size() > 0) {
				for (IShareableUnit su : targetSUs) {
					addFragmentIUs(context, fragment, su);
				}
			} else {
				// no valid shareable units available for this fragment to attach to
				addFragmentIUs(context, fragment, null);
			}
		}
	}
	
	private void addFragmentIUs(SelectorContext context, ISuFragment fragment, IShareableUnit targetSU) {
		List<IInstallableUnit> fragmentIUs = fragment.getChildren();
		for (IInstallableUnit iu : fragmentIUs) {
			selectIf(context.isSelected(targetSU, fragment, iu.getExpression()), iu);
		}
	}
	
	private void checkIUs() {
		checkExpanded();
		if (installableUnits == null) {
			throw new IllegalStateException("expandSUs is not set"); //$NON-NLS-1$
		}
	}
	
	private void checkExpanded() {
		if (this.shareableEntities == null) {
			throw new IllegalStateException("expand() has not yet been called"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Selects and expands the given selectors dependencies (internal selector dependencies and required SE's).
	 * @param se
	 * @param context
	 * @param monitor
	 */
	private void selectDependentSelectors(IShareableEntity se, SelectorContext context, IProgressMonitor monitor) {
		Set<IContentSelector> selectors = se.getSelectors();
		SubMonitor sm = SubMonitor.convert(monitor, selectors.size());
		for (IContentSelector sel : selectors) {
			if (context.isSelected(se, sel)) {
				selectDependentSelectors(se, context, sel, sm.newChild(1));
			}
		}
	}


	private void selectDependentSelectors(IShareableEntity se, SelectorContext context, IContentSelector selector, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, 2);
		boolean success;
		
		// Additions made here reach the map only when the set came from it.
		Set<IContentSelector> currSelection = getShareableEntitySelection(se);
		if (currSelection == null) {
			currSelection = new HashSet<IContentSelector>();
		}
		// Add the current selector, and then process all the internal selections associated with the current selector.
		currSelection.add(selector);
		// processInternalSelections checks every internal selector before it selects any. So a
		// false result leaves nothing to undo but this selector.
		success = processInternalSelections(se, context, currSelection, selector.getInternalSelections(), sm.newChild(1));
		
		
		if (!success) {
			// Undo any selections that resulted from selecting the current selector.
			currSelection.remove(selector);
			context.deselect(se, selector);
			if (currSelection.isEmpty()) {
				// No selections made for this SE. So remove SE from the list.
				getShareableEntityMap().remove(se);
			}
		} else {
			// Process internal selections was successful so now choose the required shareable entities.
			// TODO: Do we need to do anything if this part fails?  
			Set<IRequiredShareableEntity> reqdSEs = selector.getRequiredShareableEntities();
			selectReqdShareableEntities(context, reqdSEs, sm.newChild(1));
		}
	}

	private boolean processInternalSelections(IShareableEntity se, SelectorContext context, Set<IContentSelector> currSelection, Set<IContentSelector> internalSelection, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, internalSelection.size());
		
		/*
		 * We cannot schedule an internal selector yet if it has an expression which is not satisfied yet.
		 */
		for (IContentSelector depSel : internalSelection) {
			// An internal selector that is not yet selected but has an expression blocks the whole
			// selector.
			if (! context.isSelected(se, depSel) && depSel.getExpression() != null) {
				return false; 
			}
		}
	
		for (IContentSelector depSel : internalSelection) {
			// Only expand the internal selector if it is not yet selected.
			if (!context.isSelected(se, depSel)) {
				// store away the selection
				context.select(se, depSel);
				currSelection.add(depSel); 
				
				// Process this selector's dependencies
				selectDependentSelectors(se, context, depSel, sm.newChild(1));
			}
		}
		return true;
	}

	private void selectReqdShareableEntities(SelectorContext context, Set<IRequiredShareableEntity> reqdSEs, IProgressMonitor monitor) {
		SubMonitor sm = SubMonitor.convert(monitor, reqdSEs.size());
		
		for (IRequiredShareableEntity rse : reqdSEs) {
			// Null means no selected SE with that id fits the tolerance. Any error has already
			// been reported.
			IShareableEntity se = findShareableEntity(rse);
			if (se != null) {
				// Such a requirement is only checked, not expanded. A mismatch adds an error and
				// expansion goes on.
				if (rse.requiresInstallationContext()) {
					ensureInstallationContextSE(rse, se);
				} else {
					// Add it to the set and dive in
					Set<IIdentity> selectorIds = rse.getSelectorIds();
					selectAndExpandAsNeeded(se, selectorIds, context, sm.newChild(1));
				}
			}
		}
	}


	private void reportErrorMessages(List<String> errMessages) {
		for (String errMsg : errMessages) {
			addError(ERROR_CODE_RSE_INCOMPATIBLE_WITH_ISE, errMsg);
		}
	}

	private String getContainingEntityInfo()  {
		// Falls back to the root when no expansion is in progress.
		return getEntityInfo(currentEntity != null ? currentEntity : rootEntity);
	}

	private String getEntityInfo(IShareableEntity se) {
		// Anything that is not an assembly is labelled "su".
		return NLS.bind("{0} \"{1} {2}\"", se instanceof IAssembly ? "assembly" : "su", se.getIdentity(), se.getVersion());      //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private boolean ensureInstallationContextSE(IRequiredShareableEntity rse, IShareableEntity resolvedSE) {
		if (!isInstallationContext(resolvedSE)) {
			addError(ERROR_CODE_RSE_TO_IC_RESOLVED_TO_NON_IC, NLS.bind(Messages.SelectorExpander_RSE_to_Install_context_resolved_to_wrong_SE, new 
					Object[]{getContainingEntityInfo(), rse.getShareableId(), getEntityInfo(resolvedSE)}));
			return false;
		}
		return true;
	}

	/**
	 * Selects and applies the context to the selected selectors
	 * @param se
	 * @param selectorIds
	 * @param context
	 * @return true if new selectors were selected and the entity was expanded
	 */
	protected boolean selectAndExpandAsNeeded(IShareableEntity se, Set<IIdentity> selectorIds, SelectorContext context, IProgressMonitor monitor) {
		// Work is one tick per selector for its dependencies, plus as many ticks again for the
		// final expansion. For example, 3 ids give 6 ticks.
		SubMonitor sm = SubMonitor.convert(monitor, 2 * selectorIds.size());
		
		Set<IContentSelector> selection = getShareableEntitySelection(se);
		boolean newSelectorsSelected = false;
		boolean selectionWasNull = false;
		if (selection == null) {

			// No previous selections for this SE.
			// setup an empty selection list to hold any newly selected selectors
			selection = new LinkedHashSet<IContentSelector>(4);
			selectionWasNull = true;
		}

		// despite selection or not the SE must be visited/recorded for newly computed info.
		if (!selectIf(selectionWasNull && !selectorIds.isEmpty(), se, selection )) {
			return false;
		}

		for (IIdentity selId : selectorIds) {
			IContentSelector sel = se.getSelector(selId, false);
			if (sel == null) {
				reportUndefinedSelector(se, selId);
			} else {
				// only update if it wasn't already selected previously OR if this is new information. (We determine that latter by
				// looking in the set
				// to see if it is already there)
				if (!(context.isSelected(se, sel) && selection.contains(sel))) {
					newSelectorsSelected = true;
					selection.add(sel);
					context.select(se, sel);
					// Dependencies are handled per selector before the SE itself is expanded once
					// at the end.
					selectDependentSelectors(se, context, sel, sm.newChild(1));
				}
			}
		}
		
		if (newSelectorsSelected) {
			expandShareableEntity(se, context, sm.newChild(selectorIds.size()));
			return true;
		}
		
		return false;
	}

	private Set<IContentSelector> getShareableEntitySelection(IShareableEntity se) {
		return getShareableEntityMap().get(se);
	}
	
	private boolean isInstallationContext(IShareableEntity se) {
		if (se instanceof InstallationContext && ((InstallationContext)se).definesAnInstallationContext()) {
			return true;
		}
		return false;
	}

	private void reportUndefinedSelector(IShareableEntity se, IIdentity selId) {
		addError(0, NLS.bind(Messages.SelectorExpander_Undefined_selector, 
				new Object[] {
						selId, 
						se.getIdentity(), 
						se.getVersion(),
						currentEntity
		}));
	}
	
	private void addError(int code, String msg) {
		// When the option is set, errors become warnings, but the status is still not OK.
		int severity = UserOptions.CIC_EXPANDER_ALLOW_ERRORS.isSet() ? IStatus.WARNING : IStatus.ERROR;
		IStatus status = Statuses.ST.createStatus(severity, code, null, msg, new Object[0]);
		rootStatus.add(status);
		log.debug(status);
	}
	
	/**
	 * Pairs an SE with its selection set. The set is the live one kept in the map, not a copy.
	 */
	public static final class ShareableEntityAndSelection {
		private final IShareableEntity se;
		private final Set<IContentSelector> selection;
		
		public ShareableEntityAndSelection(IShareableEntity se, Set<IContentSelector> selection) {
			this.se = se;
			this.selection = selection;
		}
		public IShareableEntity getSE() {
			return se;
		}
		public Set<IContentSelector> getSelection() {
			return selection;
		}
		public String toString() {
			return new StringBuilder().append(se.getIdentity().toString()).append(' ').append(se.getVersion()).append(
					": ").append(com.ibm.cic.common.core.utils.Util.toSelectorIdString(selection)).toString(); //$NON-NLS-1$
		}
	}

	/**
	 * SEs keyed by identity and then by version, so several versions of one id can be selected
	 * together.
	 */
	public static final class ShareableEntityMap {
		
		private final TwoTierMap map;
		
		ShareableEntityMap(int initialCapacity, int policy) {
			this.map = new TwoTierMap(initialCapacity, policy);
		}

		public String toString() {
			if (size() == 0) return "(empty)"; //$NON-NLS-1$
			StringBuilder sb = new StringBuilder(64 * size());
			Set<Map.Entry<IIdentity, Map<Version, ShareableEntityAndSelection>>> entries = map.entrySet();
			for (Map.Entry<IIdentity, Map<Version, ShareableEntityAndSelection>> entry : entries) {
				sb.append("  ").append(entry.getKey());   //$NON-NLS-1$
				Map<Version, ShareableEntityAndSelection> inner = entry.getValue();
				// A single version goes on the id's line; several versions each get an indented
				// line.
				String sep = inner.size() < 2 ? " " : "\n    ";  //$NON-NLS-1$//$NON-NLS-2$
				for (Map.Entry<Version, ShareableEntityAndSelection> innerEntry : inner.entrySet()) {
					sb.append(sep).append(innerEntry.getKey()).append(": "); //$NON-NLS-1$
					sb.append(Util.toSelectorIdString(innerEntry.getValue().getSelection()));
				}
				sb.append('\n');
			}
			// The early return for size 0 means at least one newline was appended.
			sb.setLength(sb.length() - 1); // remove last NL
			return sb.toString();
		}
		
		public int size() {
			return map.size();
		}
		
		public boolean contains(IShareableEntity se) {
			return map.containsKey(se.getIdentity(), se.getVersion());
		}
		
		public Set<IContentSelector> get(IShareableEntity se) {
			ShareableEntityAndSelection seAndSel = (ShareableEntityAndSelection) map.get(se.getIdentity(), se.getVersion()); 
			return seAndSel == null ? null : seAndSel.selection;
		}

		/**
		 * @return true if the se was either previously not added or already had a selection
		 * equal to the given selection.
		 */
		boolean put(IShareableEntity se, Set<IContentSelector> selectors) {
			// An equal selection counts as success without a new entry. Otherwise only a null
			// result from put, meaning no earlier entry, counts as success.
			if (selectors.equals(get(se))) {
				return true;
			}
			if (map.put(se.getIdentity(), se.getVersion(), new ShareableEntityAndSelection(se, selectors)) == null) {
				return true;
			}
			return false;
		}
		
		ShareableEntityAndSelection remove(IShareableEntity se) {
			return (ShareableEntityAndSelection) map.remove(se.getIdentity(), se.getVersion());
		}
		
		public Collection<ShareableEntityAndSelection> getAll(IIdentity id) {
			return map.getAll(id);
		}
		
		Collection<ShareableEntityAndSelection> getValues() {
			return map.values();
		}

		/**
		 * Duplicates are kept when several selectors require the same SE.
		 */
		public Collection<IRequiredShareableEntity> getRequiredShareableEntities() {
			List<IRequiredShareableEntity> result = new ArrayList();
			for (ShareableEntityAndSelection entry : getValues()) {
				for (IContentSelector selector : entry.getSelection()) {
					result.addAll(selector.getRequiredShareableEntities());
				}
			}
			return result;
		}
	}
}
