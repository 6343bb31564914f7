/*
 * Tells whether a container's selection expression refers to a given content selector. It walks
 * the expression with a visitor that compares each selected-by-id node to the selector's id
 * string.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.IContentSelector;
import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.ISelectionExpressionContainer;
import com.ibm.cic.common.core.model.utils.SelectionExpressionVisitor;

public class SelExprHelper {
	/**
	 * Private, so no instance can be made from outside; with assertions enabled, constructing it
	 * fails.
	 */
	private SelExprHelper() {
		assert false;
	}

	public static boolean isExpressionReferencing(ISelectionExpressionContainer owner, IContentSelector selector) {
		ISelectionExpression expr = owner.getExpression();
		if (expr == null) {
			return false;
		}
		IsReferencingVisitor visitor = new IsReferencingVisitor(selector.getIdentity().getId());
		SelectionExpressionVisitor.visit(expr, visitor);
		return visitor.getResult();
	}

	private static class IsReferencingVisitor implements SelectionExpressionVisitor.ISelectionExpressionVisitor {
		private final String id;
		private boolean result = false;

		public IsReferencingVisitor(String id) {
			this.id = id;
		}

		public boolean getResult() {
			return result;
		}

		@Override
		public void visit(ISelectionExpression.ISelectedById expr) {
			// OR-accumulation keeps the result true once any id node matches, whatever nodes
			// follow.
			result |= (expr.getId().equals(id));
		}

		/**
		 * Predefined ids and bundle nodes never count as references.
		 */
		@Override
		public void visit(ISelectionExpression.ISelectedByPredefinedId expr) {
			// noop
		}

		@Override
		public void visit(ISelectionExpression.ISelectedByBundle expr) {
			// no-op
		}
	}
}
