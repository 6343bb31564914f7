/*
 * Selection expressions form a tree. Leaves test a selector id, a predefined selector or variable
 * value, a contributed bundle class or a fragment target, and operator nodes combine one or more
 * sub-expressions. Evaluation asks the context about each leaf, so the same expression can give
 * different results in different contexts. The context also says whether it answers predefined
 * selectors itself and whether bundle leaves may be run.
 */
package com.ibm.cic.common.core.model;

import org.eclipse.core.runtime.IStatus;

/**
 * A selection expression: a condition on selector ids, predefined selectors (os, ws, arch, ...),
 * variables, contributed bundles and fragment targets, combined with operators. Evaluating it in
 * a context gives an OK status when the condition holds.
 */
public interface ISelectionExpression {

	/**
	 * Answers the leaves of a selection expression.
	 */
	public interface EvaluationContext {
		/**
		 * Evaluates one leaf.
		 * 
		 * @param id a selector id, a predefined selector id or a variable
		 * @param value the value a predefined selector or variable must have, null for a selector id
		 * @return OK if the leaf holds, another status if not, or null if this context does not know
		 */
		public IStatus evaluate(String id, String value);

		/**
		 * @return true if this context answers predefined selectors itself; otherwise they are
		 *         matched against the values of this installation
		 */
		public boolean canEvaluatePredefineds();

		/**
		 * @return true if expressions evaluated by contributed bundles must not be run
		 */
		public boolean mustIgnoreBundles();
	}

	/**
	 * A context that knows no selector ids, matches predefined selectors against this
	 * installation and runs bundle expressions.
	 */
	public static final EvaluationContext NULL_EVALUATION_CONTEXT = new BaseEvaluationContext(false, false) {
	};

	/** An expression that holds when the selector with the id is selected. */
	public interface ISelectedById extends ISelectionExpression {
		/**
		 * For this kind of leaf, the context's evaluate is called with this id and a null value.
		 */
		public String getId();
	}

	/** An expression that holds when a predefined selector or variable has the value. */
	public interface ISelectedByPredefinedId extends ISelectionExpression {
		public String getId();

		/**
		 * Passed with the id to the context's evaluate. When the context cannot evaluate
		 * predefined selectors, it is matched against the values of this installation instead.
		 */
		public String getValue();
	}

	/** An expression evaluated by a class that a bundle contributes. */
	public interface ISelectedByBundle extends ISelectionExpression {
		public String getBundleId();

		/**
		 * @return the contributed class, or null for the bundle's only contribution
		 */
		public String getClassName();
	}

	/** An expression of a fragment that holds when a selector of the fragment's target is selected. */
	public interface ISelectedByTarget extends ISelectionExpression {
		public String getTargetId();
	}

	/** An expression that applies an operator to other expressions. */
	public interface ISelectedByOperator extends ISelectionExpression {
		/**
		 * Operators come in two shapes: unary, with one operand, and binary, with an array of one
		 * or more operands.
		 */
		public ISelectionOperator getOperator();
	}

	/** An operator over selection expressions. */
	public interface ISelectionOperator {
	}

	/** An operator over a single expression. */
	public interface IUnarySelectionOperator extends ISelectionOperator {
		public ISelectionExpression getOperand();
	}

	/** An operator over one or more expressions. */
	public interface IBinarySelectionOperator extends ISelectionOperator {
		/**
		 * Despite the name, the array may hold one operand or more than two.
		 */
		public ISelectionExpression[] getOperands();
	}

	/**
	 * Evaluates this expression.
	 * 
	 * @param context the context answering the leaves
	 * @return OK if the expression holds
	 */
	public IStatus evaluate(EvaluationContext context);
}
