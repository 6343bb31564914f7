/*
 * Keeps an ordered set of selected content selectors for each shareable entity, in first-selected
 * order, and answers selection expressions against that state. Each isSelected call builds a fresh
 * EntityContext or FragmentContext that reads the shared selections map and the overrides fixed at
 * construction. A FragmentContext captures ignoringBundles when it is built, so the flag must be
 * set before evaluating.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.IShareableEntity;
import com.ibm.cic.common.core.model.IShareableUnit;
import com.ibm.cic.common.core.model.ISuFragment;
import com.ibm.cic.common.core.model.ISuFragmentSelector;
import com.ibm.cic.common.core.model.PredefinedSelectors;
import com.ibm.cic.common.core.model.SimpleIdentity;
import com.ibm.cic.common.core.model.internal.SuFragmentEvaluationContext;
import com.ibm.cic.common.core.utils.LinkedProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The selectors selected so far for each shareable entity, and the evaluation of selection
 * expressions against them. In an expression, a selector id holds when that selector of the
 * entity is selected; a predefined selector holds when its value is allowed by the overrides made
 * from the properties (PredefinedSelectors.makeOverridesMap), or without overrides when it
 * matches this installation. Bundle expressions are not run unless setIgnoringBundles(false);
 * an expression that could not be decided (INFO) counts as selected.
 */
public class SelectorContext {

	/**
	 * deselect removes an entity whose set becomes empty, though select with an empty set still
	 * creates an entry; LinkedHashMap keeps the order in which entities were first selected.
	 */
	private final Map<IShareableEntity, Set<IContentSelector>> selections = new LinkedHashMap<IShareableEntity, Set<IContentSelector>>(16);
	/**
	 * Built once from the constructor arguments and passed as is to
	 * PredefinedSelectorsEvaluationContext.matches for every predefined id.
	 */
	private final Map overrides;
	private boolean ignoringBundles = true;
	/**
	 * Only stored and reported here; no shown method of this class acts on it.
	 */
	private boolean includeAllSuArtifacts = false;

	public SelectorContext() {
		this((LinkedProperties) null, false);
	}

	/**
	 * @param properties properties that may override the predefined selectors (cic.selector.*),
	 *            or null
	 * @param enableIfNotOverridden if true, a predefined selector that is not overridden matches
	 *            any value
	 */
	public SelectorContext(LinkedProperties properties, boolean enableIfNotOverridden) {
		this.overrides = PredefinedSelectors.makeOverridesMap(properties, enableIfNotOverridden);
	}

	/**
	 * Starts with the given selectors of the entity selected.
	 */
	public SelectorContext(IShareableEntity se, Set<IContentSelector> selectors) {
		this(se, selectors, null, false);
	}

	public SelectorContext(IShareableEntity se, Set<IContentSelector> selectors, LinkedProperties properties, boolean enableIfNotOverridden) {
		this(properties, enableIfNotOverridden);
		// The delegated constructor sets up the overrides before the initial selection is
		// recorded.
		select(se, selectors);
	}

	public void setIgnoringBundles(boolean ignoringBundles) {
		this.ignoringBundles = ignoringBundles;
	}

	/**
	 * Whether a shareable unit with the property includeAllArtifacts=true gets all its selectors
	 * without an expression selected when it is included.
	 */
	public void setIncludeAllSuArtifacts(boolean includeAllSuArtifacts) {
		this.includeAllSuArtifacts = includeAllSuArtifacts;
	}

	public boolean includeAllSuArtifacts() {
		return includeAllSuArtifacts;
	}

	public void select(IShareableEntity se, IContentSelector selector) {
		getOrCreate(se).add(selector);
	}

	public void select(IShareableEntity se, Set<IContentSelector> selectors) {
		// Even an empty set creates an entry for the entity.
		getOrCreate(se).addAll(selectors);
	}

	public void deselect(IShareableEntity se, IContentSelector selector) {
		Set<IContentSelector> set = selections.get(se);
		if (set != null) {
			set.remove(selector);
			// Dropping the emptied set keeps getShareableEntities from listing entities with
			// nothing selected.
			if (set.isEmpty())
				selections.remove(se);
		}
	}

	public boolean isSelected(IShareableEntity se, IContentSelector selector) {
		Set<IContentSelector> set = selections.get(se);
		return set != null && set.contains(selector);
	}

	/**
	 * @param se the entity whose selectors the ids of the expression name
	 * @param expression the expression; null holds
	 * @return true if the expression holds
	 */
	public boolean isSelected(final IShareableEntity se, ISelectionExpression expression) {
		if (expression == null)
			return true;
		// A fresh context per call, so no evaluation state carries over between calls.
		return holds(expression.evaluate(new EntityContext(se)));
	}

	/**
	 * Decides an expression of a fragment attached to a shareable unit. Its ids name selectors of
	 * the fragment, which hold when their own expression holds; its target expressions name
	 * selectors of the unit.
	 * 
	 * @param su the unit the fragment is attached to, or null
	 * @param fragment the fragment
	 * @param expression the expression; null holds
	 * @return true if the expression holds
	 */
	public boolean isSelected(IShareableUnit su, ISuFragment fragment, ISelectionExpression expression) {
		if (expression == null)
			return true;
		return holds(expression.evaluate(new FragmentContext(su, fragment)));
	}

	/**
	 * @return the live set of the selectors selected in the entity, or an empty set
	 */
	public Set<IContentSelector> getSelected(IShareableEntity se) {
		Set<IContentSelector> set = selections.get(se);
		// The empty fallback is immutable, so new selections must go through select rather than
		// through this set.
		return set != null ? set : Collections.<IContentSelector> emptySet();
	}

	/**
	 * @return the entities with selected selectors
	 */
	public Set<IShareableEntity> getShareableEntities() {
		// Returns a view of the map's keys, so removing an entity through it also drops its
		// selections.
		return selections.keySet();
	}

	private Set<IContentSelector> getOrCreate(IShareableEntity se) {
		Set<IContentSelector> set = selections.get(se);
		if (set == null) {
			set = new LinkedHashSet<IContentSelector>(4);
			selections.put(se, set);
		}
		return set;
	}

	private static boolean holds(IStatus status) {
		// OK or INFO gives true; WARNING, ERROR, CANCEL and a null status give false.
		return status != null && (status.isOK() || status.getSeverity() == IStatus.INFO);
	}

	private IStatus evaluatePredefined(String id, String value) {
		// Shared by both inner contexts, so entity and fragment expressions apply the same
		// overrides.
		return PredefinedSelectorsEvaluationContext.matches(overrides, id, value) ? Status.OK_STATUS : Status.CANCEL_STATUS;
	}

	private class EntityContext implements ISelectionExpression.EvaluationContext {
		private final IShareableEntity se;

		EntityContext(IShareableEntity se) {
			this.se = se;
		}

		public IStatus evaluate(String id, String value) {
			if (PredefinedSelectors.contains(id))
				return evaluatePredefined(id, value);
			// Variables, and plain ids when there is no entity, return null rather than CANCEL,
			// leaving how that combines to the expression.
			if (PredefinedSelectors.isVariable(id) || se == null)
				return null;
			IContentSelector selector = se.getSelector(new SimpleIdentity(id), false);
			// An id the entity does not know evaluates as not selected rather than as an error.
			return selector != null && isSelected(se, selector) ? Status.OK_STATUS : Status.CANCEL_STATUS;
		}

		public boolean canEvaluatePredefineds() {
			// Predefined ids are always decided here, with or without overrides.
			return true;
		}

		public boolean mustIgnoreBundles() {
			// Read on each query, so changing the flag also affects a context already built.
			return ignoringBundles;
		}
	}

	private class FragmentContext extends SuFragmentEvaluationContext {
		private final IShareableUnit su;
		private final ISuFragment fragment;
		/** Fragment selectors being evaluated, so that a cycle of expressions does not hold. */
		private final Set<ISuFragmentSelector> evaluating = new LinkedHashSet<ISuFragmentSelector>(2);

		FragmentContext(IShareableUnit su, ISuFragment fragment) {
			// The bundle flag is captured when the context is built, unlike EntityContext, which
			// reads it on each query.
			super(true, ignoringBundles);
			this.su = su;
			this.fragment = fragment;
		}

		public IStatus evaluate(String id, String value) {
			if (PredefinedSelectors.contains(id))
				return evaluatePredefined(id, value);
			if (PredefinedSelectors.isVariable(id))
				return null;
			// Fragment selectors are not stored in selections; they hold exactly when their own
			// expression holds.
			ISuFragmentSelector selector = fragment.getSelector(new SimpleIdentity(id), false);
			// A selector already being evaluated returns CANCEL, so in a cycle where a refers to b
			// and b refers to a, the inner reference to a fails instead of recursing forever.
			if (selector == null || !evaluating.add(selector))
				return Status.CANCEL_STATUS;
			try {
				ISelectionExpression expression = selector.getExpression();
				// A selector without an expression always holds; otherwise its expression is
				// evaluated in this same context, so nested ids share the cycle guard.
				return expression == null || holds(expression.evaluate(this)) ? Status.OK_STATUS : Status.CANCEL_STATUS;
			} finally {
				// Removing in finally lets a sibling branch evaluate the same selector again, and
				// keeps the guard correct if evaluation throws.
				evaluating.remove(selector);
			}
		}

		public IStatus evaluateInTarget(String targetId) {
			if (su == null)
				return Status.CANCEL_STATUS;
			IContentSelector selector = su.getSelector(new SimpleIdentity(targetId), false);
			// Target ids are checked against the selections recorded for the unit, not by
			// evaluating that selector's expression.
			return selector != null && isSelected(su, selector) ? Status.OK_STATUS : Status.CANCEL_STATUS;
		}
	}
}
