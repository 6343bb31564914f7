/*
 * Wraps the SelectionExpression and SelectionOperator factories so that tests in other packages
 * can build id, not, and, and or expressions. Each operator is built first and then wrapped as an
 * expression selected by that operator.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.ISelectionExpression;

/**
 * Builds selection expressions for tests outside this package, as the parser does.
 */
public final class Expressions {

	/**
	 * Never instantiated; the class holds only static factories.
	 */
	private Expressions() {
	}

	public static ISelectionExpression byId(String id) {
		return SelectionExpression.createSelectedById(id);
	}

	public static ISelectionExpression not(ISelectionExpression operand) {
		return SelectionExpression.createSelectedByOperator(SelectionOperator.createNot(operand));
	}

	/**
	 * Operands are passed through as given, and both and and or accept any number of them.
	 */
	public static ISelectionExpression and(ISelectionExpression... operands) {
		return SelectionExpression.createSelectedByOperator(SelectionOperator.createAnd(operands));
	}

	public static ISelectionExpression or(ISelectionExpression... operands) {
		return SelectionExpression.createSelectedByOperator(SelectionOperator.createOr(operands));
	}
}
