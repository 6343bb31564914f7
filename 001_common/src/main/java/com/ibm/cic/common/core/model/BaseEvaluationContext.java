/*
 * Holds the two flags every evaluation context must report and answers null for every leaf,
 * meaning the context does not know it. Subclasses override evaluate for the ids they know and
 * inherit the flag handling.
 */
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.IStatus;

/**
 * A base for evaluation contexts. It knows no selector ids or variables (evaluate returns null);
 * subclasses answer the ids they know.
 */
public abstract class BaseEvaluationContext implements ISelectionExpression.EvaluationContext {

	private final boolean canEvaluatePredefineds;
	private final boolean ignoreBundles;

	/**
	 * @param canEvaluatePredefineds whether this context answers predefined selectors itself
	 * @param ignoreBundles whether bundle expressions must not be run
	 */
	public BaseEvaluationContext(boolean canEvaluatePredefineds, boolean ignoreBundles) {
		this.canEvaluatePredefineds = canEvaluatePredefineds;
		this.ignoreBundles = ignoreBundles;
	}

	public IStatus evaluate(String id, String value) {
		// Returns null rather than a failure status, so an unknown id is reported as not known
		// instead of as not holding.
		return null;
	}

	public boolean canEvaluatePredefineds() {
		return canEvaluatePredefineds;
	}

	public boolean mustIgnoreBundles() {
		return ignoreBundles;
	}
}
