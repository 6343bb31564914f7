/*
 * Pairs the id of a selector of the included entity with an optional expression. CICParser creates
 * one per selector element inside an include, with no expression, and adds it to the include when
 * that element ends.
 */
package com.ibm.cic.common.core.model;

import com.ibm.cic.common.core.model.internal.SelExprHelper;

/**
 * Names a selector of an included shareable entity, selected when the expression holds in the
 * including assembly (always when there is no expression).
 */
public class IncludedShareableEntitySelector implements ISelectionExpressionManipulator {

	private final IIdentity selectorId;
	private ISelectionExpression expression;

	/**
	 * @param selectorId the id of the selector of the included entity
	 * @param expression the expression deciding the selection, or null to always select
	 */
	public IncludedShareableEntitySelector(IIdentity selectorId, ISelectionExpression expression) {
		this.selectorId = selectorId;
		this.expression = expression;
	}

	public IIdentity getSelectorId() {
		return selectorId;
	}

	public ISelectionExpression getExpression() {
		return expression;
	}

	public void setExpression(ISelectionExpression expression) {
		this.expression = expression;
	}

	public boolean isExpressionReferencing(IContentSelector selector) {
		// SelExprHelper does the work, given this object as the holder of the expression to
		// inspect.
		return SelExprHelper.isExpressionReferencing(this, selector);
	}

	public String toString() {
		// Only the id is printed; the expression is left out.
		return "<selector id='" + selectorId + "'>"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
