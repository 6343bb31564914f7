/*
 * A selection expression loaded from the installed bundle that asks the evaluation context about
 * one fixed id and maps the answer to OK or CANCEL.
 */
package com.ibm.cic.common.core.model.internal;

import com.ibm.cic.common.core.model.ISelectionExpression;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The selection expression the test bundle contributes on <code>modelSelectorExpression</code>:
 * it holds when the context answers OK for the id "feature.enabled".
 */
public class ContributedSelectionExpression implements ISelectionExpression {

	public IStatus evaluate(EvaluationContext context) {
		IStatus status = context.evaluate("feature.enabled", null); //$NON-NLS-1$
		// A null answer, as from a context that does not know the id, counts as not selected and
		// gives CANCEL rather than an error.
		return status != null && status.isOK() ? Status.OK_STATUS : Status.CANCEL_STATUS;
	}
}
