/*
 * A base evaluation context for fragment expressions that passes its two flags up to
 * BaseEvaluationContext. It adds one abstract hook, which subclasses implement by checking the
 * selections of the target unit.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.BaseEvaluationContext;

import org.eclipse.core.runtime.IStatus;

/**
 * The context in which the expressions of a fragment are evaluated. Besides the fragment's own
 * selectors it answers target expressions, which name a selector of the shareable unit the
 * fragment is attached to.
 */
public abstract class SuFragmentEvaluationContext extends BaseEvaluationContext {

	public SuFragmentEvaluationContext(boolean canEvaluatePredefineds, boolean ignoreBundles) {
		super(canEvaluatePredefineds, ignoreBundles);
	}

	/**
	 * Evaluates a target expression.
	 * 
	 * @param targetId the id of a selector of the target shareable unit
	 * @return OK if that selector is selected
	 */
	public abstract IStatus evaluateInTarget(String targetId);
}
