/*
 * Builds and evaluates the operator nodes of selection expressions, whose results are Eclipse
 * statuses. OK means selected, INFO means unknown, and any other severity means not selected. The
 * factory methods create a Not, And or Or and feed each operand through addOperand, which rejects
 * null at once. Evaluation asks each operand for its status, turns a null status into
 * CANCEL_STATUS, and combines the results. An unknown operand decides the outcome only when no
 * operand settles it. toString gives a prefix form that uses the names getOpImage returns.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.ISelectionExpression;
import com.ibm.cic.common.core.model.ISelectionExpression.EvaluationContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The operators of selection expressions: not (one operand), and, or (one or more operands).
 * Operands are added one by one and the operator is checked with validate before use. An INFO
 * status, given by bundle expressions that were not run, counts as unknown.
 */
public abstract class SelectionOperator implements ISelectionExpression.ISelectionOperator {

	public static final String NOT = "not"; //$NON-NLS-1$
	public static final String AND = "and"; //$NON-NLS-1$
	public static final String OR = "or"; //$NON-NLS-1$

	/**
	 * @throws IllegalArgumentException if the operand is null
	 */
	public static SelectionOperator createNot(ISelectionExpression operand) {
		SelectionOperator op = new Not();
		op.addOperand(operand);
		return op;
	}

	/**
	 * @throws IllegalArgumentException if an operand is null
	 */
	public static SelectionOperator createAnd(ISelectionExpression[] operands) {
		return addAll(new And(), operands);
	}

	/**
	 * @throws IllegalArgumentException if an operand is null
	 */
	public static SelectionOperator createOr(ISelectionExpression[] operands) {
		return addAll(new Or(), operands);
	}

	private static SelectionOperator addAll(SelectionOperator op, ISelectionExpression[] operands) {
		// An operand that fails checkNotNull ends the loop with an exception, and the partly
		// filled operator is never returned; a null array throws NullPointerException.
		for (ISelectionExpression operand : operands)
			op.addOperand(operand);
		return op;
	}

	/**
	 * A null status, given by a context that does not know an id, counts as not selected.
	 */
	static IStatus fixNull(IStatus status) {
		return status == null ? Status.CANCEL_STATUS : status;
	}

	/**
	 * Adds an operand.
	 * 
	 * @throws IllegalArgumentException if the operand is null or a unary operator has one already
	 */
	public abstract void addOperand(ISelectionExpression operand);

	/**
	 * @return true if the operator has the number of operands it needs
	 */
	public abstract boolean validate();

	/**
	 * @return the name of the operator, as in metadata
	 */
	public abstract String getOpImage();

	public abstract IStatus execute(EvaluationContext context);

	protected static void checkNotNull(ISelectionExpression operand) {
		if (operand == null)
			throw new IllegalArgumentException(Messages.SelectionOperator_GivenOperandIsNull);
	}

	private static final class Not extends SelectionOperator implements ISelectionExpression.IUnarySelectionOperator {
		private ISelectionExpression operand;

		public void addOperand(ISelectionExpression operand) {
			checkNotNull(operand);
			// A second operand is refused, so a Not for which validate holds always wraps exactly
			// one expression.
			if (this.operand != null)
				throw new IllegalArgumentException(NLS.bind(Messages.SelectionOperator_CannotHaveMoreThanOneOperand, getOpImage()));
			this.operand = operand;
		}

		public ISelectionExpression getOperand() {
			return operand;
		}

		public boolean validate() {
			return operand != null;
		}

		public String getOpImage() {
			return NOT;
		}

		/**
		 * OK when the operand does not hold; an unknown (INFO) result stays unknown.
		 */
		public IStatus execute(EvaluationContext context) {
			IStatus status = fixNull(operand.evaluate(context));
			if (status.getSeverity() == IStatus.INFO)
				return status;
			// OK becomes CANCEL, and CANCEL, WARNING and ERROR all become OK. For example, not(a)
			// gives OK when the context does not know a, because a's null status counts as CANCEL.
			return status.isOK() ? Status.CANCEL_STATUS : Status.OK_STATUS;
		}

		/**
		 * Example: "not(a)".
		 */
		public String toString() {
			return NOT + '(' + operand + ')';
		}
	}

	private abstract static class Binary extends SelectionOperator implements ISelectionExpression.IBinarySelectionOperator {
		protected final List<ISelectionExpression> operands = new ArrayList<ISelectionExpression>(2);

		public void addOperand(ISelectionExpression operand) {
			checkNotNull(operand);
			operands.add(operand);
		}

		public ISelectionExpression[] getOperands() {
			// A new array is built on each call, so changing it does not touch the stored
			// operands.
			return operands.toArray(new ISelectionExpression[operands.size()]);
		}

		public boolean validate() {
			// One operand is enough, so and(a) and or(a) are valid and give the same status as a
			// alone.
			return operands.size() >= 1;
		}

		/**
		 * Example: "and(a, b)".
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer(getOpImage()).append('(');
			for (int i = 0; i < operands.size(); i++) {
				if (i > 0)
					sb.append(", "); //$NON-NLS-1$
				sb.append(operands.get(i));
			}
			return sb.append(')').toString();
		}
	}

	private static final class And extends Binary {
		public String getOpImage() {
			return AND;
		}

		/**
		 * The first operand that does not hold gives the result; otherwise OK, or INFO if an
		 * operand was unknown.
		 */
		public IStatus execute(EvaluationContext context) {
			IStatus unknown = null;
			for (ISelectionExpression operand : operands) {
				IStatus status = fixNull(operand.evaluate(context));
				// An INFO status does not end the loop, so a later failure still wins: and(OK,
				// INFO, CANCEL) gives CANCEL, while and(OK, INFO) gives INFO. With several
				// unknowns, the last one is kept.
				if (status.getSeverity() == IStatus.INFO) {
					unknown = status;
				} else if (!status.isOK()) {
					return status;
				}
			}
			return unknown != null ? unknown : Status.OK_STATUS;
		}
	}

	private static final class Or extends Binary {
		public String getOpImage() {
			return OR;
		}

		/**
		 * OK as soon as one operand holds; otherwise INFO if an operand was unknown, or else the
		 * status of the first operand.
		 */
		public IStatus execute(EvaluationContext context) {
			IStatus unknown = null;
			IStatus first = null;
			for (ISelectionExpression operand : operands) {
				IStatus status = fixNull(operand.evaluate(context));
				if (status.isOK())
					return status;
				// An unknown outranks any failure: or(CANCEL, INFO) gives INFO, while or(CANCEL,
				// ERROR) gives CANCEL, the first failure.
				if (status.getSeverity() == IStatus.INFO) {
					unknown = status;
				} else if (first == null) {
					first = status;
				}
			}
			// When validate holds, at least one operand was seen, so either unknown or first is
			// set and the result is not null.
			return unknown != null ? unknown : first;
		}
	}
}
