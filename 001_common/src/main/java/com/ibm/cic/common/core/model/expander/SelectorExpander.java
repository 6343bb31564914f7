package com.ibm.cic.common.core.model.expander;

import com.ibm.cic.common.core.internal.Messages;
import com.ibm.cic.common.core.model.IAssembly;
import com.ibm.cic.common.core.model.IContent;
import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.IFeature;
import com.ibm.cic.common.core.model.IFix;
import com.ibm.cic.common.core.model.IIdentity;
import com.ibm.cic.common.core.model.IIncludedShareableEntity;
import com.ibm.cic.common.core.model.IIncludedSuFragment;
import com.ibm.cic.common.core.model.IInstallableUnit;
import com.ibm.cic.common.core.model.IInstallationContext;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.cic.common.core.model.IOfferingOrFix;
import com.ibm.cic.common.core.model.ISelectableNode;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.ISelectionExpressionManipulator;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.IncludedShareableEntitySelector;
import com.ibm.cic.common.core.model.utils.OfferingUtil;
import com.ibm.cic.common.core.model.utils.SelectorContext;
import com.ibm.cic.common.core.repository.RepositoryUtils;
import com.ibm.cic.common.core.utils.CicMultiStatus;
import com.ibm.cic.common.core.utils.MultiStatusUtil;
import com.ibm.cic.common.core.model.internal.NLS;
import com.ibm.cic.common.core.utils.NoTaskNameProgressMonitor;
import com.ibm.cic.common.core.utils.SplitProgressMonitor;
import com.ibm.cic.common.core.utils.StatusUtil;
import com.ibm.cic.common.core.utils.Statuses;
import com.ibm.cic.common.core.utils.UserOptions;
import com.ibm.cic.common.core.utils.Util;
import com.ibm.cic.common.core.utils.VersionUtil;
import com.ibm.cic.common.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Given a set of {@link IOffering offering}s, {@link IFix fix}es, and other
 * installable entities to be added, perform selector expansion.
 * Factory class for {@link ContextState}. Note there may be multiple levels of
 * expansion: selecting an IC generates a new {@link ContextState} for that IC
 * and that {@link ContextState} may select another IC, etc. etc.
 * <p>
 * Call {@link #addOffering(IOffering, Collection)} to add an offering,
 * {@link #addFix(IFix)} to add a fix, and/or
 * {@link #addShareableEntity(IShareableEntity, Set)} to add some other SE. When
 * ready, call {@link #expand(IProgressMonitor)}. Then {@link #getOfferings()},
 * {@link #getFixes()}, {@link #getRootContext()}, etc will contain the
 * expansion results.
 * <p>
 * This class is NOT for general purpose expansion. It can only be called once
 * per instance.
 */
public class SelectorExpander {
	/** the log */
	static final Logger log = Logger.getLogger();

	/** A map of offering->features to be expanded */
	private final Map<IOffering, Collection<IFeature>> offerings = new LinkedHashMap<IOffering, Collection<IFeature>>();

	/** A set of fixes to be expanded */
	private final Set<IFix> fixes = new LinkedHashSet<IFix>();

	/** other SEs.. not offerings or fixes */
	private final Map<IShareableEntity, Set<IContentSelector>> ses = new LinkedHashMap<IShareableEntity, Set<IContentSelector>>(32);

	/** the root expander state. Null until {@link #expand(IProgressMonitor)} is called. */
	private ContextState contextState;

	/** Status from expansion */
	private IStatus status = null;

	/**
	 * If false will throw an exception if an offering or fix is added whose
	 * id is already included.
	 */
	private boolean allowMultipleVersions = false;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(256);
		toString(sb);
		return sb.toString();
	}

	/**
	 * Describes the units to expand and, once expanded, the resulting
	 * contexts.
	 * 
	 * @return debug string
	 */
	private String toDebugString() {
		// Before expand only the inputs can be described, since there are no contexts yet.
		return toString() + '\n' + ((contextState == null) ? "Not yet expanded" : ExpanderUtils.toDebugString(contextState));
	}

	/**
	 * @return the map of offerings to their features
	 */
	public Map<IOffering, Collection<IFeature>> getOfferings() {
		return offerings;
	}

	/**
	 * @return the set of fixes
	 */
	public Set<IFix> getFixes() {
		return fixes;
	}

	/**
	 * Add an offering to be expanded with the given features.
	 * 
	 * @param offering offering to be added
	 * @param features the features list to be expanded
	 * @throws IllegalStateException if {@link #expand(IProgressMonitor)} has already
	 *             been called
	 */
	public void addOffering(IOffering offering, Collection<IFeature> features) {
		checkUniqueId(offerings.keySet(), offering);
		offerings.put(offering, features);
	}

	/**
	 * Add a fix to be expanded
	 * 
	 * @param fix
	 */
	public void addFix(IFix fix) {
		checkUniqueId(fixes, fix);
		fixes.add(fix);
	}

	/**
	 * Add a non-offering, non-fix SE to be expanded.
	 * 
	 * @param selectors a set of {@link IContentSelector}, which may be empty
	 */
	protected void addShareableEntity(IShareableEntity se, Set<IContentSelector> selectors) {
		ses.put(se, selectors);
	}

	/**
	 * Return the root context.
	 * 
	 * @return the root context, non-null
	 * @throws IllegalStateException if {@link #expand(IProgressMonitor)} has not yet been
	 *             called.
	 */
	public IContextState getRootContext() {
		if (contextState == null)
			throw new IllegalStateException("expand() has not yet been called"); //$NON-NLS-1$
		return contextState;
	}

	/**
	 * Create a {@link SelectorContext}. Called during expansion to create the
	 * {@link SelectorContext} that will be associated with each
	 * {@link ContextState}.
	 * <p>
	 * Subclasses may override to specify a different {@link SelectorContext}.
	 * 
	 * @return a new {@link SelectorContext}
	 */
	protected SelectorContext createSelectorContext() {
		return new SelectorContext();
	}

	/**
	 * Expands the offerings and fixes previously added via
	 * {@link #addOffering(IOffering, Collection)} and {@link #addFix(IFix)}.
	 * The results of the expansion are available via {@link #getRootContext()}.
	 * <p>
	 * Calls {@link #collectStatus()} to collect status and returns that status.
	 * 
	 * Caller should call {@link #hasToleranceError()} after calling this method.
	 * 
	 * This method may be called once per instance of this class.
	 * 
	 * @param monitor the progress monitor
	 * @return status from expansion
	 */
	public IStatus expand(IProgressMonitor monitor) {
		log.start(log.debug(toString()));
		// Progress is split evenly between building the root context and expanding it.
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor, 2);
		try {
			ContextState rootContext = initExpand(pm.next());
			process(rootContext, pm.next());
			// Fragment IUs are added only after all contexts are processed, because process only
			// initializes fragments.
			rootContext.addFragmentIUs();
			log.stop();
			// process moves contextState around the tree; resetting it to the root is needed
			// before collectStatus, which starts there.
			this.contextState = rootContext;
			status = collectStatus();
			dumpState();
			// Runs after status and debug output are taken, since both read state that may be
			// freed.
			rootContext.freeMemory();
		} catch (CoreException e) {
			// On failure contextState may be left pointing at a partly processed context rather
			// than null.
			status = e.getStatus();
		}
		return status;
	}

	/**
	 * Return status from expansion.
	 * 
	 * @return the status from expansion; null if expansion has not been done
	 */
	public IStatus getStatus() {
		return status;
	}

	/**
	 * Set the status. This method is intended for classes that wish to replace
	 * the status set by {@link #expand(IProgressMonitor)},
	 * {@link #collectStatus()}, or a previous call to this method. Some
	 * classes may need to add to expansion status, for example if they add
	 * additional IUs.
	 * <p>
	 * Note that this method sets the status, it does not add to an existing
	 * status.
	 * 
	 * @param status
	 */
	protected void setStatus(IStatus status) {
		this.status = status;
	}

	/**
	 * Collect status from expansion. Also checks for orphaned requirements.
	 * 
	 * @return status, never null
	 */
	protected IStatus collectStatus() {
		// Orphaned requirements must be reported into each context before their status is
		// gathered.
		checkRSEs();
		final CicMultiStatus ms = Statuses.ERROR.getMultiStatus(StatusCodes.DEFAULT_MESSAGE,
				null, Messages.SelectorExpander_Error_Expanding_Installation_Packages);
		contextState.collectStatus(ms);
		if (UserOptions.CIC_EXPANDER_ALLOW_ERRORS.isSet()) {
			// With this user option set, expansion errors are reported as warnings and do not fail
			// the result.
			ms.mapErrorToWarning();
		}
		return MultiStatusUtil.convertToOKifNoChildren(ms);
	}

	protected void checkRSEs() {
		ExpanderUtils.visitContexts(contextState, new ExpanderUtils.IContextVisitor() {
			public void visit(IContextState ctx) {
				ctx.checkRSEs(null);
			}
		});
	}

	/**
	 * Returns whether there are any version errors.
	 * <p>
	 * This method calls {@link ContextState#hasToleranceError()} on the root context.
	 * 
	 * @return true if there is a tolerance error
	 */
	public boolean hasToleranceError() {
		if (contextState != null) {
			if (contextState.hasToleranceError()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indicate whether it is OK to add multiple versions of the same offering
	 * or fix. Default is false. If false, an exception will be thrown if an
	 * attempt is made to add an offering or fix with an ID of one already
	 * added.
	 * 
	 * @param allowMultipleVersions
	 */
	public void setAllowMultipleVersions(boolean allowMultipleVersions) {
		this.allowMultipleVersions = allowMultipleVersions;
	}

	/**
	 * Create the {@link ContextState} used to begin root level expansion. The
	 * returned state has had offerings, fixes, and other SEs added, but not
	 * expanded.
	 * 
	 * @param monitor the progress monitor
	 * @throws CoreException if an offering is missing a feature or an offering
	 *             or fix cannot be resolved
	 * @return the ContextState formed from the offerings, fixes, and other SEs.
	 */
	private ContextState initExpand(IProgressMonitor monitor) throws CoreException {
		// Weights assume an offering costs about 20 units and a fix 2, split evenly between
		// resolving and expanding; e.g. 1 SE, 2 offerings and 3 fixes split 1:40:6.
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor).split(ses.size(), 20 * offerings.size(), 2 * fixes.size());

		final ContextState rootContext = new ContextState();
		// This only covers SEs added before expand; assemblies added further down in this method
		// are not in this loop.
		pm.checkCanceled().splitNext(ses.size());
		for (IShareableEntity se : ses.keySet()) {
			rootContext.add(ContextStateCache.INSTANCE.get(se, pm.next()));
		}

		// resolve each offering and its features, then add its assembly with the
		// selectors of those features
		pm.checkCanceled().splitNext(offerings.size());
		for (Map.Entry<IOffering, Collection<IFeature>> entry : offerings.entrySet()) {
			IOffering offering = entry.getKey();
			Collection<IFeature> features = entry.getValue();
			pm.splitNext(1, 10);
			StatusUtil.throwIfError(RepositoryUtils.resolve(offering, new NoTaskNameProgressMonitor(pm.next())));
			features = resolveFeatures(offering, features);
			// Replacing the value while iterating is allowed because the key already exists and
			// the map does not change structure.
			offerings.put(offering, features);
			final IAssembly assembly = offering.getAssembly();
			final Set<IContentSelector> selectors = OfferingUtil.toSelectorsFromFeatures(features);
			// Adds to ses, so the include and selection loop below sees each offering's assembly
			// with its feature selectors.
			addShareableEntity(assembly, selectors);
			rootContext.add(ContextStateCache.INSTANCE.get(offering, pm.next()));
		}

		pm.checkCanceled().splitNext(2 * fixes.size());
		for (IFix fix : fixes) {
			StatusUtil.throwIfError(RepositoryUtils.resolve(fix, new NoTaskNameProgressMonitor(pm.next())));
			IShareableEntity assembly = fix.getAssembly();
			// A fix's assembly starts with no selectors of its own.
			addShareableEntity(assembly, Collections.<IContentSelector> emptySet());
			// Sub-contexts are only those that exist now, so the fix context is added to each
			// current context.
			addForFix(rootContext, ContextStateCache.INSTANCE.get(fix, pm.next()));
		}

		// Track what's included and save the selections of each SE with its
		// default tolerance.
		for (Map.Entry<IShareableEntity, Set<IContentSelector>> entry : ses.entrySet()) {
			IShareableEntity se = entry.getKey();
			Set<IContentSelector> selectors = entry.getValue();
			rootContext.addInclude(se.getIdentity());
			for (IContentSelector selector : selectors) {
				rootContext.saveSelection(se.getIdentity(), VersionUtil.getDefaultTolerance(se.getVersion()), selector.getIdentity());
			}
		}

		pm.checkCanceled().checkDone();
		return rootContext;
	}

	/**
	 * Add the fix context to the root context and to every sub-context.
	 * 
	 * @param rootContext
	 * @param fixContext
	 */
	private void addForFix(final ContextState rootContext, final SimpleContextState fixContext) {
		ExpanderUtils.visitContexts(rootContext, new ExpanderUtils.IContextVisitor() {
			public void visit(IContextState ctx) {
				((ContextState)ctx).add(fixContext);
			}
		});
	}

	/**
	 * Expand the given context. Does selector expansion and resolution and then
	 * expands & resolves all children of <code>state</code>.
	 * 
	 * @param state context to process
	 * @param monitor for progress and cancellation
	 */
	private void process(ContextState state, IProgressMonitor monitor) {
		log.debug("Expanding in {0}", state.getFullId());
		SplitProgressMonitor pm = new SplitProgressMonitor(monitor).split(getWeight(state), Util.sum(getChildWeights(state)));
		// The no-argument process and the expand methods work on the contextState field, so it
		// must point at this context first.
		contextState = state;
		// This sets the selector context:
		process(pm.next());
		// Validation runs once every entity in this context is processed and before any child is
		// expanded.
		state.validate();

		// Initialization complete for this context. Now for the children.
		pm.splitNext(getChildWeights(state));
		for (ContextState child : state.getSubContexts()) {
			process(child, pm.next());
			// Each child is resolved into its parent right after it is expanded, in sub-context
			// order.
			state.resolve(child);
		}
	}

	/**
	 * Process (select, expand) all entities in the current context until all
	 * are done, none is ready, or the monitor is canceled.
	 * Fragments are initialized but not added; see
	 * {@link ContextState#addFragmentIUs()}.
	 */
	private void process(IProgressMonitor monitor) {
		monitor.beginTask(null, contextState.getCandidateCount());
		// A new selector context is set for every context, so subclasses can vary it by overriding
		// createSelectorContext.
		contextState.setSelectorContext(createSelectorContext());
		// go thru all items i.e. selectors/iu's/isufragments until we are done all of them
		while (!contextState.allDone()) {
			IIdentity id = contextState.nextReady();
			// A null id means items remain but none is ready; the loop stops instead of spinning,
			// leaving those items unprocessed.
			if (id == null || monitor.isCanceled()) {
				break;
			}
			monitor.subTask(NLS.bind(Messages.SelectorExpander_Processing, id));
			process(id);
			monitor.worked(1);
		}
		monitor.done();
	}

	private void process(IIdentity id) {
		// an identity may have no candidate shareable entity
		for (IShareableEntity se : contextState.getCandidates(id)) {
			// Selections saved by includes are applied before expanding, so the SE is expanded
			// with those selectors.
			contextState.applySavedSelections(se);

			if (log.isDebugLoggable()) {
				log.debug("  expand {0} {1} {2}", se.getIdentity(), se.getVersion(), Util.toSelectorIdString(contextState.getSelected(se)));
			}

			if (se instanceof IAssembly) {
				expand((IAssembly)se);
			} else if (se instanceof IShareableUnit) {
				expand((IShareableUnit)se);
			} else {
				assert false : se;
			}
		}
		// Saved selections for this id are dropped once all candidates have used them.
		contextState.removeSavedSelections(id);
	}

	/**
	 * Expand an {@link IAssembly assembly}. Follows included SEs and fragments.
	 * 
	 * @param asm the assembly to expand
	 */
	private void expand(final IAssembly asm) {
		contextState.selectDependentSelectors(asm);
		List<ISelectableNode> children = asm.getChildren();
		for (ISelectableNode child : children) {
			// child could be an ISUF or an <includes/>
			if (child instanceof IIncludedSuFragment) {
				final IIncludedSuFragment isuf = (IIncludedSuFragment)child;
				ISuFragment fragment = isuf.getSuFragment();
				if (fragment != null) {
					// Switches to the fragment's installation context, if any, so the fragment
					// lands there; the pop must follow to restore the current context.
					final boolean pushed = pushInstallationContext(asm, isuf);
					contextState.addFragment(fragment);
					popInstallationContext(pushed);
				}
			} else if (child instanceof IIncludedShareableEntity) {
				IIncludedShareableEntity ise = (IIncludedShareableEntity)child;
				// Records the tolerance in the current context whether or not any selector of the
				// include is selected.
				contextState.addIncludeTolerance(ise, asm);
				Set<IncludedShareableEntitySelector> includedSelectors = ise.getIncludedShareableEntitySelectors();
				for (IncludedShareableEntitySelector ises : includedSelectors) {
					IIdentity id = ise.getIdentity();
					VersionRange tolerance = ise.getTolerance();
					if (contextState.isSelected(asm, ises.getExpression())) {
						boolean pushed = pushInstallationContext(asm, ises);
						// Once pushed, contextState is the sub-context, so this second call
						// records the tolerance there as well.
						if (pushed) {
							// record the include tolerance in the sub-context as well
							contextState.addIncludeTolerance(ise, asm);
						}
						// The offerings being expanded are passed so the check can take them into
						// account.
						contextState.checkSelector(asm, id, tolerance, ises.getSelectorId(), this.offerings.keySet());
						contextState.saveSelection(ise.getIdentity(), tolerance, ises.getSelectorId());
						contextState.addInclude(id); // flag this <includes>
						popInstallationContext(pushed);
					}
				}
			} else
				throw new AssertionError(child);
		}
	}

	/**
	 * If the shareable unit defines an installation context, add that context;
	 * otherwise add its IUs whose expressions are selected.
	 * 
	 * @param su {@link IShareableUnit} object
	 */
	private void expand(IShareableUnit su) {
		if (su.definesAnInstallationContext()) {
			contextState.addInstallationContext((IInstallationContext)su);
		} else {
			// An SE whose selectors are all unselected adds no IUs and selects no dependents.
			if (contextState.getSelected(su).isEmpty()) {
				// Either no selectors, or they have all been unselected. Don't
				// bother to add IUs.
			} else {
				contextState.selectDependentSelectors(su);
				List<IInstallableUnit> ius = su.getChildren();
				for (IInstallableUnit iu : ius) {
					ISelectionExpression expr = iu.getExpression();
					// An IU with no expression is always added.
					if (expr == null || contextState.isSelected(su, expr)) {
						boolean pushed = pushInstallationContext(su, iu);
						contextState.add(iu);
						popInstallationContext(pushed);
					}
				}
			}
		}
	}

	/**
	 * @param se the parent, must not be null
	 * @param exprParent the expression parent, must not be null
	 * @return true if there is an installation context for
	 *         <code>exprParent</code>
	 */
	private boolean pushInstallationContext(IShareableEntity se, ISelectionExpressionManipulator exprParent) {
		final SimpleContextState subContext = contextState.getIC(se, exprParent);
		if (subContext == null) {
			return false;
		}
		// The caller must call popInstallationContext with the returned flag so the context is
		// restored to the parent.
		contextState = (ContextState)subContext;
		return true;
	}

	private void popInstallationContext(boolean pushed) {
		if (pushed) {
			contextState = (ContextState)contextState.getParent();
		}
	}

	/**
	 * Check for pre-conditions of addOffering() and addFix() methods. Checks
	 * that {@link #expand(IProgressMonitor)} has not been called and, unless
	 * {@link #allowMultipleVersions} is set, that "offeringOrFix" has an ID
	 * not already in "current".
	 * 
	 * @param current the offerings or fixes currently added
	 * @param offeringOrFix the offering or fix being added
	 * @throws IllegalArgumentException if package has same id as an existing component
	 * @throws IllegalStateException if {@link #expand(IProgressMonitor)} has already been called
	 */
	private void checkUniqueId(Set<? extends IOfferingOrFix> current, IOfferingOrFix offeringOrFix) {
		// A non-null contextState means expand has run, so adding after that is rejected.
		if (contextState != null)
			throw new IllegalStateException("Can't add offerings and fixes after expanding"); //$NON-NLS-1$
		if (!allowMultipleVersions) {
			for (IOfferingOrFix unit : current) {
				// Compares ids only; the same id at a different version is still refused unless
				// multiple versions are allowed.
				if (unit.getIdentity().equals(offeringOrFix.getIdentity())) {
					throw new IllegalArgumentException(NLS.bind("Already have unit {0} version {1}; can't add {2}", unit.getIdentity(), unit.getVersion(), offeringOrFix.getVersion()));
				}
			}
		}
	}

	/**
	 * Replace the given features by the offering's own features, making sure
	 * each exists in the offering and defines a selector.
	 * @param offering is the Offering with features
	 * @param features features requested by the user
	 * @return the correct set of features
	 */
	private static Collection<IFeature> resolveFeatures(IOffering offering, Collection<IFeature> features) throws CoreException {
		// The result keeps the order of the requested features but holds the offering's own
		// feature objects, matched by id.
		Collection<IFeature> newFeatures = new ArrayList<IFeature>(features.size());
		Map<String, IFeature> map = OfferingUtil.getFeatureMap(offering);
		for (IFeature feature : features) {
			String featureId = feature.getIdentity().getId();
			IFeature newFeature = map.get(featureId);
			if (newFeature == null) {
				throw new CoreException(Statuses.ERROR.get(Messages.SelectorExpander_Feature_Not_Found_In_Package, new Object[] { featureId, offering.getIdentity(),
						offering.getVersion() }));
			} else if (newFeature.getSelector() == null) {
				throw new CoreException(Statuses.ERROR.get(Messages.SelectorExpander_Undefined_Selector_In_Feature, offering.getIdentity(), offering.getVersion(), featureId));
			} else {
				newFeatures.add(newFeature);
			}
		}
		return newFeatures;
	}

	private void dumpState() {
		contextState.logSEs();
		if (log.isDebugLoggable()) {
			log.debug(toDebugString());
		}
	}

	private void toString(StringBuilder sb) {
		// Empty input gives a single-line description.
		if (offerings.isEmpty() && fixes.isEmpty() && ses.isEmpty()) {
			sb.append("Expanding: (empty)");
			return;
		} else {
			sb.append("Expanding:");
		}

		for (Map.Entry<IOffering, Collection<IFeature>> entry : offerings.entrySet()) {
			final IOffering offering = entry.getKey();
			final Collection<IFeature> features = entry.getValue();
			append(sb, "\n  offering ", offering); //$NON-NLS-1$
			sb.append(' ').append(Util.toFeatureIdString(features));
		}

		for (IFix fix : fixes) {
			append(sb, "\n  fix ", fix); //$NON-NLS-1$
		}

		for (Map.Entry<IShareableEntity, Set<IContentSelector>> entry : ses.entrySet()) {
			final IShareableEntity se = entry.getKey();
			final Set<IContentSelector> selectors = entry.getValue();
			append(sb, "\n  SE ", se); //$NON-NLS-1$
			sb.append(' ').append(Util.toSelectorIdString(selectors));
		}
	}

	private static StringBuilder append(final StringBuilder sb, final String prefix, final IContent unit) {
		return append(sb.append(prefix), unit);
	}

	private static StringBuilder append(final StringBuilder sb, final IContent unit) {
		return sb.append(unit.getIdentity()).append(' ').append(unit.getVersion());
	}

	/**
	 * Estimate how long the entire processing of the given <code>state</code>
	 * will take. This is only a rough guess used to split progress between
	 * the various contexts.
	 * 
	 * @param state
	 * @return a guess at weight
	 */
	private static int getWeight(ContextState state) {
		// One is added so a context with no candidates still gets some progress.
		return state.getCandidateCount() + 1;
	}

	/**
	 * Weights for each sub-context of <code>state</code>: each entry is the
	 * candidate count of the corresponding sub-context.
	 * 
	 * @param state to have state.getSubContexts() called on it
	 * @return an array with one entry for each sub-context
	 */
	private static int[] getChildWeights(SimpleContextState state) {
		final int[] result = new int[state.getSubContexts().size()];
		int j = 0;
		for (SimpleContextState child : state.getSubContexts()) {
			// Child weights leave out that one, so they may be zero for a context with no
			// candidates.
			result[j++] = child.getCandidateCount();
		}
		return result;
	}
	
}
