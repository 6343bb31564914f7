/*
 * Walks a selection expression tree and reports its leaves to the caller's
 * ISelectionExpressionVisitor. Id, predefined-id and bundle selections go to the matching visit
 * overload. Operator nodes are not reported themselves; the walk descends into the single operand
 * of a unary operator and into each operand of a binary one. Any other expression or operator type
 * raises AssertionError.
 */
package com.ibm.cic.common.core.model.utils;

import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.ISelectionExpression.IBinarySelectionOperator;
import com.ibm.cic.common.core.model.ISelectionExpression.ISelectedByBundle;
import com.ibm.cic.common.core.model.ISelectionExpression.ISelectedById;
import com.ibm.cic.common.core.model.ISelectionExpression.ISelectedByOperator;
import com.ibm.cic.common.core.model.ISelectionExpression.ISelectedByPredefinedId;
import com.ibm.cic.common.core.model.ISelectionExpression.ISelectionOperator;
import com.ibm.cic.common.core.model.ISelectionExpression.IUnarySelectionOperator;

public class SelectionExpressionVisitor
{
	public interface ISelectionExpressionVisitor
	{
		void visit(ISelectedById expr);

		void visit(ISelectedByPredefinedId expr);

		void visit(ISelectedByBundle expr);
	}

	/**
	 * Recursion depth follows the nesting of operator nodes. Binary operands are visited in array
	 * order, so for operands {A, B} the visitor sees all leaves of A before any of B.
	 */
	public static void visit(ISelectionExpression expr, ISelectionExpressionVisitor visitor)
	{
		if (expr instanceof ISelectedById)
		{
			visitor.visit((ISelectedById) expr);
		} else if (expr instanceof ISelectedByPredefinedId)
		{
			visitor.visit((ISelectedByPredefinedId) expr);
		} else if (expr instanceof ISelectedByBundle)
		{
			visitor.visit((ISelectedByBundle) expr);
		} else if (expr instanceof ISelectedByOperator)
		{
			ISelectedByOperator e = (ISelectedByOperator) expr;
			ISelectionOperator op = e.getOperator();
			if (op instanceof IUnarySelectionOperator)
			{
				IUnarySelectionOperator uop = (IUnarySelectionOperator) op;
				visit(uop.getOperand(), visitor);
			} else if (op instanceof IBinarySelectionOperator)
			{
				IBinarySelectionOperator bop = (IBinarySelectionOperator) op;
				ISelectionExpression operands[] = bop.getOperands();
				for (ISelectionExpression operand : operands)
				{
					visit(operand, visitor);
				}
			} else
			{
				throw new AssertionError(op);
			}

		} else
		{
			throw new AssertionError("Unexpected ISelectionExpression: " + expr); //$NON-NLS-1$
		}

	}
}
